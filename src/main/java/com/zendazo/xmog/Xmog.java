/*
 * A static holder with one query, which returns a constant and keeps no state between calls.
 */
package com.zendazo.xmog;

/**
 * The product's global state.
 */
public class Xmog {
    /**
     * The text of the commands recorded in this session, for defect reports. This program records
     * no commands, so it is empty.
     */
    public static String getCommandRecordTxt() {
        return "";
    }
}
