/*
 * Runs DbUtils.applySyncChanges against a real NewsSiteDao under Robolectric. It checks which
 * lines of a sites list change the database and what report text comes back.
 */
package app.settings;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.NewsSite;
import news.data.NewsSiteDao;

@RunWith(RobolectricTestRunner.class)
public class DbUtilsTest {

    @Test
    public void syncChangesApplyInsertsAndDeletesOnlyOnce() {
        Context context = RuntimeEnvironment.getApplication();
        // applySyncChanges needs a chosen country, so both country keys are set to the same value.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("COUNTRY", "US United States").putString("TEMP_COUNTRY", "US United States").commit();
        NewsSiteDao dao = new NewsSiteDao(context);
        dao.saveSite(new NewsSite("https://old.example/", "us", "Old", false));
        dao.saveSite(new NewsSite("https://fav.example/", "us", "Fav", true));

        // The first line starts with U+FEFF, a byte-order mark, which the parse must tolerate for
        // "New" to be added. "Fav" and "Old" already exist, so their inserts change nothing.
        // "Missing" is absent, so its delete changes nothing. Lines without exactly three fields
        // are skipped.
        String sitesList = "\ufeffinsert,New,https://new.example/\n"
                + "insert,Fav,https://fav.example/\n"
                + "insert,Old,https://old.example/\n"
                + "delete,Old,https://old.example/\n"
                + "delete,Missing,https://missing.example/\n"
                + "insert,Broken\n"
                + "insert,Too,many,https://too.example/\n";
        // Only real changes are reported, one "name-added" or "name-deleted" line each, in list
        // order.
        assertEquals("New-added\nOld-deleted\n", DbUtils.applySyncChanges(sitesList, context));
        // Old is gone. Fav is kept but, as a favourite, it is not among the country sites, so only
        // New remains.
        assertEquals(1, dao.getCountrySites().size());
        assertEquals("New", dao.getCountrySites().get(0).getName());
        // Repeating an insert that already applied changes nothing, so the report is the
        // up-to-date message.
        assertEquals("The sites list is up to date",
                DbUtils.applySyncChanges("insert,New,https://new.example/\n", context));
    }
}
