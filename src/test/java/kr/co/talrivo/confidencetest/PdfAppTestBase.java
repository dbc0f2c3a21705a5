package kr.co.talrivo.confidencetest;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Timer;

import kr.co.talrivo.stubs.StandInPen;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user does: Bluetooth LE present and on, the stand-in pen in range and connected, then PDF VIEW.
 * The libraries keep process-wide singletons, which outlive one Robolectric test; they are dropped
 * before each test so every test starts the app afresh.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PdfAppTestBase {

    private static final String[] SINGLETONS = {
            "kr.co.talrivo.confidencelibrary.TUConfidenceLib", "kr.co.talrivo.confidencelibrary.LibraryApp",
            "kr.co.talrivo.confidencelibrary.PenCommander", "kr.co.talrivo.confidencelibrary.LibraryDatabaseManagerCore",
            "kr.co.talrivo.confidencepdflibrary.TUPDFLibrary", "kr.co.talrivo.confidencepdflibrary.LibraryApp",
            "kr.co.talrivo.confidencepdflibrary.PvAudioManager", "kr.co.talrivo.confidencepdflibrary.PositionDatabaseHelper",
            "kr.co.talrivo.confidencepdflibrary.TUView", "kr.co.talrivo.confidencelibrary.DeviceListActivity"};

    protected StandInPen pen;
    protected MainActivity main;
    protected ActivityController<PDFViewActivity> pdfController;
    protected PDFViewActivity pdf;

    @Before
    public void freshProcess() throws Exception {
        dropSingletons();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Starts the next test as a new process would: no library singleton, no broadcast receiver left. */
    public static void dropSingletons() throws Exception {
        TestApplcation.lib = null;
        TestApplcation.pdflib = null;
        for (String name : SINGLETONS) {
            for (Field f : Class.forName(name).getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
                f.setAccessible(true);
                if (f.getType().getName().startsWith("kr.co.talrivo")) {
                    stopTimers(f.get(null));
                    f.set(null, null);
                }
                else if (f.get(null) instanceof Collection) ((Collection<?>) f.get(null)).clear();
            }
        }
        // LocalBroadcastManager keeps its first instance, and with it the receivers of earlier tests.
        Field lbm = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        lbm.setAccessible(true);
        lbm.set(null, null);
    }

    /** The Timer threads of a process end with it. */
    private static void stopTimers(Object singleton) throws IllegalAccessException {
        if (singleton == null) return;
        for (Field f : singleton.getClass().getDeclaredFields()) {
            if (f.getType() != Timer.class || Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            if (f.get(singleton) != null) ((Timer) f.get(singleton)).cancel();
        }
    }

    @After
    public void switchPenOff() {
        if (pdf != null && !pdf.isFinishing()) pdf.onBackPressed();   // stops TUView's draw thread
        if (TestApplcation.lib != null && TestApplcation.lib.getDeviceConnectState()) {
            TestApplcation.lib.DisconnectDevice();
            idle();
        }
        if (pen != null) pen.switchOff();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** TUView's draw thread loads tiles on its own thread: idles the main looper until the condition holds. */
    protected static void idleUntil(java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Lets the draw thread run a few frames. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        idle();
    }

    /** Idles until the latest toast is the given text. */
    protected static void idleUntilToast(String text) {
        idleUntil(() -> text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /** MainActivity started, the pen switched on and connected. */
    protected void startAppWithPen() {
        startAppWithPenInRange();
        TestApplcation.lib.ConnectDevice(StandInPen.QPEN1);
        idleUntil(() -> TestApplcation.lib.getDeviceConnectState());
    }

    /** MainActivity started with Bluetooth LE on and the pen switched on, not connected. */
    protected void startAppWithPenInRange() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        pen = new StandInPen(StandInPen.QPEN1);
        pen.switchOn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** PDF VIEW pressed with the pen connected; the PDFViewActivity it starts is created and the pen writes. */
    protected PDFViewActivity openPdfView() {
        startAppWithPen();
        main.findViewById(R.id.pdfview).performClick();
        idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        pdfController = Robolectric.buildActivity(PDFViewActivity.class, started).setup();
        pdf = pdfController.get();
        idleUntilToast("PAGE_CHANGE_COMPLETE");
        // The pen's answer to the writing-mode check, asked 100 ms after PDF VIEW, turns writing mode on.
        idleUntil(() -> org.robolectric.shadows.ShadowLog.getLogs().stream().anyMatch(l -> "UartTypeWModeOnState".equals(l.msg)));
        return pdf;
    }
}
