/*
 * Opens one SQLite file per name through SQLiteOpenHelper and creates its single NEWS_SITES table
 * the first time that file is opened. Each name gets its own file with the same schema. Version 1
 * is passed with no upgrade steps.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the sites database of the given name: "favorites", "bookmarks" or a country code.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    public SQLiteHelper(Context context, String name) {
        // The null cursor factory selects the default cursors. The fixed version 1 means onCreate
        // runs only when the named file does not exist yet.
        super(context, name, null, 1);
    }

    /**
     * NewsSiteDao.queryRows reads the columns by position, so their order must stay.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every column is TEXT, the flag and date columns included, so callers store and compare
        // them as strings.
        db.execSQL("CREATE TABLE NEWS_SITES (URL TEXT, NAME TEXT, COUNTRY_CODE TEXT, IS_FAVORITE TEXT,"
                + " IS_BOOKMARK TEXT, IS_OFFLINE TEXT, CREATE_DATE TEXT, RECORD_ACTION TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
