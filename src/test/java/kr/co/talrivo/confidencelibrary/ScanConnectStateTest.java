/*
 * Walks the library's SDK state through scanning, connecting, cancelling and closing the service,
 * using the StandInPen and a QPEN2 address where no pen is on at first. It checks the errors and
 * device statuses sent at each step. A scan or connect started while the state is not 0 is refused
 * with ConnectionNotIDLE and leaves the state as it was. Other tests cover Bluetooth switched off,
 * a pen out of range with and without retry, and the local broadcasts and service binding that
 * device_service_close ends and ScanDevice restores.
 */
package kr.co.talrivo.confidencelibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.co.talrivo.confidencetest.R;
import kr.co.talrivo.stubs.StandInPen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scan and connect states (0 idle, 1 scan, 2 connecting, 3 connected, 6 cancel), the not-idle and no-scan errors, and job 11's device calls. */
public class ScanConnectStateTest extends PenApp {

    @Test
    public void aScanRefusesAConnectAndStopsOnStopScanDevice() throws Exception {
        lib.ScanDevice(5);
        // The scan starts asynchronously, so the state is read only once app.scanning holds.
        await("scanning", () -> app.scanning);
        assertEquals(1, lib.getSDK_State());
        lib.ConnectDevice(pen.getAddress());                 // not idle
        idle();
        assertEquals(Collections.singletonList(TUConfidenceLib.ConnectionNotIDLE), errors);
        assertEquals(1, lib.getSDK_State());
        assertFalse(pen.isConnected());

        // StopScanDevice moves to 6 at once and to 0 within a second of looper time.
        lib.StopScanDevice();
        assertEquals(6, lib.getSDK_State());
        idleFor(1000);
        assertEquals(0, lib.getSDK_State());
        assertEquals(Arrays.asList(118, 117, 115), devices);
    }

    @Test
    public void connectingRefusesAScanThenConnectsAndDisconnects() {
        // ConnectDevice sets state 2 before the looper runs, and idling completes the connection
        // to 3.
        lib.ConnectDevice(pen.getAddress());
        assertEquals(2, lib.getSDK_State());
        lib.ScanDevice(1);                                   // not idle
        assertEquals(Collections.singletonList(TUConfidenceLib.ConnectionNotIDLE), errors);
        idle();
        assertEquals(3, lib.getSDK_State());
        assertEquals(pen.getAddress(), lib.getConnectDevice());
        lib.DisconnectDevice();
        idle();
        assertEquals(0, lib.getSDK_State());
        // After the disconnect, the connected address reads as the empty string, not null.
        assertEquals("", lib.getConnectDevice());
        assertEquals(Arrays.asList(113, 114), devices.subList(0, 2));
    }

    @Test
    public void withoutBluetoothScanAndConnectReportTheError() {
        // With the adapter off, the scan button and ConnectDevice each send BluetoothError and the
        // state stays 0; the QPEN1 button is then answered only by a toast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(R.id.scan);
        assertEquals("Bluetooth Error", toast());
        lib.ConnectDevice(pen.getAddress());
        assertEquals(Arrays.asList(TUConfidenceLib.BluetoothError, TUConfidenceLib.BluetoothError), errors);
        assertEquals(0, lib.getSDK_State());
        click(R.id.qpen1);
        assertEquals("SCAN開始をしてください。", toast());
    }

    @Test
    public void aPenOutOfRangeFailsWithoutRetryAndIsRetriedWithIt() {
        // Without retry, a connect to QPEN2 fails within five seconds with one
        // DeviceConnectionFail and state 0, and gatt is null afterwards even with backGattEnabled
        // set.
        lib.retryConnectEnable(false);
        app.backGattEnabled = true;                          // a back connection is wanted, but none opens
        lib.ConnectDevice(StandInPen.QPEN2);
        idleFor(5000);
        assertEquals(Collections.singletonList(TUConfidenceLib.DeviceConnectionFail), errors);
        assertEquals(0, lib.getSDK_State());
        assertNull(app.penCommander.gatt);                   // the failed connection is closed all the same
        app.backGattEnabled = false;

        lib.retryConnectEnable(true);
        // With retry on, the state is still 2 after five seconds; once a pen is on at QPEN2 a
        // retry connects, and errors holds only the earlier failure.
        lib.ConnectDevice(StandInPen.QPEN2);
        idleFor(5000);
        assertEquals(2, lib.getSDK_State());                 // still connecting, a retry is due
        new StandInPen(StandInPen.QPEN2).switchOn();
        idleFor(7000);
        assertTrue(devices.containsAll(Arrays.asList(TUConfidenceLib.DeviceConnectionRetry, TUConfidenceLib.DeviceConnect)));
        assertEquals("QPEN2に接続できました。", toast());
        assertEquals(1, errors.size());
    }

    @Test
    public void theAppHearsTheLibraryBroadcastsUntilTheServiceIsClosed() {
        final List<String> heard = new ArrayList<>();
        // The receiver uses the library's own intent filter, so it hears the library's local
        // broadcasts.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent.getAction());
            }
        }, lib.makeGattUpdateIntentFilter());
        connect();
        assertEquals(Collections.singletonList("kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE_START"), heard);

        lib.selectBookDB(storage("programming.db"));
        // Selecting a book leaves app.serviceConnection bound; device_service_close then clears
        // the title and uartService, leaves gatt null and unbinds it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(app.serviceConnection));
        lib.getWMode();                                      // the pen's answer is on its way
        lib.device_service_close();
        idle();
        assertEquals("", lib.getSelectBookTitle());
        assertEquals(null, LibraryApp.uartService);
        assertEquals(null, app.penCommander.gatt);             // unbinding closed the connection
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(app.serviceConnection));

        lib.ScanDevice(1);                                   // binds the service again
        idle();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(app.serviceConnection));
        assertNotNull(LibraryApp.uartService);
    }
}
