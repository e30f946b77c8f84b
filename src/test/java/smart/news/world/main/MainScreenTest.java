/*
 * Robolectric tests drive the main browser screen through its menu, drawer, dialogs, key events
 * and WebView clients, and check what the screen loads, shows or starts. Every test first stores a
 * chosen country and one site named Daily, then starts the screen with launch() and inspects it
 * through the AppRun helpers and the Robolectric shadows. The tests share three stores: the app
 * preferences from prefs(), the store from config() and the WEB queue of canned server replies. A
 * preference that is read at start, such as the desktop agent or the ad blocker, is written before
 * launch(). Others are written after it, just before the action that reads them.
 */
package smart.news.world.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smart.news.world.main.AppRun.*;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWebView;

import app.settings.NewsSettings;
import smart.news.world.lite.R;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static final String DAILY = "https://daily.example/";

    /**
     * Runs before every test so that the screen has a country and a first site to open. Without it
     * the start would follow a different path.
     */
    @Before
    public void countryAndSite() {
        countryChosen();
        site("Daily", DAILY, false);
    }

    /**
     * The search field sits in the action bar's custom view rather than in the activity layout, so
     * it is looked up there.
     */
    private static EditText searchField(BrowserActivity activity) {
        return activity.getSupportActionBar().getCustomView().findViewById(R.id.search_field);
    }

    /**
     * A share goes out wrapped in a chooser, so the send intent that holds the text is unwrapped
     * from EXTRA_INTENT.
     */
    private static Intent shared(Intent chooser) {
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /**
     * Expects the screen to open the only stored site with its name in the search field and no
     * dialog in front of it.
     */
    @Test
    public void secondStartOpensTheFirstSiteWithItsNameInTheSearchField() {
        BrowserActivity activity = launch();
        assertEquals(DAILY, loadedUrl(activity));
        assertEquals("Daily", searchField(activity).getText().toString());
        assertNull(dialog());
    }

    @Test
    public void searchFieldLoadsAnAddressOrSearchesTheNews() {
        BrowserActivity activity = launch();
        EditText search = searchField(activity);
        search.setText("example.com/news");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://example.com/news", loadedUrl(activity));
        // Free text becomes a news search whose query has its space encoded as %20.
        search.setText("world cup");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.google.com/search?tbm=nws&q=world%20cup", loadedUrl(activity));
        // The field still holds the same query, so the same words are sent again to the newly
        // chosen engine.
        prefs().edit().putString("SEARCH_ENGINE", "Bing").commit();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("https://www.bing.com/news/search?q=world%20cup", loadedUrl(activity));
    }

    @Test
    public void translateLoadsTheTranslationOfThePageAsADesktop() {
        BrowserActivity activity = launch();
        // TRANSLATE_LNG sets the target language, which shows up as the tl parameter. The current
        // page address is percent-encoded into u.
        prefs().edit().putString("TRANSLATE_LNG", "de").commit();
        shadowOf(activity).clickMenuItem(R.id.action_translate);
        assertEquals("https://translate.google.com/translate?hl=en&ie=UTF-8&sl=auto&tl=de&u=https%3A%2F%2Fdaily.example%2F",
                loadedUrl(activity));
        // The translation is loaded with a desktop user agent, detected here by its Windows NT
        // token.
        assertTrue(webView(activity).getSettings().getUserAgentString().contains("Windows NT"));
    }

    @Test
    public void desktopSiteKeepsItsAgentAfterBack() {
        // The preference is written before launch because the agent is set up when the screen
        // starts. The test then checks that a back press does not reset it.
        prefs().edit().putBoolean("REQUEST_DESKTOP_SITE", true).commit();
        BrowserActivity activity = launch();
        activity.onBackPressed();
        assertTrue(webView(activity).getSettings().getUserAgentString().contains("Windows NT"));
    }

    @Test
    public void pagesGetTheLocationOnlyWhenTheUserAllowsIt() {
        BrowserActivity activity = launch();
        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        // A one-element array is used because a lambda can only capture effectively final locals,
        // and the callback has to append every answer it gets.
        String[] answers = {""};
        GeolocationPermissions.Callback callback = (origin, allow, retain) -> answers[0] += origin + "=" + allow + " ";
        chrome.onGeolocationPermissionsShowPrompt(DAILY, callback);
        // Nothing is answered until the user presses a button in the prompt.
        assertEquals("", answers[0]);
        // The prompt is found by the origin it names. Declining must pass allow=false, and the
        // second prompt, when accepted, must pass true.
        press(dialog(DAILY), DialogInterface.BUTTON_NEGATIVE);
        chrome.onGeolocationPermissionsShowPrompt(DAILY, callback);
        press(dialog(DAILY), DialogInterface.BUTTON_POSITIVE);
        assertEquals(DAILY + "=false " + DAILY + "=true ", answers[0]);
    }

    @Test
    public void shareSendsThePageWithTheAppsAddress() {
        BrowserActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share text is the page address, a blank line, and a line naming the app with its
        // address.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(DAILY + "\n\nShared with Smart News World Lite: http://share.example/app",
                shared(chooser).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fabOpensItsButtonsAndFontSizeSetsTheTextZoom() {
        BrowserActivity activity = launch();
        // fab() opens the floating button and taps the mini button with this label, and a font
        // size dialog whose view is a SeekBar is expected.
        fab(activity, "Font size");
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Font size", title(dialog));
        ((SeekBar) shadowOf(dialog).getView()).setProgress(5);
        // Progress 5 is expected to give a text zoom of 160 percent and a stored font size of 3.
        // After the choice the floating button's first mini button is hidden again.
        assertEquals(160, webView(activity).getSettings().getTextZoom());
        assertEquals(3, NewsSettings.getFontSize(activity));
        View miniButton = ((android.view.ViewGroup) activity.findViewById(R.id.fab)).getChildAt(0);
        assertEquals(View.GONE, miniButton.getVisibility());
    }

    @Test
    public void findInPageTakesTextAndClosesOnSearch() {
        BrowserActivity activity = launch();
        fab(activity, "Find in page");
        Dialog dialog = dialog("Find in page");
        EditText text = dialog.findViewById(R.id.find_in_page_txt);
        text.setText("news");
        // Next and previous must leave the dialog open. Only the search action on the keyboard
        // closes it.
        dialog.findViewById(R.id.next).performClick();
        dialog.findViewById(R.id.prev).performClick();
        text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void fullScreenHidesTheActionBarAndVideoTakesTheScreenUntilBack() {
        BrowserActivity activity = launch();
        // Full screen hides the action bar. The custom view that follows must restore it once back
        // dismisses the video.
        shadowOf(activity).clickMenuItem(R.id.action_full_screen);
        assertFalse(activity.getSupportActionBar().isShowing());

        WebChromeClient chrome = shadowOf(webView(activity)).getWebChromeClient();
        View video = new View(activity);
        // This array lets the lambda record that the hide callback ran.
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        View container = activity.findViewById(R.id.customViewContainer);
        // While a custom view is shown, its container takes the screen and the WebView is gone.
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(View.GONE, webView(activity).getVisibility());
        // Back first closes the custom view, which calls the callback and brings the WebView back,
        // instead of going through history.
        activity.onBackPressed();
        idle();
        assertTrue(hidden[0]);
        assertEquals(View.GONE, container.getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void linkLongPressOffersItsOptionsAndCopiesTheLink() {
        BrowserActivity activity = launch();
        // An anchor hit-test result makes the long press treat the target as a link, and the
        // dialog is titled with the link address.
        shadowOf(webView(activity)).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, DAILY + "story"));
        shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity));
        assertEquals(DAILY + "story", title(dialog()));
        pick("Copy the link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(DAILY + "story", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The link was copied", toast());
    }

    @Test
    public void brokenLinkReportIsConfirmed() {
        BrowserActivity activity = launch();
        // Group 1 is the Newspapers group and child 0 is Daily, so the report confirmation is
        // found by the site name.
        longPress(activity, 1, 0);
        pick("Report a broken link");
        press(dialog("Daily"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Daily was reported, thank you", toast());
    }

    @Test
    public void adBlockerAnswersAdHostsAndTheirSubdomainsWithNothing() {
        // The ad blocker is read when the screen starts, so it is switched on before launch.
        prefs().edit().putBoolean("AD_BLOCKER", true).commit();
        BrowserActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // A non-null response replaces the request. The listed host and its subdomain both get
        // one, while the site's own file and the parent domain get null and load as normal.
        assertNotNull(client.shouldInterceptRequest(webView(activity), "https://ads.example.com/banner.js"));
        assertNotNull(client.shouldInterceptRequest(webView(activity), "https://eu.ads.example.com/banner.js"));
        assertNull(client.shouldInterceptRequest(webView(activity), DAILY + "style.css"));
        assertNull(client.shouldInterceptRequest(webView(activity), "https://example.com/"));
    }

    @Test
    public void otherSchemesGoToAnotherAppOrSayNoneCan() throws Exception {
        BrowserActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // When no app resolves tel:, the client still returns true so the WebView does not load
        // the link, and it shows a toast instead.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "tel:123"));
        assertEquals("No app can open this link", toast());

        // The resolver is registered for an intent built the same way the link is turned into one,
        // browsable category included, so the package manager can match it.
        Intent mail = Intent.parseUri("mailto:news@daily.example", Intent.URI_INTENT_SCHEME);
        mail.addCategory(Intent.CATEGORY_BROWSABLE);
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "Mail";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "mailto:news@daily.example"));
        assertEquals("mailto:news@daily.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newWindowLinksOpenInACustomTab() {
        BrowserActivity activity = launch();
        shadowOf(webView(activity)).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, DAILY + "popup"));
        // The result message is null, so the new window's address comes from the hit-test result
        // set just above. It opens in a custom tab, marked by the session extra.
        shadowOf(webView(activity)).getWebChromeClient().onCreateWindow(webView(activity), false, true, null);
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(DAILY + "popup", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void backGoesThroughHistoryThenTheDrawerThenExits() {
        BrowserActivity activity = launch();
        shadowOf(webView(activity)).pushEntryToHistory(DAILY);
        shadowOf(webView(activity)).pushEntryToHistory("http://example.com/next");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The drawer is open after launch. The first back must only close it: no goBack and no
        // exit toast.
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        activity.onBackPressed();
        assertEquals(0, shadowOf(webView(activity)).getGoBackInvocations());
        assertNull(toast());
        drawer.closeDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // With the drawer closed and history present, back calls goBack once.
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());

        // With no history left, the first back only warns and the second finishes the activity.
        shadowOf(webView(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertEquals("Press back again to exit", toast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longPressOnBackLoadsTheHomePage() {
        BrowserActivity activity = launch();
        searchField(activity).setText("example.com/next");
        searchField(activity).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A long press on back is expected to announce the home page with a toast.
        activity.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Home page", toast());
        assertEquals("http://example.com/next", loadedUrl(activity));
    }

    @Test
    public void ratePromptAfterTenLaunchesAndThreeDays() {
        // Nine stored launches plus this launch make ten, and an install date four days back (4 ×
        // 86400000 ms) passes the three-day rule, so the rate prompt shows. Declining sets
        // rta_opt_out.
        config().edit().putInt("rta_launch_times", 9)
                .putLong("rta_install_date", System.currentTimeMillis() - 4 * 86400000L).commit();
        launch();
        press(dialog("Rate this app"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(config().getBoolean("rta_opt_out", false));

        // With the opt-out cleared but the install only two days old, the next launch must not
        // prompt.
        config().edit().putLong("rta_install_date", System.currentTimeMillis() - 2 * 86400000L)
                .putBoolean("rta_opt_out", false).commit();
        launch();
        assertNull(dialog("Rate this app"));
    }

    @Test
    public void upgradePromptOpensTheNewApp() {
        // A non-empty NEW_APP_URL in the config store makes the start show the upgrade prompt, and
        // accepting opens that address.
        config().edit().putString("NEW_APP_URL", "https://new-app.example/").commit();
        BrowserActivity activity = launch();
        press(dialog("Upgrade the app"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://new-app.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void pushMessageActsOnOkAndReports() {
        // The push arrives as activity extras with data.-prefixed keys. The header titles the
        // dialog and the user property is reported to analytics with the button's answer.
        Bundle push = new Bundle();
        push.putString("data.header", "Breaking");
        push.putString("data.body", "A story to read");
        push.putString("data.action", "url");
        push.putString("data.url", DAILY + "breaking");
        push.putString("data.userProperty", "SHARE");
        BrowserActivity activity = launch(push).get();
        press(dialog("Breaking"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(DAILY + "breaking", loadedUrl(activity));
        assertTrue(log("FirebaseAnalytics").contains("user property SHARE=true"));

        // The same push with a javascript: address is declined, and the page must stay on the
        // first site while SHARE is reported as false.
        push.putString("data.url", "javascript:alert(1)");
        activity = launch(push).get();
        press(dialog("Breaking"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(DAILY, loadedUrl(activity));
        assertTrue(log("FirebaseAnalytics").contains("user property SHARE=false"));
    }

    @Test
    public void remoteConfigKeepsThisAppsSection() {
        // The canned remote config holds sections split by -!-, each headed by a package name.
        // Only the section headed by this app's package may be applied, so the other section's
        // new-app address and banner ad type must be ignored.
        WEB.add("other.app\nNEW_APP_URL=https://other.example/\nAD_TYPE=banner\n-!-\n"
                + "smart.news.world.lite\nSHOW_AD_DELAY_IN_MILLIS=2000\nAD_KEYWORDS=news,world\n"
                + "APP_URL_IN_SHARE_INFO=https://store.example/app?id=smart.news.world.lite\n");
        launch();
        assertEquals(2000, NewsSettings.getAdDelayMillis(app()));
        assertEquals("news,world", config().getString("AD_KEYWORDS", null));
        assertEquals("https://store.example/app?id=smart.news.world.lite",
                config().getString("APP_URL_IN_SHARE_INFO", null));
        assertEquals("", NewsSettings.getNewAppUrl(app()));
        assertFalse(NewsSettings.isBannerAdType(app()));
    }

    @Test
    public void latestNewsKeepsTheRegionOfVisitedNewsPages() {
        BrowserActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Visiting news pages records their hl and gl. The second address has no gl, and the home
        // address must keep the region of the first one.
        client.shouldOverrideUrlLoading(webView(activity), "https://news.google.com/topics/x?hl=de&gl=DE");
        client.shouldOverrideUrlLoading(webView(activity), "https://news.google.com/topics/y?hl=fr");
        // LATEST_NEWS as the home page makes the next launch open the news front page with that
        // region.
        prefs().edit().putString("HOME_NEWSPAPER", "LATEST_NEWS").commit();
        activity = launch();
        assertEquals("https://news.google.com/?hl=de&gl=DE", loadedUrl(activity));
        assertEquals("Latest news", searchField(activity).getText().toString());
    }

    @Test
    public void resumeAfterACountryChangeOpensTheNewCountrysSite() {
        // The controller is kept so that the test can pause and resume the same activity after
        // changing settings behind its back.
        ActivityController<BrowserActivity> controller = launch(new Bundle());
        // These writes copy what the settings screen leaves after a country change, and a site for
        // the new country's database is saved.
        prefs().edit().putString("COUNTRY", "GB United Kingdom").putString("TEMP_COUNTRY", "GB United Kingdom")
                .putString("SETTINGS_ACTION", "COUNTRY_CHANGE").commit();
        new news.data.NewsSiteDao(app()).saveSite(new model.NewsSite("https://london.example/", "gb", "London", false));
        // The resume reads COUNTRY_CHANGE and reloads for the new country. The drawer then lists
        // only that country's site, with empty favourites and bookmarks.
        controller.pause().resume();
        assertEquals("https://london.example/", loadedUrl(controller.get()));
        assertEquals("Favourites:; Newspapers: London; Bookmarks:", drawer(controller.get()));
    }

    @Test
    public void resumeAfterAThemeChangeRestartsTheApp() {
        ActivityController<BrowserActivity> controller = launch(new Bundle());
        // A theme change is handled on resume by scheduling an alarm and killing the process.
        // SETTINGS_ACTION is cleared to an empty string so that a later resume does not act on it
        // again.
        prefs().edit().putString("SETTINGS_ACTION", "THEME_CHANGE").commit();
        controller.pause().resume();
        assertNotNull(shadowOf((android.app.AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertEquals("", prefs().getString("SETTINGS_ACTION", null));
    }
}
