/*
 * Records microphone audio, a PNG snapshot of the current page and the pen points drawn meanwhile
 * into a .pv file, and replays such a file by playing the audio while adding the pen points back
 * to the shared stroke list. A single instance comes from getInstance. startRecording and
 * startPlaying each launch a background task, while stopRecording and stopPlaying only clear the
 * volatile flag that the task's loop polls. While the header flag is non-negative, both tasks
 * place one 22-byte pen record before every 32nd 16-bit value, so writer and reader must keep the
 * same cadence. Both tasks share the sampleCounter, currentBitmap and recordFile fields, and each
 * run resets or replaces them.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Records and plays back .pv files: microphone audio stored together with the
 * page image and the pen points drawn while recording.
 */
class PvAudioManager {
    /**
     * Created once by getInstance, which keeps the library passed on the first call.
     */
    private static volatile PvAudioManager instance = null;
    private static String TAG = PvAudioManager.class.getSimpleName();
    RecordTask recordTask;
    PlayTask playTask;
    final int channels = 2;
    /**
     * Written by the stop methods on the caller's thread and polled by the background loops, hence
     * volatile.
     */
    volatile boolean bIsRecording = false;
    volatile boolean bIsPlaying = false;

    private LibraryApp app = LibraryApp.getInstance();
    /**
     * Used for both AudioRecord and AudioTrack, so a file plays back at the rate it was recorded;
     * the rate itself is not stored in the file.
     */
    int sampleRate = 11025;
    int bufferSize = 2 * sampleRate;

    int audioConfig = AudioFormat.CHANNEL_IN_STEREO;
    /**
     * Bytes per stereo 16-bit frame (2 channels × 2 bytes); playback divides its byte buffer size
     * by it to size its short buffer.
     */
    int sampleSize = 4;
    int audioFormat = AudioFormat.ENCODING_PCM_16BIT;


