/*
 * Exposes the SDK as a lazily created singleton that forwards most calls to the shared LibraryApp
 * state object. Initialize must run first: it registers this instance with LibraryApp, stores the
 * application and key, authenticates, and creates the data holders. After that, an authState of -1
 * makes several methods report an auth error and return. Scanning and connecting bind the UART
 * service on demand through device_service_init, then drive a one-second tick timer and the
 * numeric scan state in LibraryApp; device_service_close undoes the binding and clears the
 * holders. The remaining methods send pen commands through penCommander, turn battery readings
 * into percentage events, or pass page, text and question lookups to the database.
 */
package kr.co.talrivo.confidencelibrary;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * This class provides Confidence SDK Interface with PEN and DB Module.
 * </p>
 */

public class TUConfidenceLib {

    /**
     * Tag for this class's debug-only Log.d calls; the scan-state logs in StopScanDevice use their
     * own tag.
     */
    private static String logTag = TUConfidenceLib.class.getSimpleName();

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully constructed object;
     * getInstance creates it on first use.
     */
    private static volatile TUConfidenceLib instance = null;

    /**
     * Codes 0 to 20 name the kind of data an event carries; searchOCRQuestion, for example, sends
     * DataTypeQuestion when a lookup succeeds.
     */
    public static final int DataTypeError = 0;
    public static final int DataTypeUserInfo = 1;
    public static final int DataTypeBookInfo = 2;
    public static final int DataTypeText = 3;
    public static final int DataTypeRangeText = 4;
    public static final int DataTypeUrl = 5;
    public static final int DataTypeVideo = 6;
    public static final int DataTypeAudio = 7;
    public static final int DataTypeImage = 8;
    public static final int DataTypeQuestion = 9;
    public static final int DataTypeQuestion_No = 10;
    public static final int DataTypeExample_No = 11;
    public static final int DataTypeWeek_group = 12;
    public static final int DataTypeMonth_group = 13;
    public static final int DataTypeIncorrect_rate = 14;
    public static final int DataTypeIncorrect_note = 15;
    public static final int DataTypeQuestion_explain = 16;
    public static final int DataTypeVODALL = 17;
    public static final int DataTypeVOD = 18;
    public static final int DataTypeTESTALL = 19;
    public static final int DataTypeOpenFile = 20;

    /**
     * Codes 21 to 30 cover pen button presses, pen contact and writing-mode changes; they follow
     * the data type codes, so the two ranges do not overlap.
     */
    public static final int UP_BTN_CLICK = 21;
    public static final int UP_BTN_DBL_CLICK = 22;
    public static final int DOWN_BTN_CLICK = 23;
    public static final int DOWN_BTN_DBL_CLICK = 24;
    public static final int DOWN_BTN_DOWN = 25;
    public static final int DOWN_BTN_UP = 26;
    public static final int PEN_UP = 27;
    public static final int PEN_DOWN = 28;
    public static final int PEN_WModeOn = 29;
    public static final int PEN_WModeOff = 30;

    /**
     * Scan and connection status codes sit in the 100s, while negative values such as
     * ConnectionNotIDLE report errors.
     */
    public static final int ScanDeviceComplete = 115;
    public static final int ScanDeviceStart = 118;
    public static final int ScanDeviceStop = 122;
    public static final int ConnectionNotIDLE = -9;
    public static final int DeviceConnectionFail = 124;

    public static final int DataTypeKeyCode = 112;
    public static final int DeviceConnect = 113;
    public static final int DeviceDisconnect = 114;
    public static final int NetworkError = 116;
    public static final int getScanDevice = 117;

    /**
     * getDeviceBattery sends DeviceBattery with a percentage, DeviceBatteryCharge when the
     * low-battery flag is set, and DeviceLowBattery after any average below 513.
     */
    public static final int DeviceBattery = 120;
    public static final int DeviceBatteryCharge = 121;
    public static final int DeviceLowBattery = 119;

    public static final int DeviceCommunicationSuccess = 123;
    public static final int CommunicationServiceError = -10;

