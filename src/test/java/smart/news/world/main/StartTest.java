package smart.news.world.main;

import static org.junit.Assert.*;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void start() {
        BrowserActivity a = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        Dialog d = ShadowDialog.getLatestDialog();
        System.out.println("DIALOG " + d);
        assertNotNull(d);
    }
}
