package kr.co.talrivo.confidencelibrary;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * The book database: one SQLite file per book, selected by selectBookDB and kept open until the
 * next selection. Coordinates are the pen's (book units, PDF points x 1.0403588 across and
 * x 1.0262009 down), counted over the whole book: page n sits at x from PageWidth * ((n - 1) %
 * PageCount) and y from PageHeight * ((n - 1) / PageCount), so that page = 1 + x / PageWidth +
 * (y / PageHeight) * PageCount as LibraryApp computes it. An area holds the points with
 * x1 <= x <= x2 and y1 <= y <= y2; word areas are numbered (id) in reading order.
 * <pre>
 *     CREATE TABLE book (
 *         bookCode INTEGER NOT NULL,
 *         bookTitle TEXT NOT NULL,
 *         PageWidth INTEGER NOT NULL,
 *         PageHeight INTEGER NOT NULL,
 *         PageCount INTEGER NOT NULL,
 *         OriginPageWidth INTEGER NOT NULL,
 *         OriginPageHeight INTEGER NOT NULL,
 *         ViewX INTEGER NOT NULL DEFAULT 0,
 *         ViewY INTEGER NOT NULL DEFAULT 0,
 *         ViewWidth INTEGER NOT NULL DEFAULT 0,
 *         ViewHeight INTEGER NOT NULL DEFAULT 0,
 *         site_url TEXT NOT NULL DEFAULT '',
 *         ImageUrl TEXT NOT NULL DEFAULT '',
 *         DicUrl TEXT NOT NULL DEFAULT '',
 *         LectureUrl TEXT NOT NULL DEFAULT '',
 *         AudioUrl TEXT NOT NULL DEFAULT '',
 *         VideoUrl TEXT NOT NULL DEFAULT ''
 *     );
 *     CREATE TABLE area (
 *         id INTEGER PRIMARY KEY,
 *         page INTEGER NOT NULL,
 *         x1 INTEGER NOT NULL,
 *         y1 INTEGER NOT NULL,
 *         x2 INTEGER NOT NULL,
 *         y2 INTEGER NOT NULL,
 *         type TEXT NOT NULL,
 *         text TEXT NOT NULL DEFAULT '',
 *         Question_Group TEXT NOT NULL DEFAULT '',
 *         Question_Code TEXT NOT NULL DEFAULT '',
 *         Question_NoCode TEXT NOT NULL DEFAULT '',
 *         TextBookCode TEXT NOT NULL DEFAULT '',
 *         ContentCode TEXT NOT NULL DEFAULT '',
 *         VODIndex TEXT NOT NULL DEFAULT '',
 *         Correct_No INTEGER NOT NULL DEFAULT 0,
 *         ExampleNo INTEGER NOT NULL DEFAULT 0,
 *         url_path TEXT NOT NULL DEFAULT '',
 *         filename TEXT NOT NULL DEFAULT ''
 *     );
 *     CREATE TABLE question (
 *         Q_Name TEXT PRIMARY KEY,
 *         Title TEXT NOT NULL DEFAULT '',
 *         QuestionNumber TEXT NOT NULL DEFAULT '',
 *         QuestionText TEXT NOT NULL DEFAULT '',
 *         CorrectAnswer TEXT NOT NULL DEFAULT '',
 *         BodyText TEXT NOT NULL DEFAULT '',
 *         ExplainText TEXT NOT NULL DEFAULT '',
 *         QuestionTextImage TEXT NOT NULL DEFAULT '',
 *         BodyTextImage TEXT NOT NULL DEFAULT '',
 *         ExplainTextImage TEXT NOT NULL DEFAULT '',
 *         AnswerText1 TEXT NOT NULL DEFAULT '',
 *         AnswerText2 TEXT NOT NULL DEFAULT '',
 *         AnswerText3 TEXT NOT NULL DEFAULT '',
 *         AnswerText4 TEXT NOT NULL DEFAULT '',
 *         AnswerText5 TEXT NOT NULL DEFAULT ''
 *     );
 *     CREATE TABLE incorrect_note (
 *         count INTEGER NOT NULL DEFAULT 0,
 *         Q_Name TEXT NOT NULL DEFAULT '',
 *         Title TEXT NOT NULL DEFAULT '',
 *         QuestionNumber TEXT NOT NULL DEFAULT '',
 *         QuestionText TEXT NOT NULL DEFAULT '',
 *         SelectedAnswer TEXT NOT NULL DEFAULT '',
 *         CorrectAnswer TEXT NOT NULL DEFAULT '',
 *         BodyText TEXT NOT NULL DEFAULT '',
 *         ExplainText TEXT NOT NULL DEFAULT '',
 *         QuestionTextImage TEXT NOT NULL DEFAULT '',
 *         BodyTextImage TEXT NOT NULL DEFAULT '',
 *         ExplainTextImage TEXT NOT NULL DEFAULT '',
 *         AnswerText1 TEXT NOT NULL DEFAULT '',
 *         AnswerText2 TEXT NOT NULL DEFAULT '',
 *         AnswerText3 TEXT NOT NULL DEFAULT '',
 *         AnswerText4 TEXT NOT NULL DEFAULT '',
 *         AnswerText5 TEXT NOT NULL DEFAULT ''
 *     );
 * </pre>
 */
