package com.baidu.browser.download.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This is old version of SQL.
 */
public class BdDLOldSQLiteHelper extends SQLiteOpenHelper {

    private static final String OLD_TABLE_NAME = "downloads";

    /**
     * Opens the old file at version 6. onCreate and onUpgrade do nothing, so this helper never
     * creates or changes the old table.
     */
    public BdDLOldSQLiteHelper(Context context) {
        super(context, BdDLDatabaseManager.OLD_DB_NAME,
                null /* using default internal cursor */,
                6);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * wrapper for old database query.
     *
     * @param db : the database
     *
     * @return Cursor
     */
    public static Cursor queryOld(SQLiteDatabase db) {
        // Returns every row and column of the old table, in no particular order.
        return db.query(OLD_TABLE_NAME, null, null, null, null,
                null, null);
    }

    /**
     * wrapper for delete database.
     *
     * @param db : the database
     *
     * @return int
     */
    public static int deleteOld(SQLiteDatabase db) {
        // Removes all rows; the table and the file remain.
        return db.delete(OLD_TABLE_NAME, null, null);
    }

}
