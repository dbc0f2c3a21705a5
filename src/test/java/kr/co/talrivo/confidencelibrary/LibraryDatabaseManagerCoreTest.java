/*
 * Checks the book database of the sample programming.db through LibraryDatabaseManagerCore and the
 * TUConfidenceLib calls that read it. Before each test the file is copied to external storage and
 * the library is initialised. A listener is installed that keeps the selected title, each received
 * data type and each error type, and only then is the book selected, so the selection event
 * reaches that listener. Tests look areas up by pen coordinates, join the words between two
 * touches, read lined text and object rects, and answer questions and store incorrect notes.
 */
package kr.co.talrivo.confidencelibrary;

import android.graphics.Rect;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import kr.co.talrivo.util.FileUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The book database over the sample book, as TestApplcation copies it to external storage, and the
 * TUConfidenceLib calls that answer from it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryDatabaseManagerCoreTest {

    /**
     * The singleton, shared by every test in this class.
     */
    private final TUConfidenceLib lib = TUConfidenceLib.getInstance();
    /**
     * Error types and data types from the listener, in the order they arrive.
     */
    private final ArrayList<Integer> errors = new ArrayList<>();
    private final ArrayList<Integer> data = new ArrayList<>();
    private String selectedTitle;
    private LibraryDatabaseManagerCore database;

    @Before
    public void selectSampleBook() {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        // copyAssetsFile must report success, or the selection below would have no file to open.
        assertTrue(FileUtil.copyAssetsFile(RuntimeEnvironment.getApplication(), storage, "programming.db", false));
        lib.Initialize(RuntimeEnvironment.getApplication());
        // Set before selectBookDB so that onSelectBookEvent records this selection's title.
        new ConfidenceEvent().setOnConfidenceEventListener(new ConfidenceListener() {
            public void onSelectBookEvent(ConfidenceSelectBookEvent e) { selectedTitle = e.booktitle; }
            public void onDataReceiveEvent(ConfidenceDataReceiveEvent e) { data.add(e.type); }
            public void onDeviceEvent(ConfidenceDeviceEvent e) { }
            public void onErrorEvent(ConfidenceErrorEvent e) { errors.add(e.errorType); }
        });
        lib.selectBookDB(storage + "/programming.db");
        database = LibraryApp.database;
    }

    @Test
    public void selectsTheSampleBookWithItsTitleAndPageSize() {
        // The title arrives both through the select event and through getSelectBookTitle; the page
        // size and count come from bookInfo.
        assertEquals("Programming Basics", selectedTitle);
        assertEquals("Programming Basics", lib.getSelectBookTitle());
        assertEquals(437, lib.bookInfo.PageWidth);
        assertEquals(611, lib.bookInfo.PageHeight);
        assertEquals(2, lib.bookInfo.PageCount);
    }

    @Test
    public void looksUpEachKindOfAreaByPenCoordinates() {
        // Each row is {x, y, area type, key}; the key must equal one of the info's text, filename,
        // url_path, Question_Group, Question_NoCode or Question_Code, and an empty key checks the
        // type only.
        Object[][] areas = {
                {86, 120, "word", "variable"}, {68, 181, "audio", "variables.mp3"},
                {161, 181, "image", "variable.png"}, {247, 181, "webpage_run", "https://example.com/programming/variables"},
                {83, 212, "video_all", ""}, {200, 212, "video_one", ""},
                {308, 212, "open_pdf", "kr.co.talrivo.confidencetest"}, {512, 46, "question_group", "QUIZ 1"},
                {490, 89, "question_no", "Q01"}, {629, 140, "correct_numchoice", "Q01"},
                {512, 181, "question_explain", "QUIZ 1"}, {638, 181, "incorrect_rate", "QG01"},
                {740, 181, "incorrect_note", "QG01"}, {520, 212, "test_all", ""}};
        for (Object[] area : areas) {
            // A single point returns the area that contains it, and every area of the sample book
            // carries bookcode 100001.
            TUConfidenceLib.SearchDataInfo info = database.searchDataLocal((Integer) area[0], (Integer) area[1]);
            assertEquals(area[2], info.type);
            String key = (String) area[3];
            assertTrue(area[2] + " holds " + key, key.isEmpty() || key.equals(info.text) || key.equals(info.filename)
                    || key.equals(info.url_path) || key.equals(info.Question_Group) || key.equals(info.Question_NoCode)
                    || key.equals(info.Question_Code));
            assertEquals(100001, info.bookcode);
        }
        // The correct_numchoice area at (629, 140) also carries its example number, 2.
        assertEquals(2, database.searchDataLocal(629, 140).ExampleNo);
        // A point outside every area gives null, not an empty info.
        assertNull(database.searchDataLocal(400, 500));
    }

    @Test
    public void joinsTheWordsBetweenTwoTouchesInReadingOrder() {
        lib.searchTextSpaceEnable(true);
        // The later word is touched first, at (215, 140), yet the text runs from variable to
        // change in reading order, spaced while spaces are enabled.
        assertEquals("variable stores a value that the program can change", database.searchDataLocal(215, 140, 86, 120).text);
        lib.searchTextSpaceEnable(false);
        // With spaces off, the words from stores to value on one line are joined without spaces.
        assertEquals("storesavalue", database.searchDataLocal(130, 120, 200, 120).text);
        // If the second point hits no area, the range lookup gives null.
        assertNull(database.searchDataLocal(86, 120, 400, 500));
    }

    @Test
    public void readsLinedTextAndObjectRects() {
        lib.searchTextSpaceEnable(true);
        // getLinedText takes a page and the line's two ends; page 1 gives the words under the
        // line, and page 2 gives the empty string for the same line.
        assertEquals("stores a value", lib.getLinedText(1, 124, 121, 223, 127));
        assertEquals("", lib.getLinedText(2, 124, 121, 223, 127));
        // getObjectRect gives the bounds of the area at a point, and an empty Rect, not null,
        // where there is none.
        assertEquals(new Rect(191, 113, 229, 127), lib.getObjectRect(1, 208, 120));
        assertTrue(lib.getObjectRect(1, 400, 500).isEmpty());
    }

    @Test
    public void answersQuestionsAndKeepsIncorrectNotes() {
        // Q01's correct answer is 2, so "Q01 2" is correct and "Q01 3" is not.
        lib.searchOCRQuestion("Q01 2");
        assertTrue(lib.isCorrect());
        lib.searchOCRQuestion("Q01 3");
        assertFalse(lib.isCorrect());
        // An unknown code leaves searchDataInfo null, isCorrect false and sends NotFoundData
        // instead of a data event.
        lib.searchOCRQuestion("Q99");
        assertNull(lib.searchDataInfo);
        assertFalse(lib.isCorrect());                        // nothing found: not correct
        assertEquals(Arrays.asList(TUConfidenceLib.DataTypeQuestion, TUConfidenceLib.DataTypeQuestion), data);
        assertEquals(Arrays.asList(TUConfidenceLib.NotFoundData), errors);

        // getQuestion fills in the correct answer; the caller sets the selected answer and count
        // before saving.
        TUConfidenceLib.IncorrectNoteClass note = lib.getQuestion("Q01");
        assertEquals("2", note.CorrectAnswer);
        note.SelectedAnswer = "3";
        note.count = 1;
        ArrayList<TUConfidenceLib.IncorrectNoteClass> notes = new ArrayList<>();
        notes.add(note);
        lib.saveIncorrectNote(notes);

        // Reading back returns the one saved note with its name, selected answer and count.
        ArrayList<TUConfidenceLib.IncorrectNoteClass> loaded = lib.getIncorrectNote();
        assertEquals(1, loaded.size());
        assertEquals("Q01", loaded.get(0).Q_Name);
        assertEquals("3", loaded.get(0).SelectedAnswer);
        assertEquals(1, loaded.get(0).count);
    }
}
