/*
 * Runs the Bluetooth LE link to a pen through one shared instance. initAdapter stores the adapter
 * in LibraryApp. connect installs a single GATT callback and opens the main connection, and that
 * callback passes connection, discovery and characteristic events to LibraryApp.uartService as
 * local broadcasts. Connection progress lives in LibraryApp's scan state (2 connecting, 3
 * connected, 6 scan canceled, 0 reset), which connect, disconnect and cancelConnect read and set.
 * cancelConnect schedules delayed reconnects up to maxRetryCount, writeCommand sends UTF-8 text
 * commands through uartService, and close releases the handles that disconnect leaves open.
 */
package kr.co.talrivo.confidencelibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Timer;
import java.util.TimerTask;

class PenCommander {
    /**
     * Static but set only in the constructor, so the LibraryApp given to the first getInstance
     * call is the one every later call uses.
     */
    private static LibraryApp app = null;

    /**
     * volatile so the double-checked locking in getInstance cannot hand another thread an instance
     * that is only partly built.
     */
    private volatile static PenCommander instance = null;

    /**
     * Main connection handle. connect sets it, close clears it, and UartService reads it directly
     * for writes and notifications.
     */
    protected BluetoothGatt gatt;
    /**
     * Second connection to app.targetAddress, opened after the first successful service discovery
     * when backGattEnabled is set.
     */
    protected BluetoothGatt gattBack;

    private static String TAG = PenCommander.class.getSimpleName();

    protected static String COMMAND_BATTERY_CHECK_ON     = "batton";
    protected static String COMMAND_BATTERY_CHECK_OFF    = "battoff";
    protected static String COMMAND_BATTERY_CHECK        = "battget";
    protected static String COMMAND_LOCAL_STROK_CHECK_ON = "__ack";
    protected static String COMMAND_TRANSFER_SELECT_AUTO = "setwmode";
    protected static String COMMAND_TRANSFER_SELECT_POPUP= "clearwmode";
    protected static String COMMAND_TRANSFER_SETTNG_CHECK= "getwmode";
    protected static String COMMAND_POWER_OFF            = "pwroff";

    /**
     * Used by cancelConnect: retryCount counts delayed reconnects and is reset to 0 when the limit
     * is reached or the scan is canceled.
     */
    protected int maxRetryCount = 5;
    protected int retryCount = 0;

    private PenCommander(LibraryApp App) {
        app = App;
    }

    /**
     * App is ignored once the instance exists.
     */
    protected static PenCommander getInstance(LibraryApp App) {
        if (instance == null) {
            synchronized (PenCommander.class) {
                if (instance == null) {
                    instance = new PenCommander(App);
                }
            }
        }

        return instance;
    }

    /**
     * This is -1 before any connect. Each connect sets it to 1, and each discovery that gets
     * past the check in onServicesDiscovered takes one, so at most one back connection is
     * attempted per connect.
     */
    private int connectRetries = -1;

