package kr.co.talrivo.confidencelibrary;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import kr.co.talrivo.confidencetest.MainActivity;
import kr.co.talrivo.confidencetest.PdfAppTestBase;
import kr.co.talrivo.stubs.StandInPen;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host does (Bluetooth LE present and on, a stand-in pen at QPEN1's address in range,
 * MainActivity launched) on fresh library singletons, and records what the library sends to its
 * listener while passing it on to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PenApp {
    protected StandInPen pen;
    protected MainActivity activity;
    protected TUConfidenceLib lib;
    protected LibraryApp app;
    protected final List<Integer> devices = new ArrayList<>(), errors = new ArrayList<>(), data = new ArrayList<>();
    protected final List<ConfidenceDeviceEvent> deviceEvents = new ArrayList<>();
    protected ConfidenceDataReceiveEvent lastData;
    /** The listener the app set at start. */
    protected ConfidenceListener mainListener;

    @Before
    public void startApp() throws Exception {
        // The library's singletons outlive a test in Robolectric's sandbox: start each test as a new process.
        PdfAppTestBase.dropSingletons();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        pen = new StandInPen(StandInPen.QPEN1);
        pen.switchOn();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        lib = TUConfidenceLib.getInstance();
        app = LibraryApp.getInstance();
        mainListener = app.confidenceListener;
        record(mainListener);
    }

    /** Out of range, the pen answers nothing that could reach the next test's app. */
    @After
    public void switchPenOff() {
        pen.switchOff();
        idle();
    }

    protected void record(final ConfidenceListener main) {
        new ConfidenceEvent().setOnConfidenceEventListener(new ConfidenceListener() {
            public void onSelectBookEvent(ConfidenceSelectBookEvent e) { main.onSelectBookEvent(e); }
            public void onDataReceiveEvent(ConfidenceDataReceiveEvent e) { data.add(e.type); lastData = e; main.onDataReceiveEvent(e); }
            public void onDeviceEvent(ConfidenceDeviceEvent e) { devices.add(e.status); deviceEvents.add(e); main.onDeviceEvent(e); }
            public void onErrorEvent(ConfidenceErrorEvent e) { errors.add(e.errorType); main.onErrorEvent(e); }
        });
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String storage(String name) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + name;
    }

    /** Connects the pen through the library's call, as a QPEN button does after a scan. */
    protected void connect() {
        lib.ConnectDevice(pen.getAddress());
        idle();
    }

    /** Waits, on real time as the library's Timers run, until cond holds; the main looper keeps pace. */
    protected static void await(String what, java.util.function.BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out: " + what);
            Thread.sleep(20);
            idleFor(20);
        }
        idle();
    }

    /** The battery levels sent with DeviceBattery (120), in order. */
    protected List<Integer> levels() {
        List<Integer> levels = new ArrayList<>();
        for (ConfidenceDeviceEvent e : deviceEvents) if (e.status == TUConfidenceLib.DeviceBattery) levels.add(e.battLevel);
        return levels;
    }
}
