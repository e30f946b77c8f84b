/*
 * Groups database helpers: null-tolerant closing of cursors, statements and databases, thin
 * wrappers that open a helper's database, assembly of the three site groups shown in category
 * pickers, and application of a comma-separated sync text to the favorites table. The sync routine
 * reads current favorites once, inserts or deletes rows through NewsSiteDao, and returns a
 * readable report of what changed.
 */
package app.settings;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;
import java.util.List;

import database.SQLiteHelper;
import model.Category;
import model.NewsSite;
import model.SiteGroup;
import news.data.NewsSiteDao;
import smart.news.world.lite.R;

public class DbUtils {
    public static void closeCursorAndDatabase(SQLiteDatabase database, Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
        closeDatabase(database);
    }

    /**
     * Ends any open transaction before closing; on Android, ending one that was never marked
     * successful rolls it back. Null or already-closed databases are skipped.
     */
    private static void closeDatabase(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            if (database.inTransaction()) {
                database.endTransaction();
            }
            database.close();
        }
    }

    public static void closeStatementAndDatabase(SQLiteDatabase database, SQLiteStatement statement) {
        if (statement != null) {
            statement.close();
        }
        closeDatabase(database);
    }

    /**
     * Builds the groups in a fixed order: favorites at index 0, country newspapers at 1 and
     * bookmarks at 2, each labelled from string resources. Callers that index into the result
     * depend on this order.
     */
    public static List<SiteGroup> getCategories(Context context) {
        LinkedList<SiteGroup> linkedList = new LinkedList<>();
        NewsSiteDao favorites = new NewsSiteDao(context);
        SiteGroup s1 = new SiteGroup();
        s1.setCategory(new Category(context.getString(R.string.category_favorites)));
        s1.setSites(favorites.getFavorites());
        linkedList.add(s1);
        NewsSiteDao papers = new NewsSiteDao(context);
        SiteGroup s2 = new SiteGroup();
        s2.setCategory(new Category(context.getString(R.string.category_newspapers)));
        s2.setSites(papers.getCountrySites());
        linkedList.add(s2);
        NewsSiteDao bookmarks = new NewsSiteDao(context);
        SiteGroup s3 = new SiteGroup();
        s3.setCategory(new Category(context.getString(R.string.category_bookmarks)));
        s3.setSites(bookmarks.getBookmarks());
        linkedList.add(s3);
        return linkedList;
    }

    public static SQLiteDatabase openReadableDatabase(SQLiteHelper helper) {
        return helper.getReadableDatabase();
    }

    public static SQLiteDatabase openWritableDatabase(SQLiteHelper helper) {
        return helper.getWritableDatabase();
    }

    /**
     * Each line must have exactly three comma-separated fields, action first; for example
     * "insert,A,B" becomes a NewsSite built as (B, current temp country code, A). Lines with other
     * field counts, and actions other than exact lowercase "insert" or "delete", are skipped.
     */
    public static String applySyncChanges(String result, Context context) {
        String[] rows;
        String[] cols;
        int changes = 0;
        // Removes a byte-order mark so the first row's action still matches.
        result = result.replace("\ufeff", "");
        StringBuilder sb = new StringBuilder();
        result = result.trim();
        rows = result.split("\n");
        NewsSiteDao dao = new NewsSiteDao(context);
        List<NewsSite> currentSites = dao.getFavorites();
        String countryCode = NewsSettings.getTempCountryCode(context);
        for (String row : rows) {
            row = row.trim();
            cols = row.split(",");
            if (cols.length != 3) {
                continue;
            }
            String action = cols[0];
            NewsSite s = new NewsSite(cols[2], countryCode, cols[1]);
            if (action.equals("insert")) {
                // An insert is skipped when the favorites read before the loop already contain an
                // equal site.
                if (currentSites.contains(s)) {
                    continue;
                }
                changes = dao.insertSite(s);
                // Only a positive change count adds a "name-message" line to the report.
                if (changes <= 0) {
                    continue;
                }
                sb.append(s.getName());
                sb.append("-");
                sb.append(context.getString(R.string.added_sync));
                sb.append("\n");
            } else if (action.equals("delete")) {
                changes = dao.deleteSite(s);
                if (changes <= 0) {
                    continue;
                }
                sb.append(s.getName());
                sb.append("-");
                sb.append(context.getString(R.string.deleted_sync));
                sb.append("\n");
            }
        }
        // With no reported changes the result is the no-changes message, never an empty string.
        if (sb.length() == 0) {
            sb.append(context.getString(R.string.no_changes_sync));
        }
        return sb.toString();
    }
}
