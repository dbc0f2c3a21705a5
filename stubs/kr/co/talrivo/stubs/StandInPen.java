// Stand-in for the host's hardware, not product code: a Bluetooth LE smart pen in radio range of the
// Robolectric device. It is built on Robolectric's Bluetooth shadows and speaks the pen's side of the
// protocol that confidencelibrary reads (UartService, PenCommander, LibraryApp).
package kr.co.talrivo.stubs;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A pen that advertises its name, accepts GATT connections with the Nordic-style UART service,
 * answers the text commands written to its rx characteristic and notifies packets on tx.
 *
 * <p>Packets are 13 bytes: '9' (57), command, status, x (4 bytes, big-endian), y (4 bytes), extra,
 * and a trailing seed byte. Bytes 0..11 are XORed with the key stream of a 16-bit LFSR seeded from
 * the key table at the seed byte, the same stream LibraryApp.decodePacket XORs them with.
 *
 * <p>Everything the pen sends goes out on the main looper, as Android delivers it: idle the main
 * looper (shadowOf(getMainLooper()).idle()) after driving the pen. While battery reporting is on
 * ("batton") the pen reports once a second on the main looper clock, so runUntilEmpty() would not
 * return; use idle() or idleFor().
 */
public class StandInPen {

    /** The three pens MainActivity names. */
    public static final String QPEN1 = "DE:E1:26:7F:1A:4E";
    public static final String QPEN2 = "EA:29:D6:3F:74:DF";
    public static final String QPEN3 = "EF:99:36:32:A5:10";

    public static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    /** The app writes its commands here. */
    public static final UUID UART_RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    /** The pen notifies its packets here. */
    public static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Packet commands (byte 1). */
    public static final int CMD_CODE = 1, CMD_TOUCH = 2, CMD_BUTTON = 3, CMD_PEN = 4, CMD_STATE = 5;

    /** Button states (command 3) and the device events LibraryApp turns them into. */
    public static final int BUTTON_DOWN_PRESS = 1;        // 25 DOWN_BTN_DOWN, starts a pair of touches
    public static final int BUTTON_DOWN_RELEASE = 2;      // 26 DOWN_BTN_UP, ends it
    public static final int BUTTON_DOWN_CLICK = 3;        // 23
    public static final int BUTTON_DOWN_DOUBLE_CLICK = 4; // 24
    public static final int BUTTON_UP_CLICK = 7;          // 21
    public static final int BUTTON_UP_DOUBLE_CLICK = 8;   // 22

    /**
     * The pen's seed table. The app's copy, LibraryApp.keyTable, holds placeholder values (all
     * zero), and the pen holds the same table: a zero seed gives a zero key stream, so today the
     * bytes go out as they are. The scrambling below still runs for whatever the table holds.
     */
    private static final int[] KEY_TABLE = new int[256];

    private static final long BATTERY_PERIOD_MS = 1000;

    /** Pens switched on, i.e. in range of the device's radio. */
    private static final List<StandInPen> PENS_IN_RANGE = new CopyOnWriteArrayList<>();

    private final String address;
    private final String name;
    private final Application application;
    private final BluetoothDevice device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Link> links = new CopyOnWriteArrayList<>();
    private final List<String> commands = new CopyOnWriteArrayList<>();

    private volatile boolean on;
    private boolean writingMode;
    private boolean batteryReporting;
    private int batteryLevel = 560;
    private int rssi = -60;
    private int seed;
    private int lastX, lastY;

    /** A pen named "STU_" plus the last two bytes of its address, e.g. STU_1A4E. */
    public StandInPen(String address) {
        this(address, "STU_" + address.substring(12).replace(":", ""));
    }

