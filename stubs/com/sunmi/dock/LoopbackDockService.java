package com.sunmi.dock;

import android.os.Bundle;
import android.os.RemoteException;

import com.sunmi.dock.aidl.ConnectionCallback;
import com.sunmi.dock.aidl.DataListener;
import com.sunmi.dock.aidl.DockService;
import com.sunmi.dock.aidl.WriteDataCallback;

/**
 * Stand-in for the dock service app, which runs on the dock device: a loopback dock. While its
 * link is open it reads back every write, unchanged, to the kept DataListener.
 */
public class LoopbackDockService extends DockService.Stub {
    /**
     * The Bundle of the latest setParams.
     */
    public Bundle params;
    private boolean open;
    private DataListener listener;

    @Override
    public void connect(Bundle params, ConnectionCallback callBack) throws RemoteException {
        open = true;
        if (callBack != null) callBack.onResult(true, null);
    }

    @Override
    public void disconnect() {
        open = false;
    }

    @Override
    public void setReadCallBack(DataListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeData(byte[] data, WriteDataCallback callback) throws RemoteException {
        if (!open) {
            if (callback != null) callback.onFailure(-1, "the dock link is not open");
        } else if (listener != null) {
            listener.onData(data);
        }
    }

    @Override
    public void setParams(Bundle params, WriteDataCallback callback) {
        this.params = params;
    }
}
