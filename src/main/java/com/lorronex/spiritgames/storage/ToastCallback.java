/*
 * Lets an activity take over toast display. AppLauncher's showToast and showToastText call these
 * methods when the context implements the interface.
 */
package com.lorronex.spiritgames.storage;

public interface ToastCallback {
    /**
     * 显示Toast提示 Activity可实现本方法，统一处理Toast显示的问题。
     * 
     * @param msg 提示msg
     */
    public void showMessage(final String msg);

    /**
     * 使用资源提示方式显示Toast提示 Activity可实现本方法，统一处理Toast显示的问题。
     * 
     * @param resId 提示信息资源id
     */
    public void showMessageId(final int resId);
}
