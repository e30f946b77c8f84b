/*
 * Takes plain text shared from another app, stores its link as a favourite tagged with the current
 * country code and titled by the link's host, then closes at once. saveFavorite shortens the
 * title, writes a NewsSite through NewsSiteDao and shows the saved name in a toast.
 */
package smart.news.world.main;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import model.NewsSite;

import app.settings.NewsSettings;

import news.data.NewsSiteDao;

import smart.news.world.lite.R;

/**
 * Share link from another app to our app as favourite
 */
public class ShareIntentFilterFavorite extends AppCompatActivity {

    private void saveFavorite(String link, String title) {

        String countryCode = NewsSettings.getCountryCode(getApplicationContext());

        if(countryCode == null)
            countryCode = "";

        // Trim title - limit to maximum 75 characters (first 75 characters)
        if (title.length() > 75) {
            // Titles over 75 characters keep their first 75 plus "...", so the toast shows the
            // shortened name as well.
            title = title.substring(0, 75) + "...";
        }

        // Set full title + link
        NewsSite site = new NewsSite();
        site.setFavorite(true);
        site.setUrl(link);
        site.setName(title);
        site.setCountryCode(countryCode);

        // Save favourite link
        NewsSiteDao dao = new NewsSiteDao(getApplicationContext());
        dao.saveFavorite(site);
        Toast.makeText(getApplicationContext(), site.getName() + getString(R.string.added_fav_txt), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getType().equals("text/plain")) {
            String link = NewsSettings.trimAtArrow(intent.getStringExtra(Intent.EXTRA_TEXT));
            String title = NewsSettings.getHostFromUrl(link);
            // When getHostFromUrl returns null, the whole link becomes the title, which keeps the
            // title non-null for saveFavorite's length check.
            if (link != null)
                saveFavorite(link, title != null ? title : link);
            }
        finish();
    }
}