    public StandInPen(String address, String name) {
        this.address = address;
        this.name = name;
        this.application = RuntimeEnvironment.getApplication();
        // getRemoteDevice caches one device per address, so the app's getRemoteDevice(address) is
        // this same object, with this name and this connection handler.
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                accept(gatt);
            }
        });
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Powers the pen on in range: it advertises to running and later scans and accepts connections. */
    public void switchOn() {
        if (on) return;
        on = true;
        PENS_IN_RANGE.add(this);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        for (BluetoothAdapter.LeScanCallback callback : shadowAdapter.getLeScanCallbacks()) {
            advertiseTo(shadowAdapter, callback);
        }
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null) {
            ShadowBluetoothLeScanner shadowScanner = Shadow.extract(scanner);
            for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
                if (scan.scanCallback() != null) advertiseTo(shadowScanner, scan.scanCallback());
            }
        }
    }

    /** Powers the pen off: its connections drop and it no longer advertises. */
    public void switchOff() {
        on = false;
        batteryReporting = false;
        PENS_IN_RANGE.remove(this);
        for (final Link link : links) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    ((ShadowBluetoothGatt) Shadow.extract(link.gatt)).notifyDisconnection(address);
                    links.remove(link);
                }
            });
        }
    }

    public boolean isOn() {
        return on;
    }

    public boolean isConnected() {
        for (Link link : links) {
            if (link.connected) return true;
        }
        return false;
    }

    public boolean isWritingMode() {
        return writingMode;
    }

    /** The commands written to the pen, in order ("batton", "clearwmode", ...). */
    public List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    /**
     * The raw battery reading the pen reports. LibraryApp reads 560 and up as full, 513..559 as
     * levels, 500 and below as low, and above 584 as charging.
     */
    public void setBatteryLevel(int raw) {
        batteryLevel = raw;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    // ---- what a pen sends ----

    /** The pen is put on a book's code (command 1) and lifted. */
    public void bookCode(int code) {
        send(CMD_CODE, 1, code, 0, 0);
        penUp();
    }

    /** The pen touches a code point (command 2, status 1) and is lifted. */
    public void touch(int x, int y) {
        lastX = x;
        lastY = y;
        send(CMD_TOUCH, 1, x, y, 0);
        penUp();
    }

    /**
     * A pair of touches: the lower button is held (pair mode), two code points are touched, and the
     * button is released; the release carries the last point.
     */
    public void touchPair(int x1, int y1, int x2, int y2) {
        button(BUTTON_DOWN_PRESS);
        touch(x1, y1);
        touch(x2, y2);
        button(BUTTON_DOWN_RELEASE);
    }

    /** A button state (command 3; see the BUTTON_ constants), with the last touched point. */
    public void button(int state) {
        send(CMD_BUTTON, state, lastX, lastY, 0);
    }

    /** The pen tip goes down at a position (command 4, status 2) with a pressure of 0..255. */
    public void penDown(int x, int y, int pressure) {
        lastX = x;
        lastY = y;
        send(CMD_PEN, 2, x, y, pressure);
    }

    /** The pen moves while down: a writing position (command 2, status 2) with its pressure. */
    public void penMove(int x, int y, int pressure) {
        lastX = x;
        lastY = y;
        send(CMD_TOUCH, 2, x, y, pressure);
    }

    /** The pen tip is lifted (command 4, status 1). */
    public void penUp() {
        send(CMD_PEN, 1, 0, 0, 0);
    }

    // ---- commands written to the pen ----

    private void onCommand(String command) {
        commands.add(command);
        if (command.equals("batton")) {
            if (!batteryReporting) {
                batteryReporting = true;
                main.post(batteryReport);
            }
        } else if (command.equals("battoff")) {
            batteryReporting = false;
        } else if (command.equals("battget")) {
            sendBattery();
        } else if (command.equals("setwmode")) {
            writingMode = true;
        } else if (command.equals("clearwmode")) {
            writingMode = false;
        } else if (command.equals("getwmode")) {
            send(CMD_STATE, writingMode ? 3 : 4, 0, 0, 0);
        } else if (command.equals("pwroff")) {
            send(CMD_STATE, 2, 0, 0, 0);
            main.post(new Runnable() {
                @Override
                public void run() {
                    switchOff();
                }
            });
        }
        // "__ack" (a lookup was handled) needs no answer.
    }

    private final Runnable batteryReport = new Runnable() {
        @Override
        public void run() {
            if (!batteryReporting || !isConnected()) {
                batteryReporting = false;
                return;
            }
            sendBattery();
            main.postDelayed(this, BATTERY_PERIOD_MS);
        }
    };

    private void sendBattery() {
        send(CMD_STATE, 1, 0, batteryLevel, 0);
    }

    // ---- packets ----

    private void send(int command, int status, int x, int y, int extra) {
        final byte[] packet = encode(command, status, x, y, extra);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Link link : links) {
                    // A closed gatt has no callback left on the host: nothing reaches the app.
                    if (link.connected && link.notifying && !((ShadowBluetoothGatt) Shadow.extract(link.gatt)).isClosed()) {
                        byte[] value = packet.clone();
                        link.tx.setValue(value);
                        link.callback.onCharacteristicChanged(link.gatt, link.tx, value);
                    }
                }
            }
        });
    }

    private byte[] encode(int command, int status, int x, int y, int extra) {
        byte[] p = new byte[13];
        p[0] = 57;
        p[1] = (byte) command;
        p[2] = (byte) status;
        for (int i = 0; i < 4; i++) {
            p[3 + i] = (byte) (x >>> (24 - 8 * i));
            p[7 + i] = (byte) (y >>> (24 - 8 * i));
        }
        p[11] = (byte) extra;
        int packetSeed = seed++ & 0xff;
        short state = (short) KEY_TABLE[packetSeed];
        for (int i = 0; i < 12; i++) {
            short feedback = (short) (((state >> 0) ^ ((state >> 3) & 0x1fff) ^ ((state >> 5) & 0x7ff) ^ ((state >> 7) & 0x1ff)) & 1);
            state = (short) ((short) ((state >> 1) & 0x7fff) | (feedback << 15));
            p[i] = (byte) (p[i] ^ (byte) ((state >> 7) & 0x1ff));
        }
        p[12] = (byte) packetSeed;
        return p;
    }

    // ---- the radio: advertising and connections ----

    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[3 + 2 + nameBytes.length];
        adv[0] = 2;
        adv[1] = 0x01;          // flags
        adv[2] = 0x06;          // LE general discoverable, no BR/EDR
        adv[3] = (byte) (nameBytes.length + 1);
        adv[4] = 0x09;          // complete local name
        System.arraycopy(nameBytes, 0, adv, 5, nameBytes.length);
        return adv;
    }

    private void advertiseTo(final ShadowBluetoothLeScanner scanner, final ScanCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!on) return;
                ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi,
                        SystemClock.elapsedRealtimeNanos());
                for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                    if (scan.scanCallback() == callback && matches(scan.scanFilters(), result)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                        return;
                    }
                }
            }
        });
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    private void advertiseTo(final ShadowBluetoothAdapter adapter, final BluetoothAdapter.LeScanCallback callback) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (on && adapter.getLeScanCallbacks().contains(callback)) {
                    callback.onLeScan(device, rssi, advertisement());
                }
            }
        });
    }

    /** Pens in range of the current test's device. */
    private static List<StandInPen> pensInRange() {
        List<StandInPen> pens = new ArrayList<>();
        for (StandInPen pen : PENS_IN_RANGE) {
            if (pen.application == RuntimeEnvironment.getApplication()) {
                pens.add(pen);
            } else {
                PENS_IN_RANGE.remove(pen);
            }
        }
        return pens;
    }

    /** Called inside connectGatt, before the app holds the gatt: the connection completes after. */
    private void accept(final BluetoothGatt gatt) {
        if (!on) return;
        ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
        final Link link = new Link(gatt, shadowGatt.getGattCallback());
        links.add(link);
        shadowGatt.setGattCallback(link);
        shadowGatt.addDiscoverableService(link.service);
        shadowGatt.allowCharacteristicNotification(link.tx);
        main.post(new Runnable() {
            @Override
            public void run() {
                if (on && links.contains(link)) {
                    ((ShadowBluetoothGatt) Shadow.extract(gatt)).notifyConnection(address);
                }
            }
        });
    }

    /**
     * One GATT connection to the pen. It sits between the shadow gatt and the app's callback: it
     * passes every event on, and reads the writes that are meant for the pen.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback callback;
        final BluetoothGattService service = new BluetoothGattService(UART_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(UART_RX,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(UART_TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        volatile boolean connected;
        volatile boolean notifying;

        Link(BluetoothGatt gatt, BluetoothGattCallback callback) {
            this.gatt = gatt;
            this.callback = callback;
            tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            if (!connected) {
                notifying = false;
                links.remove(this);
            }
            callback.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            callback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (descriptor.getUuid().equals(CLIENT_CONFIG) && descriptor.getCharacteristic() == tx) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            callback.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getUuid().equals(UART_RX) && characteristic.getValue() != null) {
                final String command = new String(characteristic.getValue(), StandardCharsets.UTF_8).trim();
                // Writes may come from the app's timer threads; the pen handles them in order on the
                // main looper.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onCommand(command);
                    }
                });
            }
            callback.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            callback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            callback.onCharacteristicChanged(gatt, characteristic, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            callback.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            callback.onReadRemoteRssi(gatt, rssi, status);
        }
    }

    /**
     * The LE scanner as Robolectric shadows it, plus the pens: a pen in range answers a scan that
     * starts with its advertisement.
     */
    @Implements(BluetoothLeScanner.class)
    public static class LeScannerShadow extends ShadowBluetoothLeScanner {
        @Override
        @Implementation
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            super.startScan(filters, settings, callback);
            for (StandInPen pen : pensInRange()) {
                pen.advertiseTo(this, callback);
            }
        }
    }

    /** The adapter as Robolectric shadows it, plus the pens for the old startLeScan. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        @Override
        @Implementation
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(serviceUuids, callback);
            // The pen advertises no service UUIDs, so a scan for particular services misses it.
            if (started && (serviceUuids == null || serviceUuids.length == 0)) {
                for (StandInPen pen : pensInRange()) {
                    pen.advertiseTo(this, callback);
                }
            }
            return started;
        }
    }
}
