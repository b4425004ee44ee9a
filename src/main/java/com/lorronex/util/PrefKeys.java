/*
 * Declares preference keys and their defaults as PrefItem constants; each default's boxed type
 * (Boolean, String, Long or Integer) shows which getter matches the key.
 */
package com.lorronex.util;

public final class PrefKeys {
    //是否第一次启动程序
    public static final PrefItem isFirstWelcome = new PrefItem("is_first_welcome",true);
    /**
     * A separate key from lastNetworkStateAndNotify; NetworkChangeReceiver reads and writes only
     * the latter.
     */
    public static final PrefItem lastNetworkState = new PrefItem("last_network_state_befor_change_and_date","");
    /**
     * Written by NetworkChangeReceiver.saveNetworkState as "date,connected,showNotify" and read by
     * its onReceive as three fields; the empty default saves a fresh state.
     */
    public static final PrefItem lastNetworkStateAndNotify = new PrefItem("last_network_state_befor_change_and_date_and_is_show_noti","");

    /**
     * These defaults are Long values, as is lastSelfUpdateMillis below, so they match getLong,
     * while trafficSavingType's plain 0 boxes to Integer and matches PreferenceUtils.getInt.
     */
    public static final PrefItem isFirstHomeDataRefresh = new PrefItem("is_first_homedata_refresh",0L);
    public static final PrefItem isFirstTopDataRefresh = new PrefItem("is_first_topdata_refresh",0L);
    public static final PrefItem isFirstNewDataRefresh = new PrefItem("is_first_newdata_refresh",0L);
    public static final PrefItem isFirstHotDataRefresh = new PrefItem("is_first_hotdata_refresh",0L);
    public static final PrefItem isFirstCategoriesDataRefresh = new PrefItem("is_first_cotegoriesdata_refresh",0L);

    public static final PrefItem lastSelfUpdateMillis = new PrefItem("last_millseconds_selfupdate",0L);
    public static final PrefItem installLauncherIcon = new PrefItem("install_launcher_icon",false);
    public static final PrefItem trafficSavingType = new PrefItem("traffic_saving_type",0);

}
