/*
 * Binds to the dock's Android service and forwards each DockService call to the remote proxy. It
 * adds framing for outgoing and incoming payloads. Callers run init on the shared instance and
 * wait for its CallBack to report success before connecting or writing, because every forwarding
 * method does nothing while the proxy is null. writeData splits a payload into numbered frames,
 * each with a header, a length field and a trailing checksum byte. parseReadData checks and
 * unwraps one such frame.
 */
package com.sunmi.dock.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sunmi.dock.aidl.ConnectionCallback;
import com.sunmi.dock.aidl.DataListener;
import com.sunmi.dock.aidl.DockService;
import com.sunmi.dock.aidl.WriteDataCallback;
import com.sunmi.dock.sdk.utils.DataUtil;
import com.sunmi.dock.sdk.utils.LogUtil;

/**
 * Dock - 内核sdk
 */
public class DockKernel implements DockService {
    private static final String TAG = "DockKernel";

    /**
     * Hex text of the two frame-header bytes 0x52 0x53 that writeFragment writes and parseReadData
     * checks.
     */
    public static final String PACKAGE_HEAD = "5253";
    /**
     * 固定大小，单帧包头长度(8字节)
     */
    private static final int MIN_FRAGMENT_SIZE = 8;
    /**
     * 支持单帧最大数据长度(4096字节)
     */
    private static final int MAX_FRAGMENT_SIZE = 4096;
    /**
     * 支持单帧承载的最大有效载荷(size - 8)
     */
    private static final int MAX_FRAGMENT_DATA_SIZE = MAX_FRAGMENT_SIZE - MIN_FRAGMENT_SIZE;
    /**
     * 支持传输的包最大总长度(40960字节; MAX_FRAGMENT_SIZE * 10)
     */
    private static final int MAX_PACKAGE_SIZE = MAX_FRAGMENT_SIZE * 10;
    /**
     * 支持传输的包最大总数据长度(40880字节; MAX_FRAGMENT_DATA_SIZE * 10)
     */
    private static final int MAX_PACKAGE_DATA_SIZE = MAX_FRAGMENT_DATA_SIZE * 10;

    private static final String ACTION = "com.sunmi.dock.sdk.action.COMMUNICATION";
    private static final String PACKAGE_NAME = "com.sunmi.dock";

    private DockKernel() {
    }

    /**
     * The holder class is loaded on the first getInstance call, so the single instance is created
     * lazily and only once.
     */
    private static class Holder {
        private static final DockKernel INSTANCE = new DockKernel();
    }

    public static DockKernel getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public void connect(Bundle params, ConnectionCallback callBack) throws RemoteException {
        // With no bound proxy the call is dropped and the callback is never invoked, as in the
        // other forwarding methods.
        if (dockService != null) {
            dockService.connect(params, callBack);
        }
    }

    @Override
    public void disconnect() throws RemoteException {
        if (dockService != null) {
            dockService.disconnect();
        }
    }

    @Override
    public void setReadCallBack(DataListener listener) throws RemoteException {
        if (dockService != null) {
            dockService.setReadCallBack(listener);
        }
    }

    /**
     * 写入原始数据到DockService
     *
     * @param dataParam 数据
     * @param callback  写入结果
     */
    @Override
    public void writeData(byte[] dataParam, WriteDataCallback callback) throws RemoteException {
        // These early returns report nothing to the callback; only the oversize case below calls
        // onFailure.
        if (dockService == null || dataParam == null || dataParam.length == 0) return;
        LogUtil.d(TAG, "writeData ");

        final int length = dataParam.length;

        // 判断总长度是否超出
        if (length > MAX_PACKAGE_DATA_SIZE) {
            LogUtil.d(TAG, "length :" + length + ">" + "MAX_PACKAGE_DATA_SIZE：" + MAX_PACKAGE_DATA_SIZE);
            if (callback != null) {
                callback.onFailure(-1, "The data cannot be longer than " + MAX_PACKAGE_DATA_SIZE
                        + "bytes");
            }
            return;
        }

        // 按照单帧最大有效载荷进行拆分
        int fragNo = 0;         // 当前分包序号
        // Example: 5000 bytes with 4088 payload bytes per frame gives frame 0 with 4088 bytes and
        // flag 0x00, then frame 1 with the remaining 912 bytes and flag 0x01. The 40880 limit caps
        // a package at ten frames, so fragNo stays within 0..9 and fits the byte cast.
        for (int hasSendLength = 0; hasSendLength < length; ) {

            int currentDataSize = Math.min(MAX_FRAGMENT_DATA_SIZE, length - hasSendLength);
            final byte isLast = (byte) ((hasSendLength + currentDataSize < length) ? 0x00 : 0x01); // 0x01:最后一帧
            // The same callback goes to every frame's service write, so it may be called once per
            // frame.
            writeFragment(dataParam, hasSendLength, currentDataSize, (byte) fragNo, isLast, callback);

            hasSendLength += currentDataSize;
            fragNo++;
        }
    }

