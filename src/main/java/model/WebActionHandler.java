/*
 * Dispatches a MenuAction with a string argument and exposes the WebView.
 */
package model;

import android.webkit.WebView;

public interface WebActionHandler {

    void onMenuAction(MenuAction action, String param);

    WebView getWebView();
}