    public static final int DeviceConnectionRetry = 125;
    /**
     * Codes -1 to -8 report errors, alongside -9 and -10 above.
     */
    public static final int APIAuthError = -1;
    public static final int BluetoothError = -2;
    public static final int LibraryInitError = -3;
    public static final int NetworkConnectError = -4;
    public static final int NotFoundData = -5;
    public static final int BluetoothScanError = -6;
    public static final int NotFoundDBFile = -7;
    public static final int BluetoothDisable = -8;

    /**
     * A login number of -1 and empty strings mean no user is set; device_service_close replaces
     * the whole object with null.
     */
    protected static class UserInfo
    {
        public int LoginIDNum = -1;
        public String LoginID = "";
        public String UserName = "";

        public UserInfo() {
        }
    }


    /**
     * searchOCRQuestion replaces the public searchDataInfo field with the record the database
     * returns, and isCorrect reads its IsCorrect flag.
     */
    public static class SearchDataInfo {
        protected int pageIndex = 0;
        public int bookcode = 0;
        public String type = "";
        public int type_id = 0;
        public int page = 0;
        public String text = "";
        public String originalText = "";
        public String Question_Group = "";
        public String Question_Code = "";
        public int Question_No = 0;
        public int ExampleNo = 0;
        public String Question_NoCode = "";
        public String TextBookCode = "";
        public String ContentCode = "";
        public String VODIndex = "";
        public int Correct_No = 0;
        public String url_path = "";
        public String filename = "";
        public boolean IsCorrect = false;
        public String ShortCorrect = "";
        public int QuestionCount = 0;
        public int QuestionTime = 0;
        public int StartTime = 0;
        public int EndTime = 0;
        public String language = "";
        public String AnswerTag = "";
    }


    /**
     * A fresh instance has bookCode -1 and an empty title, and getSelectBookTitle returns that
     * empty title.
     */
    public static class BookInfo {
        protected int bookCode = -1;
        public String bookTitle = "";
        public String teacherInfo = "";
        public String site_url = "";
        public String site_id = "";
        public String site_pw = "";
        public int PageWidth = 0;
        public int PageHeight = 0;
        public int PageCount = 0;
        public int OriginPageWidth = 0;
        public int OriginPageHeight = 0;
        public int ViewX = 0;
        public int ViewY = 0;
        public int ViewWidth = 0;
        public int ViewHeight = 0;
        public String ImageUrl;
        public String DicUrl;
        public String LectureUrl;
        public String AudioUrl;
        public String VideoUrl;
    }

    /**
     * Non-static, so an instance needs an enclosing TUConfidenceLib, and Initialize creates one.
     * Each array has a fixed 100 slots, so question indexes run from 0 to 99, and the String
     * arrays start with null entries.
     */
    public class QuestionClass {
        public String QuestionTitle = "";
        public int QuestionCount = 0;
        public int QuestionLimitTime = 0;
        public String QuestionMP3Path = "";

        public String[] QuestionAnswerCount = new String[100];
        public String[] QuestionNumberName = new String[100];
        public String[] QuestionCorrect = new String[100];
        public String[] SelectNumber = new String[100];
        public String[] QuestionName = new String[100];
        public String[] QuestionText = new String[100];
        public int[] isQuestionCorrect = new int[100];
    }


    public static class IncorrectNoteClass {
        public int count = 0;
        public String Q_Name = "";
        public String Title = "";
        public String QuestionNumber = "";
        public String QuestionText = "";
        public String SelectedAnswer = "";
        public String CorrectAnswer = "";
        public String BodyText = "";
        public String ExplainText = "";
        public String QuestionTextImage = "";
        public String BodyTextImage = "";
        public String ExplainTextImage = "";
        public String AnswerText1 = "";
        public String AnswerText2 = "";
        public String AnswerText3 = "";
        public String AnswerText4 = "";
        public String AnswerText5 = "";
    }


    /**
     * Holds the permissive thread policy built by Initialize; it stays null until Initialize runs
     * on an API level above 9.
     */
    private StrictMode.ThreadPolicy threadPolicy = null;
    /**
     * Initialize creates all three; device_service_close sets searchDataInfo and bookInfo back to
     * null but leaves question in place.
     */
    public SearchDataInfo searchDataInfo;
    public BookInfo bookInfo;
    public QuestionClass question;

