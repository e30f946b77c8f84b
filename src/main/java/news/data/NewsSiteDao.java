package news.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import database.SQLiteHelper;

import app.settings.DbUtils;

import model.NewsSite;
import model.RecordAction;

import java.util.ArrayList;

/**
 * A data access class for managing news sites
 */
public class NewsSiteDao {

    /**
     * Hides rows soft-deleted by deleteSite. The DELETED label is inlined into the SQL. Names sort
     * case-insensitively.
     */
    private static final String activeSitesQuery = "SELECT * FROM NEWS_SITES "
            + "WHERE RECORD_ACTION != '"
            + RecordAction.DELETED.toString()
            + "' "
            + "ORDER BY NAME COLLATE NOCASE ASC";

    private Context context;

    public NewsSiteDao(Context context) {
        this.context = context;
    }

    /**
     * Insert a row of news site to the database.
     *
     * @param sqLite   the SQLite
     * @param newsSite the news site
     * @return a success status
     */
    private int insertRow(SQLiteHelper sqLite, NewsSite newsSite) {
        SQLiteDatabase db = DbUtils.openWritableDatabase(sqLite);
        // Inserts only when no row has this URL, so a duplicate URL is skipped rather than raising
        // a constraint error.
        SQLiteStatement statement = db
                .compileStatement("INSERT INTO NEWS_SITES (NAME,URL,"
                        + "COUNTRY_CODE,IS_FAVORITE,IS_BOOKMARK,IS_OFFLINE,RECORD_ACTION,CREATE_DATE)"
                        + " SELECT ?,?,?,?,?,?,?,datetime('now','localtime')"
                        + " WHERE NOT EXISTS" + "(SELECT 1 FROM NEWS_SITES WHERE URL = ?)");
        // Android's bindString rejects null, so name, URL and country code must all be set.
        statement.bindString(1, newsSite.getName());
        statement.bindString(2, newsSite.getUrl());
        statement.bindString(3, newsSite.getCountryCode());
        // Flags are stored as the text "true" or "false"; queryRows parses them back with
        // Boolean.valueOf.
        statement.bindString(4, Boolean.toString(newsSite.isFavorite()));
        statement.bindString(5, Boolean.toString(newsSite.isBookmark()));
        statement.bindString(6, Boolean.toString(newsSite.isOffline()));
        statement.bindString(7, newsSite.getRecordAction().toString());
        // The URL is bound again for the NOT EXISTS check.
        statement.bindString(8, newsSite.getUrl());
        int result = statement.executeUpdateDelete();
        DbUtils.closeStatementAndDatabase(db, statement);
        return result;
    }

    /**
     * Delete a row of news site in the database.
     *
     * @param sqLite   the SQLite
     * @param newsSite the news site
     * @return an integer success status
     */
    private int deleteRow(SQLiteHelper sqLite, NewsSite newsSite) {
        SQLiteDatabase db = DbUtils.openWritableDatabase(sqLite);
        SQLiteStatement statement = db
                .compileStatement("DELETE FROM NEWS_SITES WHERE URL=?");
        // Removes every row with this URL whatever its record action.
        statement.bindString(1, newsSite.getUrl());
        int result = statement.executeUpdateDelete();
        DbUtils.closeStatementAndDatabase(db, statement);
        return result;
    }

