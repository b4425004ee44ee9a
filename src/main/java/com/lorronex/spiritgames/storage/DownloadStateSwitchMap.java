/*
 * Maps each TaskState ordinal to a case number: STATE_DOWNING gives 1, all others 0, and
 * NoSuchFieldError is ignored.
 */
package com.lorronex.spiritgames.storage;

import com.lorronex.download2.TaskState;

public final class DownloadStateSwitchMap {

    public static final int[] taskStateCases = new int[TaskState.values().length];

    static {
        try {
            taskStateCases[TaskState.STATE_DOWNING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
    }
}
