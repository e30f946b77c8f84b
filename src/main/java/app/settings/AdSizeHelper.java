package app.settings;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

import com.google.android.gms.ads.AdSize;

public class AdSizeHelper {

    /**
     * Returns an adaptive banner ad size for the current screen width.
     *
     * @param activity the activity
     * @return the ad size
     */
    public static AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics( outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        // Adaptive banners take the width in dp. For example, 1080 px at density 2.625 gives 411
        // dp after truncation.
        int adWidth = (int) (widthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    /**
     * Check if we should prompt a rating.
     *
     * @param activity the activity
     * @return the boolean
     */
    public static boolean shouldPromptRating(Activity activity) {
        // Never prompt while ads are disabled.
        if (!NewsSettings.getShowAds(activity)) {
            return false;
        }
        int appLaunchCounter = NewsSettings.getPrefIntVal(activity,
                "NewspapersPref",
                "rta_launch_times", 0);
        // Prompt from the third recorded launch onward; a missing counter counts as 0.
        return appLaunchCounter >= 3;
    }

}
