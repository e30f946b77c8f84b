/*
 * Reads and writes app settings through two SharedPreferences stores. The default store holds user
 * choices such as theme, country, search engine and home newspaper. The store named NewspapersPref
 * holds key-value pairs taken from a remote config by saveAppConfig, which the ad, share and
 * interstitial getters read. Country selection takes two steps: saveTempCountry holds a pending
 * value and saveCountry copies it into COUNTRY. The remaining methods are helpers for URLs,
 * intents, streams and the parallel label and key arrays of the home newspaper setting; every
 * setter calls commit, so its write is finished when it returns.
 */
package app.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.NewsSite;
import model.SiteGroup;
import smart.news.world.lite.R;

public class NewsSettings {

    public static String getSettingsAction(Context context) {
        return getDefaultPreferences(context).getString("SETTINGS_ACTION", "");
    }

    /**
     * The default is a JavaScript expression that yields a boolean; a stored AMP_CHECK value
     * replaces it.
     */
    public static String getAmpCheckScript(Context context) {
        return getDefaultPreferences(context)
                .getString("AMP_CHECK", "document.querySelectorAll('c-wiz[data-p*='+document.location.pathname.split('/').pop()+']').length>0;");
    }

    public static String getSearchEngine(Context context) {
        return getDefaultPreferences(context).getString("SEARCH_ENGINE", "Google");
    }

    public static String getHomeNewspaper(Context context) {
        return getDefaultPreferences(context).getString("HOME_NEWSPAPER", "");
    }