    /**
     * Query news site rows.
     *
     * @param sqLite       the SQLite database instance
     * @param queryCommand the query command
     * @return the list of news sites found
     */
    private ArrayList<NewsSite> queryRows(SQLiteHelper sqLite, String queryCommand) {
        ArrayList<NewsSite> newsSites = new ArrayList<>();
        SQLiteDatabase db = DbUtils.openReadableDatabase(sqLite);
        Cursor c = db.rawQuery(queryCommand, null);
        // A null or empty cursor yields an empty list, never null.
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                NewsSite newsSite = new NewsSite();
                // Columns are read by position: URL, name, country code, favorite, bookmark,
                // offline, then record action at index 7. Index 6 is skipped, so the table's
                // column order must not change.
                newsSite.setUrl(c.getString(0));
                newsSite.setName(c.getString(1));
                newsSite.setCountryCode(c.getString(2));
                // Boolean.valueOf gives false for null or any text other than "true" (any case).
                newsSite.setFavorite(Boolean.valueOf(c.getString(3)));
                newsSite.setBookmark(Boolean.valueOf(c.getString(4)));
                newsSite.setOffline(Boolean.valueOf(c.getString(5)));
                newsSite.setRecordAction(RecordAction.fromLabel(c.getString(7)));
                newsSites.add(newsSite);
            } while (c.moveToNext());
        }
        DbUtils.closeCursorAndDatabase(db, c);
        return newsSites;
    }

    /**
     * Updates a row in the database.
     *
     * @param sqLite   the SQLite
     * @param newsSite the news site
     * @return the number of rows affected
     */
    private int updateRow(SQLiteHelper sqLite, NewsSite newsSite) {
        SQLiteDatabase db = DbUtils.openWritableDatabase(sqLite);
        // The URL is matched and set to the same value, so it stays unchanged. Favorite, bookmark
        // and country code are not written; a missing URL affects 0 rows.
        SQLiteStatement statement = db
                .compileStatement("UPDATE NEWS_SITES SET NAME=?,URL=?,IS_OFFLINE=?,RECORD_ACTION=? WHERE URL=?");
        statement.bindString(1, newsSite.getName());
        statement.bindString(2, newsSite.getUrl());
        statement.bindString(3, Boolean.toString(newsSite.isOffline()));
        statement.bindString(4, newsSite.getRecordAction().toString());
        statement.bindString(5, newsSite.getUrl());
        int result = statement.executeUpdateDelete();
        DbUtils.closeStatementAndDatabase(db, statement);
        return result;
    }

    /**
     * Insert a single row in the database for the temporary country code.
     *
     * @param newsSite the news site
     * @return the number of rows inserted
     */
    public int insertSite(NewsSite newsSite) {
        // Targets the database of the temporary country code, not the current one.
        SQLiteHelper sqLite = new SQLiteHelper(context,
                app.settings.NewsSettings.getTempCountryCode(context));
        return insertRow(sqLite, newsSite);
    }

    /**
     * Save a single site to the favorites or to its country database.
     *
     * @param newsSite the news site
     */
    public void saveSite(NewsSite newsSite) {
        // Favorites have their own database. Other sites go to the database named by their own
        // country code.
        SQLiteHelper sqLite = newsSite.isFavorite() ? new SQLiteHelper(context,
                "favorites") : new SQLiteHelper(context,
                newsSite.getCountryCode());
        insertRow(sqLite, newsSite);
    }

    /**
     * Saves or removes a bookmark depending on its bookmark flag.
     *
     * @param newsSite the news site
     */
    public void saveBookmark(NewsSite newsSite) {
        SQLiteHelper sqLite = new SQLiteHelper(context,
                "bookmarks");
        if (newsSite.isBookmark()) {
            insertRow(sqLite, newsSite);
        } else {
            deleteRow(sqLite, newsSite);
        }
    }

    /**
     * Moves a site between the favorites and the current country database
     * depending on its favorite flag.
     *
     * @param newsSite the news site
     */
    public void saveFavorite(NewsSite newsSite) {
        // The country row is deleted whatever insertRow returned, including when favorites already
        // held this URL.
        if (newsSite.isFavorite()) {
            insertRow(
                    new SQLiteHelper(context,
                            "favorites"), newsSite);
            deleteRow(
                    new SQLiteHelper(context,
                            app.settings.NewsSettings.getCountryCode(context)),
                    newsSite);
        } else {
            String currentCountryCode = app.settings.NewsSettings.getCountryCode(context);
            // Only restored when the site belongs to the current country. Deleting first is needed
            // because insertRow skips an existing URL and would keep the old values.
            if (currentCountryCode.equals(newsSite.getCountryCode())) {
                SQLiteHelper countrySqLite = new SQLiteHelper(context,
                        currentCountryCode);
                deleteRow(countrySqLite, newsSite);
                insertRow(countrySqLite, newsSite);
            }
            // The favorites copy is removed in every case.
            deleteRow(
                    new SQLiteHelper(context,
                            "favorites"), newsSite);
        }
    }

    /**
     * Delete a single site. Favorites are removed, country sites are marked as deleted.
     *
     * @param newsSite the news site
     * @return the number of rows affected
     */
    public int deleteSite(NewsSite newsSite) {
        // Favorites are hard-deleted. Country sites get a DELETED marker, so activeSitesQuery
        // hides them while the row remains.
        if (newsSite.isFavorite()) {
            return deleteRow(
                    new SQLiteHelper(context,
                            "favorites"), newsSite);
        } else {
            SQLiteHelper sqLite = new SQLiteHelper(context,
                    app.settings.NewsSettings.getCountryCode(context));
            // Changes the caller's object as well as the stored row.
            newsSite.setRecordAction(RecordAction.DELETED);
            return updateRow(sqLite, newsSite);
        }
    }

    /**
     * Get a list of all bookmarks.
     *
     * @return the bookmarks
     */
    public ArrayList<NewsSite> getBookmarks() {
        SQLiteHelper sqLite = new SQLiteHelper(context,
                "bookmarks");
        // Newest first. Unlike the other lists, rows of every record action are included.
        return queryRows(sqLite, "SELECT * FROM NEWS_SITES ORDER BY CREATE_DATE DESC");
    }

    /**
     * Get a list of all favorite sites.
     *
     * @return the favorites
     */
    public ArrayList<NewsSite> getFavorites() {
        SQLiteHelper sqLite = new SQLiteHelper(context,
                "favorites");
        return queryRows(sqLite, activeSitesQuery);
    }

    /**
     * Get a list of all news sites for the current country code.
     *
     * @return the country sites
     */
    public ArrayList<NewsSite> getCountrySites() {
        SQLiteHelper sqLite = new SQLiteHelper(context,
                app.settings.NewsSettings.getCountryCode(context));
        return queryRows(sqLite, activeSitesQuery);
    }

    /**
     * Marks a site as updated and saves it.
     *
     * @param newsSite the news site
     * @return the number of rows affected
     */
    public int updateSite(NewsSite newsSite) {
        // Favorite takes precedence over bookmark when choosing the database. The caller's object
        // is marked UPDATED even if no row matches.
        newsSite.setRecordAction(RecordAction.UPDATED);
        SQLiteHelper sqLite = newsSite.isFavorite() ? new SQLiteHelper(context,
                "favorites") : newsSite.isBookmark()
                ? new SQLiteHelper(context, "bookmarks")
                : new SQLiteHelper(context, newsSite.getCountryCode());
        return updateRow(sqLite, newsSite);
    }
}
