package com.baidu.browser.download.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.baidu.browser.download.BdDLUtils;
import com.baidu.browser.download.client.BdDLClientFactory;
import com.baidu.browser.download.task.BdDLinfo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is the manager of database operation.
 * The struct of database are below:
 * <p>
 * |     KEY    |       URL      |     FILENAME   |    SAVEPATH    |     TOTAL      |
 * |  (PRIMARY) |   (NOTNULL)    |    (NOTNULL)   |    (NOTNULL)   |   (DEFAULT 0)  |
 * <p>
 * |   CURRENT  |    STATUS      |    STYLE       |    PRIORITY    |     TYPE       |
 * |  (DEFAULT 0) | (DEF=3)      |  (DEF=http)    | (DEF=1)        |  (DEF="normal")|
 * <p>
 * |  CREATEDTIME |
 * | (DEFAULT 0)  |
 * <p>
 */
public final class BdDLDatabaseManager {

    public static final String OLD_DB_NAME = "downloads.db";
    public static final String DB_NAME = "flyflowdownload.db";

    public static final int DB_VERSION = 1;

    /**
     * These strings are the real column names of the table built in BdDLSQLiteHelper.createTable.
     * Renaming one breaks existing rows, because onUpgrade does nothing.
     */
    public static final class Columns implements BaseColumns {
        public static final String KEY = "key"; ///< the key of task
        public static final String URL = "url"; ///< the url of task
        public static final String FILENAME = "filename"; ///< the filename of task
        public static final String SAVEPATH = "savepath"; ///< the savepath of task
        public static final String TOTALBYTES = "total"; ///< the length of task
        public static final String CURRENTBYTES = "current"; ///< the downloaded of task
        public static final String STATUS = "status"; ///< the status of task
        public static final String STYLE = "style"; ///< the download-style of task
        public static final String PRIORITY = "priority"; ///< the priority of task
        public static final String TYPE = "type"; ///< the type of task
        public static final String ATTRIBUTE = "attribute"; ///< the attribute of task
        public static final String CREATEDTIME = "createdtime"; ///< the createdtime of task
        public static final String COMPLETETIME = "completetime"; ///< the completetime of task
        public static final String MANUAL = "manual"; ///< the manual force of task
        public static final String QUIET = "quiet"; ///< the quiet force of task
        public static final String REFERER = "referer"; ///< the referer of task
    }

    /**
     * Column names of the "downloads" table in OLD_DB_NAME, read only when migrating into the new
     * table.
     */
    public static final class OldColums implements BaseColumns {
        public static final String URL = "uri";
        public static final String FILENAME = "_data";
        public static final String TOTALBYTES = "total_bytes";
        public static final String CURRENTBYTES = "current_bytes";
        public static final String STATUS = "status";
        public static final String CONTROL = "control";
        public static final String CREATEDTIME = "createdtime";
        public static final String COMPLETETIME = "completetime";
        public static final String REFERER = "referer";
    }

    private SQLiteDatabase mDB;
    private SQLiteDatabase mOldDB;
    private Context mContext;

    /**
     * Process-wide instance. Only the context from the first getInstance call is kept.
     */
    private static BdDLDatabaseManager sInstance = null;

    private BdDLDatabaseManager(Context aContext) {
        mContext = aContext;
    }

