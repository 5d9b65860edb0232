/*
 * Checks DockKernel against an in-process LoopbackDockService that echoes every write back, so
 * each frame DockKernel sends lands in frames. Setup maps DockKernel's bind intent to the
 * loopback, runs init with the main looper idled, connects, and records echoed frames. Teardown
 * releases the shared instance. results gathers init, connect and write-failure callbacks as
 * strings in firing order, so each test asserts the whole sequence, starting with the "true null"
 * from setup's init. Frame tests pin the layout: 0x52 0x53, bytes that change across a split, a
 * length byte, the payload and a sum checksum.
 */
package com.sunmi.dock.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.sunmi.dock.LoopbackDockService;
import com.sunmi.dock.aidl.ConnectionCallback;
import com.sunmi.dock.aidl.DataListener;
import com.sunmi.dock.aidl.WriteDataCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DockKernelTest {
    private static final String ACTION = "com.sunmi.dock.sdk.action.COMMUNICATION";

    private final DockKernel dock = DockKernel.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoopbackDockService dockApp = new LoopbackDockService();
    private final List<String> results = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    /**
     * Shared by every write. A write that gives no callback leaves results unchanged, which lets
     * tests show that null, empty or unbound writes are dropped silently.
     */
    private final WriteDataCallback failures = new WriteDataCallback.Stub() {
        @Override
        public void onFailure(int code, String msg) {
            results.add(code + " " + msg);
        }
    };

    @Before
    public void bindAndConnect() throws Exception {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION).setPackage("com.sunmi.dock"), new ComponentName("com.sunmi.dock", "Dock"), dockApp);
        init();
        // The loopback refuses writes until connect opens its link, so every test starts
        // connected.
        dock.connect(new Bundle(), null);
        dock.setReadCallBack(new DataListener.Stub() {
            @Override
            public void onData(byte[] data) {
                frames.add(data);
            }
        });
    }

    /** DockKernel is a singleton: release it, so that the next test binds anew. */
    @After
    public void release() {
        dock.release();
    }

    private void init() {
        dock.init(app, (success, msg) -> results.add(success + " " + msg));
        // Robolectric queues the service connection on the main looper; idling delivers it so
        // init's callback fires before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initReportsTheBind() {
        // Only setup's init has run, so its single success with a null message is the whole list.
        assertEquals(List.of("true null"), results);
    }

    @Test
    public void connectReportsAndDisconnectClosesTheLink() throws Exception {
        dock.connect(new Bundle(), new ConnectionCallback.Stub() {
            @Override
            public void onResult(boolean success, String msg) {
                results.add("connect " + success + " " + msg);
            }
        });
        dock.disconnect();
        // After disconnect the write still reaches the dock, whose refusal comes back as -1 with
        // its message, and nothing is echoed.
        dock.writeData(new byte[] {1}, failures);
        assertEquals(List.of("true null", "connect true null", "-1 the dock link is not open"), results);
        assertEquals(0, frames.size());
    }

    @Test
    public void writeDataSendsOneFrame() throws Exception {
        dock.writeData(new byte[] {1, 2, 3}, failures);
        // The checksum covers header and payload: 0x52+0x53+1+3+1+2+3 = 175 = 0xAF. Byte 6 holds
        // the length 3.
        assertArrayEquals(new byte[] {0x52, 0x53, 0, 0, 1, 0, 3, 1, 2, 3, (byte) 0xAF}, frames.get(0));
    }

    @Test
    public void readFrameGivesItsPayload() throws Exception {
        dock.writeData("hello".getBytes(), failures);
        // Round trip: the echoed frame parses back to the text that was written.
        assertEquals("hello", new String(dock.parseReadData(frames.get(0))));
    }

    @Test
    public void originalWriteDataSendsBytesUnchanged() throws Exception {
        dock.originalWriteData(new byte[] {1, 2, 3}, failures);
        assertArrayEquals(new byte[] {1, 2, 3}, frames.get(0));
    }

    @Test
    public void setParamsHandsTheBundleToTheDock() throws Exception {
        Bundle params = new Bundle();
        dock.setParams(params, failures);
        // The very Bundle object must reach the dock, not a copy.
        assertSame(params, dockApp.params);
    }

    @Test
    public void writeDataSplitsAndCapsPackages() throws Exception {
        dock.writeData(new byte[5000], failures);
        // 4088 payload bytes plus 7 header bytes and 1 checksum give 4096. The remaining 5000 -
        // 4088 = 912 bytes give 920.
        assertEquals(4096, frames.get(0).length);
        assertEquals(920, frames.get(1).length);
        // Byte 3 goes 0 then 1 across the two frames, and byte 4 is 1 only on the last, as on the
        // single frame above.
        assertArrayEquals(new byte[] {0, 0, 1, 1}, new byte[] {frames.get(0)[3], frames.get(0)[4], frames.get(1)[3], frames.get(1)[4]});
        dock.writeData(new byte[40880], failures);
        // 40880 = 10 × 4088, the largest accepted write, so it adds exactly 10 frames to the
        // earlier 2.
        assertEquals(12, frames.size());
        dock.writeData(new byte[40881], failures);
        dock.writeData(null, failures);
        dock.writeData(new byte[0], failures);
        // Too-long, null and empty writes send nothing, and only the too-long one reports a
        // failure.
        assertEquals(12, frames.size());
        assertEquals(List.of("true null", "-1 The data cannot be longer than 40880bytes"), results);
    }

    @Test
    public void parseReadDataRejectsBadFrames() {
        byte[] frame = {0x52, 0x53, 0, 0, 1, 0, 1, 7, (byte) 0xAE};
        // 0x52+0x53+1+1+7 = 174 = 0xAE, so the frame is valid and its one payload byte comes back.
        assertArrayEquals(new byte[] {7}, dock.parseReadData(frame));
        // A trailing byte after the checksum is ignored.
        assertArrayEquals(new byte[] {7}, dock.parseReadData(new byte[] {0x52, 0x53, 0, 0, 1, 0, 1, 7, (byte) 0xAE, 9}));
        // The checksum 0xA6 is right, yet a zero-length payload gives null.
        assertNull(dock.parseReadData(new byte[] {0x52, 0x53, 0, 0, 1, 0, 0, (byte) 0xA6}));
        // A wrong second header byte gives null even though its checksum, 0xAF, matches.
        assertNull(dock.parseReadData(new byte[] {0x52, 0x54, 0, 0, 1, 0, 1, 7, (byte) 0xAF}));
        // The checksum 0xAD is right, but byte 4 is 0, which gives null.
        assertNull(dock.parseReadData(new byte[] {0x52, 0x53, 0, 0, 0, 0, 1, 7, (byte) 0xAD}));
        // The length 2 runs past the single payload byte.
        assertNull(dock.parseReadData(new byte[] {0x52, 0x53, 0, 0, 1, 0, 2, 7, (byte) 0xAF}));
        // Only the checksum is wrong here.
        assertNull(dock.parseReadData(new byte[] {0x52, 0x53, 0, 0, 1, 0, 1, 7, 0}));
    }

    @Test
    public void initFailsReusesAndReportsDisconnects() throws Exception {
        // A null context fails at once through the callback, without binding.
        dock.init(null, (success, msg) -> results.add(success + " " + msg));
        init();
        // The repeated init reports success again but keeps the one existing connection.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // When the service drops, DockKernel loses its binder and reports false with
        // onServiceDisconnected.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        assertNull(dock.asBinder());
        // With no binder the write is dropped without any failure callback.
        dock.writeData(new byte[] {1}, failures);
        // Once bindService fails for this action, init reports the package as not found.
        shadowOf(app).declareActionUnbindable(ACTION);
        init();
        assertEquals(List.of("true null", "false context params  can't be null in init method", "true null",
                "false onServiceDisconnected", "false the com.sunmi.dock package not found"), results);
        assertEquals(0, frames.size());
    }

    @Test
    public void releaseUnbindsUntilTheNextInit() throws Exception {
        dock.release();
        shadowOf(Looper.getMainLooper()).idle();
        dock.writeData(new byte[] {1}, failures);
        // release unbinds, the write after it is dropped silently, and a fresh init binds and
        // succeeds again.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        init();
        assertEquals(List.of("true null", "true null"), results);
        assertEquals(0, frames.size());
    }
}
