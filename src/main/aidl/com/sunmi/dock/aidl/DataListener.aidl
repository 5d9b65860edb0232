package com.sunmi.dock.aidl;

/**
 * Receives the bytes that the dock service read.
 */
interface DataListener {
    void onData(in byte[] data);
}
