/*
 * Shows a slider that changes a web view's text zoom as it moves and stores the chosen level in
 * NewsSettings under FONT_SIZE.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.SeekBar;

import smart.news.world.lite.R;

public class FontSizeDialog {

    public static void showFontSizeDialog(final Activity activity, final WebView webView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setTitle(R.string.font_size);
        builder.setIcon(R.drawable.font_size);
        SeekBar seekBar = new SeekBar(activity);
        // Slider positions 0 to 10 map to font levels -2 to 8 through an offset of 2. The initial
        // position is set before the listener is attached, so opening the dialog triggers no save.
        seekBar.setMax(10);
        seekBar.setProgress(NewsSettings.getFontSize(activity) + 2);
        seekBar.setKeyProgressIncrement(1);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                final int fontSize = progress - 2;
                // Nothing is applied or saved while the web view is null or has no loaded URL.
                // Each level adds 20 percent of zoom: level -2 gives 60, 0 gives 100 and 8 gives
                // 260.
                if (webView != null && webView.getUrl() != null && !webView.getUrl().isEmpty()) {
                    WebSettings webSettings = webView.getSettings();
                    webSettings.setTextZoom(100 + fontSize * 20);
                    NewsSettings.saveString(activity.getApplicationContext(), "FONT_SIZE", String.valueOf(fontSize));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setView(seekBar);
        builder.create().show();
    }
}
