/*
 * Test harness that boots the real launcher activity under Robolectric and gives tests short
 * helpers to seed state, act and read results. Tests call countryChosen or site before launch to
 * set the preferences and database the app reads at start. After launching, they act through pick,
 * press, fab, longPress and tapSite, each of which drains the main looper. They then inspect
 * results through dialog, log, drawer and screen. Web bodies queued in WEB are consumed in request
 * order by every non-local HTTP request, so a test queues them before the action that triggers the
 * request.
 */
package smart.news.world.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.BooleanSupplier;

import model.MenuItemData;
import model.NewsSite;
import news.data.NewsSiteDao;
import smart.news.world.lite.R;

/**
 * Runs the app under Robolectric as a tap on its launcher icon would, for the start and the tests.
 * Its background tasks run at once. Its web requests to any host but this machine get the bodies
 * queued in WEB, or 404 when none is left, so no run reaches a server of the app's.
 */
final class AppRun {

    /**
     * The deque is concurrent because requests may be opened from background threads while a test
     * adds bodies on the main thread.
     */
    static final Deque<String> WEB = new ConcurrentLinkedDeque<>();
    /** Queued in WEB for a 404. */
    static final String MISSING = "(missing)";
    /**
     * Also the value the first-start picker preselects in the tests that launch without a stored
     * country.
     */
    static final String COUNTRY = "US United States";

    static {
        // These URLs are built before the factory is installed, so they keep the JDK's default
        // handlers. Resolving a spec against one of them later reuses that handler, which lets
        // local requests reach a real connection.
        try {
            URL http = new URL("http://127.0.0.1/");
            URL https = new URL("https://127.0.0.1/");
            // The JVM accepts only one URLStreamHandlerFactory, and a second call throws an Error,
            // so this runs once in the class initializer. Returning null for non-http protocols
            // leaves file, jar and the like on the default handlers.
            URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws java.io.IOException {
                    // Requests to this machine go out through the original handlers. Every other
                    // host takes the next queued body.
                    if (url.getHost().equals("127.0.0.1") || url.getHost().equals("localhost"))
                        return new URL(url.getProtocol().equals("https") ? https : http, url.toString()).openConnection();
                    // poll returns null once WEB is empty, which the Answer reports as 404.
                    return new Answer(url, WEB.poll());
                }
            });
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A canned HTTP response with no network use. The status is derived from the body, and connect
     * and disconnect do nothing.
     */
    private static class Answer extends HttpURLConnection {
        private final String body;

        Answer(URL url, String body) {
            super(url);
            this.body = body;
        }

