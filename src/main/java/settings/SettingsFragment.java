/*
 * Builds the settings screen from R.xml.settings, attaches a handler to each preference, and shows
 * a banner ad under the list. Country change and manual sync both store an action name and a
 * temporary country in NewsSettings, then start SitesSyncTask, which commits or reverts that
 * temporary country when it finishes. Most display options save their new value and then end the
 * process, so the app comes back up with the new setting. onCreateView appends an AdMob banner
 * that is replaced by a Facebook banner if it fails to load, and the lifecycle methods pause,
 * resume and destroy whichever ad views exist.
 */
package settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.facebook.ads.AdSize;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import download.SitesSyncTask;

import app.settings.AdSizeHelper;
import app.settings.ConsentManager;
import app.settings.DbUtils;
import app.settings.NewsSettings;

import model.SiteGroup;

import java.util.List;

import smart.news.world.lite.R;

public class SettingsFragment extends PreferenceFragmentCompat
{

    /**
     * Loaded once in onCreatePreferences to fill the home newspaper list.
     */
    private List<SiteGroup> newspapers;
    /**
     * Stays null unless the banner condition holds in onCreateView; the lifecycle methods check
     * for that.
     */
    private AdView adView;
    /**
     * Created only after the AdMob banner fails to load, so it is null otherwise.
     */
    private com.facebook.ads.AdView facebookAdView;

