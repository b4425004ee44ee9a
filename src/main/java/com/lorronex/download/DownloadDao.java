/*
 * Stores, finds and deletes download records in the download table, mapping DownloadBean fields to
 * DownloadColumn columns. Every public method takes the DownloadDbHelper class lock, directly or
 * through queryListOrdered, then opens the database, does its work and closes it in finally, so
 * calls run one at a time and none leaves a connection open. A record is keyed by its file_uid and
 * filetype pair; saveDownload updates or inserts on that key, and the lookup and delete methods
 * reuse queryByFileUid. Reads go through queryFirst or queryListOrdered, which rebuild beans by
 * DownloadColumn.columnIndex.
 */
package com.lorronex.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorronex.download2.DownloadBean;
import com.lorronex.download2.TaskState;
import com.lorronex.util.Logger;

import java.util.ArrayList;
import java.util.List;

public final class DownloadDao {

    /**
     * Writes the bean as a row keyed by appId (file_uid) and type (filetype). If forced is true,
     * or a row with that key already exists, the row is updated; otherwise a new row is inserted.
     * With forced true and no existing row, the update matches nothing and no row is written, yet
     * true is still returned. Any exception is logged and makes the result false.
     */
    public static boolean saveDownload(Context context, DownloadBean downloadBean, boolean forced) {
        boolean ret = true;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        // Same monitor as DownloadDbHelper.getInstance and every other method here, so the
        // existence check and the write below cannot interleave with another save of the same key.
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // queryByFileUid runs on this same open handle, so the check and the write share
                // one connection.
                if (forced || queryByFileUid(db, downloadBean.appId, downloadBean.type) != null) {
                    // The update never writes path, file_uid or filetype, so the save location and
                    // key set at insert stay unchanged.
                    ContentValues values = new ContentValues();
                    values.put(DownloadColumn.FILENAME.columnName, downloadBean.fileName);
                    values.put(DownloadColumn.NAME.columnName, downloadBean.title);
                    int downloadState = downloadBean.state;
                    TaskState curState = TaskState.fromValue(downloadBean.state);
                    // INIT, WAITING and DOWNING are saved as FAILED, so a row read back later
                    // never reports a transfer as still running; every other state is stored
                    // unchanged.
                    switch (curState) {
                        case STATE_INIT:
                        case STATE_WAITING:
                        case STATE_DOWNING: {
                            downloadState = TaskState.STATE_FAILED.value;
                        }
                        break;
                        // Only a finished task overwrites create_time on update; for other states
                        // the stored time stays as inserted. This also moves the row within
                        // queryList's create_time ordering.
                        case STATE_FINISH: // 任务完成时写入任务时间
                            values.put(DownloadColumn.CREATE_TIME.columnName, downloadBean.startTime);
                    }
                    // A null or empty url leaves the stored url as it is rather than blanking it.
                    if (!TextUtils.isEmpty(downloadBean.url)) {
                        values.put(DownloadColumn.DOWNLOAD_URL.columnName, downloadBean.url);
                    }
                    values.put(DownloadColumn.DOWNLOAD_STATE.columnName, downloadState);
                    values.put(DownloadColumn.CURRENT_LENGTH.columnName, downloadBean.downloadedBytes);
                    values.put(DownloadColumn.CONTENT_LENGTH.columnName, downloadBean.size);
                    // 业务字段数据
                    values.put(DownloadColumn.COMMON_STR_1.columnName, downloadBean.packageName);
                    values.put(DownloadColumn.COMMON_STR_2.columnName, downloadBean.versionName);
                    values.put(DownloadColumn.COMMON_STR_3.columnName, downloadBean.md5);
                    values.put(DownloadColumn.COMMON_STR_4.columnName, downloadBean.iconUrl);
                    values.put(DownloadColumn.COMMON_STR_5.columnName, downloadBean.screenshotUrl);
                    values.put(DownloadColumn.COMMON_STR_6.columnName, downloadBean.description);
                    values.put(DownloadColumn.COMMON_STR_7.columnName, downloadBean.developer);
                    values.put(DownloadColumn.COMMON_STR_8.columnName, downloadBean.category);
                    // common_int_1 holds rating, which findByCommonStr1AndInt1 matches together
                    // with packageName in common_str_1.
                    values.put(DownloadColumn.COMMON_INT_1.columnName, downloadBean.rating);
                    values.put(DownloadColumn.COMMON_INT_2.columnName, downloadBean.downloadCount);
                    values.put(DownloadColumn.COMMON_INT_3.columnName, downloadBean.versionCode);
                    values.put(DownloadColumn.COMMON_INT_4.columnName, downloadBean.minSdk);
                    // Stored in download_type; readers turn it back with setPriority.
                    values.put(DownloadColumn.DOWNLOAD_TYPE.columnName, downloadBean.getPriorityValue());
                    // 预留apk表其他列
                    values.put(DownloadColumn.COMMON_INT_5.columnName, downloadBean.flags);
                    values.put(DownloadColumn.COMMON_INT_6.columnName, downloadBean.sortOrder);
                    // apk_size keeps the bean's size text as given, separate from the numeric
                    // content_length.
                    values.put(DownloadColumn.APK_SIZE.columnName, downloadBean.getTotalSizeText());
                    // Updates every row that matches the key, not only the first; the returned row
                    // count is ignored.
                    db.update(
                            "download",
                            values,
                            DownloadColumn.FILE_UID.columnName + "=? and "
                            + DownloadColumn.FILETYPE.columnName + "=?",
                            new String[]{downloadBean.appId, String.valueOf(downloadBean.type)});
                } else {
                    ContentValues values = new ContentValues();
                    // A zero startTime is replaced with the current time and written back into the
                    // caller's bean, so the caller sees the same create_time that the row gets.
                    if (downloadBean.startTime == 0) {
                        downloadBean.startTime = System.currentTimeMillis();
                    }
                    values.put(DownloadColumn.DOWNLOAD_URL.columnName, downloadBean.url);
                    values.put(DownloadColumn.FILETYPE.columnName, downloadBean.type);
                    values.put(DownloadColumn.FILE_UID.columnName, downloadBean.appId);
                    values.put(DownloadColumn.FILENAME.columnName, downloadBean.fileName);
                    values.put(DownloadColumn.PATH.columnName, downloadBean.savePath);
                    values.put(DownloadColumn.NAME.columnName, downloadBean.title);
                    int downloadState = downloadBean.state;
                    TaskState curState = TaskState.fromValue(downloadBean.state);
                    // Same state folding as the update branch; unlike there, create_time is
                    // written whatever the state.
                    switch (curState) {
                        case STATE_INIT:
                        case STATE_WAITING:
                        case STATE_DOWNING: {
                            downloadState = TaskState.STATE_FAILED.value;
                        }
                        break;
                    }
                    values.put(DownloadColumn.DOWNLOAD_STATE.columnName, downloadState);
                    values.put(DownloadColumn.CURRENT_LENGTH.columnName, downloadBean.downloadedBytes);
                    values.put(DownloadColumn.CONTENT_LENGTH.columnName, downloadBean.size);
                    values.put(DownloadColumn.CREATE_TIME.columnName, downloadBean.startTime);
                    // 业务字段数据
                    values.put(DownloadColumn.COMMON_STR_1.columnName, downloadBean.packageName);
                    values.put(DownloadColumn.COMMON_STR_2.columnName, downloadBean.versionName);
                    values.put(DownloadColumn.COMMON_STR_3.columnName, downloadBean.md5);
                    values.put(DownloadColumn.COMMON_STR_4.columnName, downloadBean.iconUrl);
                    values.put(DownloadColumn.COMMON_STR_5.columnName, downloadBean.screenshotUrl);
                    values.put(DownloadColumn.COMMON_STR_6.columnName, downloadBean.description);
                    values.put(DownloadColumn.COMMON_STR_7.columnName, downloadBean.developer);
                    values.put(DownloadColumn.COMMON_STR_8.columnName, downloadBean.category);
                    values.put(DownloadColumn.COMMON_INT_1.columnName, downloadBean.rating);
                    values.put(DownloadColumn.COMMON_INT_2.columnName, downloadBean.downloadCount);
                    values.put(DownloadColumn.COMMON_INT_3.columnName, downloadBean.versionCode);
                    values.put(DownloadColumn.COMMON_INT_4.columnName, downloadBean.minSdk);
                    values.put(DownloadColumn.DOWNLOAD_TYPE.columnName, downloadBean.getPriorityValue());
                    // 预留apk表其他列
                    values.put(DownloadColumn.COMMON_INT_5.columnName, downloadBean.flags);
                    values.put(DownloadColumn.COMMON_INT_6.columnName, downloadBean.sortOrder);
                    values.put(DownloadColumn.APK_SIZE.columnName, downloadBean.getTotalSizeText());
                    // The returned row id is not checked; only an exception makes the method
                    // return false.
                    db.insert("download", null, values);
                }
            } catch (Exception e) {
                Logger.printError(e);
                ret = false;
            } finally {
                // Closing after each call means the helper reopens the database on the next
                // getWritableDatabase or getReadableDatabase.
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first row whose common_str_1 and common_int_1 match, columns that saveDownload
     * fills from packageName and rating; null when nothing matches or the query throws.
     */
    public static DownloadBean findByCommonStr1AndInt1(Context context, String commonStr1, int commonInt1) {
        DownloadBean record = null;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // The limit 1 rides at the end of the WHERE text; it stays valid only because
                // queryFirst passes no ORDER BY, which SQL would need before LIMIT.
                record = queryFirst(db,DownloadColumn.COMMON_STR_1.columnName + "=? and "
                                + DownloadColumn.COMMON_INT_1.columnName + "=? limit 1",
                        new String[]{commonStr1, String.valueOf(commonInt1)});

            } catch (Exception e) {
                Logger.printError(e);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
        return record;
    }
    
    /**
     * Looks up the row for the file_uid and filetype key; null both when no row exists and when an
     * exception was logged.
     */
    public static DownloadBean findByFileUid(Context context, String fileUid, int fileType) {
        DownloadBean record = null;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                record = queryByFileUid(db, fileUid, fileType);
            } catch (Exception e) {
                Logger.printError(e);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
        return record;
    }

    /**
     * Deletes by key and returns the row as it was before deletion, or null when no row matched or
     * an error was logged. The delete has no limit, so if several rows share the key all are
     * removed while only the first is returned.
     */
    public static DownloadBean removeByFileUid(Context context, String id, int type) {
        DownloadBean record = null;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                // Read first so the deleted data can be handed back, and so delete runs only when
                // there is something to remove.
                record = queryByFileUid(db, id, type);
                if (record != null) {
                    db.delete("download",
                            DownloadColumn.FILE_UID.columnName + "=? and "
                                    + DownloadColumn.FILETYPE.columnName + "=?",
                            new String[]{id, String.valueOf(type)});
                }
            } catch (Exception e) {
                Logger.printError(e);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }
        return record;
    }

