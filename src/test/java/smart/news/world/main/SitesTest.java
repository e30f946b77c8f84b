/*
 * Robolectric tests cover the drawer's three groups of sites (favourites, newspapers and
 * bookmarks) through taps, long-press menus, the add and edit dialogs, and the share targets.
 * Setup stores two country sites, one favourite and one bookmark, so each group has content.
 * Checks read the drawer as one text line, the WebView's loaded address, toasts, started intents,
 * and the rows of the per-country and favourites databases. Drawer positions are given as group
 * and child, where group 0 holds favourites, 1 newspapers and 2 bookmarks, and child -1 is the
 * group header.
 */
package smart.news.world.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smart.news.world.main.AppRun.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import database.SQLiteHelper;
import model.NewsSite;
import news.data.NewsSiteDao;
import smart.news.world.lite.R;

@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    @Before
    public void sites() {
        countryChosen();
        site("Daily", "https://daily.example/", false);
        site("Weekly", "https://weekly.example/", false);
        site("Fav", "https://fav.example/", true);
        // The bookmark goes straight through the DAO with the country code us, so it lands in the
        // Bookmarks group.
        NewsSite saved = new NewsSite("https://saved.example/", "us", "Saved");
        saved.setBookmark(true);
        new NewsSiteDao(app()).saveBookmark(saved);
    }

    /**
     * Fills the name and address fields of the latest dialog and confirms it with the positive
     * button.
     */
    private static void fillSiteDialog(String name, String url) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.name)).setText(name);
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.url)).setText(url);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Opens the database named by its first argument, a country code or favorites, and reads the
     * RECORD_ACTION of the row with that URL.
     */
    private static String recordAction(String database, String url) {
        Cursor row = new SQLiteHelper(app(), database).getReadableDatabase()
                .rawQuery("SELECT RECORD_ACTION FROM NEWS_SITES WHERE URL = ?", new String[]{url});
        // With no matching row the result is none, which lets the tests tell a removed row from
        // one that is only marked.
        String action = row.moveToFirst() ? row.getString(0) : "none";
        row.close();
        return action;
    }

    @Test
    public void drawerShowsTheThreeGroupsWithTheirSites() {
        BrowserActivity activity = launch();
        assertEquals("Favourites: Fav; Newspapers: Daily Weekly; Bookmarks: Saved", drawer(activity));
        // A favourite comes first in the drawer, so it is the page opened at start.
        assertEquals("https://fav.example/", loadedUrl(activity));
    }

    @Test
    public void tappingASiteOpensItOrHandsItToTheExternalBrowser() {
        BrowserActivity activity = launch();
        tapSite(activity, 1, 1);
        assertEquals("https://weekly.example/", loadedUrl(activity));
        assertEquals("Weekly", ((EditText) activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.search_field)).getText().toString());

        // With EXTERNAL_BROWSER on, a tap starts an ACTION_VIEW intent and the WebView keeps the
        // page it had.
        prefs().edit().putBoolean("EXTERNAL_BROWSER", true).commit();
        tapSite(activity, 1, 0);
        assertEquals("https://weekly.example/", loadedUrl(activity));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://daily.example/", browser.getDataString());
    }

    @Test
    public void longPressOffersTheOptionsOfTheSitesGroup() {
        BrowserActivity activity = launch();
        // Each group has its own long-press options. Favourites offer removal in place of adding,
        // bookmarks offer only edit and delete, and a header (child -1) offers the group-wide
        // action.
        longPress(activity, 1, 0);
        assertEquals(Arrays.asList("Add to favourites", "Edit", "Delete", "Set as home page",
                "Report a broken link", "Open in the external browser"), rows());
        longPress(activity, 0, 0);
        assertEquals("Remove from favourites", rows().get(0));
        longPress(activity, 2, 0);
        assertEquals(Arrays.asList("Edit", "Delete"), rows());
        longPress(activity, 1, -1);
        assertEquals(Arrays.asList("Add a site"), rows());
        longPress(activity, 2, -1);
        assertEquals(Arrays.asList("Delete all"), rows());
    }

    @Test
    public void addingASiteRefusesABadUrlAndNamesItAfterItsHost() {
        BrowserActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_add_site);
        // An address that cannot be parsed as a URL is refused with a toast and nothing is added.
        fillSiteDialog("Bad", "not a url");
        assertEquals("This address is not a valid URL", toast());

        longPress(activity, 1, -1);
        pick("Add a site");
        // With an empty name the site is named after its host. For example, news.example/today
        // becomes news.example, and adding from the Newspapers header puts it in that group.
        fillSiteDialog("", "news.example/today");
        assertEquals("news.example was added", toast());
        assertEquals("Favourites: Fav; Newspapers: Daily news.example Weekly; Bookmarks: Saved", drawer(activity));

        shadowOf(activity).clickMenuItem(R.id.action_add_site);
        // Adding from the menu puts the new site among the favourites instead.
        fillSiteDialog("Mine", "https://mine.example/");
        assertEquals("Favourites: Fav Mine; Newspapers: Daily news.example Weekly; Bookmarks: Saved",
                drawer(activity));
    }

    @Test
    public void editingRenamesTheSite() {
        BrowserActivity activity = launch();
        longPress(activity, 1, 1);
        pick("Edit");
        fillSiteDialog("Weekly News", "https://weekly.example/");
        assertEquals("The site was updated", toast());
        assertEquals("Favourites: Fav; Newspapers: Daily Weekly News; Bookmarks: Saved", drawer(activity));
    }

    @Test
    public void deletingHidesACountrySiteAndRemovesAFavourite() {
        BrowserActivity activity = launch();
        longPress(activity, 1, 0);
        pick("Delete");
        press(dialog("Daily"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Daily was deleted", toast());
        // A country site is kept in its database with RECORD_ACTION set to deleted, so it stays
        // hidden.
        assertEquals("deleted", recordAction("us", "https://daily.example/"));

        longPress(activity, 0, 0);
        pick("Delete");
        press(dialog("Fav"), DialogInterface.BUTTON_POSITIVE);
        // A favourite is removed from the favorites database entirely, so no row is left.
        assertEquals("none", recordAction("favorites", "https://fav.example/"));
        assertEquals("Favourites:; Newspapers: Weekly; Bookmarks: Saved", drawer(activity));
    }

    @Test
    public void favouriteOnAndOffMovesTheSiteBetweenDatabases() {
        BrowserActivity activity = launch();
        longPress(activity, 1, 1);
        pick("Add to favourites");
        assertEquals("Weekly was added to favourites", toast());
        assertEquals("Favourites: Fav Weekly; Newspapers: Daily; Bookmarks: Saved", drawer(activity));
        // Making a site a favourite moves its row out of the country database.
        assertEquals("none", recordAction("us", "https://weekly.example/"));

        longPress(activity, 0, 1);
        pick("Remove from favourites");
        assertEquals("Favourites: Fav; Newspapers: Daily Weekly; Bookmarks: Saved", drawer(activity));
    }

    @Test
    public void bookmarksAreSavedDeletedAndDeletedAll() {
        BrowserActivity activity = launch();
        tapSite(activity, 1, 0);
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        // Even the negative answer still saves a bookmark. The bookmark order is not fixed, so the
        // check accepts either order.
        press(dialog("Save the page as a bookmark for"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("The page was bookmarked", toast());
        assertTrue(drawer(activity).matches(".*Bookmarks: (Saved https://daily.example/|https://daily.example/ Saved)"));

        // The child index depends on where Saved ended up in the group.
        longPress(activity, 2, drawer(activity).endsWith("Saved") ? 1 : 0);
        pick("Delete");
        press(dialog("Saved"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Favourites: Fav; Newspapers: Daily Weekly; Bookmarks: https://daily.example/",
                drawer(activity));

        tapSite(activity, 1, 1);
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        // The positive answer saves the page for offline reading before Delete all empties the
        // group.
        press(dialog("Save the page as a bookmark for"), DialogInterface.BUTTON_POSITIVE);
        longPress(activity, 2, -1);
        pick("Delete all");
        press(dialog("Delete all Bookmarks"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("The data was deleted", toast());
        assertEquals("Favourites: Fav; Newspapers: Daily Weekly; Bookmarks:", drawer(activity));
    }

    @Test
    public void offlineBookmarkOpensItsSavedCopyOrOnline() {
        BrowserActivity activity = launch();
        tapSite(activity, 1, 1);
        shadowOf(activity).clickMenuItem(R.id.action_bookmark);
        press(dialog("Save the page as a bookmark for"), DialogInterface.BUTTON_POSITIVE);
        tapSite(activity, 2, drawer(activity).endsWith("Saved") ? 0 : 1);
        // The saved copy is named by the address's hashCode() with a .mht extension, in the app's
        // files directory.
        assertEquals("file://" + activity.getFilesDir().getAbsolutePath() + "/"
                + "https://weekly.example/".hashCode() + ".mht", loadedUrl(activity));
        shadowOf(activity).clickMenuItem(R.id.action_open_online);
        assertEquals("https://weekly.example/", loadedUrl(activity));
    }

    /**
     * This shadow writes an empty file in place of a web archive, so the offline copy exists on
     * disk for the check.
     */
    @Implements(WebView.class)
    public static class SavesArchives extends ShadowWebView {
        @Implementation
        protected void saveWebArchive(String filename) throws IOException {
            new File(filename).createNewFile();
        }
    }

    /**
     * Saving offline from a later page of the bookmarked site has to update that bookmark's copy,
     * so a second tap loads a file that exists.
     */
    @Test
    @Config(shadows = SavesArchives.class)
    public void bookmarkSavedOfflineAfterMovingOnInItsSiteOpensItsCopy() {
        BrowserActivity activity = launch();
        tapSite(activity, 2, 0);
        webView(activity).loadUrl("https://saved.example/story");
        shadowOf(activity).clickMenuItem(R.id.action_download_offline);
        tapSite(activity, 2, 0);
        assertTrue(new File(loadedUrl(activity).substring("file://".length())).exists());
    }

    @Test
    public void homePageSetOnASiteOpensAtStart() {
        BrowserActivity activity = launch();
        longPress(activity, 1, 1);
        pick("Set as home page");
        assertEquals("https://weekly.example/", loadedUrl(launch()));
    }

    @Test
    public void shareTargetsSaveTheSharedLink() {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // Two activities take plain text shares, one saving a bookmark and one adding a favourite.
        assertEquals(2, app().getPackageManager().queryIntentActivities(share, 0).size());

        String subject = "A very long headline about the news of the whole world on a day full of events";
        // The subject is 78 characters long, so the bookmark name is cut to its first 75 and given
        // ... at the end.
        Robolectric.buildActivity(ShareIntentFilterBookmark.class, new Intent(share)
                .putExtra(Intent.EXTRA_TEXT, "https://shared.example/story")
                .putExtra(Intent.EXTRA_SUBJECT, subject)).setup();
        assertTrue(new NewsSiteDao(app()).getBookmarks().contains(
                new NewsSite("https://shared.example/story", "us", subject.substring(0, 75) + "...")));

        // Text after the link, from the separator character on, is dropped. The favourite is named
        // after the host.
        Robolectric.buildActivity(ShareIntentFilterFavorite.class, new Intent(share)
                .putExtra(Intent.EXTRA_TEXT, "https://shared.example/other \u27a4 sent from a reader")).setup();
        assertEquals("shared.example was added to favourites", toast());
        // The new favourite comes after setup's Fav in the list.
        NewsSite favourite = new NewsSiteDao(app()).getFavorites().get(1);
        assertEquals("https://shared.example/other", favourite.getUrl());
        assertTrue(favourite.isFavorite());
    }
}