    /**
     * Removes the failed banner from the layout and adds a Facebook banner in its place, using the
     * ID from NewsSettings and the 50dp-high banner size.
     */
    private void loadFacebookAd(LinearLayout linearLayout) {
        linearLayout.removeView(adView);
        facebookAdView = new com.facebook.ads.AdView(getActivity(), NewsSettings.getBannerIdFan(getActivity()), AdSize.BANNER_HEIGHT_50);
        linearLayout.addView(facebookAdView);
        facebookAdView.loadAd();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        setPreferencesFromResource(R.xml.settings, rootKey);

        Preference sitesUpdatePref = findPreference("TEMP_COUNTRY");
        sitesUpdatePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // The action and the new value are saved before the task starts, so the temporary
                // country is in place when SitesSyncTask reads it.
                NewsSettings.saveSettingsAction(getActivity().getApplicationContext(), "COUNTRY_CHANGE");
                // Stored only as the temporary country; SitesSyncTask makes it the real country on
                // success and resets it on failure.
                NewsSettings.saveTempCountry(getActivity().getApplicationContext(), (String) newValue);
                SitesSyncTask downloadTask = new SitesSyncTask(getActivity());
                // The action string passed here selects the success dialog in
                // SitesSyncTask.onPostExecute.
                downloadTask.execute("COUNTRY_CHANGE");

                Toast.makeText(getActivity().getApplicationContext(), R.string.syncing, Toast.LENGTH_LONG).show();
                // Returning true lets the preference keep the new value at once, before the sync
                // finishes.
                return true;
            }
        });

        Preference themePref = findPreference("APP_THEME");
        themePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o)
            {
                // Finishing the activity and starting its own intent again recreates the screen so
                // the new theme applies.
                getActivity().finish();
                getActivity().startActivity(getActivity().getIntent());
                NewsSettings.saveSettingsAction(getActivity().getApplicationContext(), "THEME_CHANGE");
                return true;
            }
        });

        Preference appRatePref = findPreference("APP_RATE");
        appRatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                NewsSettings.openStoreListing("market://details?id=", "https://play.google.com/store/apps/details?id=", getActivity());
                // Returning false means the click is not reported as handled, so the preference's
                // default click handling can still run.
                return false;
            }
        });

        Preference appSharePref = findPreference("APP_SHARE");
        appSharePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                NewsSettings.shareText("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName(), getActivity().getString(R.string.app_name), getActivity());
                return false;
            }
        });

        Preference contactUsPref = findPreference("CONTACT_US");
        contactUsPref.setSummary("support@mail.example");
        contactUsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps; the
                // recipient and subject come from the extras, with the subject built from the app
                // name and package name.
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getString(R.string.app_name) + " (" + getActivity().getPackageName() + ")");
                startActivity(intent);
                return false;
            }
        });

        Preference userAdsTypePref = findPreference("USER_ADS_TYPE");
        userAdsTypePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Saved by hand because the process ends on the next line and returning false
                // stops the preference from storing the value itself.
                NewsSettings.saveString(getActivity(), "USER_ADS_TYPE", String.valueOf(newValue));
                // Ends the app at once; the new value only takes effect when the app is started
                // again and reads it.
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference fontSizePref = findPreference("FONT_SIZE");
        fontSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                NewsSettings.saveString(getActivity(), "FONT_SIZE", String.valueOf(newValue));
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference hardwareAccelPref = findPreference("HARDWARE_ACCELERATION");
        hardwareAccelPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // newValue arrives as an Object; String.valueOf then Boolean.valueOf turns "true"
                // (any case) into true and every other text into false.
                NewsSettings.saveBoolean(getActivity(), "HARDWARE_ACCELERATION", Boolean.valueOf(String.valueOf(newValue)));
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference fabDisplayPref = findPreference("FAB_DISPLAY");
        fabDisplayPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                NewsSettings.saveBoolean(getActivity(), "FAB_DISPLAY", Boolean.valueOf(String.valueOf(newValue)));
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference keepScreenPref = findPreference("KEEP_SCREEN_ON");
        keepScreenPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                NewsSettings.saveBoolean(getActivity(), "KEEP_SCREEN_ON", Boolean.valueOf(String.valueOf(newValue)));
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference darkModePref = findPreference("DARK_MODE");
        // Hidden before Android 10 (API 29), although its change listener is still attached.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            darkModePref.setVisible(false);
        }
        darkModePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                NewsSettings.saveBoolean(getActivity(), "DARK_MODE", Boolean.valueOf(String.valueOf(newValue)));
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference requestDesktopSite = findPreference("REQUEST_DESKTOP_SITE");
        requestDesktopSite.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                NewsSettings.saveBoolean(getActivity(), "REQUEST_DESKTOP_SITE", Boolean.valueOf(String.valueOf(newValue)));
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }
        });

        Preference sitesFileUpdatePref = findPreference("SYNC");
        sitesFileUpdatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                NewsSettings.saveSettingsAction(getActivity().getApplicationContext(), "NEWSPAPERS_UPDATE");
                // A manual sync refetches the current country: setting the temporary country to
                // the saved one means success recommits the same value and failure reverts to it.
                NewsSettings.saveTempCountry(getActivity().getApplicationContext(), NewsSettings.getCountry(getActivity().getApplicationContext()));
                SitesSyncTask downloadTask = new SitesSyncTask(getActivity());
                downloadTask.execute("NEWSPAPERS_UPDATE");

                Toast.makeText(getActivity().getApplicationContext(), R.string.syncing, Toast.LENGTH_LONG).show();
                return false;
            }
        });

        Preference cleanDataPref = findPreference("CLEAN_DATA");
        cleanDataPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                // Clears WebView web storage and cookies for all sites.
                WebStorage.getInstance().deleteAllData();
                // removeAllCookies with a null callback needs API 21; older versions fall back to
                // the deprecated removeAllCookie.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    CookieManager.getInstance().removeAllCookies(null);
                }
                else
                {
                    CookieManager.getInstance().removeAllCookie();
                }
                Toast.makeText(getActivity().getApplicationContext(), R.string.clean_data_msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        });

        Preference resetAdsConsentPref = findPreference("RESET_ADS_CONSENT");
        resetAdsConsentPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                ConsentManager cm = new ConsentManager(getActivity());
                // Resets the stored ad consent through ConsentManager, then confirms with a toast.
                cm.resetConsent();
                Toast.makeText(getActivity().getApplicationContext(), getActivity().getString(R.string.consent_reset_successfully), Toast.LENGTH_LONG).show();
                return false;
            }
        });

        // Labels and keys are both built from the same category list, so the label at each
        // position must match the key at that position.
        newspapers = DbUtils.getCategories(getActivity().getApplicationContext());
        ListPreference list = findPreference("HOME_NEWSPAPER");
        list.setEntries(NewsSettings.buildNewspaperLabels(newspapers, getActivity()));
        list.setEntryValues(NewsSettings.buildNewspaperKeys(newspapers));
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast requires the preference layout's root view to be a LinearLayout, so the banner
        // can be appended below the list.
        LinearLayout linearLayout = (LinearLayout)super.onCreateView(inflater, container, savedInstanceState);
        // The banner is built only when AdSizeHelper.shouldPromptRating returns true; otherwise no
        // ad view exists and the lifecycle methods skip it.
        if(AdSizeHelper.shouldPromptRating(getActivity())) {
            adView = new AdView(getContext());
            adView.setAdUnitId(NewsSettings.getBannerIdSettings(getContext()));
            com.google.android.gms.ads.AdSize adSize = AdSizeHelper.getAdSize(getActivity());
            adView.setAdSize(adSize);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Kept hidden until onAdLoaded, so an empty banner takes no space while the request is
            // pending or after it fails.
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    // Replace the failed AdMob banner with a Facebook banner
                    loadFacebookAd(linearLayout);
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adView.setVisibility(View.VISIBLE);
                }
            });

            linearLayout.addView(adView);
        }
        return linearLayout;
    }

    @Override
    public void onDestroy() {
        // Each ad view that was created is destroyed before the fragment goes away, releasing its
        // resources.
        if(adView != null) {
            adView.destroy();
        }
        if(facebookAdView != null) {
            facebookAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if(adView != null) {
            // Pauses the AdMob banner before the fragment pauses; onResume resumes it only after
            // super.onResume has run.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(adView != null) {
            adView.resume();
        }
    }

}
