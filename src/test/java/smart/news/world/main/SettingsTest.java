/*
 * Robolectric tests reach the settings screen the way a user does, from the browser menu, and
 * check what each preference stores, shows or starts. A helper launches the browser, clicks the
 * settings item, and builds the settings activity from the intent it started, so the route through
 * the menu is tested too. Values are picked by calling each preference's change listener, as its
 * own widget would. Results are read back from prefs(), from the latest dialog, from toasts and
 * from started intents. Country syncs read replies from the WEB queue, and a test that queues
 * nothing sees a failed sync.
 */
package smart.news.world.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smart.news.world.main.AppRun.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import smart.news.world.lite.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void countryAndSite() {
        countryChosen();
        site("Daily", "https://daily.example/", false);
    }

    /**
     * Fails unless the browser's menu started SettingsActivity, and returns the settings screen
     * fully set up.
     */
    private static SettingsActivity openSettings() {
        BrowserActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        return start(shadowOf(activity).getNextStartedActivity());
    }

    private static SettingsActivity start(Intent intent) {
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * The preferences live in the first fragment of the settings activity, so keys are looked up
     * there.
     */
    private static Preference pref(SettingsActivity settings, String key) {
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0))
                .findPreference(key);
    }

    /** Picks a value as the preference's own dialog or switch would. */
    private static void choose(SettingsActivity settings, String key, Object value) {
        // A list only takes the value if its listener accepts it, which mirrors a refused choice
        // leaving the list unchanged. idle() comes after, for any work the listener queues.
        Preference preference = pref(settings, key);
        if (preference.callChangeListener(value) && preference instanceof ListPreference)
            ((ListPreference) preference).setValue((String) value);
        idle();
    }

    /**
     * Resolving the theme's primary color shows which theme the screen was really built with.
     */
    private static int primaryColor(SettingsActivity settings) {
        TypedValue color = new TypedValue();
        settings.getTheme().resolveAttribute(R.attr.colorPrimary, color, true);
        return color.data;
    }

    /**
     * Sync results show in a dialog titled Sites list, and its message is returned for the checks.
     */
    private static String syncMessage() {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sites list", title(dialog));
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void opensFromTheMenuInTheThemeAndOffersTheHomePages() {
        SettingsActivity settings = openSettings();
        assertEquals(0xFF2E7D32, primaryColor(settings));
        ListPreference home = (ListPreference) pref(settings, "HOME_NEWSPAPER");
        // The home page list always starts with a blank page and the latest news, then adds one
        // Newspapers entry per stored site with the site's address as its value.
        assertArrayEquals(new String[]{"Blank page", "Latest news", "Newspapers - Daily"}, home.getEntries());
        assertArrayEquals(new String[]{"BLANK_PAGE", "LATEST_NEWS", "https://daily.example/"},
                home.getEntryValues());
    }

    @Test
    public void countryChangeSyncsTheNewCountry() {
        SettingsActivity settings = openSettings();
        // One canned sync reply with a single insert line lets the change go through.
        WEB.add("insert,London Daily,https://london.example/\n");
        choose(settings, "TEMP_COUNTRY", "GB United Kingdom");
        assertEquals("The country was changed", syncMessage());
        assertEquals("GB United Kingdom", prefs().getString("COUNTRY", null));
        // COUNTRY_CHANGE is left for the browser to act on when it resumes.
        assertEquals("COUNTRY_CHANGE", prefs().getString("SETTINGS_ACTION", null));
    }

    @Test
    public void failedSyncKeepsTheCountryAndSaysSo() {
        SettingsActivity settings = openSettings();
        // No reply is queued, so the sync fails. Both COUNTRY and TEMP_COUNTRY must keep the
        // country chosen in setup.
        choose(settings, "TEMP_COUNTRY", "GB United Kingdom");
        assertTrue(syncMessage().startsWith("The sites list could not be updated"));
        assertEquals(COUNTRY, prefs().getString("COUNTRY", null));
        assertEquals(COUNTRY, prefs().getString("TEMP_COUNTRY", null));
    }

    @Test
    public void syncNowShowsTheChangesFromTheSecondSourceWhenTheFirstFails() {
        SettingsActivity settings = openSettings();
        // The first source answers MISSING and the second answers with an insert, so the message
        // shows the change from the second source.
        WEB.add(MISSING);
        WEB.add("insert,New,https://new.example/\n");
        pref(settings, "SYNC").performClick();
        idle();
        assertEquals("New-added\n", syncMessage());
    }

    @Test
    public void cleanDataAndConsentResetAnswer() {
        // Two stored launches make this launch show the ads consent dialog. Once it is answered,
        // the next launch must not show it again.
        config().edit().putInt("rta_launch_times", 2).commit();
        launch();
        press(dialog("Ads consent"), DialogInterface.BUTTON_POSITIVE);
        SettingsActivity settings = openSettings();
        assertNull(dialog("Ads consent"));
        pref(settings, "CLEAN_DATA").performClick();
        assertEquals("The data was deleted", toast());
        // After the reset, the consent has to be asked again on the next launch.
        pref(settings, "RESET_ADS_CONSENT").performClick();
        assertEquals("The ads consent was reset", toast());
        launch();
        assertTrue(dialog("Ads consent").isShowing());
    }

    @Test
    public void switchStoresItsValueAndRestartsTheApp() {
        SettingsActivity settings = openSettings();
        // Turning the switch on has to store true and restart by killing the process.
        choose(settings, "DARK_MODE", true);
        assertTrue(prefs().getBoolean("DARK_MODE", false));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void themeChangeRestartsTheScreenInTheNewTheme() {
        SettingsActivity settings = openSettings();
        // The activity finishes and starts itself again, and the new instance must resolve the red
        // theme's primary color. THEME_CHANGE is left for the browser's resume.
        choose(settings, "APP_THEME", "RedTheme");
        assertTrue(settings.isFinishing());
        assertEquals("THEME_CHANGE", prefs().getString("SETTINGS_ACTION", null));
        assertEquals(0xFFC62828, primaryColor(start(shadowOf(settings).getNextStartedActivity())));
    }

    @Test
    public void rateShareAndContactOpenTheirApps() {
        SettingsActivity settings = openSettings();
        // Rating opens the store page for the app's package, sharing opens a chooser, and contact
        // opens an empty mailto.
        pref(settings, "APP_RATE").performClick();
        assertEquals("market://details?id=smart.news.world.lite",
                shadowOf(settings).getNextStartedActivity().getDataString());
        pref(settings, "APP_SHARE").performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        pref(settings, "CONTACT_US").performClick();
        assertEquals("mailto:", shadowOf(settings).getNextStartedActivity().getDataString());
    }
}
