/*
 * Runs the core of a pen library as a singleton. It scans for BLE pens by advertised name,
 * connects through PenCommander and the bound UartService, and turns the pen's scrambled UART
 * packets into listener callbacks and local broadcasts. Scanning fills parallel device lists that
 * addDevice keeps aligned, while connectDevice, sendErrorEvent and the GATT handlers move
 * scanState between 0, 2 and 3. gattUpdateReceiver is the hub: decodePacket descrambles each data
 * packet into the shared rxValue, then the receiver dispatches it by command to code lookup,
 * position, touch, button, pen-state or battery handling. Set confidenceLib with setConfidenceLib
 * and assign application before the scan, error and broadcast paths run, because those paths use
 * both without null checks.
 */
package kr.co.talrivo.confidencelibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class LibraryApp {
    /**
     * Process-wide context used by every instance path; broadcastStateEvent,
     * checkBluetoothAndScan, isNetworkAvailable and initDeviceList all dereference it directly.
     */
    protected static Application application = null;
    /**
     * Set when the UART service binds and cleared when it unbinds; connectDevice treats null as an
     * initialisation error and stops there.
     */
    protected static UartService uartService = null;

    /**
     * Both helpers are obtained in the constructor with this instance passed in, so they can call
     * back into it.
     */
    protected static PenCommander penCommander = null;
    protected static LibraryDatabaseManagerCore database = null;


    private static LibraryApp instance = null;
    private static String logTag = LibraryApp.class.getSimpleName();

    protected static String appKey = "00000000";

    protected static String typeNoData = "NODATA";
    protected static String typeText = "TEXT";
    protected static String typeRangeText = "RANGE_TEXT";
    protected static String typeUrlPath = "URL_PATH";
    protected static String typeVideo = "VIDEO";
    protected static String typeAudio = "AUDIO";
    protected static String typeImage = "IMAGE";
    protected static String typeQuestion = "QUESTION";
    protected static String typeQuestionNo = "QUESTION_NO";
    protected static String typeExampleNo = "EXAMPLE_NO";
    protected static String typeWeekGroup = "WEEK_GROUP";
    protected static String typeMonthGroup = "MONTH_GROUP";
    protected static String typeIncorrectRate = "INCORRECT_RATE";
    protected static String typeIncorrectNote = "INCORRECT_NOTE";
    protected static String typeQuestionExplain = "QUESTION_EXPLAIN";

    /**
     * Receives device, error, data and book events; every send method checks it for null, so with
     * no listener the events are simply dropped.
     */
    protected ConfidenceListener confidenceListener;

    /**
     * Only sendPositionEvent reports to this listener, and only with writing positions.
     */
    protected ConfidencePositionListener positionListener;

    /**
     * Gets the address-only and position-carrying device events as well as confidenceListener, but
     * not the mode or DeviceInfo variants.
     */
    protected ConfidencePositionDeviceListener positionDeviceListener;

    protected boolean debug = false;

    protected static int maxRetryCount = 2;

    /**
     * While this is -1, gattUpdateReceiver ignores every intent, so some other value must be
     * stored here before any pen traffic is handled.
     */
    protected int authState = -1;

    /**
     * State of the 16-bit shift register that nextKeyByte steps; decodePacket reseeds it for each
     * packet, so packets descramble independently of each other.
     */
    protected short shiftState;

    /**
     * Bit fed back into bit 15 on each step; only nextKeyByte writes and reads it.
     */
    protected short feedbackBit;

    private static int initialA = 0;
    private static int initialB = 0;
    private static int initialC = 2;
    private static int initialD = 10;

    /**
     * Set by setConfidenceLib; most handlers read its connection state, book and user info, and
     * current search result through this reference without a null check.
     */
    private static TUConfidenceLib confidenceLib;

    /**
     * Divisors applied to the in-page remainder of a raw coordinate, e.g. an x remainder of 50
     * gives (int)(50 / 1.0403588 + 0.5) = 48.
     */
    protected float scaleX = 1.0403588F;
    protected float scaleY = 1.0262009F;
    /**
     * Connection stage: 0 not connected, 2 while connectDevice is working, 3 connected, as set by
     * connectDevice, sendErrorEvent, the scan stop check and the GATT handlers.
     */
    protected int scanState = 0;
    /**
     * The receiver sets this to 20 once GATT services are ready and back to 21 on disconnect.
     */
    protected int deviceState = 21;
    /**
     * True while an LE scan started by setScanning runs; initDeviceList refuses to rebuild the
     * device lists while it is set.
     */
    protected boolean scanning = false;
    protected BluetoothManager bluetoothManager;
    protected BluetoothAdapter bluetoothAdapter;
    protected BluetoothLeScanner leScanner;
    protected List<ScanFilter> scanFilters;
    protected ScanSettings scanSettings;
    protected ScanCallback scanCallback;
    protected BluetoothAdapter.LeScanCallback leScanCallback;
    protected BluetoothDevice device;
    protected BluetoothGattCallback gattCallback = null;
    /**
     * Address of the connected pen, filled when services are discovered and cleared on disconnect;
     * the state events sent through broadcastStateEvent carry it.
     */
    protected String targetAddress = "";
    /**
     * Expected scan length; the scan callbacks set scanTimeoutSec to this in whole seconds plus
     * one, and the 900 ms stop check compares against it in whole seconds.
     */
    protected long scanDurationMs = 1000L;
    /**
     * foundDevices and deviceInfos are parallel lists: entry i of each describes the same pen,
     * which addDevice relies on when it looks up an AuthKey by position.
     */
    protected List<BluetoothDevice> foundDevices;
    /**
     * Latest signal strength per address, overwritten on every sighting and shared with
     * DeviceAdapter.
     */
    protected Map<String, Integer> rssiByAddress;
    protected DeviceAdapter deviceAdapter;
    /**
     * Created without a Looper argument, so it binds to the thread that first builds the
     * singleton; the delayed scan stop runs on that thread.
     */
    protected Handler handler = new Handler();
    protected boolean isInetAlcProduct = false;
    /**
     * When false, a connection that has not come up by its deadline is closed and reported as
     * failed; when true only cancelConnect is called on it.
     */
    protected boolean autoReconnect = true;
    protected boolean serviceInitialized = false;
    protected boolean backGattEnabled = false;
    protected List<DeviceInfo> deviceInfos;
    protected final String bleToAppDeviceState = "kr.co.talrivo.jplusagent.BLE_TO_APP_DEVICE_STATE";
    protected final String bleToAppStartState = "kr.co.talrivo.jplusagent.BLE_TO_APP_START_STATE";
    protected final String bleToAppUserInfo = "kr.co.talrivo.jplusagent.BLE_TO_APP_USER_INFO";
    protected final String bleToAppUserLogin = "kr.co.talrivo.jplusagent.BLE_TO_APP_USER_LOGIN";
    protected final String bleToAppUserName = "kr.co.talrivo.jplusagent.BLE_TO_APP_USER_NAME";
    protected final String bleToAppUserId = "kr.co.talrivo.jplusagent.BLE_TO_APP_USER_ID";
    protected final String bleToAppBookInfo = "kr.co.talrivo.jplusagent.BLE_TO_APP_BOOK_INFO";
    protected final String bleToAppBookTitle = "kr.co.talrivo.jplusagent.BLE_TO_APP_BOOK_TITLE";
    protected final String bleToAppBookCode = "kr.co.talrivo.jplusagent.BLE_TO_APP_BOOK_CODE";
    protected final String bleToAppDataInfo = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_INFO";
    protected final String bleToAppDataPage = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_PAGE";
    protected final String bleToAppDataText = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_TEXT";
    protected final String bleToAppDataType = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_TYPE";
    protected final String bleToAppDataFilename = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_FILENAME";
    protected final String bleToAppDataQuestionTitle = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_QUESTION_TITLE";
    protected final String bleToAppDataQuestionNumber = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_QUESTION_NUMBER";
    protected final String bleToAppDataQuestionCount = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_QUESTION_COUNT";
    protected final String bleToAppDataQuestionTime = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_QUESTION_TIME";
    protected final String bleToAppDataQuestionExamNo = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_QUESTION_EXAM_NO";
    protected final String bleToAppDataQuestionCorrect = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_QUESTION_CORRECT";
    protected final String bleToAppDataMediaStartTime = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_MEDIA_START_TIME";
    protected final String bleToAppDataMediaEndTime = "kr.co.talrivo.jplusagent.BLE_TO_APP_DATA_MEDIA_END_TIME";
    protected final String bleToAppKeyInfo = "kr.co.talrivo.jplusagent.BLE_TO_APP_KEY_INFO";
    protected final String bleToAppSearchUserBookList = "kr.co.talrivo.jplusagent.BLE_TO_APP_SEARCH_USER_BOOK_LIST";
    protected final String bleToAppSearchUserTestResultList = "kr.co.talrivo.jplusagent.BLE_TO_APP_SEARCH_USER_TESTRESULT_LIST";
    protected final String bleToAppSearchUserReviewList = "kr.co.talrivo.jplusagent.BLE_TO_APP_SEARCH_USER_REVIEW_LIST";
    protected final String bleToAppCheckShortCorrect = "kr.co.talrivo.jplusagent.BLE_TO_APP_CHECK_SHORT_CORRECT";
    protected final String bleToAppScanDevice = "kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE";
    protected final String bleToAppScanDeviceComplete = "kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE_COMPLETE";
    protected final String bleToAppScanDeviceAddress = "kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE_ADDRESS";
    protected final String bleToAppNetworkError = "kr.co.talrivo.jplusagent.BLE_TO_APP_NetworkError";
    protected final String bleToAppScanDeviceStart = "kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE_START";

    /**
     * 1 searches the local database, 2 calls database.searchData with the selected book code and
     * login id; handleBookCode ignores book codes entirely in mode 2.
     */
    protected int searchMode = 1;

    /**
     * Toggled by device-status packets 3 and 4; while true, positioned pen-down packets are
     * broadcast as PEN_DOWN events with page and point instead of being looked up by handleTouch.
     */
    protected boolean wModeEnabled = false;

    protected final String appStartApplication = "kr.co.talrivo.jplusagent.START_APPLICATION";
    protected final String appToBleDeviceState = "kr.co.talrivo.jplusagent.APP_TO_BLE_DEVICE_STATE";
    protected final String appToBleSearchUser = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_USER";
    protected final String appToBleSearchUserId = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_USER_ID";
    protected final String appToBleSearchUserPassword = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_USER_PASSWORD";
    protected final String appToBleSearchBook = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_BOOK";
    protected final String appToBleSelectBook = "kr.co.talrivo.jplusagent.APP_TO_BLE_SELECT_BOOK";
    protected final String appToBleSelectBookCode = "kr.co.talrivo.jplusagent.APP_TO_BLE_SELECT_BOOK_CODE";
    protected final String appToBleSelectBookTitle = "kr.co.talrivo.jplusagent.APP_TO_BLE_SELECT_BOOK_TITLE";
    protected final String appToBleSearchBookCode = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_BOOK_CODE";
    protected final String appToBleSearchBookTitle = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_BOOK_TITLE";
    protected final String appToBleSearchData = "kr.co.talrivo.jplusagent.APP_TO_BLE_SEARCH_DATA";
    protected final String appToBleAutoscanEnable = "kr.co.talrivo.jplusagent.APP_TO_BLE_AUTOSCAN_ENABLE";
    protected final String appToBleAutoscanDisable = "kr.co.talrivo.jplusagent.APP_TO_BLE_AUTOSCAN_DISABLE";
    protected final String appToBleNotiEnable = "kr.co.talrivo.jplusagent.APP_TO_BLE_NOTI_ENABLE";
    protected final String appToBleNotiDisable = "kr.co.talrivo.jplusagent.APP_TO_BLE_NOTI_DISABLE";

    // Seed table for packet descrambling, indexed by the last packet byte
    protected int keyTable[] = new int[256];

    /**
     * Set from the status of each code or position packet: 1 and 2 come from command 1, 3 and 4
     * from command 2, and 0 marks an unknown status. The button handler only runs a range lookup
     * when it equals penTypeTouch.
     */
    protected int penType = 0;
    protected int penTypeCodeTouch = 1;
    protected int penTypeCodeWriting = 2;
    protected int penTypeTouch = 3;
    protected int penTypeWriting = 4;
    protected final int statusOne = 1;
    protected final int statusOneAlt = 1;
    protected final int statusTwo = 2;
    protected final int statusTwoAlt = 2;
    protected final int statusOneB = 1;
    protected final int statusTwoB = 2;
    protected final int statusThree = 3;
    protected final int classOne = 1;
    protected final int classTwo = 2;
    protected final int classThree = 3;
    protected final int classFour = 4;
    protected final int classFive = 5;
    protected final int classSix = 6;
    protected final int classSeven = 7;
    protected final int classEight = 8;
    protected final int classFour2 = 4;
    protected final int kindOne = 1;
    protected final int kindTwo = 2;
    protected final int kindFive = 5;
    protected final int kindOne2 = 1;
    protected final int kindTwo2 = 2;
    protected final int kindThree = 3;
    protected final int kindFour = 4;

    /**
     * Only indexes 0 and 1 are set or read outside the clearing loop: they hold the first point of
     * a two-point selection, and 0 in index 0 means no point is stored.
     */
    protected int touchPointCount = 5;

    protected int touchPoints[] = new int[touchPointCount];

    /**
     * flagPenSensing is set by the first code or touch after a pen-up and cleared by the pen-up
     * packet, so one contact yields one lookup; flagPenPair marks a two-point selection and is set
     * by button states 1 and 2.
     */
    protected boolean flagPenSensing = false;
    protected boolean flagPenPair = false;

    /**
     * Ring buffer of raw battery readings; averages count only non-zero slots, and levels are
     * reported only once all five slots are filled.
     */
    protected int batterySampleSize = 5;
    protected int batterySampleIndex = 0;

    protected int batterySamples[] = new int[batterySampleSize];

    protected int batteryAverage = 0;

    /**
     * Percent table filled by clearBatteryCheck: 100, 95, ..., 5 at indexes 0 to 19 and 1 at index
     * 20.
     */
    protected int batteryLevels[] = new int[21];

    /**
     * Index into batteryLevels of the last level reported, or -1 when none has been reported since
     * the last reset.
     */
    protected int batteryLevelIndex = -1;
    /**
     * batteryLowFlag keeps an over-584 reading from being broadcast again until a reading at or
     * below 584 clears it.
     */
    protected boolean batteryLowFlag = false;
    protected boolean batteryLowNotified = false;
    protected ArrayList<LibraryDatabaseManagerCore.BookItemClass> bookItems = new ArrayList<>();
    protected ArrayList<LibraryDatabaseManagerCore.TestResult> testResults = new ArrayList<>();

    protected ArrayList<LibraryDatabaseManagerCore.ReviewItemClass> reviewItems = new ArrayList<>();

    protected boolean searchTextSpace = false;
    /**
     * A cancelled Timer cannot be scheduled again, so each of these is replaced with a new Timer
     * or set to null when stopped.
     */
    protected Timer connectTimer = null;
    protected Timer batteryTimer = null;
    protected Timer scanTimer = null;
    protected Timer authTimer = null;
    /**
     * Raised by the scan callbacks when the wanted pen is seen; the scan stop check broadcasts
     * ScanDeviceComplete only once this reaches scanDurationMs in seconds.
     */
    protected int scanTimeoutSec = 0;
    /**
     * Auth string of the wanted pen, compared with the text after '#' in advertised names.
     */
    protected String targetName = "";

    protected int retryCount = 0;
    /**
     * Pressure of the last writing sample, -1 after a pen-up; a jump from below 20 to more than 20
     * higher is reported as PEN_UP.
     */
    private int lastPushValue = -1;
    private int lastPage = 0;
    private int lastPosX = 0;
    private int lastPosY = 0;
    /**
     * Last DeviceInfo appended by addDevice; a new object is made for each new pen so earlier list
     * entries are not overwritten.
     */
    private DeviceInfo pendingDeviceInfo = new DeviceInfo();

    /**
     * Private so getInstance is the only way to get an instance; the two helpers receive this
     * instance before any caller can use it.
     */
    private LibraryApp() {
        targetAddress = "";

        penCommander = PenCommander.getInstance(this);
        database = LibraryDatabaseManagerCore.getInstance(this);
    }

    /**
     * Steps the shift register once. The feedback is bit 0 XOR bit 3 XOR bit 5 XOR bit 7; the
     * masks keep bit 0 of each shifted copy intact. The state then moves right by one with the
     * feedback entering bit 15, and bits 7 to 14 of the new state form the returned key byte.
     * shiftState must be seeded first.
     */
    private byte nextKeyByte()
    {
        feedbackBit = (short)((shiftState >> 0 ^ shiftState >> 3 & 0x1fff ^ shiftState >> 5 & 0x7ff ^ shiftState >> 7 & 0x1ff) & 1);
        shiftState = (short)((short)(shiftState >> 1 & 0x7fff) | feedbackBit << 15);
        return (byte)(shiftState >> 7 & 0x1ff);
    }

    /**
     * Builds the callback for the platform's scan API: a ScanCallback on API 21 and later, else
     * the older LeScanCallback. Both apply the same name rules. A device that is already connected
     * is added to the list first so it still appears after the lists were rebuilt.
     */
    private void createScanCallbacks()
    {
        if(confidenceLib.getDeviceConnectState() && device != null)
        {
            addDevice(device, 0, "");
        }
        if(Build.VERSION.SDK_INT >= 21)
        {
            if(scanCallback != null)
                scanCallback = null;
            scanCallback = new ScanCallback() {

                @Override
                public void onBatchScanResults(List<ScanResult> results)
                {
                    for(ScanResult result : results) {
                    }
                }

                @Override
                public void onScanFailed(int errorCode)
                {
                    if(debug)
                        Log.e("Scan Failed", "Error Code: " + errorCode);
                    sendScanError();
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    if(Build.VERSION.SDK_INT < 21)
                        return;
                    BluetoothDevice device = result.getDevice();
                    // Unnamed devices are skipped because both rules below read the name.
                    if (device.getName() == null || device.getName().equals(""))
                        return;
                    // Names starting with STU are listed with an empty auth string.
                    if(device.getName().indexOf("STU") == 0)
                    {
                        addDevice(device, result.getRssi(), "");
                        return;
                    }
                    // Names starting with '#' carry an auth string after it, trimmed; e.g. the
                    // name '# 1234 ' yields '1234'.
                    if (device.getName().indexOf('#') == 0) {
                        int index = device.getName().indexOf('#');

                        String auth = device.getName().substring(index + 1);
                        auth = auth.trim();

                        addDevice(device, result.getRssi(), auth);
                        // Seeing the wanted pen lifts scanTimeoutSec to the threshold or above, so
                        // the delayed stop check reports ScanDeviceComplete; with the 1000 ms
                        // default it becomes 2 against a threshold of 1. The connect timer is
                        // stopped as well.
                        if (targetName.equals(auth)) {
                            scanTimeoutSec = (int) ((scanDurationMs / 1000L) + 1);
                            if (connectTimer != null) {
                                connectTimer.cancel();
                                connectTimer = null;
                            }
                        }
                    }
                }
            };
        } else
        {
            if(leScanCallback != null)
                leScanCallback = null;
            leScanCallback = new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[])
                {
                    // Unlike the newer callback, any exception here is reported as a scan error
                    // rather than escaping.
                    try {
                        if (device.getName() == null || device.getName().equals(""))
                            return;
                        if(device.getName().indexOf("STU") == 0) {
                            addDevice(device, rssi, "");
                            return;
                        }
                        if(device.getName().indexOf('#') == 0){
                            int index = device.getName().indexOf('#');
                            String auth = device.getName().substring(index + 1);
                            auth = auth.trim();

                            addDevice(device, rssi, auth);
                            if(targetName.equals(auth)) {
                                scanTimeoutSec = (int)((scanDurationMs / 1000L) + 1);
                                if(connectTimer != null) {
                                    connectTimer.cancel();
                                    connectTimer = null;
                                }
                            }
                        }
                    }catch(Exception ex) {
                        sendScanError();
                    }
                }
            };
        }
    }

    /**
     * Returns false with a Bluetooth error when there is no manager or adapter. It returns true
     * after starting a scan, and otherwise just reports whether Bluetooth is on. A scan already
     * running is not restarted, so the callbacks are not replaced mid-scan.
     */
    private boolean checkBluetoothAndScan()
    {
        // The literal service name equals Context.BLUETOOTH_SERVICE.
        bluetoothManager = (BluetoothManager)application.getSystemService("bluetooth");
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if(bluetoothAdapter == null || bluetoothManager == null)
        {
            notifyBluetoothError();
            return false;
        }
        if(bluetoothAdapter.isEnabled() && !scanning)
        {
            createScanCallbacks();
            setScanning(true);
            return true;
        } else
        {
            return bluetoothAdapter.isEnabled();
        }
    }

    /**
     * Reads length bytes as a big-endian number, e.g. 00 01 86 A0 gives 0x0186A0 = 100000; with
     * four bytes and the top bit set the result is negative.
     */
    private int bytesToInt(byte[] data, int start, int length)
    {
        int result = 0;
        for(int index = 0; index < length; index++) {
            result = (result << 8) + (data[start + index] & 255);
        }
        return result;
    }

    /**
     * Lazily creates the singleton; the method lock already serialises callers, and the inner
     * check repeats the test under the class lock.
     */
    public static synchronized LibraryApp getInstance() {
        if (instance == null) {
            synchronized (LibraryApp.class) {
                if (instance == null)
                    instance = new LibraryApp();
            }
        }
        return instance;
    }

    /**
     * Maps a button status to a TUConfidenceLib button event and sets flagPenPair. States 1 and 2
     * turn the two-point selection on. States 3, 4, 7 and 8 turn it off and send an event, 5 and 6
     * turn it off with no event, and any other value does nothing. The later branches test
     * rxValue.status, which holds the same value when this is called from the command 3 handler.
     */
    private void sendButtonEvent(byte buttonState){
        int state;
        if(buttonState == 3)
        {
            flagPenPair = false;
            state = TUConfidenceLib.DOWN_BTN_CLICK;
        } else if(buttonState == 4)
        {
            flagPenPair = false;
            state = TUConfidenceLib.DOWN_BTN_DBL_CLICK;
        } else if(buttonState == 1)
        {
            flagPenPair = true;
            state = TUConfidenceLib.DOWN_BTN_DOWN;
        } else if(buttonState == 2)
        {
            flagPenPair = true;
            state = TUConfidenceLib.DOWN_BTN_UP;
        } else
        if(rxValue.status == 5 || rxValue.status == 6)
        {
            flagPenPair = false;
            return;
        } else
        if(rxValue.status == 7)
        {
            flagPenPair = false;
            state = TUConfidenceLib.UP_BTN_CLICK;
        } else
        if(rxValue.status == 8)
        {
            flagPenPair = false;
            state = TUConfidenceLib.UP_BTN_DBL_CLICK;
        } else
        {
            return;
        }
        broadcastStateEvent(state);
    }

    /**
     * Address-only event, delivered to both listeners with the same type.
     */
    private void sendDeviceEvent(int type, String address)
    {
        if(confidenceListener != null)
        {
            if(debug)
                Log.d(logTag, "sendDeviceEvent: " + type);
            confidenceListener.onDeviceEvent(new ConfidenceDeviceEvent(type, address));
        }
        if(positionDeviceListener != null)
        {
            if(debug)
                Log.d(logTag, "sendDeviceEvent: " + type);
            positionDeviceListener.onDeviceEvent(new ConfidenceDeviceEvent(type, address));
        }
    }

    /**
     * Position-carrying variant, sent to both listeners, each with its own event object.
     */
    private void sendDeviceEvent(int type, String address, int page, int posX, int posY, int pushValue)
    {
        if(confidenceListener != null)
        {
            if(debug)
                Log.d(logTag, "sendDeviceEvent: " + type);
            confidenceListener.onDeviceEvent(new ConfidenceDeviceEvent(type, address, page, posX, posY, pushValue));
        }
        if(positionDeviceListener != null)
        {
            if(debug)
                Log.d(logTag, "sendDeviceEvent: " + type);
            positionDeviceListener.onDeviceEvent(new ConfidenceDeviceEvent(type, address, page, posX, posY, pushValue));
        }
    }

    /**
     * Appends a newly seen pen or refreshes a known one, keeping foundDevices and deviceInfos
     * aligned. A known address is announced again only when its AuthKey changes between empty and
     * non-empty, so repeated advertisements with the same name produce no events. The RSSI is
     * updated on every sighting.
     */
    private void addDevice(BluetoothDevice device, int rssi, String auth) {
        // Null lists mean initDeviceList has not run yet, which is reported as a scan error.
        if(device == null || foundDevices == null){
            sendScanError();
            return;
        }

        int index = 0;
        int exist = 0;
        boolean add = true;

        for(Iterator<BluetoothDevice> iterator = foundDevices.iterator(); iterator.hasNext();){
            BluetoothDevice foundDevice = iterator.next();
            // index counts the entries before the match so it can address the matching deviceInfos
            // entry.
            if(!foundDevice.getAddress().equals(device.getAddress())) {
                index++;
            } else {
                exist = -1;
                // Only a change between empty and set auth is stored; a different non-empty auth
                // for the same address is ignored.
                if((deviceInfos.get(index).AuthKey.equals("") && !auth.equals(""))
                        || (!deviceInfos.get(index).AuthKey.equals("") && auth.equals(""))){
                    deviceInfos.get(index).AuthKey = auth;
                    add = true;
                } else {
                    add = false;
                }
                break;
            }
        }

        rssiByAddress.put(device.getAddress(), rssi);
        if (exist == 0) {
            foundDevices.add(device);
            pendingDeviceInfo = new DeviceInfo();
            pendingDeviceInfo.Address = device.getAddress();
            pendingDeviceInfo.AuthKey = auth;
            deviceInfos.add(pendingDeviceInfo);

            if(debug) {
                Log.d(logTag, "deviceInfo - Address: " + pendingDeviceInfo.Address + ", AuthKey: " + pendingDeviceInfo.AuthKey);
                Log.d(logTag, "deviceInfoList size: " + deviceInfos.size() + ", Address: " + deviceInfos.get(deviceInfos.size() - 1).Address);
            }

            // A new pen is announced with the entry just appended.
            postDeviceEvent(TUConfidenceLib.getScanDevice, deviceInfos.get(deviceInfos.size() - 1));
        } else if(add == true){
            postDeviceEvent(TUConfidenceLib.getScanDevice, deviceInfos.get(index));
        }
    }

    protected static void setConfidenceLib(TUConfidenceLib lib) {
        confidenceLib = lib;
    }

    /**
     * Starting needs bluetoothAdapter from checkBluetoothAndScan and a callback from
     * createScanCallbacks. It schedules a stop 900 ms ahead, then starts the scanner that matches
     * the API level. Stopping clears scanning and stops that same scanner.
     */
    protected void setScanning(boolean enable)
    {
        if(enable)
        {
            // While classic discovery is running the LE scan is not started, and scanning stays
            // false.
            if(bluetoothAdapter.isDiscovering())
                return;
            scanning = true;
            if(handler == null) {
                sendScanError();
                return;
            }
            // The stop is scheduled before the scan starts, so it stays pending even if starting
            // fails below. When it runs it stops the scan and, if the wanted pen was seen, resets
            // scanState from the link state and broadcasts ScanDeviceComplete.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanning = false;
                    if (Build.VERSION.SDK_INT >= 21) {
                        if (scanCallback == null) {
                            return;
                        }
                        leScanner.stopScan(scanCallback);
                    } else {
                        if(leScanCallback == null) {
                            return;
                        }
                        bluetoothAdapter.stopLeScan(leScanCallback);
                    }

                    if(scanTimeoutSec >= (int)((scanDurationMs / 1000L))) {
                        if(connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        setScanState(confidenceLib.getDeviceConnectState() ? 3 : 0);
                        broadcastStateEvent(TUConfidenceLib.ScanDeviceComplete);
                    }
                }
            }, 900L);

            // The LE scanner is fetched once and cached; scanFilters, scanSettings and the
            // callback must all be non-null, or the start is reported as a scan error.
            if(Build.VERSION.SDK_INT >= 21)
            {
                if(leScanner == null)
                {
                    if(bluetoothAdapter == null)
                    {
                        sendScanError();
                        return;
                    }
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    if(leScanner == null)
                    {
                        sendScanError();
                        return;
                    }
                }
                if(leScanner == null || scanFilters == null || scanSettings == null || scanCallback == null)
                    sendScanError();
                else
                    leScanner.startScan(scanFilters, scanSettings, scanCallback);
            } else
            if(leScanCallback == null || bluetoothAdapter == null)
                sendScanError();
            else
                bluetoothAdapter.startLeScan(leScanCallback);
        } else
        {
            scanning = false;
            if(Build.VERSION.SDK_INT >= 21)
            {
                if(scanCallback == null || leScanner == null)
                    sendScanError();
                else
                    leScanner.stopScan(scanCallback);
            } else
            if(bluetoothAdapter == null || leScanCallback == null)
                sendScanError();
            else
                bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Descrambles the packet in place and unpacks it into rxValue. The key stream is seeded from
     * keyTable at the index of the last byte. Then every byte, the last one included, is XORed
     * with successive key bytes. Packets shorter than 11 bytes, or whose first descrambled byte is
     * not 57, are rejected and leave rxValue unchanged. Byte 1 is the command, byte 2 the status,
     * bytes 3-6 x and bytes 7-10 y, both big-endian. Byte 11 is extra only when the packet has at
     * least 13 bytes; otherwise extra is 0.
     */
    private boolean decodePacket(byte[] pack)
    {
        if(pack == null || pack.length < 11)
            return false;
        // Read first because the loop below overwrites this byte too.
        int lastByteIntVal0 = pack[pack.length - 1] & 0xff;
        shiftState = (short) (keyTable[lastByteIntVal0] & ~0);
        for(int i = 0; i < pack.length; i++) {
            pack[i] = (byte) (nextKeyByte() ^ pack[i]);
        }
        if(pack[0] != 57)
        {
            return false;
        } else
        {
            rxValue.header = pack[0];
            rxValue.command = pack[1];
            rxValue.status = pack[2];
            rxValue.x = bytesToInt(pack, 3, 4);
            rxValue.y = bytesToInt(pack, 7, 4);
            if(pack.length > 12)
            {
                rxValue.extra = pack[11] & 0xff;
            } else
            {
                rxValue.extra = 0;
            }
            return true;
        }
    }

    /**
     * Mode events go only to confidenceListener, not to positionDeviceListener.
     */
    private void sendDeviceEvent(int type, int mode)
    {
        if(confidenceListener != null){
            if(debug) {
                Log.d(logTag, "sendDeviceEvent: " + type);
            }
            confidenceListener.onDeviceEvent(new ConfidenceDeviceEvent(type, mode));
        }
    }

    /**
     * DeviceInfo events, used for scan results, also go only to confidenceListener.
     */
    private void sendDeviceEvent(int type, DeviceInfo deviceInfo) {
        if(confidenceListener != null){
            if(debug) {
                Log.d(logTag, "sendDeviceEvent: " + type);
            }
            confidenceListener.onDeviceEvent(new ConfidenceDeviceEvent(type, deviceInfo));
        }
    }

    protected static TUConfidenceLib getConfidenceLib()
    {
        return confidenceLib;
    }

    /**
     * After notifying, brings scanState in line with the link: 3 if connected, else 0.
     * ConnectionNotIDLE while disconnected leaves the state alone, so a rejected second connect
     * does not mark the running attempt as finished.
     */
    private void sendErrorEvent(int errStatus)
    {
        if(confidenceListener != null){
            if(debug) {
                Log.d(logTag, "sendErrorEvent: " + errStatus);
            }
            confidenceListener.onErrorEvent(new ConfidenceErrorEvent(errStatus));
        }
        int state;
        if(confidenceLib.getDeviceConnectState()) {
            state = 3;
        } else {
            if(errStatus == TUConfidenceLib.ConnectionNotIDLE) {
                return;
            }
            state = 0;
        }
        setScanState(state);
    }

    /**
     * In local mode, a command 1 code of 100000 or more is taken as a book code and announced as
     * BookInfo; smaller codes are dropped. searchDataInfo is created if missing so the code has
     * somewhere to go.
     */
    private void handleBookCode()
    {
        if(searchMode == 2)
            return;
        if(searchMode == 1)
        {
            if(confidenceLib.searchDataInfo == null)
                confidenceLib.searchDataInfo = new TUConfidenceLib.SearchDataInfo();
            if(rxValue.x >= 100000)
            {
                confidenceLib.searchDataInfo.bookcode = rxValue.x;
                sendDataReceiveEvent(TUConfidenceLib.DataTypeBookInfo);
            }
        }
    }

    /**
     * Looks up what was touched and reports it by type. With flagPenPair set it checks and orders
     * the stored first point and the current one, then runs a range search. Otherwise it searches
     * the single point in rxValue. Mode 2 searches with the selected book code and login id; mode
     * 1 searches locally. A miss posts NotFoundData, a hit sends a data event, and every path that
     * reaches the type dispatch ends with sendACK.
     */
    private void handleTouch()
    {
        // Reset first so a skipped search cannot leave the previous result in place.
        confidenceLib.searchDataInfo = new TUConfidenceLib.SearchDataInfo();
        if(debug)
            Log.d(logTag, String.format("입력코드. X:%d Y:%d", new Object[] {
                    rxValue.x, rxValue.y
            }));
        if(flagPenPair)
        {
            // If the pair fails the check, the selection is abandoned and no search is made.
            if(!isTouchPairValid())
            {
                flagPenPair = false;
                return;
            }
            if(debug)
                Log.d(logTag, String.format("입력코드. X:%d Y:%d X2:%d Y2:%d", new Object[] {
                        touchPoints[0], touchPoints[1], rxValue.x, rxValue.y
                }));
            if(searchMode == 2)
            {
                confidenceLib.searchDataInfo = database.searchData(confidenceLib.bookInfo.bookCode, confidenceLib.userInfo.LoginID, touchPoints[0], touchPoints[1], rxValue.x, rxValue.y, "", false);
            } else
            if(searchMode == 1)
            {
                if(debug)
                    Log.d(logTag, "searchDataLocal Start");
                confidenceLib.searchDataInfo = database.searchDataLocal(touchPoints[0], touchPoints[1], rxValue.x, rxValue.y);
                if(debug)
                    Log.d(logTag, "searchDataLocal End");
            }
            if(confidenceLib.searchDataInfo == null)
            {
                postErrorEvent(TUConfidenceLib.NotFoundData);
                flagPenPair = false;
                return;
            }
        } else
        {
            if(searchMode == 2)
            {
                confidenceLib.searchDataInfo = database.searchData(confidenceLib.bookInfo.bookCode, confidenceLib.userInfo.LoginID, rxValue.x, rxValue.y);
            } else
            if(searchMode == 1)
            {
                if(debug)
                    Log.d(logTag, "searchDataLocal Start");
                confidenceLib.searchDataInfo = database.searchDataLocal(rxValue.x, rxValue.y);
                if(debug)
                    Log.d(logTag, "searchDataLocal End");
            }
            if(confidenceLib.searchDataInfo == null)
            {
                postErrorEvent(TUConfidenceLib.NotFoundData);
                if(debug)
                    Log.d(logTag, String.format("해당하는 코드를 찾지 못했습니다. X:%d Y:%d", new Object[] {
                            rxValue.x, rxValue.y
                    }));
                return;
            }
        }
        if(confidenceLib.searchDataInfo == null)
            postErrorEvent(TUConfidenceLib.NotFoundData);
        // A word hit in a two-point selection is sent as range text and ends the selection; a
        // single touch sends plain text.
        if(confidenceLib.searchDataInfo.type.equals("word"))
        {
            if(debug)
                Log.d(logTag, "modeWeb");
            if(debug)
                Log.d(logTag, "modeTranslate: " + flagPenPair);
            if(flagPenPair)
            {
                flagPenPair = false;
                sendDataReceiveEvent(TUConfidenceLib.DataTypeRangeText);
            } else
            {
                sendDataReceiveEvent(TUConfidenceLib.DataTypeText);
            }
        } else
        if(confidenceLib.searchDataInfo.type.equals("video"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeVideo);
        } else
        if(confidenceLib.searchDataInfo.type.equals("audio"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeAudio);
        } else
        if(confidenceLib.searchDataInfo.type.equals("question_group"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeQuestion);
        } else
        if(confidenceLib.searchDataInfo.type.equals("webpage_run"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeUrl);
        } else
        if(confidenceLib.searchDataInfo.type.equals("image"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeImage);
        } else
        if(confidenceLib.searchDataInfo.type.equals("correct_numchoice") || confidenceLib.searchDataInfo.type.equals("correct_short"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeExample_No);
        } else
        if(confidenceLib.searchDataInfo.type.equals("week_group") || confidenceLib.searchDataInfo.type.equals("month_group"))
        {
            // group types are only acknowledged
        } else
        if(confidenceLib.searchDataInfo.type.equals("incorrect_rate"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeIncorrect_rate);
        } else
        if(confidenceLib.searchDataInfo.type.equals("incorrect_note"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeIncorrect_note);
        } else
        if(confidenceLib.searchDataInfo.type.equals("question_explain"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeQuestion_explain);
        } else
        if(confidenceLib.searchDataInfo.type.equals("question_no"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeQuestion_No);
        } else
        if(confidenceLib.searchDataInfo.type.equals("video_all"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeVODALL);
        } else
        if(confidenceLib.searchDataInfo.type.equals("video_one"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeVOD);
        } else
        if(confidenceLib.searchDataInfo.type.equals("test_all"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeTESTALL);
        } else
        if(confidenceLib.searchDataInfo.type.equals("open_pdf"))
        {
            sendDataReceiveEvent(TUConfidenceLib.DataTypeOpenFile);
        } else
        {
            // Unknown types send no data event but are still acknowledged.
            confidenceLib.sendACK();
            return;
        }
        confidenceLib.sendACK();
    }

    /**
     * Rejects a pair with any zero coordinate, then puts the two points in order in place, in
     * touchPoints and rxValue. If the first y exceeds the second by more than 10, both points
     * swap. Within 10 vertically, only x swaps, and only when the first is further right. E.g.
     * first (500,300) and second (200,295) differ by 5 in y with x1 > x2, so x swaps, giving
     * (200,300) and (500,295).
     */
    private boolean isTouchPairValid()
    {
        try
        {
            int x1 = touchPoints[0];
            int x2 = rxValue.x;
            int y1 = touchPoints[1];
            int y2 = rxValue.y;
            if(x1 == 0 || x2 == 0 || y1 == 0)
                return false;
            if(y2 == 0)
                return false;
            if(y1 > y2)
            {
                if(y1 - y2 > 10)
                {
                    int swap = rxValue.x;
                    rxValue.x = touchPoints[0];
                    touchPoints[0] = swap;
                    swap = rxValue.y;
                    rxValue.y = touchPoints[1];
                    touchPoints[1] = swap;
                } else
                if(x1 > x2)
                {
                    int swap = rxValue.x;
                    rxValue.x = touchPoints[0];
                    touchPoints[0] = swap;
                }
            } else
            if(y2 - y1 <= 10 && x1 > x2)
            {
                int swap = rxValue.x;
                rxValue.x = touchPoints[0];
                touchPoints[0] = swap;
            }
        }
        catch(Exception ex)
        {
            return false;
        }
        return true;
    }

    /**
     * Asks the server for an API pass value. Without a connected network it returns 0 and makes no
     * request. Otherwise it streams GetAPI.php with the URL-encoded key and package and walks the
     * XML, looking for a pass attribute on node elements. Any exception reports a network error,
     * and the method returns passCode as it stood, -1 if nothing was read.
     */
    protected int authenticate(String packageName, String apiKey) {
        if(!isNetworkAvailable().booleanValue())
            return 0;
        int passCode = -1;
        try {

            // The base URL is whatever canAuthenticate last left in serverUrl.
            URL url = new URL(LibraryDatabaseManagerCore.serverUrl + "/GetAPI.php?apikey=" + URLEncoder.encode(apiKey, "UTF-8")
                    + "&package=" + URLEncoder.encode(packageName, "UTF-8"));
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(url.openStream(), null);
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = xpp.getName();

                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("node")) {
                            for (int i = 0; i < xpp.getAttributeCount(); i++) {
                                if (xpp.getAttributeName(i).equals("pass")) {
                                    passCode = Integer.parseInt(xpp.getAttributeValue(i));
                                }
                            }
                        }
                        break;
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            sendNetworkError();
        }
        return passCode;
    }

    /**
     * synchronized so that writes from the different callbacks that set the state are serialised.
     */
    protected synchronized void setScanState(int scanState) {
        this.scanState = scanState;
        if(debug)
            Log.d("setScanState", "State: " + this.scanState);
    }

    protected void postDeviceEvent(int type, int mode) {

        sendDeviceEvent(type, mode);
    }

    /**
     * Writing positions go only to positionListener.
     */
    protected void sendPositionEvent(int page, int posX, int posY, int pushValue)
    {
        if(positionListener != null)
        {
            positionListener.onWritingPositionEvent(new ConfidencePositionEvent(page, posX, posY, pushValue));
        }
    }

    /**
     * Works like broadcastStateEvent, but the listener event also carries page, point and
     * pressure.
     */
    protected void broadcastDeviceEvent(int type, int page, int posX, int posY, int pushValue) {
        Intent intent = new Intent("kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE_START");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        sendDeviceEvent(type, targetAddress, page, posX, posY, pushValue);
    }

    protected void postDeviceEvent(int type, DeviceInfo deviceInfo) {
        sendDeviceEvent(type, deviceInfo);
    }

    /**
     * Connects to a pen given its 17-character colon-separated MAC text; other lengths and a null
     * address return silently, and an empty address does nothing. The timeout is 20 s, or
     * timeoutSec seconds when positive. If a pen is already connected, it disconnects, reconnects
     * 5 s later and checks the link 7 s plus the timeout after the call. Otherwise it connects at
     * once and checks after the timeout. A check that finds no link cancels the attempt and, with
     * autoReconnect off, closes it and reports failure.
     */
    protected void connectDevice(final String address, int timeoutSec) {
        int millisec = 20000;
        if (timeoutSec > 0) {
            millisec = timeoutSec * 1000;
        }

        if (address == null){
            return;
        }

        if (!address.equals("")) {
            if(address.length() != 17){
                return;
            }

            if (uartService == null) {
                notifyInitError();
                return;
            } else {
                // A connect is refused while another is underway (state neither 0 nor 3). The
                // exception is when PenCommander is mid-retry with a count from 1 up to its
                // maximum.
                if ((getScanState() != 0 && getScanState() != 3) && (penCommander.retryCount > penCommander.maxRetryCount || penCommander.retryCount == 0)) {
                    if (debug) {
                        Log.d(logTag, "Already Connecting");
                    }
                    sendAlreadyConnectingError();
                    return;
                }
            }

            // Marked as connecting before any delayed callback can run.
            setScanState(2);

            if (penCommander.initAdapter()) {
                if (debug) {
                    Log.d(logTag, "try connectDevice Device: " + address);
                }

                if (confidenceLib.getDeviceConnectState()) {
                    if(debug) {
                        Log.d(logTag, "Discon and Recon");
                    }

                    if (penCommander != null) {
                        penCommander.disconnect();
                    } else {
                        notifyInitError();
                    }

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Reconnects only if the old link is down, the disconnect handler has
                            // reset scanState to 0, and an adapter exists; a state still at 2
                            // skips the reconnect.
                            if (!(confidenceLib.getDeviceConnectState() || getScanState() != 0 || bluetoothAdapter == null)) {
                                device = bluetoothAdapter.getRemoteDevice(address);
                                if (device == null) {
                                    sendConnectFailed();
                                } else {
                                    penCommander.connect(address);
                                }
                            }
                        }
                    }, 5000L);

                    // The deadline counts from the call: e.g. timeoutSec 5 gives 7000 + 5000 =
                    // 12000 ms, which is 7 s after the delayed reconnect.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!confidenceLib.getDeviceConnectState()) {
                                if (debug) {
                                    Log.d(logTag, "cancelConnect 1");
                                }

                                penCommander.cancelConnect(address);

                                if(!autoReconnect){
                                    penCommander.disconnect();
                                    penCommander.close();

                                    sendConnectFailed();

                                    setScanState(0);
                                }
                            }
                        }
                    }, 7000+millisec);
                } else {
                    if(debug) {
                        Log.d(logTag, "connectDevice Sec: " + millisec / 1000);
                    }

                    device = bluetoothAdapter.getRemoteDevice(address);
                    if (device == null) {
                        sendConnectFailed();
                        return;
                    }
                    penCommander.connect(address);

                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (!confidenceLib.getDeviceConnectState()) {
                                if(debug) {
                                    Log.d(logTag, "cancelConnect 2");
                                }

                                penCommander.cancelConnect(address);

                                if (!autoReconnect) {
                                    penCommander.disconnect();
                                    penCommander.close();

                                    sendConnectFailed();

                                    setScanState(0);
                                }
                            }
                        }
                    }, millisec);
                }
            }
        }
    }

    protected void postErrorEvent(int errorStatus) {
        sendErrorEvent(errorStatus);
    }

    /**
     * Probes port 80 of the primary server host with a 1 s connect timeout; if that throws, it
     * switches serverUrl to the backup and probes that host. serverUrl stays at the last host
     * tried, and authenticate then builds its request on it. Returns true only when a probe
     * connects.
     */
    protected boolean canAuthenticate() {
        LibraryDatabaseManagerCore.serverUrl = "http://primary.example/ConfidenceTest";
        Socket socket = new Socket();
        try {
            InetAddress uip = InetAddress.getByName(new URL(LibraryDatabaseManagerCore.serverUrl).getHost());
            socket.connect(new InetSocketAddress(uip.getHostAddress(), 80), 1000);
            if (socket.isConnected()) {
                socket.close();
                return true;
            }
        } catch (IOException e) {
            try {
                LibraryDatabaseManagerCore.serverUrl = "http://backup.example/Confidence";
                InetAddress uip = InetAddress.getByName(new URL(LibraryDatabaseManagerCore.serverUrl).getHost());
                socket.connect(new InetSocketAddress(uip.getHostAddress(), 80), 1000);
                if (socket.isConnected()) {
                    socket.close();
                    return true;
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    protected int getScanState() {return scanState;}

    /**
     * Each state event first sends a local broadcast of the scan-start action with no extras,
     * whatever the type. It then notifies both listeners with targetAddress.
     */
    protected void broadcastStateEvent(int type) {
        Intent intent = new Intent("kr.co.talrivo.jplusagent.BLE_TO_APP_SCAN_DEVICE_START");
        LocalBroadcastManager.getInstance(application).sendBroadcast(intent);
        sendDeviceEvent(type, targetAddress);
    }

    /**
     * The event carries the shared searchDataInfo, which the next lookup replaces.
     */
    protected void sendDataReceiveEvent(int type)
    {
        if(confidenceListener != null)
            confidenceListener.onDataReceiveEvent(new ConfidenceDataReceiveEvent(type, confidenceLib.searchDataInfo));
    }

    /**
     * -1 is passed straight through as the error status.
     */
    protected void notifyAuthError()
    {
        postErrorEvent(-1);
    }

    protected void notifyInitError()
    {
        postErrorEvent(TUConfidenceLib.LibraryInitError);
    }

    protected void notifyBluetoothError()
    {
        postErrorEvent(TUConfidenceLib.BluetoothError);
    }

    protected void sendBluetoothDisabledError()
    {
        postErrorEvent(TUConfidenceLib.BluetoothDisable);
    }

    protected void sendUnsupportedDeviceError()
    {
        postErrorEvent(TUConfidenceLib.CommunicationServiceError);
    }

    protected void sendAlreadyConnectingError() {
        postErrorEvent(TUConfidenceLib.ConnectionNotIDLE);
    }

    protected void sendScanError()
    {
        postErrorEvent(TUConfidenceLib.BluetoothScanError);
    }

    protected void sendConnectFailed()
    {
        postErrorEvent(TUConfidenceLib.DeviceConnectionFail);
    }

    protected void sendNetworkError()
    {
        postErrorEvent(TUConfidenceLib.NetworkConnectError);
    }

    protected void sendScanStopEvent() {
        sendDeviceEvent(TUConfidenceLib.ScanDeviceStop, "");
    }

    protected void sendConnectionRetryEvent() {
        sendDeviceEvent(TUConfidenceLib.DeviceConnectionRetry, targetAddress);
    }

    /**
     * Reads the selected book through confidenceLib, so bookInfo must be set when this is called.
     */
    protected void sendSelectBookEvent()
    {
        if(confidenceListener != null)
            confidenceListener.onSelectBookEvent(new ConfidenceSelectBookEvent(confidenceLib.bookInfo.bookCode, confidenceLib.bookInfo.bookTitle, confidenceLib.bookInfo.OriginPageWidth, confidenceLib.bookInfo.OriginPageHeight));
    }

    /**
     * True if any network reports CONNECTED; API 21 and later walks getAllNetworks, and older
     * versions use getAllNetworkInfo.
     */
    protected Boolean isNetworkAvailable() {
        Boolean tmp = false;
        ConnectivityManager connManager = (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= 21) {
            Network[] networks = connManager.getAllNetworks();
            NetworkInfo networkInfo;
            for (Network network : networks) {
                networkInfo = connManager.getNetworkInfo(network);
                if (networkInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                    tmp = true;
                }
            }
        } else {
            if (connManager != null) {
                NetworkInfo[] networks = connManager.getAllNetworkInfo();
                if (networks != null)
                    for (NetworkInfo networkInfo : connManager.getAllNetworkInfo()) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            tmp = true;
                        }
                    }
            }
        }

        return tmp;
    }

    /**
     * Resets sampling so readings from an earlier connection do not carry over, and rebuilds the
     * level table: index k holds 100 - 5k for k below 20 (e.g. k = 3 gives 85), and index 20 holds
     * 1.
     */
    protected void clearBatteryCheck()
    {
        if(debug)
            Log.d(logTag, "batteryCheckClear");
        batterySampleIndex = 0;
        batteryLevelIndex = -1;
        for(int k = 0; k < batterySampleSize; k++)
            batterySamples[k] = 0;

        for(int k = 0; k < 20; k++)
            batteryLevels[k] = 100 - k * 5;

        batteryLevels[20] = 1;
        batteryAverage = 0;
    }

    /**
     * Refuses while scanning because the scan callbacks append to these collections. Otherwise it
     * builds new empty lists and a new map. DeviceAdapter receives these same objects, so later
     * additions by addDevice show up in it. It ends by announcing ScanDeviceStart.
     */
    protected boolean initDeviceList()
    {
        if(scanning)
            return false;
        if(deviceInfos != null)
            deviceInfos = null;
        deviceInfos = new ArrayList<DeviceInfo>();
        if(foundDevices != null)
            foundDevices = null;
        foundDevices = new ArrayList<BluetoothDevice>();
        if(rssiByAddress != null)
            rssiByAddress = null;
        rssiByAddress = new HashMap<String, Integer>();
        deviceAdapter = new DeviceAdapter(application, foundDevices, rssiByAddress);
        broadcastStateEvent(TUConfidenceLib.ScanDeviceStart);
        return true;
    }

    /**
     * Covers the actions gattUpdateReceiver handles: the start-application and select-book
     * messages and the GATT and UART events.
     */
    protected IntentFilter appIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(appStartApplication);
        intentFilter.addAction(appToBleSelectBook);
        intentFilter.addAction("kr.co.talrivo.jplusagent.ACTION_GATT_CONNECTED");
        intentFilter.addAction("kr.co.talrivo.jplusagent.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("kr.co.talrivo.jplusagent.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("kr.co.talrivo.jplusagent.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("kr.co.talrivo.jplusagent.DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * BLE-to-app actions, including the scan-start action that every state event broadcasts.
     */
    protected IntentFilter bleIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(bleToAppDeviceState);
        intentFilter.addAction(bleToAppStartState);
        intentFilter.addAction(bleToAppUserInfo);
        intentFilter.addAction(bleToAppBookInfo);
        intentFilter.addAction(bleToAppDataInfo);
        intentFilter.addAction(bleToAppKeyInfo);
        intentFilter.addAction(bleToAppScanDevice);
        intentFilter.addAction(bleToAppScanDeviceStart);
        intentFilter.addAction(bleToAppScanDeviceComplete);
        intentFilter.addAction(bleToAppNetworkError);
        return intentFilter;
    }

    /**
     * Result of the last decoded packet, shared by every handler; isTouchPairValid also swaps
     * coordinates in it.
     */
    protected UartRxValue rxValue = new UartRxValue();

    /**
     * Only message 1 triggers a Bluetooth check and scan; other messages are ignored. The handler
     * has no explicit Looper, so it runs on the thread that builds the singleton.
     */
    protected Handler scanTickHandler= new Handler(){
        public void handleMessage(Message message){
            if(message.what != 1){
                return;
            }
            checkBluetoothAndScan();
        }
    };

    /**
     * Holds the bound UART service; a failed initialize is only logged, so uartService stays set
     * even then.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            uartService = ((UartService.LocalBinder)service).getService();

            if(debug) {
                Log.d(logTag, "onServiceConnected m_UartService= " + uartService);
            }
            if(!uartService.initialize()) {
                if(debug) {
                    Log.e(logTag, "Unable to initialize Bluetooth");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            uartService = null;
        }
    };

    /**
     * Dispatches every app and GATT intent, and handles nothing while authState is -1. A
     * start-application intent naming another package ends this process. The other actions drive
     * the connection state, and data packets go through decoding and per-command handling.
     */
    protected BroadcastReceiver gattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (authState == -1) {
                if(debug)
                    Log.d(logTag, "apiaoth fail");
                return;
            }

            if(intent == null)
                return;

            final String action = intent.getAction();
            if(action == null) {
                return;
            }
            if(action.equals("")) {
                return;
            }
            if(!intent.getAction().equals(appStartApplication)) {
                if (intent.getAction().equals(appToBleSelectBook)) {
                    String bookTitle = intent.getStringExtra(appToBleSelectBookTitle);
                    int bookCode = intent.getIntExtra(appToBleSearchBookCode, -1);
                } else if (action.equals("kr.co.talrivo.jplusagent.ACTION_GATT_CONNECTED")) {
                    // A new link starts with empty battery samples and write mode switched off on
                    // the pen.
                    clearBatteryCheck();
                    confidenceLib.sendWMode_Enable(false);
                } else if (action.equals("kr.co.talrivo.jplusagent.ACTION_GATT_DISCONNECTED")) {
                    if(debug) {
                        Log.d(logTag, "UART_DISCONNECT_MSG");
                    }
                    // Tears down the state of the lost link; targetAddress is cleared only after
                    // the DeviceDisconnect broadcast so that event still names the pen.
                    clearBatteryCheck();
                    penCommander.close();
                    deviceState = 21;
                    setScanState(0);
                    broadcastStateEvent(TUConfidenceLib.DeviceDisconnect);
                    targetAddress = "";

                } else if (action.equals("kr.co.talrivo.jplusagent.ACTION_GATT_SERVICES_DISCOVERED")) {
                    try {
                        penCommander.retryCount = 0;
                        if(debug) {
                            Log.d(logTag, "gatt service discovered");
                        }
                        // The link counts as connected only once TX notifications are on; if
                        // enabling fails, nothing changes here.
                        if (uartService.enableTxNotification()) {
                            if(debug) {
                                Log.d(logTag, "UART_CONNECT_MSG");
                            }
                            if(connectTimer != null) {
                                connectTimer.cancel();
                                connectTimer = null;
                            }

                            if(batteryTimer == null) {
                                batteryTimer = new Timer();
                            } else {
                                batteryTimer.cancel();
                                batteryTimer = null;
                                batteryTimer = new Timer();
                            }
                            // Polls the battery every 3 s, starting 1 s after connecting, until
                            // batteryGetTask sees a first reading.
                            batteryTimer.scheduleAtFixedRate(new batteryGetTask(), 1000L, 3000L);

                            deviceState = 20;
                            setScanState(3);
                            // Set before the DeviceConnect broadcast so that event carries the new
                            // address.
                            targetAddress = device.getAddress();

                            broadcastStateEvent(TUConfidenceLib.DeviceConnect);
                        }
                    } catch (Exception ex) {
                        if(debug) {
                            Log.e(logTag, "GATT SERVICES DISCOVERED ERROR");
                            ex.printStackTrace();
                        }
                        // A failure while setting up undoes the half-made connection and stops
                        // both timers before reporting failure.
                        penCommander.disconnect();
                        penCommander.close();
                        if(connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        if(batteryTimer != null) {
                            batteryTimer.cancel();
                            batteryTimer = null;
                        }

                        sendConnectFailed();
                    }
                } else if (action.equals("kr.co.talrivo.jplusagent.ACTION_DATA_AVAILABLE")) {
                    if (intent.getByteArrayExtra("kr.co.talrivo.jplusagent.EXTRA_DATA") == null)
                        return;
                    final byte[] txValue = intent.getByteArrayExtra("kr.co.talrivo.jplusagent.EXTRA_DATA");
                    // Packets that fail descrambling or the header check are dropped without an
                    // event.
                    if(!decodePacket(txValue))
                        return;
                    // Command 1 is a printed code under the pen. While a single touch is already
                    // being sensed, further codes are ignored; statuses other than 1 and 2 clear
                    // penType and stop.
                    if(rxValue.command == 1) {
                        if(flagPenSensing && !flagPenPair) {
                            if(debug) {
                                Log.d(logTag, "b_flagPenSensing is true");
                            }
                            return;
                        } else {
                            if(rxValue.status == 1) {
                                penType = penTypeCodeTouch;
                            } else
                                if(rxValue.status == 2) {
                                penType = penTypeCodeWriting;
                            } else {
                                penType = 0;
                                return;
                            }

                            // The first code of a contact marks the pen as sensing and goes to
                            // book-code handling; during a pair selection nothing more happens.
                            if(!flagPenPair) {
                                if(debug) {
                                    Log.d(logTag, "b_flagPenSensing set true");
                                }
                                flagPenSensing = true;
                                handleBookCode();
                                return;
                            }
                        }
                    } else
                        if(rxValue.command == 2) {
                        if(flagPenSensing && !flagPenPair && rxValue.status != 2) {
                            if(debug) {
                                Log.d(logTag, "b_flagPenSensing is true");
                            }
                            return;
                        } else {
                            if(rxValue.status == 1) {
                                penType = penTypeTouch;
                            } else
                                if(rxValue.status == 2) {
                                penType = penTypeWriting;
                            } else {
                                penType = 0;
                                return;
                            }

                            if(rxValue.status == 2) {
                                // Writing points need non-zero coordinates no larger than 64000;
                                // any other point is dropped.
                                if(rxValue.x != 0 && rxValue.y != 0 && rxValue.x <= 64000) {
                                    if(rxValue.y > 64000)
                                        return;
                                    int page;
                                    // With no book selected, the surface is cut into 800 x 1000
                                    // pages, 80 per row. E.g. x 1650, y 2300 gives page 1 + 2 + 2
                                    // * 80 = 163 and the point (48, 292) after scaling.
                                    if(confidenceLib.bookInfo.bookTitle.isEmpty()) {
                                        int posX = (int)(((rxValue.x % 800) / scaleX) + 0.5F);
                                        int posY = (int)(((rxValue.y % 1000) / scaleY) + 0.5F);
                                        page = 1 + (rxValue.x / 800) + ((rxValue.y / 1000) * 80);
                                        // A pressure jump from below 20 to more than 20 higher,
                                        // e.g. 10 then 35, is treated as the pen lifting between
                                        // samples.
                                        if(lastPushValue > -1 && lastPushValue < 20 && rxValue.extra - lastPushValue > 20) {
                                            broadcastStateEvent(TUConfidenceLib.PEN_UP);
                                        }

                                        sendPositionEvent(page, posX, posY, rxValue.extra);
                                        lastPosX = posX;
                                        lastPosY = posY;
                                        lastPushValue = rxValue.extra;
                                    } else {
                                        // A book without a page size places the point on no page: it is not worked out or sent.
                                        boolean sized = confidenceLib.bookInfo.PageWidth != 0 && confidenceLib.bookInfo.PageHeight != 0;
                                        int posX = 0, posY = 0;
                                        page = 0;
                                        if(sized) {
                                            posX = (int)(((rxValue.x % confidenceLib.bookInfo.PageWidth) / scaleX) + 0.5F);
                                            posY = (int)(((rxValue.y % confidenceLib.bookInfo.PageHeight) / scaleY) + 0.5F);
                                            page = 1 + (rxValue.x / confidenceLib.bookInfo.PageWidth) + ((rxValue.y / confidenceLib.bookInfo.PageHeight) * confidenceLib.bookInfo.PageCount);
                                        }
                                        if(lastPushValue > -1 && lastPushValue < 20 && rxValue.extra - lastPushValue > 20) {
                                            broadcastStateEvent(TUConfidenceLib.PEN_UP);
                                        }
                                        if(sized)
                                            sendPositionEvent(page, posX, posY, rxValue.extra);
                                        lastPushValue = rxValue.extra;
                                        lastPosX = posX;
                                        lastPosY = posY;
                                    }

                                    // lastPage is stored even when no page was worked out, as 0.
                                    lastPage = page;
                                    return;
                                }
                                return;
                            }

                            // A touch outside a pair selection is looked up at once; inside one,
                            // the first touch is stored as the range start and later touches are
                            // not stored.
                            if(!flagPenPair) {
                                if(debug) {
                                    Log.d(logTag, "b_flagPenSensing set true");
                                }
                                flagPenSensing = true;
                                handleTouch();
                                return;
                            } else
                                if(flagPenPair && touchPoints[0] == 0) {
                                touchPoints[0] = rxValue.x;
                                touchPoints[1] = rxValue.y;
                                return;
                            }
                        }
                    } else
                        if(rxValue.command == 3) {
                        sendButtonEvent(rxValue.status);
                        if(rxValue.status == 2 && flagPenPair) {
                            if(penType == penTypeTouch) {
                                handleTouch();
                            }

                            for(int index = 0; index < touchPointCount; index++)
                                touchPoints[index] = 0;
                        }
                    } else {
                        // Command 5 is device status: 2 asks to disconnect, 1 is a battery
                        // reading, 3 and 4 switch write mode on and off. Commands above 5 are
                        // ignored.
                        if (rxValue.command != 4) {
                            if (rxValue.command != 5) {
                                return;
                            }
                            if (rxValue.status == 2) {
                                if(penCommander != null){
                                    penCommander.disconnect();
                                } else {
                                    notifyInitError();
                                }
                                return;
                            }
                            if (rxValue.status == 1) {
                                int rawLevel = rxValue.y;
                                // A raw reading over 584 sends DeviceBatteryCharge once, wipes the
                                // samples and stops polling, until a reading at or below 584
                                // clears the flag.
                                if (rawLevel > 584) {
                                    if (!batteryLowFlag) {
                                        batteryLowNotified = true;
                                        batteryLowFlag = true;
                                        broadcastStateEvent(TUConfidenceLib.DeviceBatteryCharge);
                                        clearBatteryCheck();
                                        if (batteryTimer != null) {
                                            batteryTimer.cancel();
                                            batteryTimer = null;
                                        }
                                    }
                                    return;
                                }

                                batteryLowFlag = false;
                                batteryLowNotified = false;
                                // Stores the reading in the five-slot ring and averages the
                                // non-zero slots; count > 4 below means all five slots are filled.
                                batterySamples[batterySampleIndex++] = rawLevel;
                                batterySampleIndex %= batterySampleSize;

                                int sampleSum = 0;
                                int count = 0;
                                for (int k = 0; k < batterySampleSize; k++) {
                                    if (batterySamples[k] != 0) {
                                        sampleSum += batterySamples[k];
                                        count++;
                                    }
                                }

                                // The division is between ints, so the average is already
                                // truncated before floor is applied.
                                batteryAverage = (int) Math.floor(sampleSum / count);
                                if (debug) {
                                    Log.d(logTag, "BatteryAvg: " + batteryAverage);
                                }

                                int percent;
                                // At 560 or more, 100 is reported unless index 0 is already
                                // stored.
                                if (batteryAverage >= 560 && count > 4 && batteryLevelIndex != 0) {
                                    batteryLevelIndex = 0;
                                    postDeviceEvent(TUConfidenceLib.DeviceBattery, batteryLevels[batteryLevelIndex]);
                                } else if (batteryAverage < 560 && batteryAverage >= 513 && count > 4) {
                                    // Linear estimate: an average of 540 gives 100 + floor(1.78 *
                                    // -20) = 100 - 36 = 64. The first table entry below 64 is k =
                                    // 8 (60), so index 8 is stored and batteryLevels[7] = 65 is
                                    // reported. In this band a reading that maps to an index at or
                                    // below the stored one sends nothing.
                                    percent = 100 + (int) Math.floor(1.78 * (batteryAverage - 560));
                                    for (int k = 1; k < 20; k++)
                                        if (batteryLevels[k] < percent) {
                                            if (batteryLevelIndex < k) {
                                                if (debug) {
                                                    Log.d(logTag, "BatteryAvg: " + batteryAverage + " , Battery: " + percent + ", BatteryLevelIndex: " + batteryLevelIndex + ", k: " + k);
                                                }
                                                batteryLevelIndex = k;
                                                postDeviceEvent(TUConfidenceLib.DeviceBattery, batteryLevels[batteryLevelIndex - 1]);
                                                if (batterySampleIndex >= 18) {
                                                    broadcastStateEvent(TUConfidenceLib.DeviceLowBattery);
                                                }
                                                return;
                                            }
                                            if (batteryLevelIndex == k)
                                                return;
                                        }
                                } else if (batteryAverage < 513 && batteryAverage > 500 && count > 4 && batteryLevelIndex < 18) {
                                    // Below 513 the bands pin the level to 10, 5 and 1 percent.
                                    // Each is reported once as the stored index rises to 18, 19
                                    // and 20, together with a low-battery broadcast.
                                    postDeviceEvent(TUConfidenceLib.DeviceBattery, batteryLevels[18]);
                                    broadcastStateEvent(TUConfidenceLib.DeviceLowBattery);
                                    batteryLevelIndex = 18;
                                } else if (batteryAverage <= 500 && batteryAverage > 480 && batteryLevelIndex < 19 && count > 4) {
                                    postDeviceEvent(TUConfidenceLib.DeviceBattery, batteryLevels[19]);
                                    broadcastStateEvent(TUConfidenceLib.DeviceLowBattery);
                                    batteryLevelIndex = 19;
                                } else {
                                    if (batteryAverage <= 480 && batteryAverage > 400 && batteryLevelIndex < 20 && count > 4) {
                                        postDeviceEvent(TUConfidenceLib.DeviceBattery, batteryLevels[20]);
                                        broadcastStateEvent(TUConfidenceLib.DeviceLowBattery);
                                        batteryLevelIndex = 20;
                                        return;
                                    }
                                }
                                return;
                            }

                            if (rxValue.status == 3) {
                                // Write mode is remembered here so later pen-down packets are
                                // broadcast with a position instead of looked up.
                                wModeEnabled = true;
                                Log.d(logTag, "UartTypeWModeOnState");
                                broadcastStateEvent(TUConfidenceLib.PEN_WModeOn);
                                return;
                            }

                            if (rxValue.status == 4) {
                                wModeEnabled = false;
                                Log.d(logTag, "UartTypeWModeOffState");
                                broadcastStateEvent(TUConfidenceLib.PEN_WModeOff);
                            }

                            return;
                        }

                        // Command 4 is the pen state. Status 1 is pen-up: sensing ends, and
                        // lastPushValue is reset so the next stroke's first sample cannot look
                        // like a jump.
                        if (rxValue.status == 1) {
                            if (debug) {
                                Log.d(logTag, "b_flagPenSensing set false");
                            }
                            flagPenSensing = false;
                            broadcastStateEvent(TUConfidenceLib.PEN_UP);
                            lastPushValue = -1;
                            return;
                        }
                        if (rxValue.status != 2) {
                            return;
                        }
                        // A pen-down without coordinates is broadcast with no position.
                        if (rxValue.x == 0 || rxValue.y == 0) {
                            broadcastStateEvent(TUConfidenceLib.PEN_DOWN);
                            return;
                        }
                        if (wModeEnabled) {
                            // The page and point are worked out as the writing positions are: on the chosen book's page size, else on 800 x 1000.
                            boolean noBook = confidenceLib.bookInfo.bookTitle.isEmpty();
                            int pageWidth = noBook ? 800 : confidenceLib.bookInfo.PageWidth;
                            int pageHeight = noBook ? 1000 : confidenceLib.bookInfo.PageHeight;
                            int pageCount = noBook ? 80 : confidenceLib.bookInfo.PageCount;
                            if (pageWidth != 0 && pageHeight != 0) {
                                int posX = (int) (((rxValue.x % pageWidth) / scaleX) + 0.5F);
                                int posY = (int) (((rxValue.y % pageHeight) / scaleY) + 0.5F);
                                int page = 1 + (rxValue.x / pageWidth) + ((rxValue.y / pageHeight) * pageCount);
                                broadcastDeviceEvent(TUConfidenceLib.PEN_DOWN, page, posX, posY, rxValue.extra);
                            }
                        }
                        // In write mode a pen-down is never looked up, even when a zero page size
                        // meant nothing was sent.
                        if (wModeEnabled) {
                            return;
                        }

                        handleTouch();
                    }
                } else if (action.equals("kr.co.talrivo.jplusagent.DEVICE_DOES_NOT_SUPPORT_UART")) {
                    if(debug) {
                        Log.d(logTag, "Device doesn't support UART.");
                    }
                    // Acted on only while connected; the address is saved before disconnecting
                    // because the disconnect handler clears targetAddress.
                    if (confidenceLib.getDeviceConnectState()) {
                        sendUnsupportedDeviceError();
                        final String address = targetAddress;
                        confidenceLib.DisconnectDevice();
                        // retry the connection a limited number of times
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Each attempt raises retryCount, so with maxRetryCount 2 the
                                // first two reports retry with a 5 s timeout and the third reports
                                // failure.
                                if (retryCount++ < maxRetryCount) {
                                    connectDevice(address, 5);
                                    return;
                                }
                                sendConnectFailed();
                            }
                        }, 1000L);
                    }
                }
            }else {
                // Another package's start announcement ends this process; an announcement naming
                // this package is ignored.
                if (!intent.getStringExtra(appStartApplication).equals(application.getPackageName()))
                    android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    };

    /**
     * Holds the fields decodePacket unpacks; extra is sent on as the pressure of writing
     * positions.
     */
    protected class UartRxValue {
        private UartRxValue() {}
        byte header, command, status;
        int x, y, extra;
    }

    /**
     * Polls while the first sample slot is empty, asking PenCommander for a reading only when
     * connected. Once a reading has arrived it cancels its own timer, so polling ends after the
     * first value.
     */
    protected class batteryGetTask extends TimerTask {
        @Override
        public void run() {
            if(batterySamples[0] == 0) {
                if (confidenceLib.getDeviceConnectState()) {
                    penCommander.batteryCheckOn();
                }
            } else {
                if(batteryTimer != null) {
                    if(debug) {
                        Log.d(logTag, "BatteryTimer Clear");
                    }
                    batteryTimer.cancel();
                    batteryTimer = null;
                }
            }
        }
    }
}