    protected UserInfo userInfo = new UserInfo();
    /**
     * Holds the connection, scan, authentication and database state that most methods here read
     * and write.
     */
    private LibraryApp libraryApp = LibraryApp.getInstance();

    private TUConfidenceLib() {
    }

    /**
     * After this call getSelectBookTitle returns an empty string and isCorrect returns false,
     * because both check for null.
     */
    private void clearState() {
        searchDataInfo = null;
        userInfo = null;
        bookInfo = null;
    }

    /**
     * The constructor is private, so this is the only way to get the instance; every call after
     * the first returns the same object.
     */
    public static synchronized TUConfidenceLib getInstance() {
        if (instance == null) {
            synchronized (TUConfidenceLib.class) {
                if (instance == null) {
                    instance = new TUConfidenceLib();
                }
            }
        }
        return instance;
    }

    public void onCreate() {
    }

    public boolean Initialize(Application app) {
        // Uses the default key named in the javadoc below.
        return Initialize(app, "00000000");
    }

    /**
     * <p>Confidence Library Initialize</p>
     *
     * @param app_key Your Authenticated Key (Required), You can use default key (00000000)
     * @return Init Setting with Authentication
     */
    public boolean Initialize(Application app, String app_key) {

        // This registration happens before the null check below, so LibraryApp holds this instance
        // even when Initialize returns false.
        LibraryApp.setConfidenceLib(this);
        libraryApp.application = app;

        libraryApp.appKey = app_key;

        // permitAll turns off StrictMode detection for the calling thread, so slow disk or network
        // work on it is not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(threadPolicy);
        }

        // The null check comes after the assignment, so a null app still overwrites any
        // application stored by an earlier call.
        if (libraryApp.application == null) {
            libraryApp.notifyInitError();
            return false;
        }

        // authState ends as the authenticate result, or 0 when authentication cannot be tried now;
        // a 0 starts the retry timer below.
        if (libraryApp.canAuthenticate()) {
            libraryApp.authState = libraryApp.authenticate(libraryApp.application.getPackageName(), libraryApp.appKey);
        } else {
            libraryApp.authState = 0;
        }

        if (libraryApp.authState == 0) {
            // An earlier retry timer is cancelled first, so repeated Initialize calls leave only
            // one running. The task first runs after 600000 ms, which is ten minutes, and then
            // every ten minutes.
            if (libraryApp.authTimer == null) {
                libraryApp.authTimer = new Timer();
            } else {
                libraryApp.authTimer.cancel();
                libraryApp.authTimer = null;
                libraryApp.authTimer = new Timer();
            }
            libraryApp.authTimer.scheduleAtFixedRate(new LibraryAuthTask(), 600000, 600000);
        }

        String hardwareName = Build.PRODUCT;

        // Only an exact match on the product string sets the flag, and nothing here resets it to
        // false.
        if(hardwareName.equals("inet_alc5651_64"))
            libraryApp.isInetAlcProduct = true;

        searchDataInfo = new SearchDataInfo();
        bookInfo = new BookInfo();
        question = new QuestionClass();

