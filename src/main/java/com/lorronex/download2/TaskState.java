/*
 * Task states stored in the upper 16 bits of an int; fromValue ignores the lower 16 bits when
 * reading one back.
 */
package com.lorronex.download2;

/**
 * 任务的状态
 */
public enum TaskState {
    STATE_INIT     (0x00000000),
    STATE_WAITING  (0x00010000),
    STATE_PREPARE  (0x00020000),
    STATE_DOWNING  (0x00030000),
    STATE_PAUSE    (0x00040000),
    STATE_FAILED   (0x00050000),
    STATE_FINISH   (0x00060000);
    
    public final int value;
    private TaskState (int value) {
        this.value = value;
    }
    public final static TaskState fromValue(int value) {
        // Example: 0x00030005 masks to 0x00030000, giving STATE_DOWNING; any upper value without a
        // match falls back to STATE_INIT.
        int state = value & 0xffff0000;
        if (state == STATE_WAITING.value) {
            return STATE_WAITING;
        } else if (state == STATE_PREPARE.value) {
            return STATE_PREPARE;
        } else if (state == STATE_DOWNING.value) {
            return STATE_DOWNING;
        } else if (state == STATE_PAUSE.value) {
            return STATE_PAUSE;
        } else if (state == STATE_FINISH.value) {
            return STATE_FINISH;
        } else if (state == STATE_FAILED.value) {
            return STATE_FAILED;
        }
        return STATE_INIT; 
    };
}
