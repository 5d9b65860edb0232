/*
 * Drives DockKernel end to end against LoopbackDockService in one Robolectric test, printing each
 * callback instead of asserting. Robolectric is told to hand the loopback binder to any
 * bindService call made with DockKernel's intent. Then init binds, and the main looper is idled so
 * the bind result arrives before connect. The loopback echoes each write straight into the
 * DataListener set by setReadCallBack, so every write prints its own frame and decoded payload
 * before the next call runs. All calls go in order to the one shared DockKernel instance, ending
 * with disconnect and release.
 */
package com.sunmi.dock.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sunmi.dock.LoopbackDockService;
import com.sunmi.dock.aidl.ConnectionCallback;
import com.sunmi.dock.aidl.DataListener;
import com.sunmi.dock.aidl.WriteDataCallback;
import com.sunmi.dock.sdk.DockKernel;
import com.sunmi.dock.sdk.utils.DataUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Uses every job of DockKernel against the loopback dock, with Robolectric as the host:
 * mvn -q test -Dtest=DockExample
 */
@RunWith(RobolectricTestRunner.class)
public class DockExample {

    @Test
    public void run() throws Exception {
        // The host's part: the dock service app answers DockKernel's bind intent.
        LoopbackDockService dockApp = new LoopbackDockService();
        // Robolectric matches bindService intents on this action and package, so they must be the
        // ones DockKernel binds with; otherwise no service is delivered.
        Intent intent = new Intent("com.sunmi.dock.sdk.action.COMMUNICATION").setPackage("com.sunmi.dock");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName("com.sunmi.dock", "DockService"), dockApp);
        // Routes android.util.Log output, shadowed by Robolectric, to the console.
        ShadowLog.stream = System.out;

        DockKernel dock = DockKernel.getInstance();
        dock.init(RuntimeEnvironment.getApplication(),
                (success, msg) -> System.out.println("init: " + success + ", " + msg));
        // Robolectric delivers the service connection through the main looper, so init's callback
        // prints only once the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();

        Bundle connectParams = new Bundle();
        connectParams.putString("device", "dock");
        dock.connect(connectParams, new ConnectionCallback.Stub() {
            @Override
            public void onResult(boolean success, String msg) {
                System.out.println("connect: " + success + ", " + msg);
            }
        });
        Bundle params = new Bundle();
        params.putInt("timeout", 3000);
        dock.setParams(params, null);
        // The loopback keeps the Bundle it was handed, so reading dockApp.params shows that 3000
        // arrived; this call passes no callback.
        System.out.println("setParams: the dock keeps timeout=" + dockApp.params.getInt("timeout"));

        dock.setReadCallBack(new DataListener.Stub() {
            @Override
            public void onData(byte[] frame) {
                byte[] payload = dock.parseReadData(frame);
                // The first 8 bytes cover the 7-byte header and one payload byte. Payload text
                // prints only under 64 bytes, so the 5000-byte write shows sizes alone.
                System.out.println("read " + frame.length + " bytes, starting "
                        + DataUtil.ByteArrToHex(Arrays.copyOf(frame, Math.min(frame.length, 8)))
                        + "; parseReadData: " + (payload == null ? "null" : payload.length + " bytes"
                        + (payload.length < 64 ? " \"" + new String(payload) + "\"" : "")));
            }
        });
        WriteDataCallback printFailure = new WriteDataCallback.Stub() {
            @Override
            public void onFailure(int code, String msg) {
                System.out.println("write failed: " + code + ", " + msg);
            }
        };
        System.out.println("writeData of a short text:");
        dock.writeData("hello dock".getBytes(), printFailure);
        System.out.println("writeData of 5000 bytes:");
        // DockKernelTest expects two frames, of 4096 and 920 bytes: 4088 and 912 payload bytes,
        // each plus 8 bytes of framing.
        dock.writeData(new byte[5000], printFailure);
        System.out.println("writeData of 40881 bytes:");
        // One byte past the 40880 cap, so no frame is sent and printFailure reports -1.
        dock.writeData(new byte[40881], printFailure);
        System.out.println("originalWriteData of 01 02 03:");
        dock.originalWriteData(new byte[] {1, 2, 3}, printFailure);

        dock.disconnect();
        System.out.println("after disconnect, writeData of a short text:");
        // Once disconnected, the loopback refuses the write itself, so printFailure shows -1 and
        // its message.
        dock.writeData("hello dock".getBytes(), printFailure);
        dock.release();
        System.out.println("release: bound " + (dock.asBinder() != null));
    }
}
