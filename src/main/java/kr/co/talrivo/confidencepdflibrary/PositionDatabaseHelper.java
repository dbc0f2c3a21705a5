/*
 * Stores pen strokes in the PositionInfo table as one SQLite row per point, keyed by document name
 * and page, and rebuilds the strokes from those rows. Saving flattens each PenStroke into rows
 * that copy the stroke's pen attributes and mark its first point with isStart. Loading walks the
 * rows in cursor order and starts a new stroke at each isStart row. The shared instance comes from
 * getInstance, and most methods open and close the database themselves. Export writes the points
 * of one page to a text file on external storage.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

/**
 * A helper class for working with PositionDatabase.
 * SQLiteOpenHelper is designed to help you manage updates to the schema of your database. When you instantiate this class,
 * you must supply the database name and database version.
 **/
@SuppressWarnings("ResultOfMethodCallIgnored")
class PositionDatabaseHelper extends SQLiteOpenHelper {

    //  region Global Variables
    private static volatile PositionDatabaseHelper instance = null;
    private static String logTag = "PositionDBHelper";

    /**
     * Shared application object that supplies the debug flag, the toast and the view used below.
     */
    private LibraryApp app = LibraryApp.getInstance();

    private TUPDFLibrary library = null;

    // SQLite Create Table Command
    private String createTableSql = "CREATE TABLE PositionInfo(_id INTEGER PRIMARY KEY,dbname TEXT,page INTEGER,image TEXT,action INTEGER,date DATETIME,position_x INTEGER,position_y INTEGER,isStart INTEGER,pushValue TEXT, color INTEGER, penType INTEGER,penWidth INTEGER, linedText TEXT, path TEXT)";

    //  endregion

    /**
     * Getting Instance for multi thread
     *
     * @return instance
     */
    public static synchronized PositionDatabaseHelper getInstance(Context context, TUPDFLibrary mLibrary) {
        // The first call creates the instance with its context and library; later calls return
        // that instance and ignore their arguments.
        if (instance == null) {
            synchronized (TUView.class) {
                if (instance == null) {
                    instance = new PositionDatabaseHelper(context, mLibrary);
                }
            }
        }
        return instance;
    }

    // 생성자
    public PositionDatabaseHelper(Context context, TUPDFLibrary mLibrary) {
        // The database is at version 5, so a database created with a lower version goes through
        // onUpgrade when it is opened.
        super(context, "PDFPositionListManager", null, 5);

        library = mLibrary;
    }