    public static void saveSettingsAction(Context context, String settingsAction) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putString("SETTINGS_ACTION", settingsAction);
        editor.commit();
    }

    public static String getShareAppUrl(Context context) {
        // Read from the remote config store rather than the default one, so saveAppConfig can
        // change it.
        return getPrefs(context).getString("APP_URL_IN_SHARE_INFO", "http://share.example/app");
    }

    public static void saveHomeNewspaper(Context context, String newspaperKey) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putString("HOME_NEWSPAPER", newspaperKey);
        editor.commit();
    }

    /**
     * An unknown engine name keeps the Google URL set first; each prefix ends in an open query
     * parameter that still needs the search term.
     */
    public static String getSearchUrl(Context context) {
        String searchUrl = "https://www.google.com/search?tbm=nws&q=";
        switch (getSearchEngine(context)) {
            case "Google":
                searchUrl = "https://www.google.com/search?tbm=nws&q=";
                break;
            case "Yandex":
                searchUrl = "https://news.yandex.ru/yandsearch?rpt=nnews2&text=";
                break;
            case "Bing":
                searchUrl = "https://www.bing.com/news/search?q=";
                break;
        }
        return searchUrl;
    }

    public static String getNewsUrl(Context context) {
        String newsUrl = "https://news.google.com/";
        switch (getSearchEngine(context)) {
            case "Google":
                // Appends the hl and gl query stored by saveLatestNewsParams, or nothing when none
                // has been saved.
                newsUrl = "https://news.google.com/" + getPref(context, "LATEST_NEWS_QP", "");
                break;
            case "Yandex":
                newsUrl = "https://news.yandex.ru/";
                break;
            case "Bing":
                newsUrl = "https://www.bing.com/news/";
                break;
        }
        return newsUrl;
    }

    public static String getNoSupportFileSuffix(Context context) {
        return getPrefs(context).getString("NO_SUPPORT_FILE_SUFFIX", "");
    }

    /**
     * Only Google News URLs with both hl and gl non-blank are kept; for example, hl=en and gl=US
     * store "?hl=en&gl=US", which getNewsUrl later appends. Other URLs leave the stored value
     * unchanged.
     */
    public static void saveLatestNewsParams(String url, Context context) {
        if (url.startsWith("https://news.google.com/")) {
            Uri uri = Uri.parse(url);
            String lang = uri.getQueryParameter("hl");
            String country = uri.getQueryParameter("gl");
            if (lang != null && !lang.trim().isEmpty() && country != null && !country.trim().isEmpty()) {
                saveString(context, "LATEST_NEWS_QP", "?hl=" + lang + "&gl=" + country);
            }
        }
    }

    public static boolean isDrawerOpen(Context context) {
        return getDefaultPreferences(context).getBoolean("DRAWER_STATE", true);
    }

    public static void saveString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Trims, then cuts at the last marker character and trims again; a marker at index 0, or none
     * at all, leaves the trimmed string whole, and null stays null.
     */
    public static String trimAtArrow(String str) {
        if (str != null) {
            str = str.trim();
            int pos = str.lastIndexOf("\u27a4");
            if (pos > 0) {
                str = str.substring(0, pos).trim();
            }
        }
        return str;
    }

    public static boolean isKeepScreenOn(Context context) {
        return getDefaultPreferences(context).getBoolean("KEEP_SCREEN_ON", true);
    }

    /**
     * AD_KEYWORDS is a comma list from the remote config; the pieces are not trimmed, so "a, b"
     * adds "a" and " b".
     */
    public static void addAdKeywords(Context context, AdRequest.Builder builder) {
        String keywords = getPrefs(context).getString("AD_KEYWORDS", "");
        if (!keywords.trim().isEmpty()) {
            for (String keyword : keywords.split(",")) {
                builder.addKeyword(keyword);
            }
        }
    }

    // Stores the key=value lines of the config section that mentions this app's package.
    public static void saveAppConfig(String config, Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Sections are separated by "-!-"; only the first section whose text contains the package
        // name is stored, and then the loop stops. With no matching section the store is
        // unchanged, though commit still runs.
        for (String section : config.split("-!-")) {
            if (!section.contains(context.getPackageName())) {
                continue;
            }
            for (String line : section.trim().split("\n")) {
                // Splits at the first '=' only: "A=b=c" stores key A with value "b=c", and a line
                // with no '=' stores its whole text as a key with an empty value.
                String[] keyValue = line.trim().split("=", 2);
                if (keyValue.length > 1) {
                    editor.putString(keyValue[0], keyValue[1]);
                } else {
                    editor.putString(keyValue[0], "");
                }
            }
            break;
        }
        editor.commit();
    }

    public static int getAppThemeResource(Context context) {
        String theme = NewsSettings.getDefaultPreferences(context).getString("APP_THEME", null);
        // On the first call with no theme saved, GreenTheme is stored so that later reads find it.
        if (theme == null) {
            NewsSettings.saveString(context, "APP_THEME", "GreenTheme");
            theme = "GreenTheme";
        }

        switch (theme) {
            case "RedTheme":
                return R.style.RedTheme;
            case "BlueTheme":
                return R.style.BlueTheme;
            case "PinkTheme":
                return R.style.PinkTheme;
            case "GreenTheme":
                return R.style.GreenTheme;
            case "BlackTheme":
                return R.style.BlackTheme;
            case "GreyTheme":
                return R.style.GreyTheme;
            case "VioletTheme":
                return R.style.VioletTheme;
            case "OrangeTheme":
                return R.style.OrangeTheme;
            case "BrownTheme":
                return R.style.BrownTheme;
            // Any unrecognised theme name falls back to AppTheme.
            default:
                return R.style.AppTheme;
        }
    }

    /**
     * Second step of country selection: copies TEMP_COUNTRY into COUNTRY; with no temporary value,
     * COUNTRY keeps its old value.
     */
    public static void saveCountry(Context context) {
        SharedPreferences.Editor editor = NewsSettings.getDefaultPreferences(context).edit();
        String country = getTempCountry(context);
        if (country != null) {
            editor.putString("COUNTRY", country);
        }
        editor.commit();
    }

    public static boolean isFabDisplayed(Context context) {
        return getDefaultPreferences(context).getBoolean("FAB_DISPLAY", true);
    }

    public static String getUserAdsType(Context context) {
        return getDefaultPreferences(context).getString("USER_ADS_TYPE", null);
    }

    public static void saveTempCountry(Context context, String country) {
        SharedPreferences.Editor editor = NewsSettings.getDefaultPreferences(context).edit();
        editor.putString("TEMP_COUNTRY", country);
        editor.commit();
    }

    public static boolean isExternalBrowser(final Context context) {
        return getDefaultPreferences(context).getBoolean("EXTERNAL_BROWSER", false);
    }

    public static String getTranslateLanguage(final Context context) {
        return getDefaultPreferences(context).getString("TRANSLATE_LNG", "en");
    }

    public static boolean isRequestDesktopSite(final Context context) {
        return getDefaultPreferences(context).getBoolean("REQUEST_DESKTOP_SITE", false);
    }

    public static boolean isDarkMode(final Context context) {
        return getDefaultPreferences(context).getBoolean("DARK_MODE", false);
    }

    public static boolean isAdBlockerEnabled(final Context context) {
        return getDefaultPreferences(context).getBoolean("AD_BLOCKER", false);
    }

    public static boolean isHardwareAcceleration(final Context context) {
        return getDefaultPreferences(context).getBoolean("HARDWARE_ACCELERATION", true);
    }

    public static String getPref(Context context, String key, String defaultValue) {
        return getDefaultPreferences(context).getString(key, defaultValue);
    }

    public static boolean isFullScreen(final Context context) {
        return getDefaultPreferences(context).getBoolean("FULL_SCREEN_MODE", false);
    }

    public static String getBannerId(Context context) {
        // A value from the remote config wins; the string resource only supplies the default, as
        // in the other ID getters.
        return getPrefs(context).getString("BANNER_ID", context.getString(R.string.banner));
    }

    public static String getBannerIdFan(Context context) {
        return getPrefs(context).getString("BANNER_ID_FAN", context.getString(R.string.bannerFAN));
    }

    /**
     * Matches by prefix against ExternalSchemeList, so "tel:123" matches while "tel" alone does
     * not; null gives false.
     */
    public static boolean isExternalScheme(String url) {
        if (url != null) {
            for (String scheme : ExternalSchemeList.externalSchemes) {
                if (url.startsWith(scheme)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getNewAppUrl(Context context) {
        return getPrefs(context).getString("NEW_APP_URL", "");
    }

    public static boolean isValidUrl(String url) {
        // Needs http or https, then URL characters including 0x7F to 0xFF, and the last character
        // comes from a smaller set, so a URL ending in '.', ',' or '?' fails; url must not be null
        // and is trimmed first.
        String regex = "^https?://[-a-zA-Z0-9+&@#/%?=~_|!:,.;\\u007f-\\u00ff]*[-a-zA-Z0-9+&@#/%=~_|]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(url.trim());
        return m.matches();
    }

    /**
     * Runs parallel to buildNewspaperKeys: two fixed entries first, then one "category - site"
     * label per site in group order, so index i in both arrays names the same choice.
     */
    public static String[] buildNewspaperLabels(List<SiteGroup> siteGroups, Activity activity) {
        List<String> nameList = new ArrayList<>();
        nameList.add(activity.getString(R.string.blank_page));
        nameList.add(activity.getString(R.string.latest_news));
        for (SiteGroup siteGroup : siteGroups) {
            for (NewsSite newsSite : siteGroup.getSites()) {
                nameList.add(siteGroup.getCategory().getName() + " - " + newsSite.getName());
            }
        }
        String[] names = new String[nameList.size()];
        nameList.toArray(names);
        return names;
    }

    /**
     * Keys are the two fixed markers followed by each site's URL, in the same order as the labels.
     */
    public static String[] buildNewspaperKeys(List<SiteGroup> siteGroups) {
        List<String> keys = new ArrayList<>();
        keys.add("BLANK_PAGE");
        keys.add("LATEST_NEWS");
        for (SiteGroup siteGroup : siteGroups) {
            for (NewsSite newsSite : siteGroup.getSites()) {
                keys.add(newsSite.getUrl());
            }
        }
        String[] keysArray = new String[keys.size()];
        keys.toArray(keysArray);
        return keysArray;
    }

    public static String toHttpUrl(String input) {
        if (input.lastIndexOf(".") == -1) {
            return input;
        }
        return addHttpScheme(input);
    }

    public static String getBannerIdSettings(Context context) {
        return getPrefs(context).getString("BANNER_ID_SETTINGS", context.getString(R.string.banner_settings));
    }

    /**
     * Takes the first two characters in lower case, so "ABcd" gives "ab"; a stored value needs at
     * least two characters, and null passes through.
     */
    public static String getTempCountryCode(Context context) {
        String country = getTempCountry(context);
        return country != null ? country.substring(0, 2).toLowerCase() : country;
    }

    public static String getCountryCode(Context context) {
        String country = getCountry(context);
        return country != null ? country.substring(0, 2).toLowerCase() : country;
    }

    public static void openStoreListing(String urlPrefix, String fallbackUrlPrefix, Activity activity) {
        String appPackageName = activity.getPackageName();
        openUrlWithFallback(urlPrefix + appPackageName, fallbackUrlPrefix + appPackageName, activity);
    }

    /**
     * Only ActivityNotFoundException triggers the fallback; if the fallback URL also has no
     * handler, that exception reaches the caller.
     */
    public static void openUrlWithFallback(String url, String fallbackUrl, Activity activity) {
        try {
            openUrl(url, activity);
        } catch (android.content.ActivityNotFoundException anfe) {
            openUrl(fallbackUrl, activity);
        }
    }

    public static void openUrl(String urlString, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        activity.startActivity(intent);
    }

    public static void shareText(String text, String title, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        Intent openInIntent = Intent.createChooser(intent, activity.getString(R.string.share_info));

        // From Lollipop on, the shared text gets the share_info_subject card with {url} replaced
        // by the share URL, while the replacement extras give the listed packages and this app
        // only the plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String cardInfo = activity.getString(R.string.share_info_subject).replace("{url}", getShareAppUrl(activity.getApplicationContext()));
            intent.putExtra(Intent.EXTRA_TEXT, text + cardInfo);

            Bundle bundle = new Bundle();
            bundle.putString(Intent.EXTRA_TEXT, text);
            Bundle extras = new Bundle();
            extras.putBundle("com.facebook.katana", bundle);
            extras.putBundle("com.facebook.lite", bundle);
            extras.putBundle(activity.getPackageName(), bundle);
            openInIntent.putExtra(Intent.EXTRA_REPLACEMENT_EXTRAS, extras);
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // The flag is set on the chooser intent that is actually started, not on the inner send
        // intent.
        openInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(openInIntent);
    }

    public static void saveBoolean(Context context, String key, Boolean value) {
        SharedPreferences.Editor editor = getDefaultPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String addHttpScheme(String url) {
        return !url.startsWith("http://") && !url.startsWith("https://") ? "http://" + url : url;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
    }

    public static String getCountry(Context context) {
        return getDefaultPreferences(context).getString("COUNTRY", null);
    }

    public static String getTempCountry(Context context) {
        return getDefaultPreferences(context).getString("TEMP_COUNTRY", null);
    }

    public static int getLinkClickCountInterstitial(Context context) {
        String count = getPrefs(context).getString("LINK_CLICK_COUNT_INTERSTITIAL", "11");
        // Values that are not all digits fall back to 11; a digit string beyond int range still
        // makes Integer.valueOf throw.
        if (count.matches("[0-9]+")) {
            return Integer.valueOf(count);
        } else {
            return Integer.valueOf("11");
        }
    }

    public static String getHostFromUrl(String url) {
        String host;
        // A malformed URL gives an empty host and a log entry instead of an exception.
        try {
            host = new URL(url).getHost();
        } catch (Exception e) {
            host = "";
            Log.e("ERROR", "Error while retrieving host from url: " + url);
        }
        return host;
    }

    private static SharedPreferences getDefaultPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Every line, including the last, is followed by "\n"; a read error is logged and the text
     * read so far is returned, and closing the reader also closes is.
     */
    public static String readStreamToString(InputStream is) {
        StringBuilder buf = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            while ((line = reader.readLine()) != null) {
                buf.append(line).append("\n");
            }
        } catch (Exception ex) {
            Log.e("ERROR", ex.getLocalizedMessage());
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception ex) {
                Log.e("ERROR", ex.getLocalizedMessage());
            }
        }

        return buf.toString();
    }

    public static boolean getShowAds(final Context context) {
        // Boolean.valueOf is true only for "true" in any letter case; any other value means false.
        return Boolean.valueOf(getPrefs(context).getString("SHOW_ADS", context.getString(R.string.show_ads)));
    }

    public static int getPrefIntVal(Context context, String prefName, String key, int defaultValue) {
        SharedPreferences prefs = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return prefs.getInt(key, defaultValue);
    }

    public static int getFontSize(Context context) {
        // FONT_SIZE must hold an integer string; any other value makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(getDefaultPreferences(context).getString("FONT_SIZE", "0"));
    }

    public static boolean isBannerAdType(final Context context) {
        SharedPreferences prefs = getPrefs(context);
        // A user choice in USER_ADS_TYPE overrides the remote AD_TYPE, which defaults to
        // interstitial; only the exact value "banner" returns true.
        String adType = getUserAdsType(context);
        if (adType == null) {
            adType = prefs.getString("AD_TYPE", "interstitial");
        }
        return adType.equals("banner");
    }

    public static String getInterstitialIdFan(Context context) {
        return getPrefs(context).getString("INTERSTITIAL_ID_FAN", context.getString(R.string.interstitialFAN));
    }

    public static int getAdDelayMillis(final Context context) {
        // Parses without a check, so the stored value must be an integer string.
        return Integer.parseInt(getPrefs(context).getString("SHOW_AD_DELAY_IN_MILLIS", "0"));
    }

    public static String getInterstitialId(Context context) {
        return getPrefs(context).getString("INTERSTITIAL_ID", context.getString(R.string.interstitial));
    }

}
