/*
 * Tests per-book stroke storage through TUPDFLibrary: before each test, two bookA lines on pages 1
 * and 2 are put in with restoreFromServer. backupToServer returns the book's rows and also
 * rewrites TALRIVO/backupToServer.txt, and restoreFromServerTemp reads that file back. The order
 * of backup, delete and restore calls therefore decides what a restore brings back.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kr.co.talrivo.confidencetest.PdfAppTestBase;
import kr.co.talrivo.confidencetest.TestApplcation;

import static org.junit.Assert.*;

/** Strokes kept per book: backup, restore, export and delete through TUPDFLibrary's public calls. */
public class StrokeStoreTest extends PdfAppTestBase {

    private TUPDFLibrary lib;

    /**
     * Builds one stored line with a fixed timestamp, action type 0, pen type 1 and image name
     * "none"; the other fields come from the arguments.
     */
    private static BackupDataType line(String book, int page, int x, int y, int x2, int y2, String text, int color) {
        BackupDataType b = new BackupDataType();
        b.database_Name = book;
        b.action_Type = 0;
        b.date_Time = "2026-01-02 03:04:05";
        b.position_Page = page;
        b.pen_Type = 1;
        b.position_X = x;
        b.position_Y = y;
        b.position_X2 = x2;
        b.position_Y2 = y2;
        b.lined_Text = text;
        b.imgae_Path = "none";
        b.pen_Color = color;
        return b;
    }

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    @Before
    public void openBook() {
        openPdfView();
        lib = TestApplcation.pdflib;
        // Each test starts from these two bookA rows.
        lib.restoreFromServer(new ArrayList<>(Arrays.asList(
                line("bookA", 1, 120, 45, 300, 60, "stores a value", 0xffff0000),
                line("bookA", 2, 10, 20, 30, 40, "value", 0xff0000ff))));
    }

    @Test
    public void backupWritesOneLinePerStrokeAndReturnsTheList() throws Exception {
        ArrayList<BackupDataType> list = lib.backupToServer("bookA");
        assertEquals(2, list.size());
        List<String> lines = new ArrayList<>(Files.readAllLines(external("TALRIVO/backupToServer.txt").toPath(), StandardCharsets.UTF_8));
        // Sorted because only the set of lines is checked, not the order in which they are
        // written.
        Collections.sort(lines);
        // Fields are joined by underscores, and the colour is written as a signed int: 0xffff0000
        // becomes -65536 and 0xff0000ff becomes -16776961.
        assertEquals(Arrays.asList(
                "bookA_1_2026-01-02 03:04:05_1_1_120_45_300_60_stores a value_none_-65536",
                "bookA_1_2026-01-02 03:04:05_2_1_10_20_30_40_value_none_-16776961"), lines);
    }

    @Test
    public void restoreFromTheBackupFilePutsTheStrokesBack() {
        lib.backupToServer("bookA");
        assertTrue(lib.deletePositionIntoDB("bookA"));
        assertEquals(0, lib.backupToServer("bookA").size());
        // Backing up bookB rewrites the file without bookA's rows, so the next restore brings back
        // nothing.
        lib.backupToServer("bookB");   // rewrites the file: nothing of bookB to restore
        lib.restoreFromServerTemp();
        assertEquals(0, lib.backupToServer("bookA").size());

        // Second round: one row is backed up, deleted and restored from the file, and it returns
        // with the same end X and text.
        lib.restoreFromServer(new ArrayList<>(Collections.singletonList(line("bookA", 1, 1, 2, 3, 4, "t", -1))));
        lib.backupToServer("bookA");
        lib.deletePositionIntoDB("bookA");
        lib.restoreFromServerTemp();
        ArrayList<BackupDataType> back = lib.backupToServer("bookA");
        assertEquals(1, back.size());
        assertEquals(3f, back.get(0).position_X2, 0);
        assertEquals("t", back.get(0).lined_Text);
    }

    @Test
    public void aStrokeStartingOnAStoredPointIsAStrokeOfItsOwn() {
        // This line starts at (300, 60), the end point of the first stored line, yet it stays a
        // row of its own: three rows, the third running from X 300 to X2 500.
        lib.restoreFromServer(new ArrayList<>(Collections.singletonList(line("bookA", 1, 300, 60, 500, 80, "t", -1))));
        ArrayList<BackupDataType> back = lib.backupToServer("bookA");
        assertEquals(3, back.size());
        assertEquals(300f, back.get(2).position_X, 0);
        assertEquals(500f, back.get(2).position_X2, 0);
    }

    @Test
    public void aMalformedBackupLineRestoresNothing() throws Exception {
        lib.backupToServer("bookA");
        lib.deletePositionIntoDB("bookA");
        // The first line has the twelve fields of the backup format; the second has a book name
        // with underscores, which gives more fields. With that line in the file, not even the
        // first line is restored.
        Files.write(external("TALRIVO/backupToServer.txt").toPath(),
                "bookA_1_d_1_1_1_2_3_4_t_p_-1\nbook_with_underscores_1_d_1_1_1_2_3_4_t_p_-1\n".getBytes(StandardCharsets.UTF_8));
        lib.restoreFromServerTemp();
        assertEquals(0, lib.backupToServer("bookA").size());
    }

    @Test
    public void exportWritesThePageOfTheBook() throws Exception {
        // Writes page 2 of bookA to PDFDATA/bookA_2.txt.
        lib.exportPosition("bookA", 2);
        List<String> lines = Files.readAllLines(external("PDFDATA/bookA_2.txt").toPath(), StandardCharsets.UTF_8);
        // The line from (10, 20) to (30, 40) becomes two rows, one for each end point; the first
        // row starts with 1 and the second with 0.
        assertEquals(Arrays.asList("1,10,20,0", "0,30,40,0"), lines);
    }

    @Test
    public void deleteByPageImageKeepsOtherImages() {
        // restoreFromServer saves with an empty image name
        lib.deletePositionIntoPage("bookA", "programming");
        // No row has that image name, so both rows survive; deleting with an empty image name
        // removes both.
        assertEquals(2, lib.backupToServer("bookA").size());
        lib.deletePositionIntoPage("bookA", "");
        assertEquals(0, lib.backupToServer("bookA").size());
    }
}
