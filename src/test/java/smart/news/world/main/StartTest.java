/*
 * Starts the app through AppRun, prints the screen, then requires the drawer text to be exactly
 * the three headings Favourites, Newspapers and Bookmarks with nothing after them, and the current
 * dialog to be a CountryPickerDialog that is showing.
 */
package smart.news.world.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.settings.CountryPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: README's start command runs this and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsTheMainScreenAndAsksForTheCountry() {
        BrowserActivity activity = AppRun.launch();
        System.out.println(AppRun.screen(activity));
        assertEquals("Favourites:; Newspapers:; Bookmarks:", AppRun.drawer(activity));
        assertTrue(AppRun.dialog() instanceof CountryPickerDialog);
        assertTrue(AppRun.dialog().isShowing());
    }
}
