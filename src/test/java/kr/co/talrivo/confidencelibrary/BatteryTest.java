/*
 * Drives the StandInPen's battery reports through the library and checks what reaches PenApp's
 * recording listener. levels() collects the battLevel of each DeviceBattery event in order,
 * devices holds every device status, and the toast and app.batteryLowFlag show the low-battery
 * side. Each test starts reporting, either by waiting for the pen to receive batton after
 * connecting or by calling batteryCheckOn itself. It then idles the main looper for seconds so the
 * reports arrive.
 */
package kr.co.talrivo.confidencelibrary;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 9, battery: the pen's reports become levels, low-battery and charging events. */
public class BatteryTest extends PenApp {

    @Test
    public void afterConnectingTheLibraryAsksForTheBatteryAndReportsItsLevel() throws Exception {
        // Asked before any connection, getDeviceBattery still answers, with level 0.
        lib.getDeviceBattery();                                  // nothing connected: level 0
        assertEquals(Collections.singletonList(0), levels());
        connect();
        // The batton command comes on real time, so await polls the pen's command log instead of
        // only idling the looper.
        await("batton", () -> pen.getCommands().contains("batton"));
        // Five seconds of reports from a full pen add only one level event, 100.
        idleFor(5000);                                           // five reports of a full pen
        assertEquals(Arrays.asList(0, 100), levels());
        // Asking after the reports sends the last level, 100, again as a new event.
        lib.getDeviceBattery();
        assertEquals(Arrays.asList(0, 100, 100), levels());
    }

    /** Raw level of five reports: the level sent, then the level getDeviceBattery gives, and whether 119 follows. */
    @Test
    public void levelsStepDownAndLowLevelsWarn() {
        // Each row is {raw level the pen reports, level sent with the reports, level
        // getDeviceBattery then gives, 1 if DeviceLowBattery follows}; e.g. raw 540 sends 65, is
        // answered as 64 and gives no warning, while raw 505 sends and answers 10 and warns.
        int[][] cases = {{540, 65, 64, 0}, {513, 20, 16, 0}, {505, 10, 10, 1}, {490, 5, 5, 1}, {470, 1, 1, 1}};
        connect();
        app.penCommander.batteryCheckOn();                       // what the library's battery timer does
        for (int[] c : cases) {
            app.clearBatteryCheck();
            pen.setBatteryLevel(c[0]);
            idleFor(5000);
            // Each row's five seconds of reports give exactly one level event.
            assertEquals("level " + c[0], Collections.singletonList(c[1]), levels());
            assertEquals("warning " + c[0], c[3] == 1, devices.contains(TUConfidenceLib.DeviceLowBattery));
            lib.getDeviceBattery();
            assertEquals("asked " + c[0], Arrays.asList(c[1], c[2]), levels());
            // The lists are cleared at the end of each row, so every row's assertions see only its
            // own events.
            devices.clear();
            deviceEvents.clear();
        }
        // Checked once after the loop, when the last warning rows have shown their toasts.
        assertEquals("充電が必要です。", toast());
    }

    @Test
    public void aChargingPenReportsChargingUntilItReportsALevel() {
        // A raw level of 600 makes the pen report charging: after three seconds the latest status
        // is DeviceBatteryCharge, sent only once.
        connect();
        app.penCommander.batteryCheckOn();
        pen.setBatteryLevel(600);
        idleFor(3000);
        assertEquals(Collections.singletonList(TUConfidenceLib.DeviceBatteryCharge), devices.subList(devices.size() - 1, devices.size()));
        assertEquals(1, Collections.frequency(devices, TUConfidenceLib.DeviceBatteryCharge));
        // While charging, getDeviceBattery answers with a second charge event and no level event.
        lib.getDeviceBattery();
        assertEquals(2, Collections.frequency(devices, TUConfidenceLib.DeviceBatteryCharge));
        assertTrue(levels().isEmpty());

        pen.setBatteryLevel(560);                                // unplugged: levels again
        idleFor(5000);
        lib.getDeviceBattery();
        // Once the pen reports 560, the level is 100 both from the reports and when asked, and the
        // low-battery flag stays false.
        assertEquals(Arrays.asList(100, 100), levels());
        assertFalse(app.batteryLowFlag);
    }
}
