/*
 * Exercises recording and playing back .pv files through TUPDFLibrary, with a listener that adds
 * every reported status to a synchronized list. openWithPvListener moves AsyncTask work onto a
 * thread pool and feeds each AudioRecord a source that sleeps 10 ms per read, so the record and
 * play loops run beside the test thread. Because of that, the tests poll with idleUntil and read
 * copies from snapshot instead of idling once. record draws one pen stroke while recording and
 * waits until the loop has reported normal for the third time. The other tests replay that file,
 * check the played points and the order of statuses, and check which calls are refused while
 * recording.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.media.AudioRecord;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Executors;

import kr.co.talrivo.confidencetest.PdfAppTestBase;
import kr.co.talrivo.confidencetest.TestApplcation;

import static org.junit.Assert.*;

/** PV: a page recorded with its audio and strokes, then played back. */
public class PvTest extends PdfAppTestBase {

    /**
     * Status callbacks can arrive from the record loop's thread while the test thread reads, so
     * the list is synchronized and is only copied under its lock (see snapshot).
     */
    private final List<Integer> statuses = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Each AudioRecord that the source provider serves, kept so a test can check that the
     * microphone was released.
     */
    private final List<AudioRecord> recorders = new ArrayList<>();

    private void openWithPvListener() {
        openPdfView();
        // Only the status code of each event is kept; the tests compare these codes in order.
        new ConfidencePVEvent().setOnConfidencePVListener(e -> statuses.add(e.m_status));
        // The record and play loops run until stopped: they get their own threads, as on a device.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool());
        // The microphone delivers its samples in real time.
        ShadowAudioRecord.setSourceProvider(recorder -> {
            recorders.add(recorder);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // Each read takes about 10 ms, so the loop is paced as by a real microphone;
                    // an interrupt ends the read with 0 samples.
                    try { Thread.sleep(10); } catch (InterruptedException e) { return 0; }
                    // Claims the full requested count was read and leaves the buffer contents as
                    // they are.
                    return size;
                }
            };
        });
    }

    private List<Integer> snapshot() {
        // Iterating a synchronized list needs its lock, so the copy is taken under it and callers
        // can stream it freely.
        synchronized (statuses) {
            return new ArrayList<>(statuses);
        }
    }

    private static File[] pvFiles() {
        // listFiles returns null when TALRIVO does not exist yet; only names ending in .pv are
        // kept.
        File[] files = new File(Environment.getExternalStorageDirectory(), "TALRIVO").listFiles((d, n) -> n.endsWith(".pv"));
        return files == null ? new File[0] : files;
    }

    /** Records page 1 with one pen stroke held down while the recording samples it. */
    private File record(TUPDFLibrary lib) {
        // The status reaches recordingPV on the record thread, so the test waits for it before the
        // pen touches.
        lib.startRecodingPV("lesson");
        idleUntil(() -> lib.getStatus() == TUPDFLibrary.status_recordingPV);
        // settle after each pen event gives the record loop time to sample the stroke while the
        // pen is down.
        pen.penDown(200, 300, 10);
        settle();
        pen.penMove(260, 320, 10);
        settle();
        pen.penUp();
        settle();
        lib.stopRecodingPV();
        // The status is already normal when the call returns; the file is only complete once the
        // loop has finished.
        assertEquals(TUPDFLibrary.status_normal, lib.getStatus());
        // stopRecodingPV reports normal twice (its own and stopRecording's); the record loop ends on
        // its own thread, closes the file and reports normal a third time
        idleUntil(() -> {
            // Counts normal only after the first recordingPV, so a normal reported before
            // recording began cannot end the wait early.
            List<Integer> seen = snapshot();
            return seen.subList(seen.indexOf(TUPDFLibrary.status_recordingPV), seen.size()).stream()
                    .filter(s -> s == TUPDFLibrary.status_normal).count() >= 3;
        });
        // Exactly one .pv file must exist, so the returned file is the one this recording wrote.
        assertEquals(1, pvFiles().length);
        return pvFiles()[0];
    }

    @Test
    public void aRecordingKeepsThePageAudioAndStrokesAndPlaysBack() {
        openWithPvListener();
        TUPDFLibrary lib = TestApplcation.pdflib;
        List<PositionPoint> played = new ArrayList<>();
        File pv = record(lib);
        // The file name starts with the title passed to startRecodingPV, followed by an
        // underscore.
        assertTrue(pv.getName().startsWith("lesson_"));
        // A released AudioRecord reports STATE_UNINITIALIZED.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorders.get(0).getState());   // the microphone is released
        // The LinkedHashSet drops repeats but keeps first-seen order, so recordPV, recordingPV,
        // normal, normal, normal becomes exactly these three codes.
        assertEquals(Arrays.asList(TUPDFLibrary.status_recordPV, TUPDFLibrary.status_recordingPV, TUPDFLibrary.status_normal),
                new ArrayList<>(new LinkedHashSet<>(snapshot())));

        // Replaces the listener; at playEndPV it copies the points of the strokes still pending in
        // LibraryApp.strokes.
        new ConfidencePVEvent().setOnConfidencePVListener(e -> {
            statuses.add(e.m_status);
            if (e.m_status == TUPDFLibrary.status_playEndPV)
                for (PenStroke stroke : LibraryApp.strokes) played.addAll(stroke.points);
        });
        // Cleared so the list holds only statuses from the playback.
        statuses.clear();
        // Played strokes are pending strokes: the save that startPlayingPV posts may move them to
        // the database before playback ends. Only played strokes are kept there from here on.
        lib.deletePositionIntoDB("");
        // startPlayingPV accepts the path of the file that was just recorded.
        assertTrue(lib.startPlayingPV(pv.getPath(), true));
        idleUntil(() -> statuses.contains(TUPDFLibrary.status_playEndPV));
        // Points the save already moved into the database are added too, so a stroke counts
        // whichever store holds it.
        for (PenStroke stroke : LibraryApp.positionDatabase.loadAllPositions("")) played.addAll(stroke.points);
        // The pen went down at (200, 300) and moved to (260, 320); played back, these must appear
        // as a stroke start at (192, 292) and a point at (250, 312).
        assertTrue(played.stream().anyMatch(p -> p.x == 192 && p.y == 292 && p.startsStroke));  // book units
        assertTrue(played.stream().anyMatch(p -> p.x == 250 && p.y == 312));
        // No point at the origin, so nothing but the recorded stroke was played.
        assertFalse(played.stream().anyMatch(p -> p.x == 0 && p.y == 0));   // only the recorded strokes

        lib.stopPlayingPV();
        assertEquals(TUPDFLibrary.status_normal, lib.getStatus());
        List<Integer> seen = snapshot();
        // Starts at the first playingPV, so statuses from before the playback are not part of the
        // check.
        List<Integer> fromPlay = seen.subList(seen.indexOf(TUPDFLibrary.status_playingPV), seen.size());
        assertEquals(Arrays.asList(TUPDFLibrary.status_playingPV, TUPDFLibrary.status_playEndPV, TUPDFLibrary.status_normal),
                new ArrayList<>(new LinkedHashSet<>(fromPlay)));
    }

    @Test
    public void afterAFailedPlayThePenWritesAgain() {
        // No listener is set here: the test checks only the library status and the pen's strokes.
        openPdfView();
        TUPDFLibrary lib = TestApplcation.pdflib;
        // Even for a missing file startPlayingPV returns true, but the status is playEndPV at
        // once.
        assertTrue(lib.startPlayingPV(new File(Environment.getExternalStorageDirectory(), "missing.pv").getPath(), true));
        assertEquals(TUPDFLibrary.status_playEndPV, lib.getStatus());
        pen.penDown(200, 300, 10);
        pen.penMove(260, 320, 10);
        idle();
        // Both points land in the first pending stroke, so the pen writes normally after the
        // failed play.
        assertEquals(2, LibraryApp.strokes.get(0).points.size());
    }

    @Test
    public void stopEndsAPlayAlsoWithPenTouchOff() {
        openPdfView();
        TUPDFLibrary lib = TestApplcation.pdflib;
        // With pen touch turned off, stopPlayingPV must still bring the status back to normal.
        lib.setPenTouchEnable(false);
        assertTrue(lib.startPlayingPV(new File(Environment.getExternalStorageDirectory(), "missing.pv").getPath(), true));
        lib.stopPlayingPV();
        assertEquals(TUPDFLibrary.status_normal, lib.getStatus());
    }

    @Test
    public void whileRecordingNothingElseStarts() {
        openWithPvListener();
        TUPDFLibrary lib = TestApplcation.pdflib;
        lib.startRecodingPV("lesson");
        idleUntil(() -> lib.getStatus() == TUPDFLibrary.status_recordingPV);
        statuses.clear();
        // From here every call must be refused without reporting a status: play, a second
        // recording, a page change and stopping a play.
        assertFalse(lib.startPlayingPV(""));
        lib.startRecodingPV("again");
        lib.setImage(2);
        lib.stopPlayingPV();
        // setImage(2) was ignored, so the page stays at 1.
        assertEquals(1, lib.getCurrentPage());
        assertEquals(TUPDFLibrary.status_recordingPV, lib.getStatus());
        assertTrue(statuses.isEmpty());
        lib.stopRecodingPV();
        // Waits for the statuses that stopping reports, so the record loop has ended before the
        // test tears down.
        idleUntil(() -> statuses.size() >= 2);
    }

    @Test
    public void aPvFileOpenedInThePdfViewPlaysItself() {
        openWithPvListener();
        File pv = record(TestApplcation.pdflib);
        // Closes the PDF view that record used, so a fresh PDFViewActivity can be built for the
        // .pv file.
        pdf.onBackPressed();
        statuses.clear();
        android.content.Intent intent = new android.content.Intent(main, kr.co.talrivo.confidencetest.PDFViewActivity.class)
                .putExtra("FilePath", pv.getPath());
        // Built directly with a FilePath extra naming the .pv file; opening it starts playback
        // with no other call.
        pdf = org.robolectric.Robolectric.buildActivity(kr.co.talrivo.confidencetest.PDFViewActivity.class, intent).setup().get();
        idleUntil(() -> statuses.contains(TUPDFLibrary.status_playEndPV));
        // While a .pv file is shown, the current page is -1.
        assertEquals(-1, TestApplcation.pdflib.getCurrentPage());
        assertTrue(snapshot().contains(TUPDFLibrary.status_playingPV));
    }
}
