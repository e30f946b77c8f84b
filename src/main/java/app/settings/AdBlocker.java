package app.settings;

import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdBlocker {

    /**
     * Filled only by loadAdHosts. While it is empty, isAdHost never matches, so nothing is
     * blocked.
     */
    private static final Set<String> adHosts = new HashSet<>();

    /**
     * Returns an empty plain-text response.
     *
     * @return <code>WebResourceResponse</code>
     */
    public static WebResourceResponse emptyResponse() {
        return new WebResourceResponse("text/plain", "utf-8",
                new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Loads the ad host list from resources once, if ad removal is enabled.
     *
     * @param adRemove whether ads should be removed
     */
    public static void loadAdHosts(boolean adRemove) {
        // Loads only while the set is empty. A missing or empty resource leaves it empty, so a
        // later call tries again.
        if (adRemove && adHosts.isEmpty()) {
            final long t = System.currentTimeMillis();
            InputStream inputStream = AdBlocker.class
                    .getResourceAsStream("/smart/news/world/res/adserverslist.txt");
            String str = NewsSettings.readStreamToString(inputStream);
            if (str != null && !str.isEmpty()) {
                // One host per line.
                Collections.addAll(adHosts, str.trim().split("\n"));
            }
        }
    }

    /**
     * Check if it's an Ad host, also checking each parent domain.
     *
     * @param h as website host
     * @return true if the host or one of its parent domains is listed
     */
    public static boolean isAdHost(String h) {
        if (TextUtils.isEmpty(h)) {
            return false;
        } else {
            // Each call strips the leading label. For a.b.example.com it checks a.b.example.com,
            // then b.example.com, then example.com. A name without a dot is never matched, so a
            // bare top-level entry blocks nothing.
            int index = h.indexOf(".");
            return index >= 0 && (adHosts.contains(h) || index + 1 < h.length() && isAdHost(h.substring(index + 1)));
        }
    }

}
