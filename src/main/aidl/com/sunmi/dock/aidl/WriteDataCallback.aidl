package com.sunmi.dock.aidl;

/**
 * Tells why a write failed.
 */
interface WriteDataCallback {
    void onFailure(int code, String msg);
}
