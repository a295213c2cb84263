/*
 * Outcome of a sync run; it starts as a success with code 200, no update and an empty failure
 * code.
 */
package com.ralrodex.common.sync;

public class SyncResult {
    public boolean updated;
    public boolean success;
    public int resultCode;
    public String failureCode;

    public SyncResult() {
        updated = false;
        success = true;
        resultCode = 200;
        failureCode = "";
    }
}