    /**
     * Builds the callback once and keeps it in app.gattCallback, where gatt and gattBack share it.
     * Later calls return early, so the callback reads PenCommander.this fields rather than
     * capturing a connection.
     */
    private void setGattCallback() {
        if (app.debug) Log.d(TAG, "setGattCallback()");


        if (app.gattCallback != null) return;

        app.gattCallback = new BluetoothGattCallback() {

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                if (app.debug) Log.d(TAG, "onCharacteristicChanged");
                // The gatt argument is not checked, so notifications from either connection are
                // broadcast the same way.
                LibraryApp.uartService.broadcastCharacteristicUpdate("kr.co.talrivo.jplusagent.ACTION_DATA_AVAILABLE", characteristic);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    LibraryApp.uartService.broadcastCharacteristicUpdate("kr.co.talrivo.jplusagent.ACTION_DATA_AVAILABLE", characteristic);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    if (app.debug) Log.i(TAG, "Connected to GATT server.");
                    // Checks the field, not the gatt argument, so a connect event from gattBack
                    // also starts discovery on the main gatt.
                    if (PenCommander.this.gatt == null) return;
                    // Attempts to discover services after successful connection.
                    if (PenCommander.this.gatt.discoverServices()) {
                        // GATT_CONNECTED is broadcast only when discovery actually started; if
                        // discoverServices returns false nothing is sent.
                        LibraryApp.uartService.broadcastUpdate("kr.co.talrivo.jplusagent.ACTION_GATT_CONNECTED");
                        if (app.debug) Log.d(TAG, "discoverServices success");
                    } else {
                        if (app.debug) Log.d(TAG, "discoverServices fail");
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    if (app.debug) Log.i(TAG, "Disconnected from GATT server.");
                    LibraryApp.uartService.broadcastUpdate("kr.co.talrivo.jplusagent.ACTION_GATT_DISCONNECTED");
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                if (app.debug) Log.d(TAG, "onMtuChanged");

            }


            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (app.debug)
                        Log.w(TAG, "onServicesDiscovered mBluetoothGatt = " + PenCommander.this.gatt);
                    // With back connections on, the first successful discovery after connect sees
                    // connectRetries 1. It opens gattBack, drops the count to 0 and returns
                    // without broadcasting. When gattBack connects, discovery runs again on gatt,
                    // sees 0 and broadcasts SERVICES_DISCOVERED. Before any connect the value is
                    // -1, which also broadcasts at once.
                    if (!app.backGattEnabled || connectRetries <= 0) {
                        LibraryApp.uartService.broadcastUpdate("kr.co.talrivo.jplusagent.ACTION_GATT_SERVICES_DISCOVERED");
                        return;
                    }

                    BluetoothDevice BLEDevice = app.bluetoothAdapter.getRemoteDevice(app.targetAddress);

                    if (BLEDevice != null) {

                        // An open gattBack is reused, so a repeat pass opens no second back
                        // connection; close clears it.
                        if (gattBack == null) {
                            gattBack = BLEDevice.connectGatt(LibraryApp.application, false, app.gattCallback);
                        }

                        if (app.debug) Log.w(TAG, "connectRetrySTPAD: " + gattBack);
                    } else {
                        if (app.debug) Log.w(TAG, "connectRetrySTPAD devie is null");
                    }

                    // Counted even when the device lookup fails, so no second attempt follows.
                    connectRetries--;

                } else {
                    if (app.debug)
                        Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            }
        };

    }

    /**
     * Reports and returns false when there is no adapter or it is switched off; true means an
     * enabled adapter is stored in app.bluetoothAdapter.
     */
    protected boolean initAdapter() {
        app.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (app.bluetoothAdapter == null) {
            app.notifyBluetoothError();
            return false;
        } else {
            if (!app.bluetoothAdapter.isEnabled()) {
                app.sendBluetoothDisabledError();
                return false;
            } else {
                if (app.bluetoothAdapter.isDiscovering()) {
                }
            }
        }

        return true;
    }

    /**
     * Only checks; unlike initAdapter, nothing is reported.
     */
    protected boolean isEnabled() {
        return app.bluetoothAdapter != null && app.bluetoothAdapter.isEnabled();
    }

    protected boolean connect(String deviceAddr) {
        // Rejects before touching any state, so a failed call leaves the scan state as it was.
        if (app.bluetoothAdapter == null || deviceAddr == null || deviceAddr.equals("")) {
            if (app.debug)
                Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // 3: connected
        if (app.getScanState() == 3 || deviceAddr.equals("")) {
            if (app.debug)
                Log.w(TAG, "Connection is already connected or Device Address is nor valid.");
            return false;
        }

        // connectGatt takes the callback as an argument, so it must exist first; the null check
        // below guards that.
        setGattCallback();

        final BluetoothDevice device = app.bluetoothAdapter.getRemoteDevice(deviceAddr);
        if (device == null) {
            if (app.debug) Log.w(TAG, "Device not found.  Unable to connectDevice.");
            return false;
        }

        if (app.gattCallback == null) {
            if (app.debug) Log.w(TAG, "mGattCallback is null");
            return false;
        }

        connectRetries = 1;
        // 2: connecting
        app.setScanState(2);
        // autoConnect false makes a direct attempt. The state is already connecting, so
        // cancelConnect can act on it.
        gatt = device.connectGatt(LibraryApp.application, false, app.gattCallback);
        if (app.debug) Log.d(TAG, "Trying to create a new connection. - " + gatt);
        // onServicesDiscovered later reads this to open gattBack to the same device.
        app.targetAddress = deviceAddr;

        return true;
    }

    /**
     * Only disconnects. The handles stay open until close, and the result arrives as
     * STATE_DISCONNECTED in the callback.
     */
    protected void disconnect() {
        // only while connected (3) or connecting (2)
        if (app.getScanState() != 3 &&
                app.getScanState() != 2) {
            if (app.debug) {
                Log.d(TAG, "disconncetDevice Failed: " + app.getScanState());
            }
            return;
        }

        if (app.bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        gatt.disconnect();
        if (gattBack != null) {
            gattBack.disconnect();
        }
    }

    /**
     * Ends a connect attempt that did not finish. In state 6 it stops discovery and resets to 0.
     * In state 2 with autoReconnect on, it counts a retry and reconnects 7 seconds later through a
     * Handler on the calling thread's Looper. With maxRetryCount 5, calls that see retryCount 0 to
     * 4 schedule a retry. The sixth sees 5, reports sendConnectFailed and resets the count and
     * state to 0.
     */
    protected void cancelConnect(final String address) {
        if (app.bluetoothAdapter == null) return;

        // 6: scan canceled
        if (app.getScanState() == 6) {
            app.bluetoothAdapter.cancelDiscovery();
            retryCount = 0;
            app.setScanState(0);
            app.sendScanStopEvent();
            Log.d("ScanStateCheck", "getScanState is SCAN_STATE_CANCEL");
            return;
        }

        // Only a pending connect (2) is retried; other states leave the counter unchanged.
        if (app.getScanState() != 2) {
            return;
        }

        app.bluetoothAdapter.cancelDiscovery();
        if (app.debug) Log.d(TAG, "cancelConnect: " + retryCount);

        if (!app.autoReconnect) return;


        if (retryCount++ >= maxRetryCount) {
            retryCount = 0;
            app.sendConnectFailed();
            app.setScanState(0);
            return;

        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (app.debug) Log.d(TAG, "retry Connect: " + address);

                // Retries unless the scan was canceled during the 7 second wait.
                if (app.getScanState() != 6) {
                    app.sendConnectionRetryEvent();
                    app.connectDevice(address, 5);
                    return;
                }
                if (app.getScanState() == 6) {
                    app.setScanState(0);
                }
                // Pushed past the limit, so the next cancelConnect in state 2 with autoReconnect
                // reports failure instead of retrying.
                retryCount = maxRetryCount + 1;

            }
        }, 7000);


    }

    /**
     * Closes gattBack (only when backGattEnabled) and then gatt, nulling each so the next connect
     * opens new handles. A second call finds both null and closes nothing.
     */
    protected void close() {

        if (app.debug) Log.w(TAG, "mBluetoothGatt closed");
        if (app.backGattEnabled) {
            if (gattBack == null) {
                Log.w(TAG, "mBluetoothGattBack is null 1");
            }

            if (gattBack != null) {
                gattBack.close();
                gattBack = null;
            } else if (app.debug) Log.w(TAG, "mBluetoothGattBack is null 2");
        }

        if (gatt == null) return;

        gatt.close();
        gatt = null;
    }

    /**
     * The bytes reach the pen only if uartService.writeData also sees scan state 3. The return
     * value therefore means only that the text could be encoded, not that it was sent.
     */
    protected boolean writeCommand(String command) {
        byte[] data = null;
        try {
            // The catch exists because naming the charset as a string forces the checked
            // exception.
            data = command.getBytes("UTF-8");

            if (LibraryApp.uartService != null && data != null) {
                // Bytes go out only when deviceState is 20 (connected). For any other state nothing is written,
                // and true is still returned.
                if (app.deviceState == 20) {
                    LibraryApp.uartService.writeData(data);
                }
            }

            // A mode change is followed 100 ms later by a getwmode query on a Timer thread, which
            // then ends.
            // getwmode matches neither mode string, so this does not repeat.
            if (command.contains(COMMAND_TRANSFER_SELECT_AUTO)
                    || command.contains(COMMAND_TRANSFER_SELECT_POPUP)) {
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        writeCommand(COMMAND_TRANSFER_SETTNG_CHECK);
                        timer.cancel();
                    }
                }, 100);
            }

            return true;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }
    }

    // battery functions
    protected void batteryCheckOn() {
        if (app.debug) Log.d(TAG, "batteryCheckOn");

        writeCommand(COMMAND_BATTERY_CHECK_ON);


    }

}