    /**
     * get the database manager instance.
     */
    public static synchronized BdDLDatabaseManager getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new BdDLDatabaseManager(aContext);
        }
        return sInstance;
    }

    /**
     * Opened on first use and then reused for the life of the instance.
     */
    private SQLiteDatabase getDB() {
        if (mDB == null) {
            mDB = new BdDLSQLiteHelper(mContext).getWritableDatabase();
        }
        return mDB;
    }

    private SQLiteDatabase getOldDB() {
        if (mOldDB == null) {
            mOldDB = new BdDLOldSQLiteHelper(mContext).getReadableDatabase();
        }
        return mOldDB;
    }

    /**
     * insert a new item to database.
     *
     * @param aKey           : the unique key of this record
     * @param aUrl           : the download url of this record
     * @param aFileName      : the filename of this record
     * @param aSavePath      : the savepath of this record
     * @param aStatus        : the status of this record
     * @param aStyle         : the download style of this record
     * @param aPriority      : the priority of this record
     * @param aType          : the type of this record
     * @param aCreateTime    : the creattime of this record
     * @param aCompletetime  : the completetime of this record
     * @param aTotalBytes    : the total length of this file
     * @return               : the row id of the inserted item, or -1 on error
     */
    public long insert(String aKey, String aUrl, String aFileName, String aSavePath, int aStatus,
            String aStyle, int aPriority, String aType, long aCreateTime,
            int aForce, int aQuiet, long aCompletetime, long aTotalBytes, String aAttribute,
            String aReferer) {
        // Every column except CURRENTBYTES is written explicitly, so a new row always starts with
        // current bytes 0 from the table default.
        ContentValues values = new ContentValues();
        values.put(Columns.KEY, aKey);
        values.put(Columns.URL, aUrl);
        values.put(Columns.FILENAME, aFileName);
        values.put(Columns.SAVEPATH, aSavePath);
        values.put(Columns.STATUS, aStatus);
        values.put(Columns.STYLE, aStyle);
        values.put(Columns.PRIORITY, aPriority);
        values.put(Columns.TYPE, aType);
        values.put(Columns.CREATEDTIME, aCreateTime);
        values.put(Columns.COMPLETETIME, aCompletetime);
        values.put(Columns.MANUAL, aForce);
        values.put(Columns.QUIET, aQuiet);
        values.put(Columns.TOTALBYTES, aTotalBytes);
        values.put(Columns.ATTRIBUTE, aAttribute);
        values.put(Columns.REFERER, aReferer);
        // Returns -1 on any failure. KEY is the primary key and URL, FILENAME and SAVEPATH are NOT
        // NULL, so a duplicate key or a null in those columns gives -1.
        return BdDLSQLiteHelper.insert(getDB(), values);
    }

    /**
     * delete a item from database.
     *
     * @param aSelectionArgs: a key array of must-delete items
     * @return               : the result of this delete
     */
    public int delete(String[] aSelectionArgs) {
        // The single "key=?" placeholder binds one argument, so aSelectionArgs must hold exactly
        // one key.
        return BdDLSQLiteHelper.delete(getDB(), aSelectionArgs);
    }

    /**
     * update a item to database.
     *
     * @param aValues:        the new values of updated item
     * @param aSelectionArgs: the key of updated item
     * @return               : the number of updated rows
     */
    public int update(ContentValues aValues, String[] aSelectionArgs) {
        // The same single-key rule as delete: aSelectionArgs must hold exactly one key.
        return BdDLSQLiteHelper.update(getDB(), aValues, aSelectionArgs);
    }

    /**
     * query all from database and return the result.
     *
     * @return : all data from database
     */
    public List<BdDLinfo> queryAll() {
        // Returns null rather than an empty list on a query error, a null cursor, or an empty
        // table. Callers must check for null.
        Cursor cursor = null;
        try {
            cursor = BdDLSQLiteHelper.query(getDB(), null, null, null, null, null);
            if (cursor == null) {
                return null;
            }
            return convertToInfoList(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor = null;
            }
        }
    }

    /**
     * query items by key from database.
     *
     * @return : the number of items with this key
     */
    public int querybyKey(String aKey) {
        // KEY is the primary key, so the count is 0 or 1. A result of 0 also covers query errors.
        Cursor cursor = null;
        try {
            cursor = BdDLSQLiteHelper.query(getDB(), null, new String[]{
                    aKey
            }, null, null, null);
            if (cursor == null) {
                return 0;
            }
            return cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor = null;
            }
        }
    }

    /**
     * get old database info and convert to new.
     *
     * @return old database data
     */
    public List<BdDLinfo> getDataFromOldDB(List<BdDLinfo> aInfos) {
        // Appends migrated old rows to aInfos, which may be null, and returns the resulting list.
        // On any exception the old table is emptied so the migration is not retried. Rows added or
        // inserted before the failure stay.
        Cursor cursor = null;
        try {
            cursor = BdDLOldSQLiteHelper.queryOld(getOldDB());
            if (cursor == null) {
                return aInfos;
            }
            return convertOldDBInfo(cursor, aInfos);
        } catch (Exception e) {
            BdDLOldSQLiteHelper.deleteOld(getOldDB());
            return aInfos;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor = null;
            }
        }
    }

    /**
     * covert old db data to new.
     *
     * @param aCursor : the cursor of old db
     */
    private List<BdDLinfo> convertOldDBInfo(Cursor aCursor, List<BdDLinfo> aInfos) {
        // An empty old table returns aInfos untouched (possibly null) and leaves the old table as
        // it is.
        if (aCursor == null || aCursor.getCount() == 0) {
            return aInfos;
        }

        if (aInfos == null) {
            aInfos = new ArrayList<BdDLinfo>();
        }

        while (aCursor.moveToNext()) {
            String url = aCursor.getString(aCursor.getColumnIndex(OldColums.URL));
            String pathplusname = aCursor.getString(aCursor.getColumnIndex(OldColums.FILENAME));
            // Strips a trailing slash so the part after the last slash is not empty. For example
            // "/sdcard/dl/a.apk/" gives path "/sdcard/dl/" and name "a.apk".
            if (!TextUtils.isEmpty(pathplusname) && pathplusname.endsWith("/")) {
                pathplusname = pathplusname.substring(0, pathplusname.length() - 1);
            }
            // A null _data value throws here; getDataFromOldDB catches it and clears the old
            // table.
            int index = pathplusname.lastIndexOf("/");
            String path = "";
            String name = "";
            // With no slash, path and name stay empty and the check below skips the row.
            if (index >= 0) {
                path = pathplusname.substring(0, index + 1);
                name = pathplusname.substring(index + 1, pathplusname.length());
                // Partial files are renamed on disk before the name is stored, so "a.apk.tmp"
                // becomes "a.apk.dltmp" both in the folder and in the record.
                if (name.endsWith(".tmp")) {
                    index = name.lastIndexOf(".tmp");
                    if (index >= 0) {
                        String baseName = name.substring(0, index);
                        BdDLUtils.renameTo(path, name, baseName + ".dltmp");
                        name = baseName + ".dltmp";
                    }
                }

            }
            long total = aCursor.getLong(aCursor.getColumnIndex(OldColums.TOTALBYTES));
            long current = aCursor.getLong(aCursor.getColumnIndex(OldColums.CURRENTBYTES));
            int oldstatus = aCursor.getInt(aCursor.getColumnIndex(OldColums.STATUS));
            BdDLinfo.Status status = null;
            // Old status codes map by range: 200 to 299 is success, below 200 is paused, and 300
            // or more is fail. For example, 192 maps to paused and 404 to fail.
            if (oldstatus >= 200 && oldstatus < 300) {
                status = BdDLinfo.Status.SUCCESS;
            } else if (oldstatus < 200) {
                status = BdDLinfo.Status.PAUSED;
            } else {
                status = BdDLinfo.Status.FAIL;
            }

            // A row is kept only if it has a path and name, total > 0, and 0 <= current <= total.
            // Other rows are dropped, and clearing the old table below loses them.
            if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(name) && total > 0 && current >= 0 && current <= total) {
                BdDLinfo oldinfo = new BdDLinfo(url, name, path, current, total, 0, null,
                        3, BdDLClientFactory.NORMAL);
                oldinfo.mStatus = status;
                oldinfo.mLastStatus = status;
                oldinfo.mDownloadStyle = BdDLClientFactory.HTTP_STYLE;
                // The old created and completed times are not carried over; both are set to the
                // migration time.
                oldinfo.mCreatedtime = System.currentTimeMillis();
                oldinfo.mCompletetime = System.currentTimeMillis();
                oldinfo.isManual = 0;
                oldinfo.isQuiet = 0;
                // The row's position keeps two rows of one URL apart within a millisecond.
                oldinfo.mKey = oldinfo.mUrl + System.currentTimeMillis() + aCursor.getPosition();
                oldinfo.mAttribute = BdDLClientFactory.NORMAL;
                oldinfo.mReferer = "";
                aInfos.add(oldinfo);
                // The row is written to the new table before the old table is cleared, so it
                // survives the next start.
                insert(oldinfo.mKey, oldinfo.mUrl, oldinfo.mFilename, oldinfo.mSavepath,
                        BdDLUtils.status2int(oldinfo.mStatus), oldinfo.mDownloadStyle,
                        oldinfo.mPriority, oldinfo.mType, oldinfo.mCreatedtime,
                        oldinfo.isManual, oldinfo.isQuiet, oldinfo.mCompletetime,
                        oldinfo.mTotalbytes, oldinfo.mAttribute, oldinfo.mReferer);
                // The insert call takes no transferred-byte value, so it is written separately.
                ContentValues cv = new ContentValues();
                cv.put(Columns.CURRENTBYTES, oldinfo.mTransferredbytes);
                update(cv, new String[] {oldinfo.mKey});
            }
        }

        // Runs only after the loop finishes, so the old rows, including skipped ones, are migrated
        // at most once.
        BdDLOldSQLiteHelper.deleteOld(getOldDB());
        return aInfos;
    }

    /**
     * convert db data to task infos.
     *
     * @param aCursor : the cursor of db
     */
    private List<BdDLinfo> convertToInfoList(Cursor aCursor) {
        // An empty table yields null, not an empty list, and queryAll passes that null on.
        if (aCursor == null || aCursor.getCount() == 0) {
            return null;
        }

        List<BdDLinfo> infos = new ArrayList<BdDLinfo>();
        while (aCursor.moveToNext()) {
            String key = aCursor.getString(aCursor.getColumnIndex(Columns.KEY));
            String url = aCursor.getString(aCursor.getColumnIndex(Columns.URL));
            String name = aCursor.getString(aCursor.getColumnIndex(Columns.FILENAME));
            String path = aCursor.getString(aCursor.getColumnIndex(Columns.SAVEPATH));

            long total = aCursor.getLong(aCursor.getColumnIndex(Columns.TOTALBYTES));
            long current = aCursor.getLong(aCursor.getColumnIndex(Columns.CURRENTBYTES));
            int status = aCursor.getInt(aCursor.getColumnIndex(Columns.STATUS));
            String style = aCursor.getString(aCursor.getColumnIndex(Columns.STYLE));
            int priority = aCursor.getInt(aCursor.getColumnIndex(Columns.PRIORITY));
            String type = aCursor.getString(aCursor.getColumnIndex(Columns.TYPE));

            long create = aCursor.getLong(aCursor.getColumnIndex(Columns.CREATEDTIME));
            long complete = aCursor.getLong(aCursor.getColumnIndex(Columns.COMPLETETIME));
            int manual = aCursor.getInt(aCursor.getColumnIndex(Columns.MANUAL));
            int quiet = aCursor.getInt(aCursor.getColumnIndex(Columns.QUIET));
            String attribute = aCursor.getString(aCursor.getColumnIndex(Columns.ATTRIBUTE));
            String referer = aCursor.getString(aCursor.getColumnIndex(Columns.REFERER));

            // The mimetype is not stored in the table, so loaded tasks always carry null.
            BdDLinfo newinfo = new BdDLinfo(url, name, path, current, total, 0, null, priority, type);
            newinfo.mStatus = BdDLUtils.int2status(status);
            // The previous status starts equal to the stored status, because only one status is
            // persisted.
            newinfo.mLastStatus = newinfo.mStatus;
            newinfo.mDownloadStyle = style;
            newinfo.mCreatedtime = create;
            newinfo.mCompletetime = complete;
            newinfo.isManual = manual;
            newinfo.isQuiet = quiet;
            newinfo.mKey = key;
            newinfo.mAttribute = attribute;
            newinfo.mReferer = referer;
            infos.add(newinfo);
        }
        return infos;
    }
}
