/*
 * Runs a test screen for the pen library. It sets TUConfidenceLib up once, keeps it in the shared
 * TestApplcation field, and registers itself for the library's book, data, device and error
 * callbacks. Buttons start scans, connect to one of three pens whose addresses are held in the
 * button tags, rename, query or disconnect the device, load a sample book database, or open
 * PDFViewActivity. A pen button can connect only after a scan has finished, because only the
 * ScanDeviceComplete event fills penList, which those buttons search. Most library events end as
 * short toast messages, and an open-file event launches another app.
 */
package kr.co.talrivo.confidencetest;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.List;

import kr.co.talrivo.confidencelibrary.ConfidenceDataReceiveEvent;
import kr.co.talrivo.confidencelibrary.ConfidenceDeviceEvent;
import kr.co.talrivo.confidencelibrary.ConfidenceErrorEvent;
import kr.co.talrivo.confidencelibrary.ConfidenceEvent;
import kr.co.talrivo.confidencelibrary.ConfidenceListener;
import kr.co.talrivo.confidencelibrary.ConfidenceSelectBookEvent;
import kr.co.talrivo.confidencelibrary.DeviceInfo;
import kr.co.talrivo.confidencelibrary.TUConfidenceLib;
import kr.co.talrivo.confidencepdflibrary.TUPDFLibrary;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, ConfidenceListener {

    private static String TAG = MainActivity.class.getSimpleName();

    /**
     * Library handle for this activity; after onCreate it is the same object held in app.lib.
     */
    private TUConfidenceLib lib;
    /**
     * Shared holder through which the pen library and the PDF library outlive this activity and
     * reach PDFViewActivity.
     */
    private TestApplcation app = TestApplcation.getInstance();
    private Button btn_Scan;
    private Button btn_discon;
    private Button btn_nameset;
    private Button btn_state;
    private Button btn_pdf;
    private Button btn_sampleBook;

    /**
     * Address of the pen most recently passed to ConnectDevice by one of the pen buttons.
     */
    private String connectedAddress = null;
    /**
     * Devices found by the last completed scan. It stays null until the first ScanDeviceComplete
     * event, and every pen button checks it before connecting.
     */
    private List<DeviceInfo> penList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The library is set up only when no instance exists yet. Later launches reuse the handle
        // stored on the application and register again as listener, so callbacks reach the new
        // activity.
        if (app.lib == null) {
            lib = TUConfidenceLib.getInstance();
            // The handle is stored before Initialize runs, so app.lib is set even when
            // initialization fails, and later launches skip this block.
            app.lib = lib;

            // Initialize must succeed before the device service is started, and the listener is
            // registered only if both calls return true. An auth failure shows a toast and
            // registers no listener.
            if (lib.Initialize((Application) getApplicationContext())) {
                if (lib.device_service_init()) {
                    ConfidenceEvent ce = new ConfidenceEvent();
                    if (!ce.setOnConfidenceEventListener(this)) {
                        showMessage("初期化失敗");
                    }
                }
            } else {
                Toast.makeText(this, "TUConfidenceLib Auth Fail", Toast.LENGTH_SHORT).show();
            }

        } else {
            lib = app.lib;
            new ConfidenceEvent().setOnConfidenceEventListener(this);
        }

        btn_Scan = (Button) findViewById(R.id.scan);
        btn_Scan.setOnClickListener(this);

        // onClick reads each pen's target address from that button's view tag.
        Button qpen1 = (Button) findViewById(R.id.qpen1);
        Button qpen2 = (Button) findViewById(R.id.qpen2);
        Button qpen3 = (Button) findViewById(R.id.qpen3);

        qpen1.setOnClickListener(this);
        qpen2.setOnClickListener(this);
        qpen3.setOnClickListener(this);

        Button scan_all = (Button) findViewById(R.id.scan_all);
        scan_all.setOnClickListener(this);

        btn_discon = (Button) findViewById(R.id.disconnect);
        btn_discon.setOnClickListener(this);

        btn_state = (Button) findViewById(R.id.DeviceState);
        btn_state.setOnClickListener(this);

        btn_pdf = (Button) findViewById(R.id.pdfview);
        btn_pdf.setOnClickListener(this);

        btn_nameset = (Button) findViewById(R.id.nameset);
        btn_nameset.setOnClickListener(this);

        btn_sampleBook = (Button) findViewById(R.id.samplebook);
        btn_sampleBook.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The pdfview case enables this mode just before opening the viewer, so coming back to
        // this screen with a pen still connected turns it off again.
        if (app.lib.getDeviceConnectState()) {
            app.lib.sendWMode_Enable(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onClick(View v) {
        // The pen buttons are looked up again on each click, so any case can enable or disable all
        // three.
        final Button qpen1 = (Button) findViewById(R.id.qpen1);
        final Button qpen2 = (Button) findViewById(R.id.qpen2);
        final Button qpen3 = (Button) findViewById(R.id.qpen3);

        switch (v.getId()) {
            case R.id.scan_all:
                lib.scanDevicefromActivity();
                break;
            case R.id.scan:

                // Re-enables all pen buttons at once. penList is filled later by the
                // ScanDeviceComplete event, not by this call, so a pen click made before that
                // event still sees the old list or null.
                lib.ScanDevice(5);

                qpen1.setEnabled(true);
                qpen2.setEnabled(true);
                qpen3.setEnabled(true);
                break;
            case R.id.qpen1:

                // Without a completed scan there is no device list to match against, so the click
                // stops here and prompts the user to scan first.
                if (penList == null) {
                    showMessage("SCAN開始をしてください。");
                    return;
                }

                Log.d(TAG, "qpen1 address: " + qpen1.getTag());

                // The pen's tag address is compared with every scanned address. On a match the
                // library connects, the address is remembered, and only this pen's button is
                // disabled, which leaves the other two free for switching. A null tag matches no
                // entry.
                boolean isFound = false;
                for (DeviceInfo deviceInfo : penList) {
                    Log.d(TAG, "address: " + deviceInfo.Address);
                    if (deviceInfo.Address.equals(qpen1.getTag())) {
                        lib.ConnectDevice(qpen1.getTag().toString());
                        connectedAddress = qpen1.getTag().toString();
                        qpen1.setEnabled(false);
                        qpen2.setEnabled(true);
                        qpen3.setEnabled(true);

                        isFound = true;
                    }
                }

                // Shown when no scanned device has this pen's address, including when the last
                // scan found nothing.
                if (!isFound) {
                    showMessage("QPEN1に接続できませんでした。");
                }

                break;
            case R.id.qpen2:
                if (penList == null) {
                    showMessage("SCAN開始をしてください。");
                    return;
                }
                Log.d(TAG, "qpen2 address: " + qpen2.getTag());

                // Same match-and-connect steps as the first pen, except that the second button is
                // the one disabled.
                isFound = false;
                for (DeviceInfo deviceInfo : penList) {
                    Log.d(TAG, "address: " + deviceInfo.Address);
                    if (deviceInfo.Address.equals(qpen2.getTag())) {
                        lib.ConnectDevice(qpen2.getTag().toString());
                        connectedAddress = qpen2.getTag().toString();
                        qpen1.setEnabled(true);
                        qpen2.setEnabled(false);
                        qpen3.setEnabled(true);

                        isFound = true;
                    }
                }

                if (!isFound) {
                    showMessage("QPEN2に接続できませんでした。");
                }
                break;
            case R.id.qpen3:
                if (penList == null) {
                    showMessage("SCAN開始をしてください。");
                    return;
                }

                Log.d(TAG, "qpen3 address: " + qpen3.getTag());

                // Same match-and-connect steps again, with only the third button disabled on a
                // match.
                isFound = false;
                for (DeviceInfo deviceInfo : penList) {
                    Log.d(TAG, "address: " + deviceInfo.Address);
                    if (deviceInfo.Address.equals(qpen3.getTag())) {
                        lib.ConnectDevice(qpen3.getTag().toString());
                        connectedAddress = qpen3.getTag().toString();
                        qpen1.setEnabled(true);
                        qpen2.setEnabled(true);
                        qpen3.setEnabled(false);

                        isFound = true;
                    }
                }

                if (!isFound) {
                    showMessage("QPEN3に接続できませんでした。");
                }
                break;
            case R.id.nameset:
                EditText et = (EditText) findViewById(R.id.devicenameset);
                String devicename = et.getText().toString();
                // On success the field is cleared. On failure the typed name is replaced by a
                // failure marker, so it has to be entered again.
                if (lib.setDeviceName(devicename)) et.setText("");
                else et.setText("Failed");
                break;
            case R.id.DeviceState:
                if (lib.getDeviceConnectState()) {
                    showMessage("接続されています。");
                } else {
                    showMessage("未接続です。");
                }
                break;
            case R.id.disconnect:
                // Disconnect is requested only while the library reports a connection; otherwise
                // the user just gets a toast.
                if (lib.getDeviceConnectState()) {
                    lib.DisconnectDevice();
                } else {
                    showMessage("接続されていません。");
                }
                break;
            case R.id.pdfview:
                // The viewer needs a connected pen. Without one the click ends here, before any
                // PDF library is created.
                if (!lib.getDeviceConnectState()) {
                    showMessage("端末を接続してください。");
                    return;
                }

                // PDFViewActivity reads app.pdflib in setPDF and onDestroy, so it has to be set
                // here before the viewer starts.
                app.pdflib = TUPDFLibrary.getInstance(getApplicationContext());

                // Turned on only for the viewer; onResume turns it off when this screen is shown
                // again with a pen connected.
                app.lib.sendWMode_Enable(true);

                // The path points at the PDF that TestApplcation copies from assets to the root of
                // external storage at start-up.
                Intent intent = new Intent(this, PDFViewActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("FilePath", Environment.getExternalStorageDirectory().getAbsolutePath() + "/programming.pdf");

                startActivity(intent);
                break;
            case R.id.samplebook:

                // Uses the sample database that TestApplcation copies to external storage at
                // start-up, the same folder as the PDF.
                lib.selectBookDB(Environment.getExternalStorageDirectory().getAbsolutePath() + "/programming.db");
                lib.searchTextSpaceEnable(true);

                break;
            default:
                break;
        }
    }


    /**
     * Returns false when the package manager has no launch intent for the package, for example
     * when no app with that name is installed.
     */
    private boolean StartApp(String appPackageName) {

        boolean result = false;

        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appPackageName);

        if (launchIntent != null) {
            startActivity(launchIntent);
            result = true;//null pointer check in case package name was not found
        }

        return result;
    }

    @Override
    public void onSelectBookEvent(ConfidenceSelectBookEvent ce) {
        // Shows the title of the book the library reports as selected.
        String msg = ce.booktitle + "이 선택되었습니다.";
        showMessage(msg);
    }

    @Override
    public void onDataReceiveEvent(ConfidenceDataReceiveEvent e) {

        // The event's type constant decides which of its fields are put into the toast.
        if (e.type == TUConfidenceLib.DataTypeAudio) {
            String msg = "Page: " + e.page + " , 오디오 파일 , 교재코드: "
                    + e.TextBookCode + " , 목차코드" + e.ContentCode
                    + " Audio File: " + e.filename;
            showMessage(msg);
        }

        if (e.type == TUConfidenceLib.DataTypeText) {
            String msg = "Page: " + e.page + " , Text: " + e.text;
            showMessage(msg);
        }

        // The audio and text checks are separate ifs. The range-text check starts one else-if
        // chain that covers every remaining type down to the book info.
        if (e.type == TUConfidenceLib.DataTypeRangeText) {
            String msg = "Page: " + e.page + " , Range Text: " + e.text;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeImage) {
            String msg = "Page: " + e.page + " , Code: " + e.Question_Code
                    + " Image File: " + e.filename;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeQuestion) {
            String msg = "Page: " + e.page + " , Question: " + e.Question_Group;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeQuestion_No) {
            String msg = "Page: " + e.page + " , 문제그룹: " + e.Question_Code + ", 교재 코드: " + e.TextBookCode
                    + ", 문항코드: " + e.Question_NoCode + ", 목차코드: " + e.ContentCode
                    + ", 정답: " + e.Correct_No;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeExample_No) {
            String msg = "Page: " + e.page + " , 문제그룹: " + e.Question_Code + ", 교재 코드: " + e.TextBookCode
                    + ", 문항코드: " + e.Question_NoCode + ", 목차코드: " + e.ContentCode
                    + " , 보기번호: " + e.ExampleNo + ", 정답: " + e.Correct_No;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeUrl) {
            String msg = "Page: " + e.page + " , Url Path: " + e.url_path;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeIncorrect_rate) {
            String msg = "Page: " + e.page + " , Question Code: " + e.Question_Code
                    + " , 오답률보기";
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeIncorrect_note) {
            String msg = "Page: " + e.page + " , Question Code: " + e.Question_Code
                    + " , 오답노트 넣기";
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeQuestion_explain) {
            String msg = "Page: " + e.page + " , Question Group: " + e.Question_Group
                    + " , Question Code: " + e.Question_Code + " , 해설보기";
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeVODALL) {
            String msg = "Page: " + e.page + " , 전체 강의 보기 , 교재코드: " + e.TextBookCode
                    + " , 목차코드" + e.ContentCode;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeVOD) {
            String msg = "Page: " + e.page + " , 개별 강의 보기 , 교재코드: " + e.TextBookCode
                    + " , 목차코드" + e.ContentCode + " , 인덱스코드" + e.VODIndex;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeTESTALL) {
            String msg = "Page: " + e.page + " , 전체 문제 풀기," + " 교재코드: " + e.TextBookCode
                    + " , 목차코드" + e.ContentCode;
            showMessage(msg);
        } else if (e.type == TUConfidenceLib.DataTypeBookInfo) {
            String msg = "Received Book Code: " + e.bookcode;
            showMessage(msg);
        }

        // the filename carries the package name of the app to launch
        if (e.type == TUConfidenceLib.DataTypeOpenFile) {
            // When no app has that package, StartApp returns false and nothing is shown.
            StartApp(e.filename);
        }
    }

    @Override
    public void onDeviceEvent(ConfidenceDeviceEvent e) {

        // Only the completed-scan status refreshes penList from the library, and that is what
        // opens the connect path of the pen buttons.
        if (e.status == TUConfidenceLib.ScanDeviceComplete) {
            penList = lib.getDeviceInfoList();
        } else if (e.status == TUConfidenceLib.ScanDeviceStart) {
            // the start of a scan needs no message
        } else if (e.status == TUConfidenceLib.getScanDevice) {
            // Each device reported during a scan is logged and shown with its address and key.
            Log.d("onScanDeviceEvent", "Scaned Device Address: " + e.deviceInfo.Address);
            String msg = "Scaned Device Address: " + e.deviceInfo.Address + ", Device AuthKey: " + e.deviceInfo.AuthKey;
            showMessage(msg);
        } else if (e.status == TUConfidenceLib.DeviceConnect) {
            Log.d("Device Cconnect", e.Address);
            String qpenname;
            // The three known addresses map to the pen button labels for the toast; any other
            // device is named by its raw address.
            if (e.Address.equals("DE:E1:26:7F:1A:4E")) {
                qpenname = "QPEN1";
            } else if (e.Address.equals("EA:29:D6:3F:74:DF")) {
                qpenname = "QPEN2";
            } else if (e.Address.equals("EF:99:36:32:A5:10")) {
                qpenname = "QPEN3";
            } else {
                qpenname = e.Address;
            }

            showMessage(qpenname + "に接続できました。");

        } else if (e.status == TUConfidenceLib.DeviceDisconnect) {
            Log.d("Device Disconnect", e.Address);
            String msg = "Device Disconnect" + e.Address;
            showMessage(msg);
        } else if (e.status == TUConfidenceLib.DeviceLowBattery) {
            String msg = "充電が必要です。";
            showMessage(msg);
        } else if (e.status == TUConfidenceLib.DOWN_BTN_CLICK) {
            showMessage("Button Click");
        } else if (e.status == TUConfidenceLib.DOWN_BTN_DBL_CLICK) {
            showMessage("Button Double Click");
        }
    }

    @Override
    public void onErrorEvent(ConfidenceErrorEvent event) {

        // An errorType of -1 goes to the API authentication branch. The other branches compare
        // against named library constants, and an unmatched type shows nothing.
        if (event.errorType == -1) {

            Log.d("APIAuthError", "APIAuthError");
            String msg = "APIAuth Error";
            showMessage(msg);

        } else if (event.errorType == TUConfidenceLib.NetworkConnectError) {
            Log.d("NetworkConnectError", "NetworkConnectError");
            String msg = "NetworkConnect Error";
            showMessage(msg);
        } else if (event.errorType == TUConfidenceLib.BluetoothError) {
            Log.d("BluetoothError", "BluetoothError");
            String msg = "Bluetooth Error";
            showMessage(msg);
        } else if (event.errorType == TUConfidenceLib.BluetoothScanError) {
            Log.d("BluetoothScanError", "BluetoothScanError");
            String msg = "Bluetooth Scan Error";
            showMessage(msg);

        } else if (event.errorType == TUConfidenceLib.LibraryInitError) {
            Log.d("LibraryInitError", "LibraryInitError");
            String msg = "Library Init Error";
            showMessage(msg);
        } else if (event.errorType == TUConfidenceLib.NotFoundData) {
            Log.d("NotFoundData", "NotFoundData");
            String msg = "Not Found Data";
            showMessage(msg);
        } else if (event.errorType == TUConfidenceLib.NotFoundDBFile) {
            Log.d("NotFoundDBFile", "Not Found DB File");
            String msg = "Not Found DBFile";
            showMessage(msg);
        }

    }

}
