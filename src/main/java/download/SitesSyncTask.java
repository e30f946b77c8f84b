/*
 * Syncs the news site list for the selected country from a remote text file and then reports the
 * outcome on screen. doInBackground loads the localized error text, then syncSites tries a primary
 * source and, only if that yields the error text, a fallback source. Each fetch builds a URL from
 * a decoded base, the temporary country code, an optional suffix and ".txt", and passes the body
 * to DbUtils.applySyncChanges. onPostExecute, on the UI thread, either reverts the temporary
 * country and shows the error, or commits it and acts on the action string given to execute. The
 * error text doubles as the failure marker, so it must be set before any fetch runs.
 */
package download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import model.Callback;

import app.settings.DbUtils;
import app.settings.NewsSettings;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import smart.news.world.lite.R;

public class SitesSyncTask extends AsyncTask<String, String, String>
{

    /**
     * Copied from the first execute parameter, but only when the task was not cancelled;
     * onPostExecute switches on it.
     */
    private String action;
    /**
     * Localized error text that also serves as a sentinel: a result equal to it means the sync
     * failed.
     */
    private String errorMessage;
    private WeakReference<Activity> activityRef;
    /**
     * Assigned only when the activity implements Callback; otherwise it stays null.
     */
    private WeakReference<Callback> callbackRef;

    public SitesSyncTask(Activity activity)
    {
        super();
        this.activityRef = new WeakReference<Activity>(activity);
        if(activity instanceof Callback) {
            this.callbackRef = new WeakReference<Callback>((Callback)activity);
        }
    }

    /**
     * An empty stored suffix yields an empty string, so the file name becomes just the country
     * code plus ".txt".
     */
    private String getNoSupportFileSuffix() {
        String suffix = NewsSettings.getNoSupportFileSuffix(activityRef.get().getApplicationContext());
        if(!suffix.isEmpty()) {
            return suffix;
        }
        return "";
    }

    private String fetchText(String url, String countryCode) {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        // Starting from the error text means a non-200 response or an exception returns the
        // failure marker unchanged.
        String message = errorMessage;
        try {
            String fileUrl = new String(Base64.decode(url, 0));
            // For a country code "de" and an empty suffix, the request goes to the decoded base
            // followed by "de.txt".
            urlConnection = (HttpURLConnection) new URL(fileUrl + countryCode + getNoSupportFileSuffix() + ".txt").openConnection();
            Log.i("INFO", "SYNC HTTP CODE: " + urlConnection.getResponseCode());
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                in = new BufferedInputStream(urlConnection.getInputStream());
                // Whatever applySyncChanges returns becomes the task result; if it returns the
                // error text itself, the sync is treated as failed.
                message = DbUtils.applySyncChanges(NewsSettings.readStreamToString(in), activityRef.get().getApplicationContext());
            }
        } catch (Exception e) {
            // Logs the requested URL when a connection exists, which shows which of the two
            // sources failed.
            Log.e("ERROR", "Error while smart.news sites sync: " + (urlConnection != null ? urlConnection.getURL() : ""), e);
        } finally {
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return message;
    }

    private void showDialog(String message) {
        // No dialog is shown for an activity that is already finishing, so a closing screen gets
        // no window.
        if (!activityRef.get().isFinishing())
        {
            AlertDialog alertDialog = new AlertDialog.Builder(activityRef.get()).create();
            alertDialog.setTitle(activityRef.get().getString(R.string.alert_header));
            alertDialog.setMessage(message);
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    }

    private String syncSites() {
        String result = fetchText("aHR0cHM6Ly9iaXRidWNrZXQub3JnL3NtYXJ0bmV3c3dvcmxkL3Jlcy9kb3dubG9hZHMvc21hcnQubmV3cy4=", NewsSettings.getTempCountryCode(activityRef.get().getApplicationContext()));
        // A null result or any text other than the error text counts as done; only an exact match
        // with errorMessage sends the request to the second source.
        if(result == null || !result.equals(errorMessage)) {
            return result;
        }
        // The first source failed, so try the fallback source
        result = fetchText("aHR0cDovL3NtYXJ0LW5ld3MucmYuZ2QvY29uZnMvbGlua3Mvc21hcnQubmV3cy4=", NewsSettings.getTempCountryCode(activityRef.get().getApplicationContext()));
        return result;
    }

    @Override
    protected String doInBackground(String... params)
    {
        // Read first, so the sentinel exists before fetchText copies it and before onPostExecute
        // compares against it.
        errorMessage = activityRef.get().getString(R.string.syncing_error);
        String message;
        if(!isCancelled())
        {
            action = params[0];
            message = syncSites();
        }
        else
        {
            // A cancelled task reports failure, and action stays unset.
            message = errorMessage;
        }
        return message;
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        // Failure resets the temporary country to the committed one, undoing a pending country
        // change, then shows the error.
        if(result != null && result.equals(errorMessage)) {
            NewsSettings.saveTempCountry(activityRef.get().getApplicationContext(), NewsSettings.getCountry(activityRef.get().getApplicationContext()));
            showDialog(errorMessage);
        } else {
            // Success promotes the temporary country to the saved country before the
            // action-specific step.
            NewsSettings.saveCountry(activityRef.get().getApplicationContext());
            switch (action)
            {
                // At app start no dialog is shown; the activity is told through its Callback
                // instead.
                case "APP_START":
                    callbackRef.get().onDone();
                    break;
                // There is no break here: COUNTRY_CHANGE replaces the result with the success text
                // and falls through to the same dialog, while NEWSPAPERS_UPDATE shows the text
                // returned by the sync.
                case "COUNTRY_CHANGE":
                    result = activityRef.get().getResources().getString(R.string.succ_change_country);
                case "NEWSPAPERS_UPDATE":
                    showDialog(result);
                    break;
            }
        }
    }

}