    /**
     * The int type is sent as text; the filetype column's INTEGER affinity lets SQLite compare it
     * as a number.
     */
    private static DownloadBean queryByFileUid(SQLiteDatabase db, String id, int type) {
        return queryFirst(db, DownloadColumn.FILE_UID.columnName + "=? and "
                        + DownloadColumn.FILETYPE.columnName + "=? limit 1",
                new String[]{id, String.valueOf(type)});
    }

    /**
     * Runs a query with the full enum projection and maps only the first row into a new bean, or
     * returns null for no rows. It neither catches exceptions nor closes the database; callers
     * hold the lock and handle both. The field mapping here must stay in step with
     * queryListOrdered and with both branches of saveDownload.
     */
    private static DownloadBean queryFirst(SQLiteDatabase db, String selection,
                                           String[] selectionArgs) {
        DownloadBean record = null;
        Cursor cursor = null;
        try {
            cursor = db.query("download", DownloadColumn.getColumnNames(),
                    selection, selectionArgs, null, null, null);
            if (cursor.moveToFirst()) {
                record = new DownloadBean();
                // Reads by columnIndex, which is valid because the projection came from
                // getColumnNames in enum order.
                record.id = cursor.getInt(DownloadColumn.ID.columnIndex);
                record.url = cursor.getString(DownloadColumn.DOWNLOAD_URL.columnIndex);
                record.setFileName(cursor.getString(DownloadColumn.FILENAME.columnIndex));
                record.setSavePath(cursor.getString(DownloadColumn.PATH.columnIndex));
                record.setTitle(cursor.getString(DownloadColumn.NAME.columnIndex));
                record.state = cursor.getInt(DownloadColumn.DOWNLOAD_STATE.columnIndex);
                record.startTime = cursor.getLong(DownloadColumn.CREATE_TIME.columnIndex);
                record.setDownloadedBytes(cursor.getLong(DownloadColumn.CURRENT_LENGTH.columnIndex));
                record.setSize(cursor.getLong(DownloadColumn.CONTENT_LENGTH.columnIndex));
                record.type = cursor
                        .getInt(DownloadColumn.FILETYPE.columnIndex);
                record.appId = cursor.getString(DownloadColumn.FILE_UID.columnIndex);
                record.packageName = cursor.getString(DownloadColumn.COMMON_STR_1.columnIndex);
                record.versionName = cursor.getString(DownloadColumn.COMMON_STR_2.columnIndex);
                record.md5 = cursor.getString(DownloadColumn.COMMON_STR_3.columnIndex);
                record.iconUrl = cursor.getString(DownloadColumn.COMMON_STR_4.columnIndex);
                record.screenshotUrl = cursor.getString(DownloadColumn.COMMON_STR_5.columnIndex);
                record.description = cursor.getString(DownloadColumn.COMMON_STR_6.columnIndex);
                record.developer = cursor.getString(DownloadColumn.COMMON_STR_7.columnIndex);
                record.category = cursor.getString(DownloadColumn.COMMON_STR_8.columnIndex);
                record.rating = cursor.getInt(DownloadColumn.COMMON_INT_1.columnIndex);
                record.downloadCount = cursor.getInt(DownloadColumn.COMMON_INT_2.columnIndex);
                record.versionCode = cursor.getInt(DownloadColumn.COMMON_INT_3.columnIndex);
                record.minSdk = cursor.getInt(DownloadColumn.COMMON_INT_4.columnIndex);
                // download_type goes back through setPriority, mirroring getPriorityValue on save.
                record.setPriority(cursor.getInt(DownloadColumn.DOWNLOAD_TYPE.columnIndex));
                record.flags = cursor.getInt(DownloadColumn.COMMON_INT_5.columnIndex);
                record.sortOrder = cursor.getInt(DownloadColumn.COMMON_INT_6.columnIndex);
                record.totalSizeText = cursor.getString(DownloadColumn.APK_SIZE.columnIndex);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Loads every matching row in orderBy order. Returns null rather than an empty list when
     * nothing matches or an exception is logged, so callers must check for null. Uses the readable
     * database under the same class lock as the writers.
     */
    private static List<DownloadBean> queryListOrdered(Context context, String selection,
                                                       String[] selectionArgs, String orderBy) {
        List<DownloadBean> records = null;
        DownloadDbHelper dbHelper = DownloadDbHelper.getInstance(context);
        synchronized (DownloadDbHelper.class) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = dbHelper.getReadableDatabase();
                cursor = db.query("download", DownloadColumn.getColumnNames(),
                        selection, selectionArgs, null, null, orderBy);
                // moveToFirst is false for an empty result, leaving records null; otherwise the
                // list is sized by getCount and the loop walks until isAfterLast.
                if (cursor.moveToFirst()) {
                    records = new ArrayList<DownloadBean>(cursor.getCount());
                    for (; !cursor.isAfterLast(); cursor.moveToNext()) {
                        DownloadBean record = new DownloadBean();
                        // Same column-to-field mapping as queryFirst, applied to each row.
                        record.id = cursor.getInt(DownloadColumn.ID.columnIndex);
                        record.url = cursor
                                .getString(DownloadColumn.DOWNLOAD_URL.columnIndex);
                        record.setFileName(cursor
                                .getString(DownloadColumn.FILENAME.columnIndex));
                        record.setSavePath(cursor
                                .getString(DownloadColumn.PATH.columnIndex));
                        record.setTitle(cursor
                                .getString(DownloadColumn.NAME.columnIndex));
                        record.state = cursor
                                .getInt(DownloadColumn.DOWNLOAD_STATE.columnIndex);
                        record.startTime = cursor
                                .getLong(DownloadColumn.CREATE_TIME.columnIndex);
                        record.setDownloadedBytes(cursor
                                .getLong(DownloadColumn.CURRENT_LENGTH.columnIndex));
                        record.setSize(cursor
                                .getLong(DownloadColumn.CONTENT_LENGTH.columnIndex));
                        record.type = cursor
                                .getInt(DownloadColumn.FILETYPE.columnIndex);
                        record.appId = cursor
                                .getString(DownloadColumn.FILE_UID.columnIndex);
                        record.packageName = cursor
                                .getString(DownloadColumn.COMMON_STR_1.columnIndex);
                        record.versionName = cursor
                                .getString(DownloadColumn.COMMON_STR_2.columnIndex);
                        record.md5 = cursor
                                .getString(DownloadColumn.COMMON_STR_3.columnIndex);
                        record.iconUrl = cursor
                                .getString(DownloadColumn.COMMON_STR_4.columnIndex);
                        record.screenshotUrl = cursor
                                .getString(DownloadColumn.COMMON_STR_5.columnIndex);
                        record.description = cursor
                                .getString(DownloadColumn.COMMON_STR_6.columnIndex);
                        record.developer = cursor
                                .getString(DownloadColumn.COMMON_STR_7.columnIndex);
                        record.category = cursor
                                .getString(DownloadColumn.COMMON_STR_8.columnIndex);
                        record.rating = cursor
                                .getInt(DownloadColumn.COMMON_INT_1.columnIndex);
                        record.downloadCount = cursor
                                .getInt(DownloadColumn.COMMON_INT_2.columnIndex);
                        record.versionCode = cursor
                                .getInt(DownloadColumn.COMMON_INT_3.columnIndex);
                        record.minSdk = cursor
                                .getInt(DownloadColumn.COMMON_INT_4.columnIndex);
                        record.setPriority(cursor
                                .getInt(DownloadColumn.DOWNLOAD_TYPE.columnIndex));
                        
                        record.flags = cursor
                                .getInt(DownloadColumn.COMMON_INT_5.columnIndex);
                        record.sortOrder = cursor
                        		.getInt(DownloadColumn.COMMON_INT_6.columnIndex);
                        record.totalSizeText = cursor.getString(DownloadColumn.APK_SIZE.columnIndex);
                            records.add(record);
                    }
                }
            } catch (Exception e) {
                Logger.printError(e);
            } finally {
                // The cursor is closed before the database it came from.
                if (db != null && db.isOpen()) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    db.close();
                }
            }
        }
        return records;
    }

