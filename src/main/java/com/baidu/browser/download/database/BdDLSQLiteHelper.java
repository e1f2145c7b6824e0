package com.baidu.browser.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.baidu.browser.download.client.BdDLClientFactory;

/**
 * This class is the sqlhelper of database.
 */
public class BdDLSQLiteHelper extends SQLiteOpenHelper {

    private static final String TABLE_NAME = "bddownloadtable";
    /**
     * "key=?" has one placeholder, so every keys array passed with it must hold exactly one
     * element.
     */
    private static final String KEY_SELECTION = BdDLDatabaseManager.Columns.KEY + "=?";

    public BdDLSQLiteHelper(Context aContext) {
        super(aContext, BdDLDatabaseManager.DB_NAME,
                null /* using default internal cursor */,
                BdDLDatabaseManager.DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTable(db);
    }

    /**
     * DB_VERSION is 1 and nothing runs here. A column added to createTable only reaches databases
     * created after the change.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * wrapper for insert database.
     *
     * @param db      : the database
     * @param aValues : insert params
     *
     * @return long
     */
    public static long insert(SQLiteDatabase db, ContentValues aValues) {
        // Exceptions are only logged, and -1 is returned, so callers see the same value as a
        // constraint failure reported by SQLiteDatabase.insert.
        try {
            return db.insert(TABLE_NAME, null, aValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * wrapper for delete database.
     *
     * @param db   : the database
     * @param keys : delete params
     *
     * @return int
     */
    public static int delete(SQLiteDatabase db, String[] keys) {
        // Unlike insert and query, delete and update do not catch exceptions, so a wrong number of
        // keys throws to the caller.
        return db.delete(TABLE_NAME, KEY_SELECTION, keys);
    }

    /**
     * wrapper for update database.
     *
     * @param db     : the database
     * @param values : insert params
     * @param keys   : update params
     *
     * @return int
     */
    public static int update(SQLiteDatabase db, ContentValues values, String[] keys) {
        return db.update(TABLE_NAME, values, KEY_SELECTION, keys);
    }

    /**
     * wrapper for query database.
     *
     * @param db               : the database
     * @param projectionIn     : query params
     * @param selectionArgs    : the keys to match, or null for all rows
     * @param groupBy          : query params
     * @param having           : query params
     * @param sortOrder        : query params
     *
     * @return Cursor
     */
    public static Cursor query(SQLiteDatabase db, String[] projectionIn,
            String[] selectionArgs, String groupBy, String having, String sortOrder) {
        Cursor c = null;
        try {
            // the key selection needs a placeholder for its argument
            String selection = selectionArgs == null ? null : KEY_SELECTION;
            // A null selectionArgs gives a null selection, which reads the whole table.
            c = db.query(TABLE_NAME, projectionIn, selection, selectionArgs, groupBy, having, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means the query threw; callers must check before using the cursor.
        return c;
    }

    /**
     * create new database when none database.
     *
     * @param db : the database
     */
    private void createTable(SQLiteDatabase db) {

        // Errors are logged and thrown on, so the open fails and the next open tries again.
        try {
            final StringBuilder builder = new StringBuilder("");

            builder.append("CREATE TABLE IF NOT EXISTS ");
            builder.append(TABLE_NAME);
            builder.append(" ( ");

            builder.append(BdDLDatabaseManager.Columns.KEY);
            // KEY is the primary key and cannot be null, so inserting an existing key fails
            // instead of replacing the row.
            builder.append(" TEXT PRIMARY KEY NOT NULL,");

            builder.append(BdDLDatabaseManager.Columns.URL);
            builder.append(" TEXT NOT NULL, ");

            builder.append(BdDLDatabaseManager.Columns.FILENAME);
            builder.append(" TEXT NOT NULL, ");

            builder.append(BdDLDatabaseManager.Columns.SAVEPATH);
            builder.append(" TEXT NOT NULL, ");

            builder.append(BdDLDatabaseManager.Columns.TOTALBYTES);
            builder.append(" BIGINT DEFAULT 0, ");

            builder.append(BdDLDatabaseManager.Columns.CURRENTBYTES);
            builder.append(" BIGINT DEFAULT 0, ");

            builder.append(BdDLDatabaseManager.Columns.STATUS);
            // These defaults apply only to columns an insert leaves out;
            // BdDLDatabaseManager.insert leaves out only CURRENTBYTES.
            builder.append(" INTEGER DEFAULT 3, ");

            builder.append(BdDLDatabaseManager.Columns.STYLE);
            builder.append(" TEXT DEFAULT '");
            builder.append(BdDLClientFactory.HTTP_STYLE);
            builder.append("', ");

            builder.append(BdDLDatabaseManager.Columns.PRIORITY);
            builder.append(" INTEGER DEFAULT 1, ");

            builder.append(BdDLDatabaseManager.Columns.TYPE);
            builder.append(" TEXT DEFAULT '");
            builder.append(BdDLClientFactory.NORMAL);
            builder.append("', ");

            builder.append(BdDLDatabaseManager.Columns.CREATEDTIME);
            builder.append(" BIGINT DEFAULT 0, ");

            builder.append(BdDLDatabaseManager.Columns.COMPLETETIME);
            builder.append(" BIGINT DEFAULT 0, ");

            builder.append(BdDLDatabaseManager.Columns.MANUAL);
            builder.append(" INTEGER DEFAULT 0, ");

            builder.append(BdDLDatabaseManager.Columns.QUIET);
            builder.append(" INTEGER DEFAULT 0, ");

            builder.append(BdDLDatabaseManager.Columns.REFERER);
            builder.append(" TEXT DEFAULT '', ");

            builder.append(BdDLDatabaseManager.Columns.ATTRIBUTE);
            builder.append(" TEXT DEFAULT '");
            builder.append(BdDLClientFactory.NORMAL);
            builder.append("');");

            db.execSQL(builder.toString());
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

}
