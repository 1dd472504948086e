package com.lanrarex.floatbrowser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema. Both tables share title, url and timestamp columns, and favorites add an
 * optional icon path.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    /** Name of the database. */
    public static final String NAME = "db.db";

    /** Database version. */
    public static final int VERSION = 2;

    /** Table that stores bookmarks. */
    public static final String TABLE_FAVORITES = "favs";

    /**
     * Table that stores visited pages, kept at one row per URL by DatabaseEditor.
     */
    public static final String TABLE_HISTORY = "history";

    /** An id column. */
    public static final String COLUMN_ID = "_id";

    /** A title column. */
    public static final String TITLE_COLUMN = "title";

    /** An address column. */
    public static final String URL_COLUMN = "url";

    /** A time column. */
    public static final String TIMESTAMP_COLUMN = "timestamp";

    /** An icon column. */
    public static final String ICON_RESOURCE_COLUMN = "icon";

    /** SQL statement to create "favs" table. */
    private static final String FAVORITES_TABLE_CREATE =
            "create table "
                    + TABLE_FAVORITES
                    + '('
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + TITLE_COLUMN
                    + " text not null, "
                    + URL_COLUMN
                    + " text not null, "
                    + TIMESTAMP_COLUMN
                    + " long not null, "
                    + ICON_RESOURCE_COLUMN
                    + " text);";

    /** SQL statement to create "history" table. */
    private static final String HISTORY_TABLE_CREATE =
            "create table "
                    + TABLE_HISTORY
                    + '('
                    + COLUMN_ID
                    + " integer primary key autoincrement, "
                    + TITLE_COLUMN
                    + " text not null, "
                    + URL_COLUMN
                    + " text not null, "
                    + TIMESTAMP_COLUMN
                    + " long not null);";

    /**
     * Creates a new instance of DatabaseHelper.
     *
     * @param context the context, used to create or open the database
     */
    public DatabaseHelper(Context context) {
        // Raising VERSION makes existing installs run onUpgrade when the database is next opened.
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get both tables at the current version in one step.
        db.execSQL(FAVORITES_TABLE_CREATE);
        db.execSQL(HISTORY_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from 1 to 2 is handled: it adds the history table and leaves existing
        // bookmarks untouched. Any other version pair changes nothing.
        if (oldVersion == 1 && newVersion == 2) {
        db.execSQL(HISTORY_TABLE_CREATE);
        }
    }
}
