/*
 * Supplies ListView rows for Bluetooth devices from a device list and an address-to-RSSI map owned
 * by the caller. The adapter stores the caller's references, so the caller's later additions show
 * after notifyDataSetChanged. Each row shows the system name with a name from LibraryApp appended,
 * the address, the signal reading, and a paired label for bonded devices.
 */
package kr.co.talrivo.confidencelibrary;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class DeviceAdapter extends BaseAdapter {

    private String tag = DeviceAdapter.class.getSimpleName();

    Context context;
    List<BluetoothDevice> devices;
    /**
     * Keyed by device address; getView reads an entry for every device in devices.
     */
    public Map<String, Integer> devRssiValues;
    LayoutInflater inflater;
    private LibraryApp libraryApp;

    public DeviceAdapter(Context context, List<BluetoothDevice> devices, Map<String, Integer> devRssiValues) {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.devices = devices;
        this.devRssiValues = devRssiValues;
        this.libraryApp = LibraryApp.getInstance();
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id follows the slot rather than the device if the
        // list order changes.
        return position;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int i, View view, android.view.ViewGroup parent) {
        ViewGroup vg;

        // Reuses a recycled row when one is offered and inflates the layout only for new rows.
        // Every view's text, colour and visibility is set again below, so a reused row keeps
        // nothing from its last device.
        if (view != null) {
            vg = (ViewGroup) view;
        } else {
            vg = (ViewGroup) inflater.inflate(R.layout.device_element, null);
        }

        BluetoothDevice device = devices.get(i);
        final TextView tvadd = ((TextView) vg.findViewById(R.id.address));
        final TextView tvname = ((TextView) vg.findViewById(R.id.name));
        final TextView tvpaired = (TextView) vg.findViewById(R.id.paired);
        final TextView tvrssi = (TextView) vg.findViewById(R.id.rssi);

        tvrssi.setVisibility(View.VISIBLE);
        // Every listed device needs an RSSI entry, or unboxing the missing value throws. The byte
        // cast keeps the low 8 bits, so readings in -128..127 are unchanged. A reading of 0 shows
        // no text.
        byte rssival = (byte) devRssiValues.get(device.getAddress()).intValue();
        if (rssival != 0) {
            tvrssi.setText("Rssi = " + String.valueOf(rssival));
        } else {
            tvrssi.setText("");
        }

        // The library's name is appended directly to the system name; a null system name is
        // printed as the text null by string concatenation.
        tvname.setText(device.getName() + libraryApp.getConfidenceLib().getDeviceName(device.getAddress()));
        tvadd.setText(device.getAddress());
        // Bonded devices show the paired label. Others hide it with GONE so the row takes no space
        // for it.
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            Log.i(tag, "device::" + device.getName());
            tvname.setTextColor(Color.WHITE);
            tvadd.setTextColor(Color.WHITE);
            tvpaired.setTextColor(Color.GRAY);
            tvpaired.setVisibility(View.VISIBLE);
            tvpaired.setText(R.string.paired);
        } else {
            tvname.setTextColor(Color.WHITE);
            tvadd.setTextColor(Color.WHITE);
            tvpaired.setVisibility(View.GONE);
        }
        tvrssi.setVisibility(View.VISIBLE);
        tvrssi.setTextColor(Color.WHITE);
        return vg;
    }

}
