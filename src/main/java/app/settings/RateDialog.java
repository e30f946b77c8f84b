/*
 * Decides when to ask for a store rating, using counters kept in the NewspapersPref preferences:
 * install time, launch count and an opt-out flag. onLaunch updates and commits these counters and
 * copies them into static fields. checkRateDialog then reads those fields to decide whether to
 * show the three-button dialog. Its buttons either opt out permanently or clear the counters so
 * the wait starts over.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.util.Date;

import smart.news.world.lite.R;

public class RateDialog {
    /**
     * Static copies filled by onLaunch. Before it runs, launchTimes is 0, so calling
     * checkRateDialog alone never shows the dialog.
     */
    private static Date installDate = new Date();
    private static int launchTimes = 0;
    private static boolean optedOut = false;

    private static void clearRatingPrefs(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("rta_install_date");
        editor.remove("rta_launch_times");
        editor.commit();
    }

    private static void log(String msg) {
    }

    public static void onLaunch(final Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        optedOut = prefs.getBoolean("rta_opt_out", false);
        // Once opted out, launches are not counted and no dialog appears.
        if (optedOut) {
            return;
        }
        // A stored install time of 0 means none is recorded yet, which also holds after the
        // counters are cleared, so the current time becomes the new starting point.
        SharedPreferences.Editor editor = prefs.edit();
        // Get install date when launching for 1st time
        if (prefs.getLong("rta_install_date", 0L) == 0L) {
            final Date now = new Date();
            editor.putLong("rta_install_date", now.getTime());
            log("First install: " + now.toString());
        }

        // Increment launch times
        final int launchTimesInt = prefs.getInt("rta_launch_times", 0) + 1;
        editor.putInt("rta_launch_times", launchTimesInt);
        log("Launch times; " + launchTimesInt);

        // Commit changes
        editor.commit();

        // Values are reread after the commit so the static fields match what is stored.
        installDate = new Date(prefs.getLong("rta_install_date", 0L));
        launchTimes = prefs.getInt("rta_launch_times", 0);

        logStatus(activity);

        //Show the dialog if necessary
        checkRateDialog(activity);
    }

    private static void logStatus(Context con) {
        SharedPreferences prefs = con.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        log("*** RateThisApp Status ***");
        log("Install Date: " + new Date(prefs.getLong("rta_install_date", 0L)));
        log("Launch Times: " + prefs.getInt("rta_launch_times", 0));
        log("Opt out: " + prefs.getBoolean("rta_opt_out", false));
    }

    private static void setOptOut(Context context, boolean optOut) {
        SharedPreferences prefs = context.getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rta_opt_out", optOut);
        editor.commit();
    }

    /**
     * Requires at least 10 launches and at least 3 whole days since the install time. Days come
     * from integer division of milliseconds by 86,400,000, so 71 hours counts as 2 days and
     * returns false.
     */
    private static boolean shouldShowRate() {
        if (optedOut) {
            return false;
        }
        final int minLaunchTimes = 10;
        final long minDaysSinceInstall = 3;

        if (launchTimes >= minLaunchTimes) {
            Date now = new Date();
            long difference = now.getTime() - installDate.getTime();
            long daysSinceInstall = difference / (1000 * 60 * 60 * 24);

            if (daysSinceInstall >= minDaysSinceInstall) {
                return true;
            }
        }
        return false;
    }

    public static void showRateDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.rta_dialog_title);
        builder.setMessage(R.string.rta_dialog_message);
        builder.setPositiveButton(R.string.rta_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewsSettings.openStoreListing("market://details?id=",
                        "https://play.google.com/store/apps/details?id=", activity);
                // Opening the store listing also opts out, so the dialog is not offered again.
                setOptOut(activity, true);
            }
        });

        //Cancel button - reset the counters so the dialog can come again later
        builder.setNeutralButton(R.string.rta_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removing the install time and launch count makes the next onLaunch record a new
                // install time and count from 1, so another 10 launches and 3 days must pass.
                clearRatingPrefs(activity);
            }
        });

        builder.setNegativeButton(R.string.rta_dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining sets the same opt-out flag as rating.
                setOptOut(activity, true);
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing the dialog without a button resets the counters just as the neutral
                // button does.
                clearRatingPrefs(activity);
            }
        });

        builder.create().show();
    }


    public static void checkRateDialog(final Activity activity) {
        boolean shouldShow = shouldShowRate();
        if (shouldShow) {
            showRateDialog(activity);
        }
    }
}
