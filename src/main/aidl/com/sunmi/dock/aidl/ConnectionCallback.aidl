package com.sunmi.dock.aidl;

/**
 * Tells how a connect ended; msg is null when success is true.
 */
interface ConnectionCallback {
    void onResult(boolean success, String msg);
}
