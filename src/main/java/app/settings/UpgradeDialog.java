/*
 * Offers a move to another app when NewsSettings holds a non-blank new-app URL; the Download
 * button opens that URL with a view intent.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class UpgradeDialog {


    public static void checkUpgrade(final Activity activity) {
        String newAppUrl = NewsSettings.getNewAppUrl(activity.getApplicationContext());

        // Whitespace-only values count as blank, so only a URL with visible characters shows the
        // dialog.
        if (!newAppUrl.trim().isEmpty()) {
            showUpgradeDialog(activity);
        }
    }

    private static void showUpgradeDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle("Upgrade the app");
        builder.setMessage("You can download our new \"World Newspapers\" app with more functionality. This one no longer will be supported!");
        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The URL is read again at click time rather than captured, so a value changed
                // while the dialog is open is the one that gets opened.
                String newAppUrl = NewsSettings.getNewAppUrl(activity.getApplicationContext());
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newAppUrl)));
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        });
        builder.create().show();
    }
}
