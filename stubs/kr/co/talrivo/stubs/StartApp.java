// Stand-in for the host's start, not product code: Android would start the app; here main() has
// Robolectric do it. It does the host's part and no more: the app object is TestApplcation, the
// device has Bluetooth LE (the manifest requires it) and it is on, UartService is bound when the
// library binds it, a stand-in pen is in range, and MainActivity is launched. It then prints the
// controls on screen and writes a PNG of the screen.
package kr.co.talrivo.stubs;

import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import kr.co.talrivo.confidencetest.MainActivity;
import kr.co.talrivo.confidencetest.TestApplcation;

import static org.robolectric.Shadows.shadowOf;

public class StartApp {

    private static final String SCREEN = "kr.co.talrivo.stubs.screen";

    /** Argument: where to write the PNG (default target/screen.png). */
    public static void main(String[] args) {
        File screen = new File(args.length > 0 ? args[0] : "target/screen.png").getAbsoluteFile();
        System.setProperty(SCREEN, screen.getPath());
        // The host binds services for real: bindService creates UartService and hands its binder to
        // the caller's ServiceConnection.
        System.setProperty("robolectric.bindRealServices", "true");
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false");
        }
        Result result = new JUnitCore().run(Host.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(application = TestApplcation.class, qualifiers = "w360dp-h780dp-port-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Host {
        @Test
        public void start() throws Exception {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                    .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);

            StandInPen pen = new StandInPen(StandInPen.QPEN1);
            pen.switchOn();

            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            System.out.println("Application: " + activity.getApplication().getClass().getName());
            System.out.println("Pen in range: " + pen.getName() + " " + pen.getAddress());
            System.out.println("Controls on screen (" + activity.getClass().getSimpleName() + "):");
            printControls(screen);

            File png = new File(System.getProperty(SCREEN, "target/screen.png"));
            png.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            OutputStream out = new FileOutputStream(png);
            try {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            System.out.println("Screen: " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        }

        private static void printControls(View view) {
            if (!view.isShown()) return;
            if (view instanceof Button || view instanceof EditText) {
                String id = "-";
                if (view.getId() != View.NO_ID) {
                    try {
                        id = view.getResources().getResourceEntryName(view.getId());
                    } catch (Resources.NotFoundException e) {
                        id = Integer.toHexString(view.getId());
                    }
                }
                TextView text = (TextView) view;
                String label = text.getText().length() > 0 ? text.getText().toString()
                        : text.getHint() != null ? "(hint) " + text.getHint() : "";
                System.out.println("  " + view.getClass().getSimpleName() + " #" + id + " \"" + label + "\""
                        + (view.isEnabled() ? "" : " (disabled)"));
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    printControls(group.getChildAt(i));
                }
            }
        }
    }
}
