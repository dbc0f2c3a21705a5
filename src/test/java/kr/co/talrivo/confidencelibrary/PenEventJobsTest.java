/*
 * Drives the StandInPen against the running app and checks what the library sends: data types,
 * device statuses and errors recorded by PenApp's listener, plus the app's toasts and the commands
 * the pen logs. Single touches, touch pairs, button states and writing strokes go in through the
 * pen's methods. The main looper is idled so their events reach the listeners before the
 * assertions run. Book-selection errors, writing on a book with no page width, the ACK and
 * power-off are checked the same way.
 */
package kr.co.talrivo.confidencelibrary;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kr.co.talrivo.confidencetest.R;
import kr.co.talrivo.stubs.StandInPen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6 to 8 and 10 (book, touches, buttons and writing, ACK and power-off), the paired-touch rules (job 11's book calls: LibraryDatabaseManagerCoreTest). */
public class PenEventJobsTest extends PenApp {

    /** Writes one stroke with the pen; returns what the writing listener received. */
    private List<ConfidencePositionEvent> writeAStroke() {
        final List<ConfidencePositionEvent> written = new ArrayList<>();
        // Registering a writing listener makes the stroke's moves arrive as
        // ConfidencePositionEvent in this list.
        new ConfidenceEvent().setOnConfidenceWritingEventListener(written::add);
        pen.penDown(850, 1100, 40);
        pen.penMove(860, 1110, 50);
        pen.penUp();
        // Idling delivers the down, move and up before the list is returned.
        idle();
        return written;
    }

    @Test
    public void sampleBookIsSelectedAndAMissingOrWrongFileIsReported() throws Exception {
        // The sample-book button selects programming.db; a missing file then sends NotFoundDBFile
        // and leaves the selected title as it was.
        click(R.id.samplebook);
        assertEquals("Programming Basics이 선택되었습니다.", toast());
        lib.selectBookDB(storage("missing.db"));
        assertEquals(Collections.singletonList(TUConfidenceLib.NotFoundDBFile), errors);
        assertEquals("Not Found DBFile", toast());
        assertEquals("Programming Basics", lib.getSelectBookTitle());

        File text = new File(storage("notes.txt"));                 // a file that is not a book database
        Files.write(text.toPath(), "These are notes, not a book database.\n".getBytes());
        // A file that is not a database is also NotFoundDBFile, and selecting it leaves the file's
        // contents unchanged.
        lib.selectBookDB(text.getPath());
        assertEquals(Arrays.asList(TUConfidenceLib.NotFoundDBFile, TUConfidenceLib.NotFoundDBFile), errors);
        assertEquals("These are notes, not a book database.\n", new String(Files.readAllBytes(text.toPath())));
    }

    @Test
    public void touchesOnTheBookSendTheirDataAndAreAcknowledged() {
        connect();
        click(R.id.samplebook);
        // The book code reaches the app, which toasts it, before any touch is mapped.
        pen.bookCode(100001);
        idle();
        assertEquals("Received Book Code: 100001", toast());
        // (45, 120) hits the word A on page 1.
        pen.touch(45, 120);
        idle();
        assertEquals("Page: 1 , Text: A", toast());
        // audio, image, url, all lectures, one lecture, open file; question group, number, example,
        // explanation, incorrect rate, incorrect note, all questions
        int[][] areas = {{60, 180}, {150, 180}, {240, 180}, {80, 210}, {200, 210}, {300, 210},
                {500, 45}, {490, 90}, {520, 140}, {500, 180}, {600, 180}, {740, 180}, {500, 210}};
        for (int[] p : areas) {
            pen.touch(p[0], p[1]);
            idle();
        }
        assertEquals(Arrays.asList(2, 3, 7, 8, 5, 17, 18, 20, 9, 10, 11, 16, 14, 15, 19), data);
        assertEquals("Page: 2 , 전체 문제 풀기, 교재코드: PRG01 , 목차코드CH02", toast());
        // Fourteen touches found an area, and 14 __ack commands reached the pen.
        assertEquals(14, Collections.frequency(pen.getCommands(), "__ack"));
        // The open_pdf area started an activity for the package it names.
        Intent launched = shadowOf(activity).getNextStartedActivity();   // the open_pdf area names this app
        assertEquals("kr.co.talrivo.confidencetest", launched.getPackage());
        assertTrue(errors.isEmpty());
        lib.searchOCRQuestion("Q01 2");                       // the question of the question_no area
        idle();
        // The answer's toast names page 2 and the question group QUIZ 1.
        assertEquals("Page: 2 , Question: QUIZ 1", toast());
    }

    @Test
    public void touchPairsSendTheRangeTextInReadingOrder() {
        connect();
        click(R.id.samplebook);
        pen.touchPair(45, 120, 200, 120);                    // "A" .. "value"
        idle();
        assertEquals("Page: 1 , Range Text: A variable stores a value", toast());
        pen.touchPair(240, 140, 60, 120);                    // "change" first, on the line below "variable"
        idle();
        assertEquals("variable stores a value that the program can change", lastData.text);
        pen.touchPair(90, 140, 45, 140);                     // one line: "the" first, then "that"
        idle();
        assertEquals("that the", lastData.text);
        // Each of the three pairs gives one range-text data event.
        assertEquals(Arrays.asList(4, 4, 4), data);
        // the connection's writing-mode answer (30) may come at any point: only the pen's events count here
        assertEquals(Arrays.asList(25, 27, 27, 26), devices.stream().filter(s -> s >= 21 && s <= 28).limit(4).collect(Collectors.toList()));
    }

    @Test
    public void touchesOnNoAreaAreNotFound() {
        connect();
        click(R.id.samplebook);
        // (5, 5) lies in no area of the sample book, so the touch sends NotFoundData and the
        // matching toast.
        pen.touch(5, 5);
        idle();
        assertEquals("Not Found Data", toast());
        pen.touchPair(45, 120, 5, 5);                        // ends off the words
        idle();
        pen.button(StandInPen.BUTTON_DOWN_PRESS);            // a pair with no touch sends nothing
        pen.button(StandInPen.BUTTON_DOWN_RELEASE);
        pen.touch(45, 120);                                  // and the next touch is a single one again
        idle();
        // The two errors come from the single touch and the pair that ends off the words; the last
        // touch is the only data.
        assertEquals(Arrays.asList(TUConfidenceLib.NotFoundData, TUConfidenceLib.NotFoundData), errors);
        assertEquals(Collections.singletonList(TUConfidenceLib.DataTypeText), data);
        assertEquals(1, Collections.frequency(pen.getCommands(), "__ack"));   // only the found one
    }

    @Test
    public void buttonsAndWritingModeReachTheListeners() throws Exception {
        connect();
        // The connection ends its writing-mode check with PEN_WModeOff, so the lists are cleared
        // only after it, leaving the button statuses alone.
        await("the connection's writing-mode check", () -> devices.contains(TUConfidenceLib.PEN_WModeOff));
        devices.clear();
        deviceEvents.clear();
        int[] states = {StandInPen.BUTTON_UP_CLICK, StandInPen.BUTTON_UP_DOUBLE_CLICK, StandInPen.BUTTON_DOWN_CLICK,
                StandInPen.BUTTON_DOWN_DOUBLE_CLICK, StandInPen.BUTTON_DOWN_PRESS, StandInPen.BUTTON_DOWN_RELEASE};
        for (int state : states) pen.button(state);
        idle();
        // The six button states give statuses 21 to 26 in order, and the latest toast is the
        // double click's.
        assertEquals(Arrays.asList(21, 22, 23, 24, 25, 26), devices);
        assertEquals("Button Double Click", toast());

        devices.clear();
        deviceEvents.clear();
        // sendWMode_Enable returns true at once, while PEN_WModeOn arrives later, hence the await.
        assertTrue(lib.sendWMode_Enable(true));
        await("PEN_WModeOn", () -> devices.contains(TUConfidenceLib.PEN_WModeOn));
        assertTrue(pen.isWritingMode());
        List<ConfidencePositionEvent> written = writeAStroke();
        assertEquals(Arrays.asList(29, 28), devices.subList(0, 2));
        assertEquals(TUConfidenceLib.PEN_UP, (int) devices.get(devices.size() - 1));
        assertEquals(1, Collections.frequency(devices, TUConfidenceLib.PEN_UP));   // none before the first stroke
        ConfidenceDeviceEvent down = deviceEvents.get(1);
        // The pen's down at (850, 1100) with pressure 40 is received as page 82 at (48, 97), and
        // the move to (860, 1110) as (58, 107), so both axes keep the pen's step of 10.
        assertEquals(Arrays.asList(82, 48, 97, 40), Arrays.asList(down.Page, down.Position_X, down.Position_Y, down.PushValue));
        ConfidencePositionEvent move = written.get(0);
        assertEquals(Arrays.asList(82, 58, 107, 50), Arrays.asList(move.page, move.Position_X, move.Position_Y, move.pushValue));

        lib.sendWMode_Enable(false);
        await("PEN_WModeOff", () -> devices.contains(TUConfidenceLib.PEN_WModeOff));
        lib.getWMode();
        idle();
        // Only commands ending in wmode are kept; the last five show the enable and disable each
        // followed by a getwmode, then the explicit getWMode.
        List<String> modeCommands = new ArrayList<>(pen.getCommands());
        modeCommands.removeIf(c -> !c.endsWith("wmode"));      // the battery timer's commands come on their own thread
        assertEquals(Arrays.asList("setwmode", "getwmode", "clearwmode", "getwmode", "getwmode"),
                modeCommands.subList(modeCommands.size() - 5, modeCommands.size()));
    }

    @Test
    public void aBookWithoutAPageSizeTakesWritingWithoutPositions() throws Exception {
        File book = new File(storage("nosize.db"));
        Files.copy(new File(storage("programming.db")).toPath(), book.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(book.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A copy of the sample book with PageWidth set to 0 in its book table; programming.db
        // itself is left unchanged.
        db.execSQL("UPDATE book SET PageWidth = 0");
        db.close();
        connect();
        lib.selectBookDB(book.getPath());
        List<ConfidencePositionEvent> written = writeAStroke();
        // With width 0 the stroke gives no position events, yet the pen-up status is still sent.
        assertTrue(written.isEmpty());
        assertEquals(TUConfidenceLib.PEN_UP, (int) devices.get(devices.size() - 1));
    }

    @Test
    public void ackIsWrittenAndPowerOffDisconnects() {
        connect();
        // Both calls write a command to the pen; power-off then ends with DeviceDisconnect, and
        // both library and pen report no connection.
        lib.sendACK();
        lib.sendPenPowerOff();
        idle();
        assertTrue(pen.getCommands().containsAll(Arrays.asList("__ack", "pwroff")));
        assertEquals(TUConfidenceLib.DeviceDisconnect, (int) devices.get(devices.size() - 1));
        assertFalse(lib.getDeviceConnectState());
        assertFalse(pen.isConnected());
    }
}