class LibraryDatabaseManagerCore {
    private static LibraryApp app = null;

    private volatile static LibraryDatabaseManagerCore instance = null;

    private static String TAG = LibraryDatabaseManagerCore.class.getSimpleName();

    /**
     * Base address of the server; LibraryApp sets it to the one that answers.
     */
    protected static String serverUrl = "";

    private SQLiteDatabase bookDB = null;
    private int bookCode = -1;

    protected static class BookItemClass {
    }

    protected static class TestResult {
    }

    protected static class ReviewItemClass {
    }

    private LibraryDatabaseManagerCore(LibraryApp App) {
        app = App;
    }

    protected static LibraryDatabaseManagerCore getInstance(LibraryApp App) {
        if (instance == null) {
            synchronized (LibraryDatabaseManagerCore.class) {
                if (instance == null) {
                    instance = new LibraryDatabaseManagerCore(App);
                }
            }
        }

        return instance;
    }

    /**
     * Opens the book file, fills TUConfidenceLib.bookInfo from its book row and sends the
     * select-book event. A missing file, or one that is not a book database, reports
     * NotFoundDBFile (-7) and leaves the current book selected.
     */
    protected void selectBookDB(String strBookDB) {
        if (!new File(strBookDB).exists()) {
            app.postErrorEvent(TUConfidenceLib.NotFoundDBFile);
            return;
        }

        SQLiteDatabase db = null;
        TUConfidenceLib.BookInfo bookInfo = new TUConfidenceLib.BookInfo();
        try {
            // A file found corrupt is left as it is: the default error handler would delete it.
            db = SQLiteDatabase.openDatabase(strBookDB, null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS, corrupt -> { });
            Cursor cursor = db.rawQuery("SELECT * FROM book LIMIT 1", null);
            if (!cursor.moveToFirst()) {
                cursor.close();
                throw new SQLiteException("no book row in " + strBookDB);
            }
            bookInfo.bookCode = cursor.getInt(cursor.getColumnIndexOrThrow("bookCode"));
            bookInfo.bookTitle = cursor.getString(cursor.getColumnIndexOrThrow("bookTitle"));
            bookInfo.PageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("PageWidth"));
            bookInfo.PageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("PageHeight"));
            bookInfo.PageCount = cursor.getInt(cursor.getColumnIndexOrThrow("PageCount"));
            bookInfo.OriginPageWidth = cursor.getInt(cursor.getColumnIndexOrThrow("OriginPageWidth"));
            bookInfo.OriginPageHeight = cursor.getInt(cursor.getColumnIndexOrThrow("OriginPageHeight"));
            bookInfo.ViewX = cursor.getInt(cursor.getColumnIndexOrThrow("ViewX"));
            bookInfo.ViewY = cursor.getInt(cursor.getColumnIndexOrThrow("ViewY"));
            bookInfo.ViewWidth = cursor.getInt(cursor.getColumnIndexOrThrow("ViewWidth"));
            bookInfo.ViewHeight = cursor.getInt(cursor.getColumnIndexOrThrow("ViewHeight"));
            bookInfo.site_url = cursor.getString(cursor.getColumnIndexOrThrow("site_url"));
            bookInfo.ImageUrl = cursor.getString(cursor.getColumnIndexOrThrow("ImageUrl"));
            bookInfo.DicUrl = cursor.getString(cursor.getColumnIndexOrThrow("DicUrl"));
            bookInfo.LectureUrl = cursor.getString(cursor.getColumnIndexOrThrow("LectureUrl"));
            bookInfo.AudioUrl = cursor.getString(cursor.getColumnIndexOrThrow("AudioUrl"));
            bookInfo.VideoUrl = cursor.getString(cursor.getColumnIndexOrThrow("VideoUrl"));
            cursor.close();
        } catch (SQLiteException e) {
            if (app.debug) Log.d(TAG, "selectBookDB " + strBookDB + ": " + e.getMessage());
            if (db != null) db.close();
            app.postErrorEvent(TUConfidenceLib.NotFoundDBFile);
            return;
        }

        if (bookDB != null) bookDB.close();
        bookDB = db;
        bookCode = bookInfo.bookCode;
        TUConfidenceLib.getInstance().bookInfo = bookInfo;
        if (app.debug) Log.d(TAG, "selectBookDB " + bookInfo.bookTitle + " (" + bookCode + ")");
        app.sendSelectBookEvent();
    }

    /**
     * The code area under one pen touch, or null where no area holds the point (or no book is
     * selected). Where areas nest, the smallest one wins.
     */
    protected TUConfidenceLib.SearchDataInfo searchDataLocal(int nX, int nY) {
        if (bookDB == null) return null;

        TUConfidenceLib.SearchDataInfo searchDataInfo = null;
        Cursor cursor = bookDB.rawQuery("SELECT * FROM area WHERE x1 <= ? AND x2 >= ? AND y1 <= ? AND y2 >= ?"
                + " ORDER BY (x2 - x1) * (y2 - y1) LIMIT 1", args(nX, nX, nY, nY));
        if (cursor.moveToFirst()) {
            searchDataInfo = readArea(cursor);
        }
        cursor.close();
        return searchDataInfo;
    }

    /**
     * The words from the one under the first touch to the one under the second, in reading
     * order, as one word area whose text joins theirs. Null unless both touches lie on words.
     */
    protected TUConfidenceLib.SearchDataInfo searchDataLocal(int nX, int nY, int nX2, int nY2) {
        if (bookDB == null) return null;

        int firstId = wordIdAt(nX, nY);
        int lastId = wordIdAt(nX2, nY2);
        if (firstId < 0 || lastId < 0) return null;

        TUConfidenceLib.SearchDataInfo searchDataInfo = null;
        Cursor cursor = bookDB.rawQuery("SELECT * FROM area WHERE type = 'word' AND id BETWEEN ? AND ? ORDER BY id",
                args(Math.min(firstId, lastId), Math.max(firstId, lastId)));
        if (cursor.moveToFirst()) {
            searchDataInfo = readArea(cursor);
            searchDataInfo.text = joinWords(cursor);
        }
        cursor.close();
        return searchDataInfo;
    }

    /**
     * Server form of the touch search; the lookup is the one in the selected book.
     */
    protected TUConfidenceLib.SearchDataInfo searchData(int nBookCode, String strLoginID, int nX, int nY) {
        return searchDataLocal(nX, nY);
    }

    /**
     * Server form of the two-touch search; the lookup is the one in the selected book.
     */
    protected TUConfidenceLib.SearchDataInfo searchData(int nBookCode, String strLoginID, int nX, int nY, int nX2, int nY2, String strOption, boolean bOption) {
        return searchDataLocal(nX, nY, nX2, nY2);
    }

    /**
     * The rect (pen coordinates) of the word under a point of the page, empty where none.
     */
    protected Rect getObjectRect(int nPage, int nX, int nY) {
        Rect rect = new Rect();
        if (bookDB == null) return rect;

        Cursor cursor = bookDB.rawQuery("SELECT x1, y1, x2, y2 FROM area WHERE type = 'word' AND page = ?"
                + " AND x1 <= ? AND x2 >= ? AND y1 <= ? AND y2 >= ? LIMIT 1", args(nPage, nX, nX, nY, nY));
        if (cursor.moveToFirst()) {
            rect.set(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
        }
        cursor.close();
        return rect;
    }

    /**
     * The text of the words of the page that a line from (nX, nY) to (nX2, nY2) crosses, in
     * reading order; "" where none.
     */
    protected String getLinedText(int nPage, int nX, int nY, int nX2, int nY2) {
        if (bookDB == null) return "";

        Cursor cursor = bookDB.rawQuery("SELECT * FROM area WHERE type = 'word' AND page = ?"
                + " AND x1 <= ? AND x2 >= ? AND y1 <= ? AND y2 >= ? ORDER BY id",
                args(nPage, Math.max(nX, nX2), Math.min(nX, nX2), Math.max(nY, nY2), Math.min(nY, nY2)));
        String text = cursor.moveToFirst() ? joinWords(cursor) : "";
        cursor.close();
        return text;
    }

    /**
     * strCode is a question's code (Question_NoCode), optionally followed by a space and the
     * answer given. The result is that question's question_no area, with IsCorrect set when the
     * answer is its Correct_No; null where the book has no such question.
     */
    protected TUConfidenceLib.SearchDataInfo searchQuestion(String strCode) {
        if (bookDB == null) return null;

        String[] parts = strCode.trim().split(" ", 2);
        TUConfidenceLib.SearchDataInfo searchDataInfo = null;
        Cursor cursor = bookDB.rawQuery("SELECT * FROM area WHERE type = 'question_no' AND Question_NoCode = ? LIMIT 1",
                new String[]{parts[0]});
        if (cursor.moveToFirst()) {
            searchDataInfo = readArea(cursor);
            searchDataInfo.IsCorrect = parts.length > 1 && parts[1].trim().equals(String.valueOf(searchDataInfo.Correct_No));
        }
        cursor.close();
        return searchDataInfo;
    }

    /**
     * The question named strQName, as a note with no answer selected yet; null where none.
     */
    protected TUConfidenceLib.IncorrectNoteClass getQuestion(String strQName) {
        if (bookDB == null) return null;

        TUConfidenceLib.IncorrectNoteClass note = null;
        Cursor cursor = bookDB.rawQuery("SELECT * FROM question WHERE Q_Name = ?", new String[]{strQName});
        if (cursor.moveToFirst()) {
            note = readNote(cursor);
        }
        cursor.close();
        return note;
    }

    /**
     * Stores the list as the selected book's incorrect notes, in place of those stored before.
     */
    protected void saveIncorrectNote(ArrayList<TUConfidenceLib.IncorrectNoteClass> incorrectdata) {
        if (bookDB == null) return;

        bookDB.beginTransaction();
        try {
            bookDB.delete("incorrect_note", null, null);
            for (TUConfidenceLib.IncorrectNoteClass note : incorrectdata) {
                bookDB.execSQL("INSERT INTO incorrect_note (count, Q_Name, Title, QuestionNumber, QuestionText, SelectedAnswer,"
                        + " CorrectAnswer, BodyText, ExplainText, QuestionTextImage, BodyTextImage, ExplainTextImage,"
                        + " AnswerText1, AnswerText2, AnswerText3, AnswerText4, AnswerText5)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{
                        note.count, note.Q_Name, note.Title, note.QuestionNumber, note.QuestionText, note.SelectedAnswer,
                        note.CorrectAnswer, note.BodyText, note.ExplainText, note.QuestionTextImage, note.BodyTextImage, note.ExplainTextImage,
                        note.AnswerText1, note.AnswerText2, note.AnswerText3, note.AnswerText4, note.AnswerText5});
            }
            bookDB.setTransactionSuccessful();
        } finally {
            bookDB.endTransaction();
        }
    }

    /**
     * The selected book's incorrect notes in the order they were saved; empty when none.
     */
    protected ArrayList<TUConfidenceLib.IncorrectNoteClass> loadIncorrectNote() {
        ArrayList<TUConfidenceLib.IncorrectNoteClass> list = new ArrayList<>();
        if (bookDB == null) return list;

        Cursor cursor = bookDB.rawQuery("SELECT * FROM incorrect_note ORDER BY rowid", null);
        while (cursor.moveToNext()) {
            TUConfidenceLib.IncorrectNoteClass note = readNote(cursor);
            note.count = cursor.getInt(cursor.getColumnIndexOrThrow("count"));
            note.SelectedAnswer = cursor.getString(cursor.getColumnIndexOrThrow("SelectedAnswer"));
            list.add(note);
        }
        cursor.close();
        return list;
    }

    private int wordIdAt(int nX, int nY) {
        int id = -1;
        Cursor cursor = bookDB.rawQuery("SELECT id FROM area WHERE type = 'word'"
                + " AND x1 <= ? AND x2 >= ? AND y1 <= ? AND y2 >= ? LIMIT 1", args(nX, nX, nY, nY));
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Joins the text of the cursor's rows from the current one on, with a space between words
     * while LibraryApp.searchTextSpace is set.
     */
    private String joinWords(Cursor cursor) {
        StringBuilder text = new StringBuilder();
        int column = cursor.getColumnIndexOrThrow("text");
        do {
            if (text.length() > 0 && app.searchTextSpace) text.append(' ');
            text.append(cursor.getString(column));
        } while (cursor.moveToNext());
        return text.toString();
    }

    private TUConfidenceLib.SearchDataInfo readArea(Cursor cursor) {
        TUConfidenceLib.SearchDataInfo searchDataInfo = new TUConfidenceLib.SearchDataInfo();
        searchDataInfo.bookcode = bookCode;
        searchDataInfo.page = cursor.getInt(cursor.getColumnIndexOrThrow("page"));
        searchDataInfo.type = cursor.getString(cursor.getColumnIndexOrThrow("type"));
        searchDataInfo.text = cursor.getString(cursor.getColumnIndexOrThrow("text"));
        searchDataInfo.Question_Group = cursor.getString(cursor.getColumnIndexOrThrow("Question_Group"));
        searchDataInfo.Question_Code = cursor.getString(cursor.getColumnIndexOrThrow("Question_Code"));
        searchDataInfo.Question_NoCode = cursor.getString(cursor.getColumnIndexOrThrow("Question_NoCode"));
        searchDataInfo.TextBookCode = cursor.getString(cursor.getColumnIndexOrThrow("TextBookCode"));
        searchDataInfo.ContentCode = cursor.getString(cursor.getColumnIndexOrThrow("ContentCode"));
        searchDataInfo.VODIndex = cursor.getString(cursor.getColumnIndexOrThrow("VODIndex"));
        searchDataInfo.Correct_No = cursor.getInt(cursor.getColumnIndexOrThrow("Correct_No"));
        searchDataInfo.ExampleNo = cursor.getInt(cursor.getColumnIndexOrThrow("ExampleNo"));
        searchDataInfo.url_path = cursor.getString(cursor.getColumnIndexOrThrow("url_path"));
        searchDataInfo.filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
        return searchDataInfo;
    }

    /**
     * Reads the columns that the question and incorrect_note tables share.
     */
    private TUConfidenceLib.IncorrectNoteClass readNote(Cursor cursor) {
        TUConfidenceLib.IncorrectNoteClass note = new TUConfidenceLib.IncorrectNoteClass();
        note.Q_Name = cursor.getString(cursor.getColumnIndexOrThrow("Q_Name"));
        note.Title = cursor.getString(cursor.getColumnIndexOrThrow("Title"));
        note.QuestionNumber = cursor.getString(cursor.getColumnIndexOrThrow("QuestionNumber"));
        note.QuestionText = cursor.getString(cursor.getColumnIndexOrThrow("QuestionText"));
        note.CorrectAnswer = cursor.getString(cursor.getColumnIndexOrThrow("CorrectAnswer"));
        note.BodyText = cursor.getString(cursor.getColumnIndexOrThrow("BodyText"));
        note.ExplainText = cursor.getString(cursor.getColumnIndexOrThrow("ExplainText"));
        note.QuestionTextImage = cursor.getString(cursor.getColumnIndexOrThrow("QuestionTextImage"));
        note.BodyTextImage = cursor.getString(cursor.getColumnIndexOrThrow("BodyTextImage"));
        note.ExplainTextImage = cursor.getString(cursor.getColumnIndexOrThrow("ExplainTextImage"));
        note.AnswerText1 = cursor.getString(cursor.getColumnIndexOrThrow("AnswerText1"));
        note.AnswerText2 = cursor.getString(cursor.getColumnIndexOrThrow("AnswerText2"));
        note.AnswerText3 = cursor.getString(cursor.getColumnIndexOrThrow("AnswerText3"));
        note.AnswerText4 = cursor.getString(cursor.getColumnIndexOrThrow("AnswerText4"));
        note.AnswerText5 = cursor.getString(cursor.getColumnIndexOrThrow("AnswerText5"));
        return note;
    }

    private static String[] args(int... values) {
        String[] strings = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            strings[i] = String.valueOf(values[i]);
        }
        return strings;
    }
}
