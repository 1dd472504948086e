/*
 * Checks the database layer under Robolectric. It covers schema creation on a fresh install and
 * the upgrade of a hand-built version-1 file, then DatabaseEditor's storage rules: one row per
 * URL, newest first, history search and clearing. Each test builds its own helper or editor
 * instead of using the shared singleton.
 */
package com.lanrarex.floatbrowser;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The database schema and the storage rules that history, suggestions and bookmarks rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Counts a table's rows with SELECT COUNT(*). The table name is concatenated into the SQL, so
     * only DatabaseHelper's table-name constants are passed in.
     */
    private static int rows(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        return count;
    }

    @Test
    public void freshInstallHasBothTablesAndUpgradeFromVersion1KeepsBookmarks() {
        // A fresh open creates an empty history table. The file is then deleted so that a
        // version-1 file can be built by hand in its place.
        DatabaseHelper fresh = new DatabaseHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, rows(fresh.getWritableDatabase(), DatabaseHelper.TABLE_HISTORY));
        fresh.close();
        File file = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.NAME);
        assertTrue(SQLiteDatabase.deleteDatabase(file));

        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Builds the version-1 schema, with only the favs table and one row in it. Setting the
        // user version to 1 makes the next helper open run its upgrade.
        v1.execSQL("create table favs(_id integer primary key autoincrement, title text not null, "
                + "url text not null, timestamp long not null, icon text)");
        v1.execSQL("insert into favs(title, url, timestamp, icon) values ('A', 'http://a.example/', 1, 'none')");
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase upgraded = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The upgrade leaves the file at version 2, keeps the existing bookmark row and adds an
        // empty history table.
        assertEquals(2, upgraded.getVersion());
        assertEquals(1, rows(upgraded, DatabaseHelper.TABLE_FAVORITES));
        assertEquals(0, rows(upgraded, DatabaseHelper.TABLE_HISTORY));
    }

    @Test
    public void editorKeepsOneRowPerUrlNewestFirstAndMatchesHistory() {
        DatabaseEditor db = new DatabaseEditor(RuntimeEnvironment.getApplication());
        db.addBookmark(new BookmarkModel("A", "http://a.example/", BookmarkModel.NO_ICON, 1));
        db.addBookmark(new BookmarkModel("B", "http://b.example/", BookmarkModel.NO_ICON, 2));
        // Same URL as the first bookmark, with timestamp 3. One row per URL leaves two rows, and
        // newest-first order puts A2 (3) ahead of B (2).
        db.addBookmark(new BookmarkModel("A2", "http://a.example/", BookmarkModel.NO_ICON, 3));
        List<BookmarkModel> bookmarks = db.getBookmarks();
        assertEquals(2, bookmarks.size());
        assertEquals("A2", bookmarks.get(0).getTitle());

        db.addPageToHistory(new HistoryModel("today's news", "http://x.example/", 1));
        db.addPageToHistory(new HistoryModel("Weather", "http://news.example/w", 2));
        db.addPageToHistory(new HistoryModel("Sport and news", "http://y.example/", 3));
        // Visits 2 and 4 share a URL, so three history rows remain.
        db.addPageToHistory(new HistoryModel("Weather now", "http://news.example/w", 4));
        assertEquals(3, db.getHistoryRecordsCount());

        // No title starts with "news", and only the news.example URL contains it. Its surviving
        // title is the later visit's, "Weather now".
        List<HistoryModel> news = db.fetchHistory("news");
        assertEquals("URL contains it, or title starts with it", 1, news.size());
        assertEquals("Weather now", news.get(0).getTitle());
        // A single quote in the term must still match "today's news" by title prefix rather than
        // break the query.
        assertEquals(1, db.fetchHistory("today'").size());
        // A null term returns every row, newest first, so timestamp 4 leads.
        List<HistoryModel> all = db.fetchHistory(null);
        assertEquals(3, all.size());
        assertEquals(4, all.get(0).getTimestamp());

        db.clearHistory();
        assertEquals(0, db.getHistoryRecordsCount());
    }
}
