/*
 * Bound service that sends the pen link's local broadcasts and writes to the pen through
 * PenCommander's main gatt. PenCommander's callback calls broadcastUpdate and
 * broadcastCharacteristicUpdate. writeData puts command bytes on the UART rx characteristic, and
 * enableTxNotification turns on tx notifications so replies arrive in onCharacteristicChanged.
 * onBind fetches LibraryApp, so methods that read app need a bound client first, and onUnbind
 * closes both GATT handles.
 */
package kr.co.talrivo.confidencelibrary;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

public class UartService extends Service {

    private final static String TAG = UartService.class.getSimpleName();

    protected static final UUID txPowerService = UUID.fromString("00001804-0000-1000-8000-00805f9b34fb");
    protected static final UUID txPowerLevelCharacteristic = UUID.fromString("00002a07-0000-1000-8000-00805f9b34fb");
    protected static final UUID clientConfigDescriptor = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final UUID firmwareRevisionCharacteristic = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    protected static final UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    protected static final UUID uartService = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    protected static final UUID rxCharacteristic = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    protected static final UUID txCharacteristic = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private LibraryApp app = null;
    private int state = -1;

    private void logDebug(String message) {
        if (app.debug) {
            Log.d(TAG, message);
        }
    }

    /**
     * LocalBroadcastManager keeps these intents inside this process; receivers register for the
     * action string.
     */
    protected void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    protected void broadcastCharacteristicUpdate(final String action, final BluetoothGattCharacteristic characteristic) {

        final Intent intent = new Intent(action);

        // Only tx characteristic values are put in EXTRA_DATA; any other characteristic is
        // broadcast under the same action with no payload.
        if(txCharacteristic.equals(characteristic.getUuid())) {
            intent.putExtra("kr.co.talrivo.jplusagent.EXTRA_DATA", characteristic.getValue());
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    protected void writeData(byte[] cmd) {
        boolean status = false;

        // Before connect or after close, gatt is null and the bytes are dropped with no broadcast.
        if ( LibraryApp.penCommander.gatt == null ) {
            return;
        }

        BluetoothGattService uartService = LibraryApp.penCommander.gatt.getService(UartService.uartService);
        logDebug("mBluetoothGatt: " + LibraryApp.penCommander.gatt);
        if (uartService == null) {
            logDebug("Rx service not found!");
            broadcastUpdate("kr.co.talrivo.jplusagent.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        BluetoothGattCharacteristic rxChar = uartService.getCharacteristic(UartService.rxCharacteristic);

        if (rxChar == null) {
            logDebug("Rx charateristic not found!");
            broadcastUpdate("kr.co.talrivo.jplusagent.DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        // The value is set even when the state check below skips the write. status then stays
        // false, and since writeData returns nothing, the result shows only in the debug log.
        rxChar.setValue(cmd);
        // 3: connected
        if (app.getScanState() == 3) {
            status = LibraryApp.penCommander.gatt.writeCharacteristic(rxChar);
        }

        if (app.debug) {
            Log.d(TAG, "write TXchar - status=" + status);
        }

    }

    /**
     * Reuses an existing BluetoothManager and then reloads app.bluetoothAdapter from it; false
     * means either one could not be obtained.
     */
    protected boolean initialize() {
        if (app.bluetoothManager == null) {
            app.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (app.bluetoothManager == null) {
                if (app.debug) Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        app.bluetoothAdapter = app.bluetoothManager.getAdapter();
        if (app.bluetoothAdapter == null) {
            if (app.debug) Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    protected boolean enableTxNotification() {
        if (LibraryApp.penCommander.gatt == null) {
            if (app.debug) Log.d(TAG, "mBluetoothGatt is null");
            return false;
        }

        LibraryApp.penCommander.gatt.getServices();

        BluetoothGattService RxService = LibraryApp.penCommander.gatt.getService(uartService);
        if (RxService == null) {
            logDebug("Rx service not found!");
            broadcastUpdate("kr.co.talrivo.jplusagent.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }

        BluetoothGattCharacteristic TxChar = RxService.getCharacteristic(txCharacteristic);

        if (TxChar == null) {
            logDebug("Tx charateristic not found!");
            broadcastUpdate("kr.co.talrivo.jplusagent.DEVICE_DOES_NOT_SUPPORT_UART");
            return false;
        }

        // Both steps are needed: setCharacteristicNotification only enables local delivery, and
        // writing ENABLE_NOTIFICATION_VALUE to the client config descriptor asks the pen to send.
        // Services must already be discovered, or getService returns null and the unsupported-UART
        // broadcast goes out.
        LibraryApp.penCommander.gatt.setCharacteristicNotification(TxChar, true);
        BluetoothGattDescriptor descriptor = TxChar.getDescriptor(UartService.clientConfigDescriptor);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        LibraryApp.penCommander.gatt.writeDescriptor(descriptor);


        // writeDescriptor's return is not checked, so true means only that the write was
        // requested.
        return true;
    }


    @Override
    public IBinder onBind(Intent intent) {
        app = LibraryApp.getInstance();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Releases gatt and gattBack when clients unbind. Returning super's result, false for
        // Service, means onRebind will not be called.
        LibraryApp.penCommander.close();
        return super.onUnbind(intent);
    }


    private final IBinder binder = new LocalBinder();


    /**
     * Gives clients in the same process the service object itself, so they call its methods
     * directly.
     */
    public class LocalBinder extends Binder {
        UartService getService() {
            return UartService.this;
        }
    }
}
