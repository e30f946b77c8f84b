/*
 * Takes plain text shared from another app, stores its link as a bookmark tagged with the current
 * country code, shows a confirmation toast and closes at once. onCreate reads the link and subject
 * from the intent and hands them to saveBookmark, which shortens the title and writes a NewsSite
 * through NewsSiteDao.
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
 * Share link from another app to our app as bookmark
 */
public class ShareIntentFilterBookmark extends AppCompatActivity {

    private void saveBookmark(String link, String title) {

        String countryCode = NewsSettings.getCountryCode(getApplicationContext());

        // Default to empty country code
        if(countryCode == null)
            countryCode = "";

        // Trim title - limit to maximum 75 characters (first 75 characters)
        if (title.length() > 75) {
            // A 100-character title becomes its first 75 characters plus "...", 78 in all, while
            // titles of 75 or fewer stay as they are.
            title = title.substring(0, 75) + "...";
        }

        // Set full title + link
        NewsSite site = new NewsSite();
        site.setBookmark(true);
        site.setUrl(link);
        site.setName(title);
        site.setCountryCode(countryCode);

        // Save bookmark link
        NewsSiteDao dao = new NewsSiteDao(getApplicationContext());
        dao.saveBookmark(site);
        Toast.makeText(getApplicationContext(), getString(R.string.bookmarked), Toast.LENGTH_SHORT).show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getType().equals("text/plain")) {
            String link = NewsSettings.trimAtArrow(intent.getStringExtra(Intent.EXTRA_TEXT));
            String title = intent.getStringExtra(Intent.EXTRA_SUBJECT);
            // With no subject, the link itself serves as the title, so saveBookmark never gets a
            // null title to measure.
            if (title == null)
                title = link;
            if (link != null)
                saveBookmark(link, title);
        }
        finish();
    }

}
