package smart.news.world.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;

import model.MenuAction;
import model.WebActionHandler;

import app.settings.AdSizeHelper;
import app.settings.CountryPickerDialog;
import settings.NetworkHelper;
import app.settings.NewsSettings;

import java.util.List;

import smart.news.world.lite.R;

/**
 * Base activity for news reading screens: ads, analytics and country selection
 */
public abstract class BaseAdActivity extends AppCompatActivity implements
        WebActionHandler {

    private boolean isConnected = true;

    /**
     * Begin ads
     */

    // Clicked links count for interstitial ad.
    // When we show interstitial we reset clicks count back to 0.
    private int clickedLinksCount;

    // Interstitial banner
    private InterstitialAd interstitialAd;

    // Interstitial load callback
    private InterstitialAdLoadCallback interstitialLoadCallback;

    // Banner ad
    private AdView bannerAd;

    // Country picker dialog ref
    private CountryPickerDialog countryDialog;

    private FirebaseAnalytics analytics;

    // Last time an interstitial was shown
    private long lastInterstitialTime;

    // FAN counter
    private int adsErrorCount;

    // Audience network ads
    private com.facebook.ads.AdView facebookBannerAd;
    private com.facebook.ads.InterstitialAd facebookInterstitialAd;

    /**
     * Same order as canShowInterstitial: AdMob first, FAN only when loaded.
     */
    private void showInterstitial() {
        if (interstitialAd != null)
            interstitialAd.show(this);
        else if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded())
            facebookInterstitialAd.show();
    }

    /**
     * Returns at once if a country is already stored. Otherwise the count drops by 2, so the first
     * interstitial needs two more clicks. The picker then opens, and a location lookup tries to
     * preselect a country.
     */
    private void showCountryDialog() {

        // Early exit - country has been selected/detected already
        if(NewsSettings.getCountry(this) != null)
            return;

        // No country selected
        reduceClickCount(2);

        countryDialog = new CountryPickerDialog(this, false, 0);
        countryDialog.show();

        // Get permission and try to detect
        // Callback: onRequestPermissionsResult will select country
        requestLocationPermission();
    }

    /**
     * Does nothing when no picker was shown by showCountryDialog, as after a recreate. A null or
     * unknown code selects whatever findCountryIndex returns.
     */
    private void selectCountry(String code) {
        int selected = findCountryIndex(code);
        if (countryDialog != null)
            countryDialog.selectCountry(selected);
    }

    /**
     * The dialog cannot be cancelled by the user. Only OK, or the delayed task in handleLinkClick,
     * closes it.
     */
    private AlertDialog buildAdDialog(String closeInfo) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ads);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.ad_displayed) + closeInfo);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }

        });
        return builder.create();
    }

    /**
     * Tries the last GPS fix, then the last network fix, and reverse-geocodes only the first
     * address. Returns null when there is no fix, no address, or any exception, such as missing
     * permission.
     */
    private String getLocationCountryCode() {

        String code = null;

        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location != null) {
                Geocoder geocoder = new Geocoder(this);
                List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses.size() > 0) {
                    code = addresses.get(0).getCountryCode();
                }
            }
        }
        catch (Exception e) {

            // No location service / no permissions
        }

        return code;
    }

    /**
     * Both checks use the same timing rule. The FAN interstitial counts only once loaded, while
     * the AdMob reference is set only after a successful load.
     */
    private boolean canShowInterstitial() {

        // We have admob?
        if (interstitialAd != null && isInterstitialDue())
            return true;

        // We have audience network?
        if (facebookInterstitialAd != null && facebookInterstitialAd.isAdLoaded() && isInterstitialDue())
            return true;

        // No
        return false;
    }

    private boolean isInterstitialDue() {

       // An interstitial is due only when clicks exceed the configured threshold and more than
       // 300000 ms have passed since the last one. With a threshold of 3, the fourth click
       // qualifies. lastInterstitialTime starts at 0, so the time rule holds on the first run.
       return clickedLinksCount > NewsSettings.getLinkClickCountInterstitial(this) &&
               System.currentTimeMillis() - lastInterstitialTime > 5 * 60000;// 5 minutes
    }

    /**
     * isBannerAdType picks banner or interstitial, never both. A failed AdMob load in either mode
     * falls back to loadFacebookAds.
     */
    private void loadAds() {

        // Banner or interstitial, mutually exclusive
        MobileAds.initialize(this);

        // Common AdRequest.Builder
        AdRequest.Builder requestBuilder = new AdRequest.Builder();

        // Append configured ad keywords
        NewsSettings.addAdKeywords(this, requestBuilder);

        // Ad request
        final AdRequest request = requestBuilder.build();

        if(NewsSettings.isBannerAdType(this)) {

            LinearLayout ads = findViewById(R.id.ads);
            // A reload, as on reconnect, replaces the old banner.
            if (bannerAd != null) {
                ads.removeView(bannerAd);
                bannerAd.destroy();
            }
            bannerAd = new AdView(this);
            bannerAd.setAdUnitId(NewsSettings.getBannerId(this));
            bannerAd.setAdSize(AdSizeHelper.getAdSize(this));
            bannerAd.loadAd(request);
            // The banner stays hidden until onAdLoaded, so an empty slot takes no space.
            bannerAd.setVisibility(View.GONE);

            bannerAd.setAdListener(new AdListener() {

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    super.onAdFailedToLoad(adError);
                    logContentEvent(MenuAction.BANNER_FAILED, adError.getCode() + " " + adError.getDomain() + " " + adError.getMessage());
                     loadFacebookAds();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    bannerAd.setVisibility(View.VISIBLE);
                }
            });

            ads.addView(bannerAd);
        }
        else {

            final FullScreenContentCallback callback = new FullScreenContentCallback(){
                @Override
                public void onAdDismissedFullScreenContent() {
                    // A shown AdMob interstitial cannot be reused. Clearing the reference keeps
                    // canShowInterstitial false until the reload succeeds.
                    interstitialAd = null;
                    InterstitialAd.load(BaseAdActivity.this,
                            NewsSettings.getInterstitialId(BaseAdActivity.this),
                            request,
                            interstitialLoadCallback);
                }
            };

            interstitialLoadCallback = new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull InterstitialAd interstitial) {
                    // The interstitialAd reference will be null until
                    // an ad is loaded.
                    interstitialAd = interstitial;
                    // Each newly loaded ad gets the callback, so every dismissal starts the next
                    // load.
                    interstitialAd.setFullScreenContentCallback(callback);
                    super.onAdLoaded(interstitial);
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    logContentEvent(MenuAction.INTERSTITIAL_FAILED, loadAdError.getCode() + " " + loadAdError.getDomain() + " " + loadAdError.getMessage());
                     loadFacebookAds();
                }
            };

            InterstitialAd.load(this,
                    NewsSettings.getInterstitialId(BaseAdActivity.this),
                    request,
                    interstitialLoadCallback);
        }
    }

    private void loadFacebookAds() {

        // FAN runs only when at least one FAN id is configured.
        if(NewsSettings.getBannerIdFan(this).isEmpty() && NewsSettings.getInterstitialIdFan(this).isEmpty()) {
            // No ID
            return;
        }

        AudienceNetworkAds.initialize(this);

        if(NewsSettings.isBannerAdType(this)) {

            // Create the AdView.
            LinearLayout ads = findViewById(R.id.ads);
            if (facebookBannerAd != null) {
                ads.removeView(facebookBannerAd);
                facebookBannerAd.destroy();
            }
            facebookBannerAd = new com.facebook.ads.AdView(this, NewsSettings.getBannerIdFan(this), AdSize.BANNER_HEIGHT_50);
            ads.addView(facebookBannerAd);
            facebookBannerAd.loadAd();
        }
        else {

            // Create listeners for the AdView.
            InterstitialAdListener listener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial ad displayed callback
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial dismissed callback - load the next one
                    facebookInterstitialAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Interstitial ad is loaded and ready to be displayed
                }

                @Override
                public void onAdClicked(Ad ad) {
                    // Ad clicked callback
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                }
            };

            if (facebookInterstitialAd != null)
                facebookInterstitialAd.destroy();
            facebookInterstitialAd = new com.facebook.ads.InterstitialAd(this, NewsSettings.getInterstitialIdFan(this));
            facebookInterstitialAd.loadAd(
                    facebookInterstitialAd.buildLoadAdConfig()
                            .withAdListener(listener)
                            .build());

        }
    }

    /**
     * Ads load only when shouldPromptRating returns true and the device is connected. If offline,
     * refreshConnectionState loads them on reconnect.
     */
    protected void initAdsIfAllowed() {

        // Show ads only if we are allowed to
        if(!AdSizeHelper.shouldPromptRating(this))
            return;

        // Initialize the Mobile Ads SDK.
        if(isConnected) {

            loadAds();

            // Disable sound - start muted
            MobileAds.setAppMuted(true);
            // Ads start muted and at zero volume.
            MobileAds.setAppVolume(0.0f);
        }
    }

    protected void reduceClickCount(int count) {
        clickedLinksCount -= count;
    }

    protected void handleLinkClick(boolean shortDelay) {

        // Get interstitial delay to use.
        int delay = NewsSettings.getAdDelayMillis(getApplicationContext());
        if(shortDelay) {
            // A short delay is always 500 ms, whatever the configured value.
            delay = 500;
        }

        // Format info for link close - delay to have in seconds string
        String closeInfo = "";
        if(delay > 0)
            closeInfo = " -> [" + (delay / 1000.0) + "s]";

        // Increment clicked links
        clickedLinksCount += 1;

        // Active ad?
        if (canShowInterstitial()) {

            // Show ads delay
            final AlertDialog dialog = buildAdDialog(closeInfo);
            dialog.show();

            // Reset counter
            // Mark last time interstitial was shown.
            clickedLinksCount = 0;
            // The counter resets and the time is set before the delayed show. Clicks made during
            // the delay therefore cannot open a second dialog.
            lastInterstitialTime = System.currentTimeMillis();

            // Dismiss
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    // The notice dialog closes before the interstitial appears.
                    dialog.cancel();
                    showInterstitial();
                }
            }, delay);
        }

        // Reset counter in corner cases
        if(clickedLinksCount == Integer.MAX_VALUE)
            clickedLinksCount = 0;
    }

    /**
     * End ads
     */

    @Override
    public void onMenuAction(MenuAction action, String value) {
        analytics.setUserProperty(action.name(), value);
    }

    public void logContentSelected(MenuAction action) {
        logContentEvent(action, action.name());
    }

    public void logContentEvent(MenuAction action, String name) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action.name());
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action.name());

        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        // Every content event also sets a user property, named after the action, to "true".
        onMenuAction(action, "true");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses activity context
        analytics = FirebaseAnalytics.getInstance(this);

        // Country picker
        if (savedInstanceState == null) {
            // A fresh start begins the count at the threshold, so one click is enough to exceed it
            // once an ad is loaded. showCountryDialog may lower the count again right after.
            clickedLinksCount = NewsSettings.getLinkClickCountInterstitial(this);
            showCountryDialog();
        }
        else {
            // Restore clicks count
            clickedLinksCount = savedInstanceState.getInt("clickedLinksCnt");

            // Restore ads error
            adsErrorCount = savedInstanceState.getInt("adsErrorCounter");

            // And network state
            isConnected = savedInstanceState.getBoolean("isConnected");
        }
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        if (facebookBannerAd != null)
            facebookBannerAd.destroy();

        if (facebookInterstitialAd != null)
            facebookInterstitialAd.destroy();

        // Ad views are destroyed before the activity itself.
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        super.onPause();
    }

    protected void refreshConnectionState() {

        boolean isOnline = NetworkHelper.isOnline(this);
        // Ads load only on the change from offline to online, not on every check while online.
        if(!isConnected &&  isOnline) {
            // Recover here
            isConnected = isOnline;

            // Recover here by initializing/loading ads
            initAdsIfAllowed();
        }

        isConnected = isOnline;
    }

    /**
     * Returns the position in R.array.countries of the first entry whose first two characters
     * match the first two of the code, ignoring case. "us" matches an entry starting "US". A null
     * or one-character code, or no match, gives 0.
     */
    protected int findCountryIndex(String code) {
        int selected = 0;

        // At least 2 characters long
        // Only the first 2 characters are compared
        if(code != null && code.length() >= 2) {

            String trimmed = code.substring(0, 2).toUpperCase();

            String[] countries = getResources().getStringArray(R.array.countries);
            for (String country : countries) {
                code = country.substring(0, 2);
                if (code.toUpperCase().equals(trimmed))
                    return selected;

                selected++;
            }
        }

        return 0;
    }

    /**
     * Request code 1 is the location request from requestLocationPermission. A denied or cancelled
     * request passes a null code, which selects index 0.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the location permission request is handled
        if (requestCode != 1)
            return;

        String code = null;

        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            code = getLocationCountryCode();
        }

        selectCountry(code);
    }

    /**
     * Either way selectCountry runs: now if permission is held, otherwise from
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted; request the permission
            // callback -> onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        } else {
            // Permission has already been granted
            selectCountry(getLocationCountryCode());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones read back in onCreate. A mismatch silently restores 0 or
        // false.
        super.onSaveInstanceState(outState);

        // Save clicks
        outState.putInt("clickedLinksCnt", clickedLinksCount);

        // Save FAN counter
        outState.putInt("adsErrorCounter", adsErrorCount);

        // Save network state
        outState.putBoolean("isConnected", isConnected);
    }
}