    // 해당하는 위치에 위치정보가 있는지 체크
    private boolean hasPosition(String dbName, int pageIndex, float px, float py) {

        // Matches one exact point on a page; insertPositions uses it to skip points that continue
        // a stroke and are already stored.
        String query = "select * from PositionInfo where dbname = ? and page = ? and position_x = ? and position_y = ?";

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(dbName), String.valueOf(pageIndex), String.valueOf(px), String.valueOf(py)});

        boolean flag = cursor.getCount() != 0;

        cursor.close();

        return flag;
    }

    protected ArrayList<PenStroke> loadPositions(String dbname, int pageIndex) {

        if(app.debugEnabled) {
            Log.d(logTag,"Position List Getting Start Page: " + pageIndex);
        }

        ArrayList<PenStroke> list = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from PositionInfo where dbname = ?";
        String[] args = new String[]{String.valueOf(dbname)};
        // A pageIndex of 0 drops the page filter and returns every stroke of the document, which
        // loadAllPositions relies on.
        if(pageIndex != 0) {
            // 페이지가 0이면 전체를 갖고옴
            query = query + " and page = ?";
            args = new String[]{String.valueOf(dbname), String.valueOf(pageIndex)};
        }

        Cursor cursor = db.rawQuery(query,args);

        if(cursor != null) {
            if (cursor.getCount() != 0) {

                if(cursor.moveToFirst()) {

                    // These keep their values between rows, but each row sets all of them, because
                    // every column checked below exists in the table.
                    int positionX = 0;
                    int positionY = 0;
                    boolean isStart = false;
                    int pushValue = 0;
                    int color = 0;
                    byte penType = 0;
                    byte penWidth = 0;
                    int pdfPage = 0;
                    byte action = 0;
                    String imagePath = "";
                    String date = "";
                    String linedText = "";


                    do {
                        // Columns are matched by name, so this read does not depend on the column
                        // order in createTableSql.
                        for(int i=0; i<cursor.getColumnCount(); i++) {
                            if(cursor.getColumnName(i).equals("position_x")) {
                                positionX = cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("position_y")) {
                                positionY = cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("isStart")) {
                                // isStart is stored as an integer, so any nonzero value opens a
                                // stroke.
                                if(cursor.getInt(i) != 0) {
                                    isStart = true;
                                } else {
                                    isStart = false;
                                }
                            }
                            if(cursor.getColumnName(i).equals("pushValue")) {
                                pushValue = cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("color")) {
                                color = cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("penType")) {
                                penType = (byte) cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("penWidth")) {
                                penWidth = (byte)cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("action")) {
                                action = (byte)cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("date")) {
                                date = cursor.getString(i);
                            }
                            if(cursor.getColumnName(i).equals("page")) {
                                pdfPage = cursor.getInt(i);
                            }
                            if(cursor.getColumnName(i).equals("path")) {
                                imagePath = cursor.getString(i);
                            }
                            if(cursor.getColumnName(i).equals("linedText")) {
                                linedText = cursor.getString(i);
                            }
                        }

                        // A start row opens a new PenStroke with that row's pen attributes, and
                        // its point then goes into it; later rows add their points to the same
                        // stroke. Rows start A, B, start C give two strokes, [A, B] and [C].
                        if(isStart) {
                            PenStroke penList = new PenStroke();
                            penList.penType = (penType);
                            penList.penWidth = (penWidth);
                            penList.page = (pdfPage);
                            penList.color = (color);
                            penList.actionType = action;
                            penList.dateTime = (date);
                            penList.imagePath = (imagePath);
                            penList.linedText = (linedText);

                            list.add(penList);
                        }

                        list.get(list.size() - 1).points.add(new PositionPoint(positionX,positionY,isStart,pushValue,color));

                    }while(cursor.moveToNext());
                }
            }
            cursor.close();
        }

        // Closes the database opened above before the shared view is paused.
        db.close();

        // Every load calls pauseDrawing on the shared app.view, not on the library passed to
        // the constructor.
        app.view.pauseDrawing();

        if(app.debugEnabled) {
            Log.d(logTag,"Position List Getting Finish");
        }

        return list;
    }

    protected void deletePositionsByImage(String dbname, String originImage) {

        // dbName과 이미지이름을 기준으로 데이터를 삭제함
        String query = "delete from PositionInfo where dbname = ? and image = ?";

        // Removes only rows saved under this exact image name; rows saved through the two-argument
        // savePositions carry an empty image name.
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(query, new Object[]{String.valueOf(dbname), String.valueOf(originImage)});

        db.close();

    }

    // 배열 한번에 넣음
    protected void savePositions(ArrayList<PenStroke> positions, String dbname) {

        // An empty list returns without touching the database. Otherwise every stroke is saved
        // under the page of the first stroke, with an empty image name.
        if(positions.size() == 0) {
            return;
        }

        // insertPositions is called directly, not through execute, so the rows are written on the
        // calling thread before this method returns.
        new InsertPositionTask(dbname,"", positions.get(0).page).insertPositions(positions);
    }

    // 배열 한번에 넣음
    protected void savePositions(ArrayList<PenStroke> positions, String dbname, String originImage, int page) {

        if(positions.size() == 0) {
            return;
        }

        // The page and image name given here go into every row, whatever page each stroke holds.
        new InsertPositionTask(dbname,originImage, page).insertPositions(positions);
    }

    protected boolean deletePositions(String dbname) {

        // Removes every row of the document. Any exception is logged only when debugging is on and
        // is reported as false.
        try {
            String query = "delete from PositionInfo where dbname = ?";

            SQLiteDatabase db = getWritableDatabase();
            db.execSQL(query, new Object[]{String.valueOf(dbname)});

            db.close();
        } catch (Exception ex) {
            if(app.debugEnabled) {
                app.logDebug(ex.getMessage());
            }
            return false;
        }

        return true;
    }

    protected ArrayList<PenStroke> loadAllPositions(String dbname) {

        // Page 0 is the all-pages value in loadPositions, so a page stored as 0 cannot be loaded
        // on its own.
        return loadPositions(dbname,0);
    }

    protected void exportPositions(String dbname, int page) {

        if(app.debugEnabled) {
            Log.d(logTag, "Export Position List : " + dbname + "_" + page);
        }

        SQLiteDatabase db = getReadableDatabase();

        String query = "select * from PositionInfo where dbname = ? and page = ?";

        Cursor cursor = db.rawQuery(query,new String[]{String.valueOf(dbname), String.valueOf(page)});

        if(app.debugEnabled) {
            Log.d(logTag,"exportPositionList Count: " + cursor.getCount());
        }

        // Nothing is written when the page has no rows, and the else branch still closes the
        // cursor.
        if (cursor.getCount() != 0) {

            try {
                // Files go to a PDFDATA folder on external storage, named dbname_page.txt; dbname
                // doc and page 3 give PDFDATA/doc_3.txt.
                String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PDFDATA";
                File mFile = new File(dirPath);
                // 디렉토리 위치
                if (!mFile.exists()) {
                    mFile.mkdirs();
                }

                File saveFile = new File(mFile, dbname + "_" + page + ".txt"); // 저장할 파일 이름

                // createNewFile leaves an existing file in place, and the stream then overwrites
                // it from the start.
                saveFile.createNewFile(); // 폴더 내부에 실제 파일을 만들어주는 메서드
                FileOutputStream fos = new FileOutputStream(saveFile);

                OutputStreamWriter osw = new OutputStreamWriter(fos); // 파일 내부에 글을 쓰기 위해

                if (cursor.moveToFirst()) {
                    do {
                        // The indices follow the column order in createTableSql (6 position_x, 7
                        // position_y, 8 isStart, 9 pushValue), so reordering that statement
                        // changes this output. A line reads like 1,120,340,0.
                        String exportString = cursor.getString(8) + ",";        // isStart
                        exportString = exportString + cursor.getString(6) + "," + cursor.getString(7);      // position_x, position_y
                        exportString = exportString + "," + cursor.getString(9);        // pushValue
                        osw.append(exportString);
                        osw.append("\n");

                    } while (cursor.moveToNext());
                }

                osw.close();
                fos.close();

                app.showToast("exportPositionList Complete");

            } catch (Exception ex) {
                if(app.debugEnabled) {
                    Log.e(logTag, "exportPositionList: " + ex.getMessage());
                }
            } finally {

                // This runs after success and after failure, so the log line does not mean the
                // file was written.
                if(app.debugEnabled) {
                    Log.d(logTag,"exportPositionList Complete");
                }
                if(!cursor.isClosed()) {
                    cursor.close();
                }
            }
        } else {
            cursor.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Any database older than version 5 loses all stored positions, because the table is
        // dropped and created again empty.
        if(oldVersion < 5) {
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS PositionInfo");
            onCreate(sqLiteDatabase);
        }
    }

    /**
     * Writes rows for one document, image name and page. The shown callers call insertPositions
     * directly instead of running the task.
     */
    private class InsertPositionTask extends AsyncTask{

        private String dbName = "";
        private String imageName = "";
        private int page = 0;

        // constructor
        InsertPositionTask(String dbname, String originName, int pageIndex) {
            dbName = dbname;
            imageName = originName;
            page = pageIndex;
        }

        /**
         * Only the first list in the varargs array is read.
         */
        protected Void insertPositions(ArrayList<PenStroke>... positions) {
            SQLiteDatabase db = getWritableDatabase();

            for(int k = 0; k<positions[0].size(); k++) {

                for(int i=0; i<positions[0].get(k).points.size(); i++) {

                    // A point that continues a stroke is skipped if any row already has the same
                    // dbname, page and coordinates, including rows written earlier in this same
                    // call. A start point is always kept, as it opens its stroke on load.
                    if(positions[0].get(k).points.get(i).startsStroke || !hasPosition(dbName,page,positions[0].get(k).points.get(i).x,positions[0].get(k).points.get(i).y)) {
                        // Each row copies the stroke's type, date, image path and lined text next
                        // to the point's own values, so loadPositions can rebuild the stroke from
                        // its start row.
                        ContentValues values = new ContentValues();

                        values.put("dbname", dbName);
                        values.put("image",imageName);
                        values.put("page",page);
                        values.put("action",positions[0].get(k).penType);
                        values.put("date",positions[0].get(k).dateTime);
                        values.put("path",positions[0].get(k).imagePath);
                        values.put("linedText", positions[0].get(k).linedText);
                        values.put("position_x",positions[0].get(k).points.get(i).x);
                        values.put("position_y",positions[0].get(k).points.get(i).y);
                        // ContentValues stores the boolean as 1 or 0, which loadPositions reads
                        // back as a nonzero check.
                        values.put("isStart",positions[0].get(k).points.get(i).startsStroke);
                        values.put("pushValue", positions[0].get(k).points.get(i).pushValue);
                        values.put("color", positions[0].get(k).points.get(i).color);
                        values.put("penType", positions[0].get(k).penType);
                        values.put("penWidth", positions[0].get(k).penWidth);

                        db.insert("PositionInfo", null, values);

                    }
                }
            }

            db.close();

            if(app.debugEnabled) {
                Log.d(logTag,"Position List Input Finish");
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // AsyncTask calls this when the task is executed; the parameter array is cast to
            // stroke lists and passed through.
            return insertPositions((ArrayList<PenStroke>[]) params);
        }
    }
}
