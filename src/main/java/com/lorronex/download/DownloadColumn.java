/*
 * Names each column of the download table and pairs it with a fixed cursor position.
 * getColumnNames lists the names in declaration order, and DownloadDao passes that array as the
 * query projection, so each columnIndex equals the column's place in every cursor it reads.
 */
package com.lorronex.download;

/**
 * download 表的列
 */
public enum DownloadColumn {
    /**
     * 该项目生成 id 逐自增
     */
    ID("_id", 0),
    /**
     * 下载 http url
     */
    DOWNLOAD_URL("download_url", 1),
    FILENAME("filename", 2),
    PATH("path", 3),
    NAME("name", 4),
    /**
     * 任务状态
     */
    DOWNLOAD_STATE("download_state", 5),
    CREATE_TIME("create_time", 6),
    /**
     * 当前长度
     */
    CURRENT_LENGTH("current_length", 7),
    /**
     * 总长度
     */
    CONTENT_LENGTH("content_length", 8),
    FILETYPE("filetype", 9),
    FILE_UID("file_uid", 10),
    COMMON_STR_1("common_str_1", 11),
    COMMON_STR_2("common_str_2", 12),
    COMMON_STR_3("common_str_3", 13),
    COMMON_STR_4("common_str_4", 14),
    COMMON_STR_5("common_str_5", 15),
    COMMON_STR_6("common_str_6", 16),
    COMMON_STR_7("common_str_7", 17),
    COMMON_STR_8("common_str_8", 18),
    COMMON_INT_1("common_int_1", 19),
    COMMON_INT_2("common_int_2", 20),
    COMMON_INT_3("common_int_3", 21),
    COMMON_INT_4("common_int_4", 22),
    /**
     * Sits between COMMON_INT_4 and COMMON_INT_5 at index 23; saveDownload stores the bean's
     * priority value in this column.
     */
    DOWNLOAD_TYPE("download_type", 23),
    COMMON_INT_5("common_int_5", 24),
    COMMON_INT_6("common_int_6", 25),
    /**
     * APK显示的大小
     */
    APK_SIZE("apk_size", 26);

    public final String columnName;
    /**
     * Must equal the constant's declaration position: the indices run 0 to 26 in the same order as
     * values(), which is what makes cursor reads by this index line up with the projection. Adding
     * or moving a constant means renumbering the ones after it.
     */
    public final int columnIndex;

    DownloadColumn(String columnName, int columnIndex) {
        this.columnName = columnName;
        this.columnIndex = columnIndex;
    }

    /**
     * Returns the SQL name, so a constant concatenated into a string yields the column name.
     */
    @Override
    public final String toString() {
        return columnName;
    }

    /**
     * Builds a new array on each call, e.g. index 0 holds "_id" and index 26 holds "apk_size".
     */
    public static String[] getColumnNames() {
        DownloadColumn[] values = DownloadColumn.values();
        String[] names = new String[values.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = values[i].columnName;
        }
        return names;
    }
}
