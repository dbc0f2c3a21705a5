/*
 * Scans for Bluetooth LE devices whose names start with STU and connects to the one the user taps.
 * onCreate checks for LE support and an enabled adapter, then populateList builds the devices list
 * and RSSI map, binds them through DeviceAdapter and starts a scan that ends itself after ten
 * seconds. Scan results are passed to the UI thread and merged by address in addDevice. A tap
 * stops scanning, asks LibraryApp to connect and closes the activity. Pausing, stopping or
 * destroying the activity also stops the scan.
 */
package kr.co.talrivo.confidencelibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceListActivity extends Activity {
    public static final String TAG = DeviceListActivity.class.getSimpleName();
    /**
     * Static, so it outlives any one activity instance; it is set in onCreate only after the
     * Bluetooth checks pass.
     */
    private static LibraryApp libraryApp = null;

    List<BluetoothDevice> devices;
    private DeviceAdapter adapter;
    private Handler handler;

    private BluetoothAdapter bluetoothAdapter;
    private boolean scanning;
    private TextView emptyView;
    Map<String, Integer> rssiValues;



    /**
     * Always stores the newest RSSI for the address, so a device seen again gets its reading
     * replaced. The adapter is notified only when a new device is added, so an updated reading
     * appears when that row is next redrawn.
     */
    private void addDevice(BluetoothDevice device, int rssi) {
        boolean deviceFound = false;

        for (BluetoothDevice listDev : devices) {
            if (listDev.getAddress().equals(device.getAddress())) {
                deviceFound = true;
                break;
            }
        }
        rssiValues.put(device.getAddress(), rssi);
        if (!deviceFound) {
            devices.add(device);
            // emptyView is assigned in onCreate after the scan starts. addDevice only runs from
            // tasks posted to the UI thread, and those run after onCreate has returned.
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * The platform calls this for each advertisement, off the UI thread. The posted runnables move
     * the filtering and list update onto the UI thread, where devices and the adapter are used.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // filter here
                            try {
                                // Skips unnamed devices and keeps only names starting with STU.
                                // For example, STU-01 passes, but ABC-STU fails because indexOf
                                // returns 3. Any exception here is caught and ignored, so that
                                // result is dropped.
                                if (device.getName() != null && !device.getName().equals("")) {
                                    if (device.getName().indexOf("STU") == 0) {
                                        addDevice(device, rssi);
                                    }
                                }
                            } catch (Exception e) {
                            }

                        }

                    });
                }

            });
        }

    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Stopping the scan before connecting and finishing keeps further results from
            // reaching a closing activity.
            bluetoothAdapter.stopLeScan(leScanCallback);
            // position indexes devices directly, which matches the rows because the adapter shares
            // this same list.
            libraryApp.connectDevice(devices.get(position).getAddress(), 5);
            finish();

        }
    };

    /**
     * true starts a scan and posts a stop for 10000 ms later; false stops at once. The button
     * reads cancel while scanning and scan otherwise.
     */
    private void scanLeDevice(final boolean enable) {

        final Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        if (enable) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    scanning = false;
                    bluetoothAdapter.stopLeScan(leScanCallback);
                    cancelButton.setText(R.string.scan);

                }
            }, 10000);
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
            cancelButton.setText(R.string.cancel);
        } else {
            scanning = false;
            bluetoothAdapter.stopLeScan(leScanCallback);
            cancelButton.setText(R.string.scan);

        }

    }

    /**
     * Creates a fresh list and map on each call and hands those same objects to DeviceAdapter, so
     * the rows show what addDevice writes.
     */
    private void populateList() {
        Log.d(TAG, "populateList");
        devices = new ArrayList<BluetoothDevice>();
        rssiValues = new HashMap<String, Integer>();
        adapter = new DeviceAdapter(DeviceListActivity.this, devices, rssiValues);
        ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
        newDevicesListView.setAdapter(adapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);
        scanLeDevice(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.device_list);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP;
        // Places the window at the top of the screen with a vertical offset of 200.
        wmlp.y = 200;
        handler = new Handler();
        // finish() only schedules closing, so each early exit below also returns.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // With Bluetooth switched off, the activity closes without showing a message.
        if (!bluetoothAdapter.isEnabled()) {
            finish();
            return;
        }

        libraryApp = LibraryApp.getInstance();
        populateList();

        emptyView = (TextView) findViewById(R.id.empty);

        final Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The single button restarts a scan when idle and closes the screen while
                // scanning; scanLeDevice's label change tells the user which.
                if (!scanning)
                    scanLeDevice(true);
                else
                    finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bluetoothAdapter stays null when onCreate exited early, so there is no scan to stop.
        if (bluetoothAdapter != null)
            bluetoothAdapter.stopLeScan(leScanCallback);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground stops the scan and resets the button text. Without an adapter
        // (onCreate finished early) no scan was started.
        if (bluetoothAdapter != null)
            scanLeDevice(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping the activity ends any scan, as onPause and onDestroy also do.
        if (bluetoothAdapter != null)
            bluetoothAdapter.stopLeScan(leScanCallback);
    }
}
