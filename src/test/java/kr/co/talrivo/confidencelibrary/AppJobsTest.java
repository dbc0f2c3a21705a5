/*
 * Robolectric tests that drive MainActivity's buttons through click and check what follows: the
 * last toast, the device codes collected in devices, and whether pen is connected. SCAN has to
 * come before a QPEN button can connect. SCAN ALL instead goes through a DeviceListActivity
 * picker, which the tests build themselves from the started intent. Helpers such as connect, idle,
 * await and storage come from PenApp.
 */
package kr.co.talrivo.confidencelibrary;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.File;
import java.util.Arrays;

import kr.co.talrivo.confidencetest.MainActivity;
import kr.co.talrivo.confidencetest.R;
import kr.co.talrivo.stubs.StandInPen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 5: start, SCAN and the QPEN buttons, STATE and DISCONNECT, SCAN ALL, NAME SET. */
public class AppJobsTest extends PenApp {

    /**
     * Checks the state that startup leaves: both book files copied to storage, the service bound,
     * the activity registered as the main listener, and SDK state 0.
     */
    @Test
    public void startCopiesTheBookInitialisesTheLibraryAndBindsTheService() {
        assertTrue(new File(storage("programming.db")).isFile());
        assertTrue(new File(storage("programming.pdf")).isFile());
        assertEquals(0, app.authState);                      // pending: the licence server is out of reach
        assertNull(toast());                                 // no "Auth Fail", no init error
        assertTrue(app.serviceInitialized);
        assertNotNull(LibraryApp.uartService);               // bound
        assertSame(activity, mainListener);
        assertEquals(0, lib.getSDK_State());
    }

    @Test
    public void scanListsThePenAndTheQpenButtonsConnectToIt() throws Exception {
        click(R.id.scan);
        await("scan complete", () -> devices.contains(TUConfidenceLib.ScanDeviceComplete));
        // Compares the whole sequence, in order, so an extra or reordered device event during the
        // scan fails here.
        assertEquals(Arrays.asList(118, 117, 115), devices);
        assertEquals(pen.getAddress(), lib.getDeviceInfoList().get(0).Address);
        assertEquals(pen.getAddress(), lib.getDeviceList().get(0).getAddress());

        // Only QPEN1's address matches the scanned pen, so QPEN2 gets the failure toast and QPEN1
        // the success one; after connecting, the QPEN1 button is disabled.
        click(R.id.qpen2);                                   // QPEN2's address was not found
        assertEquals("QPEN2に接続できませんでした。", toast());
        click(R.id.qpen1);
        assertEquals("QPEN1に接続できました。", toast());
        assertTrue(pen.isConnected());
        assertFalse(activity.findViewById(R.id.qpen1).isEnabled());
    }

    @Test
    public void aMainActivityMadeAgainGetsTheScanAndConnects() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();   // as after a rotation
        // Building a second MainActivity replaces app.confidenceListener, so the new instance
        // receives the scan and connect events.
        assertSame(activity, app.confidenceListener);
        record(activity);
        click(R.id.scan);
        await("scan complete", () -> devices.contains(TUConfidenceLib.ScanDeviceComplete));
        click(R.id.qpen1);
        assertEquals("QPEN1に接続できました。", toast());
    }

    @Test
    public void qpenBeforeAnyScanAsksForTheScan() {
        // With no scan done, the QPEN button only shows a toast and leaves the pen unconnected.
        click(R.id.qpen3);
        assertEquals("SCAN開始をしてください。", toast());
        assertFalse(pen.isConnected());
    }

    @Test
    public void stateAndDisconnectFollowTheConnection() {
        connect();
        // The first recorded device code is the connect, and the first device event carries the
        // pen's address.
        assertEquals(TUConfidenceLib.DeviceConnect, (int) devices.get(0));
        assertEquals(pen.getAddress(), deviceEvents.get(0).Address);
        click(R.id.DeviceState);
        assertEquals("接続されています。", toast());

        click(R.id.disconnect);
        assertTrue(devices.contains(TUConfidenceLib.DeviceDisconnect));
        assertEquals("Device Disconnect" + pen.getAddress(), toast());
        assertFalse(pen.isConnected());
        click(R.id.DeviceState);
        assertEquals("未接続です。", toast());
        // A second DISCONNECT, with nothing connected, gives its own toast rather than repeating
        // the disconnect toast.
        click(R.id.disconnect);
        assertEquals("接続されていません。", toast());
    }

    @Test
    public void scanAllListsThePenAndTappingItConnects() {
        click(R.id.scan_all);
        // Robolectric records the intent from SCAN ALL but does not launch the activity, so the
        // picker is built from that intent here.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
        idle();
        ListView list = picker.findViewById(R.id.new_devices);
        View row = list.getAdapter().getView(0, null, list);
        // Exactly one row: the single scanned pen, with its advertised name, address and signal
        // strength.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("STU_1A4E", text(row, R.id.name));
        assertEquals(pen.getAddress(), text(row, R.id.address));
        assertEquals("Rssi = -60", text(row, R.id.rssi));

        assertFalse(picker.isFinishing());                   // the device has Bluetooth LE: the picker stays open
        // Tapping the row both finishes the picker and connects, giving the same toast as QPEN1.
        shadowOf(list).performItemClick(0);
        idle();
        assertTrue(picker.isFinishing());
        assertEquals("QPEN1に接続できました。", toast());
    }

    @Test
    public void withoutBluetoothThePickerJustCloses() {
        // With Bluetooth reported unsupported, the picker finishes during setup and shows a toast;
        // it is then run through pause, stop and destroy to end its lifecycle.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        ActivityController<DeviceListActivity> picker = Robolectric.buildActivity(DeviceListActivity.class).setup();
        assertTrue(picker.get().isFinishing());
        assertEquals("Bluetooth LE is not supported", toast());
        picker.pause().stop().destroy();
    }

    @Test
    public void nameSetStoresTheNameOfTheConnectedPen() {
        EditText field = activity.findViewById(R.id.devicenameset);
        field.setText("Mine");
        // With no pen connected, NAME SET writes "Failed" into the field instead of storing the
        // name.
        click(R.id.nameset);                                 // nothing connected yet
        assertEquals("Failed", field.getText().toString());

        connect();
        field.setText("Mine");
        click(R.id.nameset);
        assertEquals("", field.getText().toString());
        // The stored name comes back with nothing before the colon, while the picker's row shows
        // the scanned name before it: "STU_1A4E" + " : Mine".
        assertEquals(" : Mine", lib.getDeviceName(StandInPen.QPEN1));
        DeviceListActivity picker = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        idle();
        ListView list = picker.findViewById(R.id.new_devices);
        assertEquals("STU_1A4E : Mine", text(list.getAdapter().getView(0, null, list), R.id.name));
    }

    /**
     * Reads the text of the view with this id inside a list row; the cast throws if that view is
     * not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
