/*
 * Shows a one-time home-page chooser. On app launch, a stored launch counter decides whether a
 * non-cancelable single-choice dialog appears listing the category groups from DbUtils, and each
 * tap saves the matching key through NewsSettings as the home newspaper.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import model.SiteGroup;
import smart.news.world.lite.R;

public class CategoryDialog {
    private static String getPref(String key, String defaultValue, Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    private static void setPref(String key, String value, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * The stored counter defaults to "1", so the chooser appears only while it reads 1; the value
     * then climbs 1→2→3 and stops at 3, so later launches no longer write the preference.
     */
    public static void onAppLaunched(final Activity activity) {
        String dialogHome = getPref("dialogHome", "1", activity.getApplicationContext());
        int dialogCount = Integer.valueOf(dialogHome);
        if (dialogCount == 1) {
            showCategoryDialog(activity);
        }
        if (dialogCount < 3) {
            setPref("dialogHome", dialogCount + 1 + "", activity.getApplicationContext());
        }
    }

    private static void showCategoryDialog(final Activity activity) {
        List<SiteGroup> categories = DbUtils.getCategories(activity.getApplicationContext());
        final String[] newspapers = NewsSettings.buildNewspaperLabels(categories, activity);
        final String[] newspaperKeys = NewsSettings.buildNewspaperKeys(categories);
        // A default home page is stored before the dialog appears, so a user who taps OK without
        // choosing still has a saved value.
        NewsSettings.saveHomeNewspaper(activity.getApplicationContext(), "LATEST_NEWS");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(activity.getString(R.string.def_category_select));
        // Label index i and key index i are read in step, so both arrays must come from the same
        // categories list in the same order; item 1 starts checked.
        builder.setSingleChoiceItems(newspapers, 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String selectedId = newspaperKeys[i];
                NewsSettings.saveHomeNewspaper(activity.getApplicationContext(), selectedId);
            }
        });
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.create().show();
    }
}