        // Returns true for a pending state of 0 as well as for success; only -1 gives false.
        return libraryApp.authState != -1;
    }


    /**
     * While authState is 0, each run tries again, or does nothing if canAuthenticate is false.
     * Once authState holds any other value, the next run cancels the shared timer and drops it.
     */
    private class LibraryAuthTask extends TimerTask {
        public void run() {
            if (libraryApp.authState == 0) {
                if (libraryApp.canAuthenticate()) {
                    libraryApp.authState = libraryApp.authenticate(libraryApp.application.getPackageName(), libraryApp.appKey);
                }
            } else {
                if (libraryApp.authTimer != null) {
                    if (libraryApp.debug) Log.d(logTag, "LibraryAuthTimer Clear");
                    libraryApp.authTimer.cancel();
                    libraryApp.authTimer = null;
                }
            }
        }
    }

    /**
     * <p>Start Pen Searching Function (Async)</p>
     * <p>
     * Call StopScanDevice() function, if you don't want to scan a pen.
     * </p>
     *
     * @param n (n second)
     * @return none
     * @see StopScanDevice
     */
    public void ScanDevice() {
        // Scans for one second with an empty target name.
        ScanDevice("", 1);
    }

    public void ScanDevice(int n) {
        // Scans for n seconds with an empty target name.
        ScanDevice("", n);
    }

    /**
     * n is in seconds and becomes scanDurationMs. For example, n = 5 gives 5000. Scanning only
     * starts from scan state 0 or 3, and any other state reports ConnectionNotIDLE instead.
     */
    public void ScanDevice(String strScanDevice, int n) {
        // Checks run in this order: authentication, service binding, then Bluetooth being enabled.
        // Each failure reports its own error and leaves the scan state unchanged.
        if (libraryApp.authState == -1) {
            libraryApp.notifyAuthError();
            return;
        }

        if (!libraryApp.serviceInitialized) {
            if (!device_service_init()) {
                libraryApp.notifyInitError();
                return;
            }
        }
        if (!libraryApp.penCommander.isEnabled()) {
            libraryApp.notifyBluetoothError();
            return;
        }
        // The target name is stored even when the state check below rejects the scan.
        libraryApp.targetName = strScanDevice;
        if (libraryApp.getScanState() == 0 || libraryApp.getScanState() == 3) {
            libraryApp.scanDurationMs = 1000 * n;
            // Once the state is 1, further ScanDevice or ConnectDevice calls take the not-idle
            // branch until the state returns to 0 or 3.
            libraryApp.setScanState(1);

            if (libraryApp.scanTimer == null) {
                libraryApp.scanTimer = new Timer();
            } else {
                libraryApp.scanTimer.cancel();
                libraryApp.scanTimer = null;
                libraryApp.scanTimer = new Timer();
            }
            // Ticks are scheduled only when initDeviceList succeeds.
            if (libraryApp.initDeviceList()) {
                // The counter restarts at 0 and the first tick fires at once, then every 1000 ms.
                libraryApp.scanTimeoutSec = 0;
                libraryApp.scanTimer.scheduleAtFixedRate(new ScanTickTask(), 0, 1000);
            }
        } else {
            libraryApp.sendAlreadyConnectingError();
            return;
        }
    }

    /**
     * Each tick adds one second. For scanDurationMs 3000, ticks 1 to 3 send message 1 to
     * scanTickHandler, and later ticks only raise the counter until the timer is cancelled.
     */
    private class ScanTickTask extends TimerTask {
        public void run() {
            libraryApp.scanTimeoutSec++;

            if (libraryApp.scanTimeoutSec <= (int) (libraryApp.scanDurationMs / 1000)) {
                libraryApp.scanTickHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * <p>Stop Pen Searching Function</p>
     *
     * @return none
     * @see ScanDevice
     */
    public void StopScanDevice() {

        if (libraryApp.authState == -1) {
            libraryApp.notifyAuthError();
            return;
        }

        // The tick timer is cancelled before any branch below, so it queues no further
        // scanTickHandler messages.
        if (libraryApp.scanTimer != null) {
            libraryApp.scanTimer.cancel();
            libraryApp.scanTimer = null;
        }

        // A connected device moves the state to 3 without touching the retry counters.
        if (getDeviceConnectState() == true) {
            Log.d("ScanStateCheck", "getDeviceConnectState is true");
            libraryApp.setScanning(false);
            libraryApp.setScanState(3);
            return;
        }

        // States 0 and 6 settle at 0, while state 3 returns early and skips the setScanning(false)
        // call at the end.
        if (libraryApp.getScanState() == 0 || libraryApp.getScanState() == 6) {
            Log.d("ScanStateCheck", "SCAN_STATE_IDLE or SCAN_STATE_CANCEL");
            libraryApp.setScanState(0);
        } else if (libraryApp.getScanState() == 3) {
            return;
        } else {
            // push the counters past their limits so pending scan work stops
            libraryApp.penCommander.retryCount = libraryApp.penCommander.maxRetryCount + 1;
            // For example, scanDurationMs 5000 gives scanTimeoutSec 6, which is beyond the tick <= 5 check
            // in ScanTickTask.
            libraryApp.scanTimeoutSec = (int) (libraryApp.scanDurationMs / 1000) + 1;
            // The field is cleared directly here, and 6 is the cancel state named in the log
            // above.
            libraryApp.scanning = false;
            libraryApp.setScanState(6);
            if (libraryApp.getScanState() == 2 || libraryApp.getScanState() == 6) {
                return;
            } else {
                Log.d("ScanStateCheck", "not SCAN_STATE_CONNECTING");
            }
        }

        // Reached from the 0 and 6 branch, and from the cancel branch when the state read back is
        // neither 2 nor 6.
        libraryApp.setScanning(false);
    }

    public boolean getDeviceConnectState() {
        // 20 is the connected state
        return libraryApp.deviceState == 20;
    }

    /**
     * <p>Connect to the Pen Device</p>
     *
     * @return none
     * @see DisconnectDevice
     */
    public void ConnectDevice(String strAddress) {
        // Uses a priority time of 5.
        ConnectDevice(strAddress, 5);
    }

    public void ConnectDevice(String strAddress, int nPriorityTime)
    {
        if (!libraryApp.serviceInitialized) {
            if (!device_service_init()) {
                libraryApp.notifyInitError();
                return;
            }
        }
        // The retry count is reset before the Bluetooth and state checks, so a call that is then
        // rejected still clears it.
        libraryApp.retryCount = 0;
        if (!libraryApp.penCommander.isEnabled()) {
            libraryApp.notifyBluetoothError();
            return;
        }
        // Connecting is allowed only from the same idle states, 0 and 3, that ScanDevice accepts.
        if (libraryApp.getScanState() == 0 || libraryApp.getScanState() == 3) {
            libraryApp.connectDevice(strAddress, nPriorityTime);
        } else
            libraryApp.sendAlreadyConnectingError();
    }

    /**
     * <p>disconnect to the Pen Device</p>
     *
     * @return none
     * @see ConnectDevice
     */
    public void DisconnectDevice() {
        // A null penCommander means the service was never set up, which is reported as an init error.
        if (this.libraryApp.penCommander != null) {
            this.libraryApp.penCommander.disconnect();
            return;
        }
        libraryApp.notifyInitError();
    }

    public void device_service_close() {
        try {
            // The three teardown steps share one try block, so the first one that throws skips the
            // rest; the fields below are reset either way.
            LocalBroadcastManager.getInstance(libraryApp.application).unregisterReceiver(libraryApp.gattUpdateReceiver);
            libraryApp.application.unbindService(libraryApp.serviceConnection);
            libraryApp.uartService.stopSelf();
        } catch (Exception err) {
        }
        libraryApp.uartService = null;
        // The next ScanDevice or ConnectDevice binds the service again.
        libraryApp.serviceInitialized = false;
        clearState();
    }

    /**
     * <p>Init Service for BLE</p>
     *
     * @return true if the service was bound
     */
    public boolean device_service_init() {
        // A missing application is reported as an auth error here, while the other failures below
        // report init errors.
        if (libraryApp.application == null) {
            libraryApp.notifyAuthError();
            return false;
        }

        // The no-argument Handler binds to the calling thread's Looper; it is created once and
        // reused on later calls.
        if (libraryApp.handler == null) {
            libraryApp.handler = new Handler();
        }

        libraryApp.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (libraryApp.bluetoothAdapter == null) {
            libraryApp.notifyBluetoothError();
            return false;
        }

        if (libraryApp.debug)
            Log.d(logTag, "device_service_init");

        // The LE scanner, the low-latency settings and the empty filter list are set up only on
        // API 21 and later; earlier versions go straight to binding.
        if (Build.VERSION.SDK_INT >= 21) {
            libraryApp.leScanner = libraryApp.bluetoothAdapter.getBluetoothLeScanner();
            if (libraryApp.leScanner == null) {
                libraryApp.notifyInitError();
                return false;
            }

            libraryApp.scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            if (libraryApp.scanSettings == null) {
                libraryApp.notifyInitError();
                return false;
            }

            libraryApp.scanFilters = new ArrayList<>();
            if (libraryApp.scanFilters == null) {
                libraryApp.notifyInitError();
                return false;
            }
        }

        // Nothing is bound without serviceConnection. serviceInitialized is set as soon as the
        // bind is requested, because bindService connects asynchronously.
        if (libraryApp.serviceConnection != null) {
            Intent bindIntent = new Intent(libraryApp.application, UartService.class);
            libraryApp.application.bindService(bindIntent, libraryApp.serviceConnection, Context.BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(libraryApp.application).registerReceiver(libraryApp.gattUpdateReceiver, libraryApp.appIntentFilter());
            libraryApp.serviceInitialized = true;
        } else {
            libraryApp.notifyInitError();
            return false;
        }

        return true;
    }

    public void sendACK() {
        if (libraryApp.debug)
            Log.d(logTag, "sendACK");
        // The write result is not returned to the caller.
        libraryApp.penCommander.writeCommand(libraryApp.penCommander.COMMAND_LOCAL_STROK_CHECK_ON);
    }

    public boolean sendWMode_Enable(boolean bEnable) {
        if (bEnable) {
            if (libraryApp.debug) Log.d(logTag, "sendWMode_Enable true");
            // The return value is whatever writeCommand reports for the write.
            return libraryApp.penCommander.writeCommand(libraryApp.penCommander.COMMAND_TRANSFER_SELECT_AUTO);
        } else {
            if (libraryApp.debug) Log.d(logTag, "sendWMode_Enable false");
            return libraryApp.penCommander.writeCommand(libraryApp.penCommander.COMMAND_TRANSFER_SELECT_POPUP);
        }
    }

    public void sendPenPowerOff() {
        libraryApp.penCommander.writeCommand(libraryApp.penCommander.COMMAND_POWER_OFF);
    }

    public void getWMode() {
        // The current mode is not returned here; this only writes the settings check command.
        libraryApp.penCommander.writeCommand(libraryApp.penCommander.COMMAND_TRANSFER_SETTNG_CHECK);
    }

    public void getDeviceBattery() {
        if (libraryApp.authState == -1) {
            libraryApp.notifyAuthError();
            return;
        }
        // The low-battery flag takes precedence over a live reading, and a disconnected pen
        // reports 0 percent.
        if (libraryApp.batteryLowFlag == true) {
            libraryApp.broadcastStateEvent(DeviceBatteryCharge);
            return;
        }
        if (getDeviceConnectState() == false) {
            libraryApp.postDeviceEvent(DeviceBattery, 0);
            return;
        }
        // An average of 0 posts no event at all.
        if (libraryApp.batteryAverage != 0) {
            int nBat = 0;
            if (libraryApp.batteryAverage >= 513) {
                // The percentage is 100 + floor((average - 560) * 1.78), capped at 100. For 540:
                // (540 - 560) * 1.78 = -35.6, which floors to -36 and gives 64. For 513 it gives
                // 16, and 560 or more gives 100.
                nBat = (int) (100 + Math.floor((libraryApp.batteryAverage - 560) * 1.78));
                if (nBat >= 100) nBat = 100;
                libraryApp.postDeviceEvent(DeviceBattery, nBat);
                return;
            } else if (libraryApp.batteryAverage > 500)
                libraryApp.postDeviceEvent(DeviceBattery, 10);
            else if (libraryApp.batteryAverage > 480)
                libraryApp.postDeviceEvent(DeviceBattery, 5);
            else
                libraryApp.postDeviceEvent(DeviceBattery, 1);

            // Averages below 513 map to fixed steps: 10 above 500, 5 above 480 and 1 otherwise.
            // Each of these also broadcasts DeviceLowBattery.
            libraryApp.broadcastStateEvent(DeviceLowBattery);
        }
    }

    public int getSDK_State() {
        // Returns the raw scan state number, for example 0 or 3 for the idle states that
        // ScanDevice accepts.
        return libraryApp.getScanState();
    }

    public void scanDevicefromActivity() {
        if (libraryApp.authState == -1) {
            libraryApp.notifyAuthError();
            return;
        }

        // Returns without any event when Bluetooth is missing or turned off.
        if (libraryApp.bluetoothAdapter == null || !libraryApp.bluetoothAdapter.isEnabled()) {
            return;
        }
        Intent intent = new Intent(libraryApp.application, DeviceListActivity.class);
        // NEW_TASK is required because the activity is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        libraryApp.application.startActivity(intent);
    }

    public boolean setDeviceName(String name) {
        try {
            // The name is stored under the current target address in the default preferences. With
            // an empty target address, or when the write throws, the method returns false.
            if (!libraryApp.targetAddress.equals("")) {
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(libraryApp.application).edit();
                editor.putString(libraryApp.targetAddress, name);
                editor.commit();
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public String getDeviceName(String strAddress) {
        String strName = PreferenceManager.getDefaultSharedPreferences(libraryApp.application).getString(strAddress, "");

        // A stored name comes back with a display prefix, so Desk becomes " : Desk"; an unknown
        // address gives the empty string.
        if (strName.equals("")) return strName;
        return " : " + strName;
    }

    public List<BluetoothDevice> getDeviceList() {
        // Returns LibraryApp's list reference directly.
        return libraryApp.foundDevices;
    }

    public String getConnectDevice() {
        // Returns an empty string when the pen is not connected or no device object is held.
        if (getDeviceConnectState() == true && libraryApp.device != null) {
            return libraryApp.device.getAddress();
        }
        return "";
    }

    public IntentFilter makeGattUpdateIntentFilter() {
        // Delegates to bleIntentFilter, which is separate from the appIntentFilter used when
        // device_service_init registers gattUpdateReceiver.
        return libraryApp.bleIntentFilter();
    }

    public Rect getObjectRect(int nPage, int nX, int nY) {
        // Delegates to the selected book database; the same holds for getLinedText.
        return libraryApp.database.getObjectRect(nPage, nX, nY);
    }

    public String getLinedText(int nPage, int nX, int nY, int nX2, int nY2) {
        return libraryApp.database.getLinedText(nPage, nX, nY, nX2, nY2);
    }

    public void searchOCRQuestion(String strCode) {
        // An empty or null code returns without posting any event and keeps the previous result.
        if (TextUtils.isEmpty(strCode))
            return;
        // The previous result is replaced even on a miss, so after a failed lookup searchDataInfo
        // is null and isCorrect returns false.
        searchDataInfo = libraryApp.database.searchQuestion(strCode);

        if (searchDataInfo == null) {
            libraryApp.postErrorEvent(NotFoundData);
        } else
            libraryApp.sendDataReceiveEvent(DataTypeQuestion);
    }

    public void retryConnectEnable(boolean bEnable) {
        // Only stores the flag; this call does not reconnect anything itself.
        libraryApp.autoReconnect = bEnable;
    }

    public void searchTextSpaceEnable(boolean bEnable) {
        libraryApp.searchTextSpace = bEnable;
    }

    public void saveIncorrectNote(ArrayList<IncorrectNoteClass> incorrectdata) {
        libraryApp.database.saveIncorrectNote(incorrectdata);
    }

    public ArrayList<IncorrectNoteClass> getIncorrectNote() {
        return libraryApp.database.loadIncorrectNote();
    }

    public IncorrectNoteClass getQuestion(String strQName) {
        return libraryApp.database.getQuestion(strQName);
    }

    /**
     * This reads the result of the last searchOCRQuestion; false when it found nothing.
     */
    public boolean isCorrect() {
        return searchDataInfo != null && searchDataInfo.IsCorrect;
    }

    public void selectBookDB(String strBookDB) {
        if (libraryApp.authState == -1) {
            libraryApp.notifyAuthError();
            return;
        }
        // An empty name is ignored without an error event.
        if (!strBookDB.equals("")) {
            libraryApp.database.selectBookDB(strBookDB);
        }
    }

    public String getSelectBookTitle() {
        if (libraryApp.authState == -1) {
            libraryApp.notifyAuthError();
            return "";
        }
        // bookInfo is null before Initialize and after device_service_close.
        if (bookInfo == null)
            return "";

        return bookInfo.bookTitle;
    }

    public List<DeviceInfo> getDeviceInfoList() {
        // Returns LibraryApp's deviceInfos list reference as is.
        return libraryApp.deviceInfos;
    }
}
