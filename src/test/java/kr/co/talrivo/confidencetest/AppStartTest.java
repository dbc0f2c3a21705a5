/*
 * Checks that Robolectric starts the app with TestApplcation as its Application and that
 * MainActivity shows a visible button labelled SCAN.
 */
package kr.co.talrivo.confidencetest;

import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnMainActivityWithItsScanButton() {
        // Confirms the manifest's application class is in use, which the other tests rely on for
        // TestApplcation's library fields.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TestApplcation);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Button scan = activity.findViewById(R.id.scan);
        assertEquals(View.VISIBLE, scan.getVisibility());
        assertEquals("SCAN", scan.getText().toString());
    }
}