    /**
     * Replaced by each recording run and read by playback when it is given an empty path, so an
     * empty-path play replays the most recent recording.
     */
    File recordFile;
    File mediaDir = new File(Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/TALRIVO/");
    private TUPDFLibrary pdfLibrary;



    private Bitmap currentBitmap = null;           // latest decoded page bitmap
    private Bitmap spareBitmap = null;
    private int spareInt = 0;
    private byte[] pngBytes = null;              // compressed snapshot of the active page
    private int pngLength = 0;             // size of pngBytes

    /**
     * Written as the first int of every file; pen records are interleaved only while it is
     * non-negative, and playback reads the same value back to decide whether to expect them.
     */
    private int headerIndex = 0;
    private byte[] temp = new byte[32];
    private int sampleCounter = 0;              // counts samples; every 32nd one carries a pen record
    private boolean keepImage = false;

    /**
     * Creates the TALRIVO folder under external storage so recordings can be written there.
     */
    private PvAudioManager(TUPDFLibrary library) {
        if (!mediaDir.exists()) {
            mediaDir.mkdirs();
        }

        this.pdfLibrary = library;
    }

    /**
     * Later calls return the existing instance and ignore their argument.
     */
    protected static synchronized PvAudioManager getInstance(TUPDFLibrary library) {
        if (instance == null) {
            synchronized (PvAudioManager.class) {
                if (instance == null)
                    instance = new PvAudioManager(library);
            }
        }

        return instance;
    }

    /**
     * Compresses a rendered page Bitmap into PNG bytes so it can be stored in
     * the header of a recording.
     */
    private byte[] toPngBytes(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Only clears the flag; the play loop sees it at its next check, and that task's finally block
     * stops the audio and restores the page.
     */
    protected void stopPlaying() {
        bIsPlaying = false;
        app.setStatus(TUPDFLibrary.status_playEndPV);
    }

    /**
     * Status becomes status_recordPV here, and becomes status_recordingPV only once the recorder
     * has started in the background task.
     */
    protected void startRecording(String namePrefix) {
        Log.d(TAG, "record");
        app.setStatus(TUPDFLibrary.status_recordPV);

        // The view's decoder factory and image URI are captured now, so the snapshot is of the
        // page shown when recording starts.
        recordTask = new RecordTask(app.context, app.view.bitmapDecoderFactory, app.view.imageUri);
        recordTask.execute(namePrefix);
    }

    /**
     * keep is stored before the task starts because the task reads it in its finally block; an
     * empty path replays recordFile.
     */
    protected void startPlaying(String path, boolean keep) {
        Log.d(TAG, "PV play");
        keepImage = keep;
        app.setStatus(TUPDFLibrary.status_playingPV);
        playTask = new PlayTask();
        playTask.execute(path);
    }

    /**
     * Clearing the flag ends the record loop after the current read buffer has been written; the
     * task then closes the file and releases the recorder.
     */
    protected void stopRecording() {
        app.setStatus(TUPDFLibrary.status_normal);
        bIsRecording = false;
    }

    /**
     * AsyncTask that records the microphone into a new .pv file.
     *
     * <p><b>File layout:</b>
     * {@code [headerIndex] [pngLength] [pngBytes]} followed by 16-bit samples.
     * Before every 32nd sample a pen record (x, y, isStart, width, color, tool,
     * toolinfo) is written; when there is no pending stroke, x is -1 and the rest is zeros.
     */
    private class RecordTask extends AsyncTask<String, Void, Void> {
        /**
         * Weak references let the context and factory be collected while the task runs; if the
         * factory is gone, no new page image is decoded.
         */
        private final WeakReference<android.content.Context> contextRef;
        private final WeakReference<DecoderFactory<? extends ImageDecoder>> factoryRef;
        private final Uri uri;
        private Bitmap decodedBitmap;

        RecordTask(android.content.Context ctx, DecoderFactory<? extends ImageDecoder> d, Uri u) {
            contextRef = new WeakReference<>(ctx);
            factoryRef = new WeakReference<>(d);
            uri = u;
        }

        @Override
        protected Void doInBackground(String... params) {
            bIsRecording = true;
            sampleCounter = 0;
            AudioRecord recorder = null;
            DataOutputStream dos = null;
            try {
                String page = uri.toString();
                android.content.Context context = contextRef.get();
                DecoderFactory<? extends ImageDecoder> d = factoryRef.get();
                if (d != null) {
                    ImageDecoder decoder = d.make();
                    // The decoded page is compressed to PNG so its bytes and length can go into
                    // the file header.
                    decodedBitmap = decoder.decode(context, uri);
                    currentBitmap = decodedBitmap;
                    pngBytes = toPngBytes(currentBitmap);
                    pngLength = pngBytes.length;
                }

                // Only the last parameter survives the loop, with an underscore appended: for
                // params {"a", "b"} the prefix is "b_", and with no params it is empty.
                String namePrefix = "";
                for (int i = 0; i < params.length; i++) {
                    namePrefix = params[i]+"_";
                }
                // The millisecond timestamp keeps file names distinct between runs that use the
                // same prefix.
                recordFile = new File(Environment.getExternalStorageDirectory()
                        .getAbsolutePath() + "/TALRIVO/" + namePrefix + System.currentTimeMillis() + ".pv");

                dos = new DataOutputStream(
                        new BufferedOutputStream(new FileOutputStream(recordFile)));

                // This local byte count shadows the bufferSize field and sizes both the recorder
                // and the short buffer.
                int bufferSize = AudioRecord.getMinBufferSize(sampleRate,
                        audioConfig, audioFormat);

                if (app.debugEnabled) {
                    Log.d(TAG, "Recording File: " + recordFile + ", bufferSize: " + bufferSize);
                }

                // The header is two ints followed by pngLength bytes of PNG; playback reads
                // exactly this order before any audio.
                dos.writeInt(headerIndex);
                dos.writeInt(pngLength);
                dos.write(pngBytes);
                // Cleared once the PNG bytes are written; the decoded bitmap is still held in
                // decodedBitmap.
                currentBitmap = null;

                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
                        sampleRate, audioConfig, audioFormat, bufferSize);

                short[] buffer = new short[bufferSize];

                recorder.startRecording();
                Log.d(TAG, "RecordAudio Start");
                app.setStatus(TUPDFLibrary.status_recordingPV);
                int temp_x = 0;
                int temp_y = 0;
                // strkIdx and posIdx remember which stroke and which point were last written, so
                // each pen record moves along the newest stroke one point at a time.
                int strkIdx = -1;
                int posIdx = -1;
                // Every 32nd sample is preceded by the current pen point so
                // playback can redraw the strokes in step with the audio.
                while (bIsRecording) {
                    int bufferReadSize = recorder.read(buffer, 0,
                            bufferSize);
                    for (int i = 0; i < bufferReadSize; i++) {
                        // In stereo the shorts are interleaved left and right values, so the
                        // counter counts shorts, not frames. Each group of 32 shorts costs 22
                        // bytes of pen record plus 64 bytes of audio.
                        if (sampleCounter % 32 == 0 && headerIndex >= 0) {

                            int currentStroke = (LibraryApp.strokes.size() - 1);
                            int pointIdx;
                            if (currentStroke >= 0) {
                                // When a different stroke becomes the newest, writing restarts at
                                // its first point.
                                if (strkIdx != currentStroke){
                                    pointIdx = 0;
                                    posIdx = pointIdx;
                                } else {
                                    int index = LibraryApp.strokes.get(currentStroke).points.size() - 1;

                                    // Steps one point forward but never past the last one. With 5
                                    // points and posIdx 2, this writes point 3 and stores 3, then
                                    // writes point 4 on each later record while posIdx stays 3,
                                    // and moves on once the stroke grows. With no points, index is
                                    // -1 and a no-point record is written.
                                    pointIdx = posIdx + 1;
                                    if (pointIdx >= index) {
                                        pointIdx = index;
                                    } else {
                                        posIdx = pointIdx;
                                    }
                                }
                                strkIdx = currentStroke;
                            } else {
                                // No pending stroke, so a "no point" record (x = -1) is written.
                                // Playback drops records with x < 0.
                                pointIdx = -1;
                            }


                            if (pointIdx == -1) {
                                dos.writeInt(-1); // x
                                dos.writeInt(0); // y
                                dos.writeInt(0); // isStart
                                dos.writeInt(0); // width
                                dos.writeInt(0); // color
                                dos.writeByte(0); // tool
                                dos.writeByte(0); // toolinfo
                            } else {


                                // The record is 5 ints and 2 bytes (22 bytes) in the same field
                                // order as the no-point record, with isStart stored as 1 or 0;
                                // playback reads every record in this layout.
                                int x = (int) LibraryApp.strokes.get(currentStroke).points
                                        .get(pointIdx).x; // x
                                int y = (int) LibraryApp.strokes.get(currentStroke).points
                                        .get(pointIdx).y; // y
                                boolean isStart = LibraryApp.strokes.get(currentStroke).points
                                        .get(pointIdx).startsStroke; // isStart
                                int width = LibraryApp.strokes.get(currentStroke).points
                                        .get(pointIdx).pushValue; // width
                                int color = LibraryApp.strokes.get(currentStroke).points
                                        .get(pointIdx).color; // color
                                byte tool = LibraryApp.strokes.get(currentStroke).tool; // tool
                                byte toolinfo = LibraryApp.strokes.get(currentStroke).toolInfo;// toolinfo

                                dos.writeInt(x); // x
                                dos.writeInt(y); // y
                                if (isStart) {
                                    dos.writeInt(1); // isStart
                                } else {
                                    dos.writeInt(0); // isStart
                                }
                                dos.writeInt(width); // width
                                dos.writeInt(color); // color
                                dos.writeByte(tool); // tool
                                dos.writeByte(toolinfo);
                                // temp_x and temp_y only limit debug logging to points whose
                                // position changed; every record is still written.
                                if (temp_x != x || temp_y != y){
                                    if (app.debugEnabled) {
                                        Log.d(TAG, "PosX: " + x + ", PosY: " + y + ", isStart: " + isStart);
                                    }
                                    temp_x = x;
                                    temp_y = y;
                                }

                            }
                        }
                        // Each audio value is written after any pen record due at its position, so
                        // a reader must take the record first.
                        dos.writeShort(buffer[i]);
                        sampleCounter++;
                    }

                }

                // Reached only after the flag is cleared; closing the stream flushes the buffered
                // output to the file.
                recorder.stop();
                dos.close();

            } catch (Throwable t) {
                // On any failure the file is closed with what was already written, and the
                // recorder is still released and the status reset below.
                if (app.debugEnabled) Log.e("TUAudioRecord",
                        "Recording Failed: " + t.getMessage());
                try { if (dos != null) dos.close(); } catch (IOException e) { }
            }
            if (recorder != null) recorder.release();
            app.setStatus(TUPDFLibrary.status_normal);
            return null;
        }



        @Override
        protected void onPostExecute(Void v) {
        }
    }

    /**
     * AsyncTask that replays a .pv file (or the last recording when the path
     * is empty). The stored page image is shown, pen points are added back to
     * the stroke list as the audio plays, and unless {@code keepImage} is set
     * the working page image is restored when playback ends.
     */
    private class PlayTask extends AsyncTask<String, Void, Void> {
        protected Void doInBackground(String... params) {
            Log.d(TAG, "PV PlayAudio");
            bIsPlaying = true;
            // getMinBufferSize returns bytes; dividing by sampleSize gives the short buffer
            // length, so 4096 bytes gives 1024 shorts per write.
            int bufferSize = AudioTrack.getMinBufferSize(sampleRate,
                    audioConfig, audioFormat);

            Log.d(TAG, "PlayAudio bufferSize: "+bufferSize);
            short[] buffer = new short[bufferSize / sampleSize];
            app.view.reset(false);
            AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    sampleRate, audioConfig, audioFormat,
                    bufferSize, AudioTrack.MODE_STREAM);
            DataInputStream dis = null;
            try {
                File source;
                // An empty path means the last file recorded by this instance.
                if (params[0].equals("")) {
                    source = recordFile;
                    dis = new DataInputStream(new BufferedInputStream(
                            new FileInputStream(recordFile)));
                } else {
                    source = new File(params[0]);
                    dis = new DataInputStream(new BufferedInputStream(
                            new FileInputStream(params[0])));
                }


                int header = dis.readInt();
                int pngLen = dis.readInt();
                // Bytes left after the two header ints. A negative or larger image length is
                // rejected before the array is allocated, and the IOException goes to the catch
                // below, ending playback.
                long remaining = source.length() - 8;
                if (pngLen < 0 || pngLen > remaining) {
                    dis.close();
                    throw new IOException("Invalid image length: " + pngLen);
                }
                byte[] pngPayload = new byte[pngLen];
                dis.read(pngPayload, 0, pngLen);
                // The stored page image replaces the view's bitmap, so the replayed strokes are
                // drawn over the page they were recorded on.
                currentBitmap = app.decodeBitmap(pngPayload);
                app.view.setBaseScale(currentBitmap.getWidth());
                app.view.bitmap = currentBitmap;

                int temp_x = 0;
                int temp_y = 0;
                audioTrack.play();
                // Reset so the 32-short cadence lines up with the writer from the first audio
                // value.
                sampleCounter = 0;
                while (bIsPlaying) {
                    if (dis.available() > 0) {
                        int i = 0;
                        // Fills at most one buffer per pass; the outer loop ends when the stop
                        // flag is cleared or available() reports no more data.
                        for (; (dis.available() > 0)
                                && (i < buffer.length); i++) {
                            if (sampleCounter%32 == 0) {
                                // Pen records are read only when the header value is non-negative,
                                // mirroring the writer's headerIndex check.
                                if (header >= 0) {


                                    int x = dis.readInt(); // x
                                    int y = dis.readInt(); // y
                                    boolean isStart;
                                    if (dis.readInt() == 1) { // isStart
                                        isStart = true;
                                    } else {
                                        isStart = false;
                                    }
                                    int width = dis.readInt(); // width
                                    int color = dis.readInt(); // color
                                    byte tool = dis.readByte(); // tool
                                    byte toolinfo = dis.readByte();


                                    // A point is added only when x >= 0 and it differs from the
                                    // last added point. This drops the repeats and the "no point"
                                    // records written while recording.
                                    if (x >= 0 && (temp_x != x || temp_y != y)) {
                                        // A start point opens a new PenStroke with the record's
                                        // tool, tool info and color before the point is appended
                                        // to it.
                                        if (isStart) {
                                            PenStroke stroke = new PenStroke();
                                            stroke.tool = tool;
                                            stroke.toolInfo = toolinfo;
                                            stroke.state = 0;
                                            stroke.color = color;
                                            LibraryApp.strokes.add(stroke);
                                        }
                                        PositionPoint position = new PositionPoint(x, y, isStart, width, color);
                                        int strokeIndex = LibraryApp.strokes.size()-1;
                                        if (strokeIndex < 0) {
                                            Log.d(TAG, "getCurrentIndex Exception");
                                        }
                                        LibraryApp.strokes.get(strokeIndex).points
                                                .add(position);
                                        if (app.debugEnabled) {
                                            Log.d(TAG, "Input CurrentList PosX: " + x + ", PosY: " + y + ", isStart: " + isStart);
                                        }
                                        temp_x = x;
                                        temp_y = y;
                                    }
                                }
                            }
                            // The audio value follows its pen record in the file, so it is read
                            // after it.
                            buffer[i] = dis.readShort();
                            sampleCounter++;
                        }
                        // Writes only the i values actually read, so a short final buffer plays
                        // without leftover data.
                        audioTrack.write(buffer, 0, i);
                    } else {
                        break;
                    }
                }

                dis.close();
            } catch (Throwable t) {
                app.logWithLevel(TAG, "e", t.getMessage());
                try { if (dis != null) dis.close(); } catch (IOException e) { }
            }

            finally {
                // Runs after success or failure: it stops and releases the track, reports the end
                // status and, unless keepImage was set, puts the working page back in place of the
                // stored image.
                bIsPlaying = false;
                audioTrack.stop();
                audioTrack.flush();
                audioTrack.release();
                app.setStatus(TUPDFLibrary.status_playEndPV);
                if (!keepImage) {
                    pdfLibrary.setImage(app.workingPage);
                }

            }
            return null;
        }
    }

}
