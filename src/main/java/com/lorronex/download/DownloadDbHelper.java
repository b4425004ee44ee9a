/*
 * Owns the lorronex.db connection for the download package: getInstance builds the single helper
 * under the same class monitor DownloadDao locks on, and onCreate builds the download table from
 * DownloadColumn names the first time the database is opened. DownloadDao reads and writes through
 * it and closes the database after each call.
 */
package com.lorronex.download;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorronex.download2.NetworkType;

/**
 * Opens lorronex.db and creates the download table. There is one instance per process, built on the
 * application context so no shorter-lived context is held.
 */
class DownloadDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lorronex.db";
    private static final int VERSION = 1;
    /**
     * volatile makes a helper built by one thread fully visible to threads that skip the lock on
     * the fast path.
     */
    private static volatile DownloadDbHelper instance;

    private DownloadDbHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Double-checked: the outer test skips locking once the helper exists, and the inner test
     * stops two threads that both saw null from building two helpers.
     */
    static DownloadDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DownloadDbHelper.class) {
                if (instance == null) {
                    instance = new DownloadDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Runs only when the database has no schema yet. Column names come from DownloadColumn so they
     * match the DAO's SQL text; the column order here does not affect reads, since every query
     * passes an explicit projection.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // download_type defaults to NetworkType.normal.value, so a row inserted without that
        // column gets that value.
        sql.append("CREATE TABLE IF NOT EXISTS download( ")
                //id 标识
                .append(DownloadColumn.ID.columnName)
                .append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
                //下载地址
                .append(DownloadColumn.DOWNLOAD_URL.columnName).append(" TEXT, ")
                //下载的文件名称
                .append(DownloadColumn.FILENAME.columnName).append(" TEXT, ")
                //下载路径
                .append(DownloadColumn.PATH.columnName).append(" TEXT, ")
                .append(DownloadColumn.NAME.columnName).append(" TEXT, ")
                .append(DownloadColumn.DOWNLOAD_STATE.columnName).append(" INTEGER, ")
                .append(DownloadColumn.CREATE_TIME.columnName).append(" INTEGER, ")
                .append(DownloadColumn.CURRENT_LENGTH.columnName).append(" INTEGER, ")
                .append(DownloadColumn.CONTENT_LENGTH.columnName).append(" INTEGER, ")
                .append(DownloadColumn.FILETYPE.columnName).append(" INTEGER, ")
                .append(DownloadColumn.FILE_UID.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_1.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_2.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_3.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_4.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_5.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_6.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_7.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_STR_8.columnName).append(" TEXT, ")
                .append(DownloadColumn.COMMON_INT_1.columnName).append(" INTEGER, ")
                .append(DownloadColumn.COMMON_INT_2.columnName).append(" INTEGER, ")
                .append(DownloadColumn.COMMON_INT_3.columnName).append(" INTEGER, ")
                .append(DownloadColumn.COMMON_INT_4.columnName).append(" INTEGER,")
                .append(DownloadColumn.DOWNLOAD_TYPE.columnName).append(" INTEGER default ")
                .append(NetworkType.normal.value).append(", ")
                .append(DownloadColumn.COMMON_INT_5.columnName).append(" INTEGER, ")
                .append(DownloadColumn.COMMON_INT_6.columnName).append(" INTEGER, ")
                //apk大小文本
                .append(DownloadColumn.APK_SIZE.columnName).append(" TEXT );");
        db.execSQL(sql.toString());
    }

    /**
     * Empty, so raising VERSION leaves an existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
