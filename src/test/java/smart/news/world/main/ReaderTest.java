/*
 * Reader mode is tested against real pages served by a local HTTP server, so the page fetch the
 * reader does runs for real. Before each test the server starts on a free loopback port with two
 * pages, one with an article and one without text, and the article page is stored as the only
 * site. After each test the server is stopped. One test turns reader mode on and off from the
 * menu, and the other asks for it from a link's long-press menu.
 */
package smart.news.world.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static smart.news.world.main.AppRun.*;

import android.util.Base64;
import android.webkit.WebView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import smart.news.world.lite.R;

/**
 * Reader mode on pages served on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * The server is created anew for each test, so every test gets its own port.
     */
    private HttpServer server;
    /**
     * Holds the full address of the article page, which changes with the port picked in
     * servePages.
     */
    private String article;

    @Before
    public void servePages() throws IOException {
        // Port 0 lets the system pick a free port, which is read back after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The nav holds text that reader mode has to drop, and the article element holds the two
        // paragraphs it has to keep.
        page("/article", "<html><head><title>Big story</title></head><body><nav><p>Menu</p></nav>"
                + "<article><p>First part.</p><p>Second part.</p></article></body></html>");
        page("/empty", "<html><head><title>Nothing</title></head><body><div>No text</div></body></html>");
        server.start();
        // The address has to be built after start(), once the bound port is known.
        article = "http://127.0.0.1:" + server.getAddress().getPort() + "/article";
        countryChosen();
        site("Story", article, false);
    }

    /**
     * Each path always answers 200 with the fixed HTML. The Content-Length is the UTF-8 byte
     * count, not the character count.
     */
    private void page(String path, String html) {
        server.createContext(path, exchange -> {
            byte[] body = html.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        // A delay of 0 stops the server at once, so the port is freed between tests.
        server.stop(0);
    }

    @Test
    public void readerModeShowsTheArticleAndAgainReturnsToThePage() {
        BrowserActivity activity = launch();
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
        // Putting the article in history makes it the current page that reader mode reads.
        shadowOf(webView(activity)).pushEntryToHistory(article);
        shadowOf(activity).clickMenuItem(R.id.action_reader);
        idle();
        // A data: entry is pushed to copy the reader page becoming current, so the second reader
        // click has a page to go back from.
        shadowOf(webView(activity)).pushEntryToHistory("data:text/html");
        // The reader HTML is loaded as Base64 data, so it is decoded before the checks.
        String shown = new String(Base64.decode(shadowOf(webView(activity)).getLastLoadData().data,
                Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(shown.contains("<h1>Big story</h1>"));
        assertTrue(shown.contains("<div><p>First part.</p><p>Second part.</p></div>"));
        assertFalse(shown.contains("Menu"));

        // A second click while the reader page is shown goes back once instead of building the
        // page again.
        shadowOf(activity).clickMenuItem(R.id.action_reader);
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
    }

    @Test
    public void aLinksReaderModeWithNoTextSaysSo() {
        BrowserActivity activity = launch();
        // Only the path holds the word article, so the replace swaps in the empty page on the same
        // server.
        shadowOf(webView(activity)).setHitTestResult(ShadowWebView.createHitTestResult(
                WebView.HitTestResult.SRC_ANCHOR_TYPE, article.replace("article", "empty")));
        shadowOf(webView(activity)).getOnLongClickListener().onLongClick(webView(activity));
        pick("Reader mode");
        assertEquals("No article could be read from this page", toast());
    }
}
