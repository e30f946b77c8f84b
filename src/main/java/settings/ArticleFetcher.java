/*
 * Wraps the snacktory HtmlFetcher in an AsyncTask. The fetch and extraction run in doInBackground,
 * and the JResult reaches the listener in onPostExecute on the main thread. The listener is held
 * only weakly, so a listener that has been collected silently gets nothing.
 */
package settings;

import android.os.AsyncTask;
import android.util.Log;

import de.jetwick.snacktory.HtmlFetcher;
import de.jetwick.snacktory.JResult;

import model.ArticleListener;

import java.lang.ref.WeakReference;

/**
 * Fetches the page at the URL and extracts its article off the main thread, then hands the result
 * to the listener, or null when the page could not be fetched.
 */
public class ArticleFetcher extends AsyncTask<String, Void, JResult>
{

    /**
     * A weak reference lets a screen that implements ArticleListener be collected while a fetch is
     * still running. Its late result is then dropped instead of reaching a dead screen.
     */
    private WeakReference<ArticleListener> listenerRef;

    public ArticleFetcher(ArticleListener listener)
    {
        super();
        this.listenerRef = new WeakReference<ArticleListener>(listener);
    }

    @Override
    protected JResult doInBackground(String... urls)
    {
        try
        {
            // Only the first URL of the varargs is used, and any further URLs are ignored.
            return new HtmlFetcher().fetchAndExtract(urls[0], 15000);
        }
        catch (Exception e)
        {
            // Any exception is logged with the URL. The task then yields null, which the listener
            // must handle as a failed fetch.
            Log.e("ERROR", "Error while fetching the article: " + urls[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(JResult result)
    {
        ArticleListener listener = listenerRef.get();
        if (listener != null)
        {
            listener.onArticleParsed(result);
        }
    }

}
