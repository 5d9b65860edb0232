package com.sunmi.dock.sdk;

/**
 * Receives bind results and disconnects; msg is null when success is true.
 */
public interface CallBack {

    /**
     * 回调数据
     * @param success 是否成功
     * @param msg 失败信息
     */
    void onResult(boolean success, String msg);
}
