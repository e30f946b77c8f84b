/*
 * Drives the launched BrowserActivity through AppRun to check the ads behaviour. It covers when
 * interstitials, banners and the consent dialog appear, the fallback to Audience Network, and the
 * analytics log. Each test first seeds the preferences and the config store, then launches and
 * acts.
 */
package smart.news.world.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smart.news.world.main.AppRun.*;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import smart.news.world.lite.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Before
    public void thirdLaunch() {
        countryChosen();
        site("Daily", "https://daily.example/", false);
        // The config values are strings even where numeric, as the app reads them.
        config().edit().putInt("rta_launch_times", 2).putString("LINK_CLICK_COUNT_INTERSTITIAL", "3").commit();
    }

    private static void clickLink(BrowserActivity activity) {
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // The click is fed straight to the WebViewClient, as if the page's link were followed.
        client.shouldOverrideUrlLoading(webView(activity), "https://daily.example/story");
    }

    private static ViewGroup ads(BrowserActivity activity) {
        return activity.findViewById(R.id.ads);
    }

    @Test
    public void interstitialFollowsItsNoticeAfterEnoughLinkClicks() {
        BrowserActivity activity = launch();
        // The notice dialog shows first. The interstitial itself appears only once the main looper
        // runs its delayed step.
        clickLink(activity);
        Dialog notice = dialog("An ad is shown");
        assertTrue(notice.isShowing());
        assertFalse(log("Ads").contains("interstitial shown"));
        idle();
        assertFalse(notice.isShowing());
        assertEquals("AdMob interstitial shown\n", log("Ads"));

        // A second click right after shows no further interstitial, so the log keeps a single
        // line.
        clickLink(activity);
        idle();
        assertEquals("AdMob interstitial shown\n", log("Ads"));
    }

    @Test
    public void bannerIsShownWhenItIsTheAdsType() {
        prefs().edit().putString("USER_ADS_TYPE", "banner").commit();
        BrowserActivity activity = launch();
        View banner = ads(activity).getChildAt(0);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }

    @Test
    public void reconnectingKeepsOneBanner() {
        prefs().edit().putString("USER_ADS_TYPE", "banner").commit();
        BrowserActivity activity = launch();
        // Toggling the shadowed active network makes the next link click see the device offline
        // and then online again. The banner container must still hold a single child afterwards.
        ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        clickLink(activity);
        shadowOf(manager).setActiveNetworkInfo(online);
        clickLink(activity);
        assertEquals(1, ads(activity).getChildCount());
    }

    @Test
    public void audienceNetworkTakesOverWhenAdMobFails() {
        // With no AdMob interstitial unit configured, AdMob fails to load, as the analytics log
        // shows. The next interstitial then comes from Audience Network.
        config().edit().putString("INTERSTITIAL_ID", "").commit();
        BrowserActivity activity = launch();
        assertTrue(log("FirebaseAnalytics").contains("content_type=1 com.google.android.gms.ads Missing ad unit id"));
        clickLink(activity);
        idle();
        assertEquals("Audience Network interstitial shown\n", log("Ads"));
    }

    @Test
    public void noAdsWhileNotAllowedOrBeforeTheThirdLaunch() {
        prefs().edit().putString("USER_ADS_TYPE", "banner").commit();
        // SHOW_ADS set to "false" suppresses the banner even though it is the chosen ad type.
        config().edit().putString("SHOW_ADS", "false").commit();
        assertEquals(0, ads(launch()).getChildCount());

        // A launch count of 0 makes this an early launch. No banner, no ad notice and no consent
        // dialog may appear even after a link click.
        config().edit().remove("SHOW_ADS").putInt("rta_launch_times", 0).commit();
        BrowserActivity activity = launch();
        assertEquals(0, ads(activity).getChildCount());
        clickLink(activity);
        assertNull(dialog("An ad is shown"));
        assertNull(dialog("Ads consent"));
    }

    @Test
    public void menuActionsAreLoggedToAnalytics() {
        BrowserActivity activity = launch();
        // The refresh item must both reload the WebView once and log a select_content event naming
        // the action.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertTrue(log("FirebaseAnalytics").contains(
                "event select_content {content_type=REFRESH, item_id=REFRESH, item_name=REFRESH}"));
    }

    @Test
    public void consentIsAskedOnceAtStart() {
        launch();
        // Declining is enough to record the answer, so the next launch does not ask again.
        press(dialog("Ads consent"), DialogInterface.BUTTON_NEGATIVE);
        launch();
        assertNull(dialog("Ads consent"));
    }

    @Test
    public void settingsShowABannerToo() {
        launch();
        SettingsActivity settings = org.robolectric.Robolectric.setupActivity(SettingsActivity.class);
        idle();
        // The settings banner is expected as the last child of the fragment's root view.
        ViewGroup screen = (ViewGroup) settings.getSupportFragmentManager().getFragments().get(0).getView();
        View banner = screen.getChildAt(screen.getChildCount() - 1);
        assertTrue(banner instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
    }
}
