/*
 * Downloads a remote configuration text file on a background thread and hands its whole body to
 * NewsSettings.saveAppConfig along with the stored Context. doInBackground does the single fetch
 * unless the task was already cancelled. It returns null and has no post-execute step, so a caller
 * learns nothing of success or failure beyond the log.
 */
package download;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import app.settings.NewsSettings;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConfDownloadTask extends AsyncTask<String, String, String>
{

    /**
     * Weak so the running task does not keep the Context alive; get() can return null once the
     * Context has been collected.
     */
    private WeakReference<Context> contextRef;

    public ConfDownloadTask(Context context)
    {
        super();
        this.contextRef = new WeakReference<Context>(context);
    }

    private void downloadConfFile()
    {
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        try
        {
            // The address is kept Base64-encoded and decoded with flag 0 (Base64.DEFAULT) before
            // the connection is opened.
            String fileUrl = new String(Base64.decode("aHR0cHM6Ly9iaXRidWNrZXQub3JnL3NtYXJ0bmV3c3dvcmxkL3Jlcy9kb3dubG9hZHMvY29uZkxpdGUudHh0", 0));
            urlConnection = (HttpURLConnection) new URL(fileUrl).openConnection();
            // Only a 200 response is read and saved; any other status code leaves the stored
            // config as it was.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                in = new BufferedInputStream(urlConnection.getInputStream());
                NewsSettings.saveAppConfig(NewsSettings.readStreamToString(in), contextRef.get());
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a bad URL, a network error or a failure inside saveAppConfig,
            // is only logged, so the previously saved config stays in effect.
            Log.e("ERROR", "Error while downloading app conf file: " + e.getLocalizedMessage());
        }
        finally
        {
            // Runs on every path, including after an exception, so the connection is always
            // released once it was created.
            if (urlConnection != null)
            {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected String doInBackground(String... arg0)
    {
        if (!isCancelled())
        {
            downloadConfFile();
        }
        return null;
    }

}
