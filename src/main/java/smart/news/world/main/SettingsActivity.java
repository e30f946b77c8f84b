/*
 * Hosts SettingsFragment full screen under the theme stored in the app settings.
 */
package smart.news.world.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.NewsSettings;

import settings.SettingsFragment;

/**
 * The settings screen, in the chosen theme.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, so that the views created during creation
        // use it.
        setTheme(NewsSettings.getAppThemeResource(getApplicationContext()));
        super.onCreate(savedInstanceState);
        // On a recreate the fragment manager restores the existing fragment, so adding one again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

}
