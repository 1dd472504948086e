/*
 * Wraps one writable SQLite database opened through DatabaseHelper and offers reads and writes on
 * its favorites and history tables. Both add methods delete any row with the same URL before
 * inserting, so re-adding a page replaces its row and moves it to the top of the newest-first
 * ordering. Reads either return raw cursors, which the caller then owns and must close, or build
 * lists by walking a cursor that is closed before returning. getInstance hands out one shared
 * instance created on its first call.
 */
package com.lanrarex.floatbrowser;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DatabaseEditor {
    /**
     * Created lazily from the context passed to the first getInstance call.
     */
    private static DatabaseEditor instance;
    private SQLiteDatabase db;

    public DatabaseEditor(Context context) {
        final DatabaseHelper dbHelper = new DatabaseHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * After the first call the context argument is not used.
     */
    public static DatabaseEditor getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseEditor(context);
        }
        return instance;
    }

    public void addBookmark(BookmarkModel bookmark) {
        // Deleting first keeps one row per URL; adding a URL already saved with timestamp 100
        // again with timestamp 200 leaves a single row with 200.
        deleteBookmark(bookmark.getUrl());
        ContentValues newEntry = new ContentValues();
        newEntry.put(DatabaseHelper.TITLE_COLUMN, bookmark.getTitle());
        newEntry.put(DatabaseHelper.TIMESTAMP_COLUMN, bookmark.getTimestamp());
        newEntry.put(DatabaseHelper.URL_COLUMN, bookmark.getUrl());
        newEntry.put(DatabaseHelper.ICON_RESOURCE_COLUMN, bookmark.getResourceFile());

        db.insert(DatabaseHelper.TABLE_FAVORITES, null, newEntry);
    }

    public List<BookmarkModel> getBookmarks() {
        List<BookmarkModel> list = new ArrayList<BookmarkModel>();
        int timestampIndex, iconIndex, titleIndex, urlIndex;
        Cursor c = getBookmarkCursor();
        // On an empty table moveToFirst returns false and an empty list is returned; otherwise
        // column indexes are looked up once before the loop.
        if (c.moveToFirst()) {
            timestampIndex = c.getColumnIndex(DatabaseHelper.TIMESTAMP_COLUMN);
            iconIndex = c.getColumnIndex(DatabaseHelper.ICON_RESOURCE_COLUMN);
            titleIndex = c.getColumnIndex(DatabaseHelper.TITLE_COLUMN);
            urlIndex = c.getColumnIndex(DatabaseHelper.URL_COLUMN);
            while (!c.isAfterLast()) {
                list.add(new BookmarkModel(c.getString(titleIndex), c.getString(urlIndex), c.getString(iconIndex), c.getLong(timestampIndex))
                );
                c.moveToNext();
            }
        }
        c.close();
        return list;
    }

    public Cursor getBookmarkCursor() {

        // Null columns selects every column, including _id, which BookmarkAdapter's CursorAdapter
        // relies on.
        return db.query(DatabaseHelper.TABLE_FAVORITES, null, null, null, null, null, DatabaseHelper.TIMESTAMP_COLUMN + " desc");
    }

    public Cursor getHistoryCursor() {

        return db.query(DatabaseHelper.TABLE_HISTORY, null, null, null, null, null, DatabaseHelper.TIMESTAMP_COLUMN + " desc");
    }

    public void deleteBookmark(String url) {
        db.delete(DatabaseHelper.TABLE_FAVORITES, DatabaseHelper.URL_COLUMN + "=?", new String[] { url });
    }

    public void deleteHistory(String url) {
        db.delete(DatabaseHelper.TABLE_HISTORY, DatabaseHelper.URL_COLUMN + "=?", new String[] { url });
    }

    public void clearHistory() {
        // A null where clause deletes every history row.
        db.delete(DatabaseHelper.TABLE_HISTORY, null, null);
    }

    public void addPageToHistory(HistoryModel page) {
        deleteHistory(page.getUrl());

        ContentValues newEntry = new ContentValues();
        newEntry.put(DatabaseHelper.TITLE_COLUMN, page.getTitle());
        newEntry.put(DatabaseHelper.TIMESTAMP_COLUMN, page.getTimestamp());
        newEntry.put(DatabaseHelper.URL_COLUMN, page.getUrl());

        db.insert(DatabaseHelper.TABLE_HISTORY, null, newEntry);
    }

    public int getHistoryRecordsCount() {
        // The count is aliased so it can be read by column name; the fallback of 0 applies only if
        // no row comes back.
        Cursor cursor = db.rawQuery("SELECT COUNT(*) AS count FROM " + DatabaseHelper.TABLE_HISTORY, null);
        int count = 0;
        if (cursor.moveToFirst()) {
            count = cursor.getInt(cursor.getColumnIndex("count"));
        }
        cursor.close();
        return count;
    }

    public List<HistoryModel> fetchHistory(String match) {
        List<HistoryModel> list = new ArrayList<HistoryModel>();
        int timestampIndex, titleIndex, urlIndex;
        // A null match becomes empty, which turns both patterns into match-anything forms and
        // returns the whole history.
        if (match == null)
            match = "";
        // Escape the input, which doubles its quotes so it cannot leave the LIKE literal, and
        // drop the outer quotes that the escape adds
        match = DatabaseUtils.sqlEscapeString(match);
        match = match.substring(1, match.length() - 1);
        // The URL may contain the text anywhere, while the title must start with it; "news" finds
        // a URL with news in its path and a title "News today", since SQLite LIKE ignores ASCII
        // case, but not the title "Top news".
        Cursor cursor = db.rawQuery("SELECT * FROM " + DatabaseHelper.TABLE_HISTORY + " WHERE " + DatabaseHelper.URL_COLUMN
                + " LIKE '%" + match + "%' OR " + DatabaseHelper.TITLE_COLUMN + " LIKE '" + match + "%' ORDER BY timestamp desc", null);
        if (cursor.moveToFirst()) {
            timestampIndex = cursor.getColumnIndex(DatabaseHelper.TIMESTAMP_COLUMN);
            titleIndex = cursor.getColumnIndex(DatabaseHelper.TITLE_COLUMN);
            urlIndex = cursor.getColumnIndex(DatabaseHelper.URL_COLUMN);
            while (!cursor.isAfterLast()) {
                list.add(new HistoryModel(cursor.getString(titleIndex), cursor.getString(urlIndex), cursor.getLong(timestampIndex)));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }
}