    /**
     * Sorts by create_time ascending, oldest first; selection and args pass through unchanged, and
     * a null selection lists every row.
     */
    public static List<DownloadBean> queryList(Context context, String selection,
                                               String[] selectionArgs) {
        return queryListOrdered(context, selection, selectionArgs, DownloadColumn.CREATE_TIME.columnName + " asc");
    }

    /**
     * Lists rows for one package whose state lies in the half-open range from STATE_FINISH.value
     * up to but not including STATE_FINISH.value plus STATE_WAITING.value, and whose filetype is
     * 111. Returns null when none match.
     */
    public static List<DownloadBean> queryFinished(Context context, String packageName) {
        StringBuilder selection = new StringBuilder();
        // == is SQLite's equality operator, the same as =.
        selection.append(DownloadColumn.DOWNLOAD_STATE.columnName)
                .append(">=? and ")
                .append(DownloadColumn.DOWNLOAD_STATE.columnName)
                .append("<? and ")
                .append(DownloadColumn.FILETYPE.columnName)
                .append("==? and ")
                .append(DownloadColumn.COMMON_STR_1.columnName)
                .append("==?");
        // The literal 111 is passed as text and compared numerically through filetype's INTEGER
        // affinity.
        String[] selectionArgs = {
                String.valueOf(TaskState.STATE_FINISH.value),
                String.valueOf(TaskState.STATE_FINISH.value + TaskState.STATE_WAITING.value),
                "111", packageName};
        return queryList(context, selection.toString(), selectionArgs);
    }

}
