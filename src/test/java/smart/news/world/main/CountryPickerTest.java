/*
 * Exercises the country picker through the running app. It covers searching, the temporary versus
 * stored country, location preselection, and the site sync that follows Yes, including an offline
 * sync. A picker opens at launch when no country is stored. A tap only writes TEMP_COUNTRY, and
 * Yes commits COUNTRY after fetching the queued sites list. Tests queue that body in WEB before
 * pressing Yes.
 */
package smart.news.world.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smart.news.world.main.AppRun.*;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.settings.CountryPickerDialog;
import smart.news.world.lite.R;

@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest {

    private static ListView countries(Dialog picker) {
        return picker.findViewById(R.id.countries_list);
    }

    @Test
    public void searchNarrowsTheListAndYesSyncsTheTappedCountry() throws Exception {
        BrowserActivity activity = launch();
        // No country is stored, so the latest dialog after launch is the picker.
        Dialog picker = dialog();
        ((EditText) picker.findViewById(R.id.country_search_field)).setText("ger");
        // The adapter filters on a worker thread, so the test waits until a single row is left.
        waitFor(() -> countries(picker).getCount() == 1);
        assertEquals("DE Germany", countries(picker).getItemAtPosition(0));
        shadowOf(countries(picker)).performItemClick(0);
        // A tap only updates TEMP_COUNTRY; COUNTRY is written when Yes succeeds.
        assertEquals("DE Germany", prefs().getString("TEMP_COUNTRY", null));

        // Yes fetches the country's sites list. This body becomes that response and adds one
        // newspaper.
        WEB.add("insert,Berlin Daily,https://berlin.example/\n");
        picker.findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals("DE Germany", prefs().getString("COUNTRY", null));
        assertEquals("Favourites:; Newspapers: Berlin Daily; Bookmarks:", drawer(activity));
        // The first synced site is loaded, and the home-page question follows because none has
        // been chosen.
        assertEquals("https://berlin.example/", loadedUrl(activity));
        assertTrue(dialog("Set as home page").isShowing());
    }

    @Test
    public void yesWithoutATapTakesThePreselectedCountry() {
        BrowserActivity activity = launch();
        // Refusing location leaves no located country, so the picker keeps its default first row,
        // "US United States", checked.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog picker = dialog();
        assertEquals(0, countries(picker).getCheckedItemPosition());

        WEB.add("insert,Washington Daily,https://washington.example/\n");
        picker.findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals(COUNTRY, prefs().getString("COUNTRY", null));
        assertEquals("Favourites:; Newspapers: Washington Daily; Bookmarks:", drawer(activity));
    }

    @Test
    public void answeringTheLocationPromptAfterARotationKeepsTheAppRunning() {
        // The activity is recreated before the permission answer arrives. The test passes as long
        // as handling that answer throws nothing.
        BrowserActivity activity = launch(new android.os.Bundle()).recreate().get();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    @Test
    public void noFromTheMenuKeepsTheStoredCountry() {
        // A stored country keeps the picker from opening at launch, so it is opened from the menu
        // instead.
        countryChosen();
        BrowserActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_country);
        Dialog picker = dialog();
        assertTrue(picker instanceof CountryPickerDialog);
        assertEquals(0, countries(picker).getCheckedItemPosition());
        // Row 3 is "FR France" in the full list. The tap changes only the temporary choice.
        shadowOf(countries(picker)).performItemClick(3);
        assertEquals("FR France", prefs().getString("TEMP_COUNTRY", null));
        // No restores TEMP_COUNTRY to the stored country and closes the picker.
        picker.findViewById(R.id.btn_no).performClick();
        assertEquals(COUNTRY, prefs().getString("TEMP_COUNTRY", null));
        assertEquals(false, picker.isShowing());
    }

    /**
     * Makes any location resolve to "ES", a code with no row in the picker's list.
     */
    @Implements(Geocoder.class)
    public static class LocatedInSpain {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ROOT);
            address.setCountryCode("ES");
            return Collections.singletonList(address);
        }
    }

    @Test
    @Config(shadows = LocatedInSpain.class)
    public void aLocatedCountryOutsideTheListPreselectsTheFirst() {
        // Granting the permission and giving GPS a last location lets the app geocode at start
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        launch();
        Dialog picker = dialog();
        // The located code matches no row, so the first row stays checked and Yes stores "US
        // United States".
        assertEquals(0, countries(picker).getCheckedItemPosition());
        WEB.add("insert,Washington Daily,https://washington.example/\n");
        picker.findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals(COUNTRY, prefs().getString("COUNTRY", null));
    }

    @Test
    public void addingASiteAfterAnOfflineFirstStart() {
        BrowserActivity activity = launch();
        // WEB holds no body here, so the sync request gets a 404. An error dialog follows and
        // COUNTRY stays unset.
        dialog().findViewById(R.id.btn_yes).performClick();
        idle();
        assertEquals("The sites list could not be updated. Check the connection and try again.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(prefs().getString("COUNTRY", null));

        // Group 1 is the Newspapers group, following the drawer order of Favourites, Newspapers
        // and Bookmarks. A long press on it offers "Add a site" even though no country was stored.
        longPress(activity, 1, -1);
        pick("Add a site");
        android.app.AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(add).getView().findViewById(R.id.url)).setText("news.example");
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals("news.example was added", toast());
    }
}
