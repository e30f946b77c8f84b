/*
 * Turns push-message data delivered in the launching intent's extras into a dialog. When data.body
 * is non-empty, the dialog shows data.header and data.body. OK runs the action named in
 * data.action and Cancel closes the dialog. Either button then reports "true" or "false" to the
 * activity for the menu action named in data.userProperty.
 */
package app.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import model.MenuAction;
import model.WebActionHandler;
import smart.news.world.lite.R;
import smart.news.world.main.SettingsActivity;

public class PushHandler {

    /**
     * The user property must be the exact name of a MenuAction constant, and the activity must
     * implement WebActionHandler. An unknown name or a failed cast throws, and the empty catch
     * drops it so the dialog button still completes.
     */
    private static void reportAction(Activity activity, String userProperty, String result) {
        try {
            if (!TextUtils.isEmpty(userProperty)) {
                WebActionHandler actionHandler = (WebActionHandler) activity;
                actionHandler.onMenuAction(MenuAction.valueOf(userProperty), result);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Accepts only the http and https schemes, compared case-insensitively; an empty string, a
     * relative path or any other scheme returns false.
     */
    private static boolean isWebUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static void handleAction(Bundle bundle, Activity activity, String userProperty,
                                     DialogInterface dialog, int which) {
        final String action = bundle.getString("data.action");
        if (!TextUtils.isEmpty(action)) {
            // Unknown or empty actions do nothing here but are still reported as accepted below.
            switch (action) {
                case "share":
                    String message = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
                    NewsSettings.shareText(message, activity.getString(R.string.app_name), activity);
                    break;
                case "market":
                    NewsSettings.openStoreListing("market://details?id=",
                            "https://play.google.com/store/apps/details?id=", activity);
                    break;
                case "url":
                    // The current page stops loading first so the new URL replaces it. The cast
                    // sits outside any catch, so this action requires a WebActionHandler activity.
                    String url = bundle.getString("data.url");
                    if (isWebUrl(url)) {
                        WebActionHandler actionHandler = (WebActionHandler) activity;
                        actionHandler.getWebView().stopLoading();
                        actionHandler.getWebView().loadUrl(url);
                    }
                    break;
                case "settings":
                    Intent intent = new Intent(activity, SettingsActivity.class);
                    activity.startActivity(intent);
                    break;
            }
        }
        reportAction(activity, userProperty, "true");
    }

    private static void handleCancel(Activity activity, String userProperty,
                                     DialogInterface dialog, int which) {
        dialog.cancel();
        reportAction(activity, userProperty, "false");
    }

    /**
     * Intents without extras, or extras without a non-empty data.body, show no dialog.
     */
    public static void handleIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String body = bundle.getString("data.body");
            if (!TextUtils.isEmpty(body)) {
                showMessageDialog(activity, bundle);
            }
        }
    }

    private static void showMessageDialog(final Activity activity, final Bundle bundle) {
        String userProperty = bundle.getString("data.userProperty");

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(bundle.getString("data.header"));
        builder.setMessage(bundle.getString("data.body"));
        builder.setPositiveButton("OK", (dialog, which) -> handleAction(bundle, activity, userProperty, dialog, which));
        builder.setNegativeButton(activity.getString(R.string.cancel), (dialog, which) -> handleCancel(activity, userProperty, dialog, which));
        builder.create().show();
    }
}
