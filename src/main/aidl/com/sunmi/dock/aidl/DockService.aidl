package com.sunmi.dock.aidl;

import android.os.Bundle;
import com.sunmi.dock.aidl.ConnectionCallback;
import com.sunmi.dock.aidl.DataListener;
import com.sunmi.dock.aidl.WriteDataCallback;

/**
 * The dock service app's interface, bound by DockKernel.
 */
interface DockService {
    void connect(in Bundle params, ConnectionCallback callBack);

    void disconnect();

    void setReadCallBack(DataListener listener);

    void writeData(in byte[] data, WriteDataCallback callback);

    void setParams(in Bundle params, WriteDataCallback callback);
}