        @Override
        public int getResponseCode() {
            // A null body and the MISSING marker both give 404. Any other body, the empty string
            // included, gives 200.
            return body != null && !body.equals(MISSING) ? HTTP_OK : HTTP_NOT_FOUND;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public void connect() {
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static BrowserActivity launch() {
        // Returns the activity after the full create, start, resume and visible sequence, with no
        // extras.
        return launch(new Bundle()).get();
    }

    static ActivityController<BrowserActivity> launch(Bundle extras) {
        // Background tasks run inline on the caller, so their results are applied before setup
        // returns and tests need no waiting for them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The intent is the one the launcher would send, so the test starts whatever activity the
        // manifest marks as the entry point.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launch.putExtras(extras);
        try {
            @SuppressWarnings("unchecked")
            Class<BrowserActivity> main = (Class<BrowserActivity>) Class.forName(launch.getComponent().getClassName());
            return Robolectric.buildActivity(main, launch).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** The store of the remote config and the launch counters. */
    static SharedPreferences config() {
        return app().getSharedPreferences("NewspapersPref", Context.MODE_PRIVATE);
    }

    /** The state after the first start: the country chosen, the home page asked for. */
    static void countryChosen() {
        // dialogHome "2" is stored as the answer to the home-page question, so that prompt does
        // not open at launch.
        prefs().edit().putString("COUNTRY", COUNTRY).putString("TEMP_COUNTRY", COUNTRY)
                .putString("dialogHome", "2").commit();
    }

    static NewsSite site(String name, String url, boolean favorite) {
        // Saved for country "us" through the DAO, so the site appears in the drawer at the next
        // launch.
        NewsSite site = new NewsSite(url, "us", name, favorite);
        new NewsSiteDao(app()).saveSite(site);
        return site;
    }

    /** Runs what the main thread has due within a second, animations included. */
    static void idle() {
        // Advancing the clock by one second also runs delayed posts such as the ad notice's
        // follow-up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Dialog dialog() {
        // The most recent dialog, whether it is still showing or not.
        return ShadowDialog.getLatestDialog();
    }

    /** The open dialog with that title, or null. */
    static Dialog dialog(String title) {
        // Dismissed dialogs stay in the shown list, so isShowing filters them out.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && title(dialog).equals(title))
                return dialog;
        return null;
    }

    /** Taps the row with that label in the latest list dialog. */
    static void pick(String label) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter rows = dialog.getListView().getAdapter();
        for (int row = 0; row < rows.getCount(); row++)
            if (String.valueOf(rows.getItem(row)).equals(label)
                    || rows.getItem(row) instanceof MenuItemData && ((MenuItemData) rows.getItem(row)).getLabel().equals(label)) {
                shadowOf(dialog).clickOnItem(row);
                idle();
                return;
            }
        throw new AssertionError("no row " + label);
    }

    /** The labels of the latest list dialog's rows. */
    static List<String> rows() {
        ListAdapter rows = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        List<String> labels = new ArrayList<>();
        for (int row = 0; row < rows.getCount(); row++)
            labels.add(((MenuItemData) rows.getItem(row)).getLabel());
        return labels;
    }

    /** A long press on a drawer group (child -1) or site: its menu opens. */
    static void longPress(BrowserActivity activity, int group, int child) {
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        // A negative child packs a group position, otherwise a child position. The activity's
        // handler tells them apart through the packed type.
        long position = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // The context-menu handler is called directly with the menu info a real long press would
        // carry, so the dialog opens without a touch event.
        activity.onCreateContextMenu(null, drawer,
                new ExpandableListView.ExpandableListContextMenuInfo(drawer, position, 0));
    }

    /** A tap on a site in the drawer. */
    static void tapSite(BrowserActivity activity, int group, int child) {
        ExpandableListView drawer = activity.findViewById(R.id.left_drawer);
        // A child has no flat position while its group is collapsed, so the group is expanded
        // first.
        drawer.expandGroup(group);
        drawer.performItemClick(null,
                drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
        idle();
    }

    /** Opens the FAB's mini buttons and taps the one with that text. */
    static void fab(BrowserActivity activity, String text) {
        ViewGroup fab = activity.findViewById(R.id.fab);
        // The last child is taken as the main button that opens the mini buttons. Only mini
        // buttons that are visible after it opens count as a match.
        fab.getChildAt(fab.getChildCount() - 1).performClick();
        for (int i = 0; i < fab.getChildCount(); i++) {
            Button button = (Button) fab.getChildAt(i);
            if (button.getText().toString().equals(text) && button.getVisibility() == View.VISIBLE) {
                button.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no open mini button " + text);
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls for up to about two seconds, in 200 rounds of a 10 ms sleep plus a looper drain.
        // It returns quietly on timeout, leaving the caller's asserts to fail.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** What was written to the log under that tag, a line an entry. */
    static String log(String tag) {
        StringBuilder text = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            text.append(item.msg).append("\n");
        return text.toString();
    }

    static String title(Dialog dialog) {
        CharSequence title = dialog instanceof android.app.AlertDialog
                ? shadowOf((android.app.AlertDialog) dialog).getTitle()
                : ((TextView) dialog.findViewById(R.id.alertTitle)).getText();
        // A dialog without a title is named by its class, so untitled dialogs still get a
        // non-empty label in screen and dialog(title).
        return title != null && title.length() > 0 ? title.toString() : dialog.getClass().getSimpleName();
    }

    static void press(Dialog dialog, int button) {
        // Framework and AndroidX dialogs have separate AlertDialog classes with the same getButton
        // call, so both are handled.
        if (dialog instanceof android.app.AlertDialog)
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        else
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    static String drawer(Activity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.left_drawer))
                .getExpandableListAdapter();
        StringBuilder text = new StringBuilder();
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            // Produces text such as "Favourites:; Newspapers: Berlin Daily; Bookmarks:", with a
            // group's name, a colon, its sites separated by spaces, and groups separated by "; ".
            text.append(group > 0 ? "; " : "").append(((model.SiteGroup) adapter.getGroup(group)).getCategory().getName())
                    .append(":");
            for (int child = 0; child < adapter.getChildrenCount(group); child++)
                text.append(" ").append(((NewsSite) adapter.getChild(group, child)).getName());
        }
        return text.toString();
    }

    /** What the screen shows: the action bar's text, the drawer, the loaded URL, the open dialogs. */
    static String screen(BrowserActivity activity) {
        TextView search = activity.getSupportActionBar().getCustomView().findViewById(R.id.search_field);
        StringBuilder text = new StringBuilder("Action bar: ")
                .append(search.getText().length() > 0 ? search.getText() : "[" + search.getHint() + "]")
                .append("\nDrawer: ").append(drawer(activity))
                .append("\nWebView: ").append(loadedUrl(activity));
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                text.append("\nDialog: ").append(title(dialog));
        return text.toString();
    }
}
