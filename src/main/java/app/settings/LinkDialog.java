/*
 * Offers actions for one link in a titled list dialog: share it, copy it to the clipboard, open it
 * through NewsSettings, or hand it back to the hosting activity.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.widget.Toast;

import model.ArticleListener;
import smart.news.world.lite.R;

public class LinkDialog {
    public static void showLinkOptions(final Activity activity, final String link) {
        // A null link shows nothing.
        if (link != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(link);
            builder.setItems(R.array.link_options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The indices follow the order of entries in the link_options array resource,
                    // so reordering that array changes which action runs.
                    if (which == 0) {
                        NewsSettings.shareText(link, link, activity);
                    } else if (which == 1) {
                        // The clipboard entry gets an empty label, and a short toast confirms the
                        // copy.
                        ClipboardManager clipboard = (ClipboardManager) activity
                                .getSystemService(Activity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", link);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.url_copied), Toast.LENGTH_SHORT).show();
                    } else if (which == 2) {
                        NewsSettings.openUrl(link, activity);
                    } else if (which == 3) {
                        // Requires the activity to implement ArticleListener; otherwise this cast
                        // throws.
                        ArticleListener listener = (ArticleListener) activity;
                        listener.onLinkSelected(link);
                    }
                }
            });
            builder.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            builder.create().show();
        }
    }
}