    /**
     * 分包写入数据
     *
     * @param dataParam 发送数据
     * @param start     发送起始位置
     * @param fragLength   分包内容长度
     * @param fragNo    当前分包序号
     * @param isLast    当前分包是否最后一帧
     * @param callback  写入结果
     */
    private void writeFragment(byte[] dataParam, int start, int fragLength, byte fragNo, byte isLast,
                               WriteDataCallback callback) throws RemoteException {
        // Frame size is the payload plus 8: seven header bytes (0..6) before the payload and one
        // checksum byte after it.
        byte[] data = new byte[fragLength + MIN_FRAGMENT_SIZE];
        data[0] = 0x52; //0-1:帧头
        data[1] = 0x53;
        data[2] = 0x00;//2:命令字
        data[3] = fragNo;//3:包序号
        data[4] = isLast;//4:帧可选 0x01结束
        // Length is big-endian, so 4088 (0x0FF8) becomes 0x0F then 0xF8.
        data[5] = (byte) ((fragLength & 0xFF00) >>> 8);//5-6:帧长度
        data[6] = (byte) (fragLength & 0xFF);

        System.arraycopy(dataParam, start, data, 7, fragLength);
        // The checksum covers every byte before it, header included, so it must be computed after
        // the payload copy.
        data[fragLength + MIN_FRAGMENT_SIZE - 1] = DataUtil.sumCheck(data, data.length - 1);
        //校验位
        LogUtil.i(TAG, "dataHex:-->" + DataUtil.ByteArrToHex(data));
        if (dockService != null) {
            dockService.writeData(data, callback);
        }
    }

    /**
     * Sends the bytes unchanged, with no framing, checksum or size limit.
     */
    public void originalWriteData(byte[] data, WriteDataCallback callback) throws RemoteException {
        if (dockService != null) {
            dockService.writeData(data, callback);
        }
    }

    @Override
    public void setParams(Bundle params, WriteDataCallback callback) throws RemoteException {
        if (dockService != null) {
            dockService.setParams(params, callback);
        }
    }

    /**
     * Accepts only a frame whose byte 4 is 0x01, so multi-frame packages are not reassembled. Any
     * failed check returns null, and a frame with an empty payload (length 8) is rejected too.
     */
    public byte[] parseReadData(byte[] readData) {
        if (readData == null || readData.length <= MIN_FRAGMENT_SIZE) return null;

        //判断包头
        if (readData[0] != 0x52 || readData[1] != 0x53) return null;
        //帧可选 0x01有效数据
        if (readData[4] != 0x01) return null;
        //帧长度
        int frameLen = ((readData[5] & 0xFF) << 8) | (readData[6] & 0xFF);
        // Bytes past frameLen + 8 are ignored. For example, a 12-byte buffer with frameLen 2 uses
        // bytes 0..9: the payload is at 7..8 and the checksum at 9.
        if (frameLen + MIN_FRAGMENT_SIZE > readData.length) return null;

        //校验和
        if (DataUtil.sumCheck(readData, frameLen + MIN_FRAGMENT_SIZE - 1)
                != readData[frameLen + MIN_FRAGMENT_SIZE - 1]) return null;

        byte[] ret = new byte[frameLen];
        System.arraycopy(readData, 7, ret, 0, ret.length);
        return ret;
    }

    @Override
    public IBinder asBinder() {
        if (dockService != null) {
            return dockService.asBinder();
        }
        return null;
    }

    private CallBack mCallBack = null;
    private DockService dockService = null;
    private Context mContext = null;
    /**
     * Sets and clears the proxy that every forwarding method checks, and reports both events to
     * the callback stored by the latest init.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtil.d(TAG, "onServiceConnected");
            dockService = DockService.Stub.asInterface(service);
            if (mCallBack != null) {
                mCallBack.onResult(true, null);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtil.d(TAG, "onServiceDisconnected");
            dockService = null;
            if (mCallBack != null) {
                mCallBack.onResult(false, "onServiceDisconnected");
            }
        }
    };

    /**
     * 服务初始化
     *
     * @param context  上下文
     * @param callBack initCallBack
     */
    public synchronized void init(Context context, CallBack callBack) {
        if (context == null) {
            if (callBack != null)
                callBack.onResult(false, "context params  can't be null in init method");
            return;
        }
        LogUtil.d(TAG, "bindService " + Thread.currentThread().getName());
        // Stored before the alive check, so a reused binding still routes later disconnect events
        // to the newest callback.
        mCallBack = callBack;
        // An already bound, live proxy is reused and success is reported at once without binding
        // again.
        if (dockService != null && dockService.asBinder().isBinderAlive()) {
            if (callBack != null) callBack.onResult(true, null);
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION);
        intent.setPackage(PACKAGE_NAME);
        // The application context is kept so the binding outlives the caller's context and release
        // can unbind with it.
        mContext = context.getApplicationContext();
        // Success arrives later through onServiceConnected, not from this call's return value.
        boolean isBind = mContext.bindService(intent, serviceConnection, Context.BIND_IMPORTANT
                | Context.BIND_AUTO_CREATE);
        LogUtil.d(TAG, "bindService " + isBind);
        if (!isBind && callBack != null) {
            callBack.onResult(false, "the com.sunmi.dock package not found");
        }
    }

    /**
     * Unbinds the service and drops the init callback. A later init binds again.
     */
    public synchronized void release() {
        if (mContext != null) {
            mContext.unbindService(serviceConnection);
            mContext = null;
        }
        // Cleared here because unbindService does not trigger onServiceDisconnected, so the proxy
        // would otherwise stay set.
        dockService = null;
        mCallBack = null;
    }
}
