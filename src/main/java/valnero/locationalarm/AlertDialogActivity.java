/*
 * Shows a full-screen prompt whose kind, texts and button labels come from the launching intent's
 * extras, and carries out the chosen action on MyService or on its main activity. The views are
 * found in onCreate and then the service is bound; the extras are read only when the connection
 * arrives, so every action depends on the bound service. An auto-off prompt counts down once a
 * second through MyHandler and switches everything off when the count runs out. On stop and
 * destroy the activity clears the service's dialog flags and stores per-prompt markers in the
 * "Setting" preferences.
 */
package valnero.locationalarm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AlertDialogActivity extends AppCompatActivity {
    /**
     * Prompt kinds, passed in the "FuncID" extra and also used in the "MyAlert" and
     * "MyAlertBtnClick" preference keys.
     */
    public static final int FUNC_ID_INFO_CONFIRM_CANCEL = 0, FUNC_ID_ARRIVED = 1, FUNC_ID_INFO_CONFIRM = 2
            , FUNC_ID_UPDATE = 3, FUNC_ID_SCHEDULE_ON = 4, FUNC_ID_BACKUP_EXIST = 5, FUNC_ID_RESTORE_CONFIRM = 6, FUNC_ID_AUTO_OFF = 7;
    public static final int FUNC_ID_UPDATE_DB_ERROR = 8, FUNC_ID_IGNORE_BATTERY_OPTIMIZATION = 9;
    /**
     * funcID stays -1 until the extras are read; position is the place index handed to
     * MyService.onArrived.
     */
    private int funcID = -1, position;
    private boolean btnClick = false;
    /**
     * Static so that a newly opened auto-off prompt can cancel the pending ticks of an earlier
     * instance's handler.
     */
    private static MyHandler LastHandler;
    private TextView title, message;
    private MyHandler MainHandler = new MyHandler(this);
    private static final int vTimeOut = 60;
    /**
     * Static and shared by all instances, so a reopened auto-off prompt continues the same
     * countdown. It is reset to 60 on timeout and when a button ends the auto-off prompt.
     */
    private static int count = vTimeOut;
    private MyService mService = null;
    private CheckBox chk;
    private Button btn1, btn2;
    /**
     * The back key closes the prompt only while this is true. Every FuncID handled in the
     * connection callback sets it to false, so it stays true only for an unknown FuncID or before
     * the service connects.
     */
    private boolean cancelable = true;
    private String mMessage = null;
    private boolean AutoOffTimeOut = false;

    /**
     * Handles message 1 as a one-second tick. Starting from 60, the text shows 59 down to 0, and
     * the tick after 0, or any tick after the service clears AutoOffDlgShow, stops the sound and
     * turns all alarms off.
     */
    private static class MyHandler extends Handler {
        private final AlertDialogActivity selfClass;

        public MyHandler(AlertDialogActivity c) {
            selfClass = c;
        }

        @Override
        public void handleMessage(Message msg) {
            // Once onDestroy has set mService to null, a late tick throws here, and the exception
            // is caught and only printed.
            try {
                if (msg.what == 1) {
                    if (count > 0 && selfClass.mService.AutoOffDlgShow) {
                        --count;
                        selfClass.message.setText(selfClass.mMessage + "(" + count + ")");
                        selfClass.MainHandler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        selfClass.mService.StopRingtone();
                        MyService.vibrateThread.stopThread();
                        selfClass.btn1.setVisibility(View.GONE);
                        selfClass.mService.AllOff();
                        selfClass.mService.AutoOffDlgShow = false;
                        selfClass.AutoOffTimeOut = true;
                        count = vTimeOut;
                        selfClass.message.setText(selfClass.mMessage + selfClass.getResources().getString(R.string.auto_off_msg2));
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All prompt setup happens here rather than in onCreate because the button handlers and the
     * countdown read fields of the bound service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyService.LocalBinder binder = (MyService.LocalBinder) service;
            mService = binder.getService();

            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // Bundle.getInt returns 0 for a missing key, so extras without "FuncID" show the
                // confirm/cancel prompt.
                funcID = bundle.getInt("FuncID");
                String _title = bundle.getString("Title");
                if (_title != null) {
                    title.setText(_title);
                }

                String _msg = bundle.getString("Message");
                if (_msg != null) {
                    mMessage = _msg;
                    message.setText(mMessage);
                }

                _msg = bundle.getString("check");
                if (_msg != null) chk.setText(_msg);
                else chk.setVisibility(View.GONE);

                switch (funcID) {
                    // Arrival and schedule prompts read "Button1" as a place index, not a label,
                    // then fall through to hide btn1 like the plain confirm prompt.
                    case FUNC_ID_ARRIVED:
                    case FUNC_ID_SCHEDULE_ON:
                        String value = bundle.getString("Button1");
                        if (value != null) position = Integer.parseInt(value);
                    case FUNC_ID_INFO_CONFIRM://확인 취소창
                        btn1.setVisibility(View.GONE);
                        value = bundle.getString("Button2");
                        if (value != null) btn2.setText(value);
                        cancelable = false;
                        break;
                    case FUNC_ID_INFO_CONFIRM_CANCEL:
                    case FUNC_ID_UPDATE://업데이
                    case FUNC_ID_BACKUP_EXIST://백업파일 있으니 동의하십니까?
                    case FUNC_ID_RESTORE_CONFIRM:
                    case FUNC_ID_IGNORE_BATTERY_OPTIMIZATION:
                        value = bundle.getString("Button1");
                        if (value != null) btn1.setText(value);
                        value = bundle.getString("Button2");
                        if (value != null) btn2.setText(value);
                        cancelable = false;
                        break;
                    case FUNC_ID_UPDATE_DB_ERROR://DB ERROR
                        btn1.setVisibility(View.GONE);
                        value = bundle.getString("Button2");
                        if (value != null) btn2.setText(value);
                        cancelable = false;
                        break;
                    // Cancels the ticks of any previous auto-off instance before this one takes
                    // over the shared countdown.
                    case FUNC_ID_AUTO_OFF:
                        if (LastHandler != null)
                            LastHandler.removeMessages(1);
                        LastHandler = MainHandler;
                        // If the service still shows the countdown, the first tick is scheduled.
                        // Otherwise the countdown has already run out, so the end message is shown
                        // and btn1 is hidden.
                        if (mService.AutoOffDlgShow) {
                            message.setText(mMessage + "(" + count + ")");
                            MainHandler.sendEmptyMessageDelayed(1, 1000);//타이머 기동
                        } else {
                            btn1.setVisibility(View.GONE);
                            message.setText(mMessage + getResources().getString(R.string.auto_off_msg2));
                        }
                        value = bundle.getString("Button1");
                        if (value != null) btn1.setText(value);
                        value = bundle.getString("Button2");
                        if (value != null) btn2.setText(value);
                        cancelable = false;
                        break;
                }
            }
            // funcID is still -1 only when the intent carried no extras at all.
            if (funcID == -1) finish();//아무일도 하지 않았으면 걍 죽자
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The override below may skip the request, and any IllegalStateException the platform
        // throws is only printed.
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alertdialog);
        // Turns the screen on and shows the prompt over the lock screen, so an alarm is visible on
        // a locked device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        );

        title = findViewById(R.id.AletTitle);
        message = findViewById(R.id.message);
        btn1 = findViewById(R.id.btn1);
        btn2 = findViewById(R.id.btn2);
        chk = findViewById(R.id.check);

        // BIND_AUTO_CREATE starts the service if needed; the prompt stays blank until
        // onServiceConnected runs.
        bindService(new Intent(AlertDialogActivity.this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // On API 26 the portrait request is dropped; every other version passes it through.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)//26 8.0이 아니 면
            super.setRequestedOrientation(requestedOrientation);
    }

    @Override
    protected void onDestroy() {
        // Clears this prompt type's open marker. The button marker is set separately in onClick,
        // onArrived and the volume key.
        MainActivity.savePreferences(this, "Setting", "MyAlert" + funcID, 0);//false
        try {
            // If the dialog closed without a button, the main activity is told, but only for
            // arrival and auto-off prompts and only while the service has one.
            if (!btnClick) {
                if ((funcID == FUNC_ID_ARRIVED || funcID == FUNC_ID_AUTO_OFF) && mService.mActivity != null)//위치 알림 창인 경우 취소 했다가 설정값을 변경한 경우
                    mService.mActivity.AlertDialogClosedMsg(funcID);
            }
            // Setting mService to null makes any later handler tick fail inside its try block
            // instead of touching the service.
            unbindService(mConnection);
            mService = null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the service's open flag for schedule and auto-off prompts whenever the prompt
        // leaves the screen, even if it is not destroyed.
        switch (funcID) {
            case FUNC_ID_SCHEDULE_ON:
                if (mService != null) mService.ScheduleRingDlgOpen = false;
                break;
            case FUNC_ID_AUTO_OFF:
                if (mService != null) mService.AutoTurnOffDlgOpen = false;
                break;
        }
    }

    /**
     * Does nothing while the service is unbound, so the prompt stays open.
     */
    private void onArrived() {
        if (mService != null) {
            mService.onArrived(position);
            btnClick = true;
            MainActivity.savePreferences(this, "Setting", "MyAlertBtnClick" + funcID, 1);//true로
            finish();
        }
    }

    /**
     * Each branch acts on the service and then falls through to mark the click and close. A
     * NullPointerException, for example with the service still unbound, skips the marker and
     * finish, so the prompt stays open.
     */
    public void onClick(View v) {
        int id = v.getId();
        try {
            switch (id) {
                case R.id.btn1:
                    switch (funcID) {
                        case FUNC_ID_INFO_CONFIRM_CANCEL:
                            // The first button of the confirm/cancel prompt clears the service's
                            // wifi-alert flag and closes the main activity.
                            if (mService.wifiAlertCalledAlready)
                                mService.wifiAlertCalledAlready = false;

                            if (mService.mActivity != null) {
                                mService.mActivity.finish();
                            }
                            break;
                        case FUNC_ID_UPDATE:
                            // Only with the box ticked is the store version written under
                            // "updateCheck"/"lastCheck".
                            if (chk.isChecked()) {
                                if (mService.lastStoreVersion != null) {
                                    MainActivity.savePreferences(getApplicationContext(), "updateCheck", "lastCheck", mService.lastStoreVersion);
                                }
                            }
                            break;
                        // Keeping the alarm: stops sound and vibration, cancels the countdown and
                        // resets it, then lets the service turn the alarm off automatically.
                        case FUNC_ID_AUTO_OFF:
                            mService.StopRingtone();
                            MyService.vibrateThread.stopThread();
                            LastHandler.removeMessages(1);
                            LastHandler = null;
                            mService.AutoTurnOffAlarm();
                            mService.AutoOffStatus = false;
                            mService.AutoOffDlgShow = false;
                            count = vTimeOut;
                            break;
                    }
                    break;
                case R.id.btn2:
                    switch (funcID) {
                        case FUNC_ID_INFO_CONFIRM_CANCEL:
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            break;
                        case FUNC_ID_ARRIVED:
                            // Writes -1 for "LastLoactionPos" before confirming arrival at the
                            // stored position.
                            MainActivity.savePreferences(this, "Setting", "LastLoactionPos", -1);//도착x
                            onArrived();
                            break;
                        case FUNC_ID_UPDATE:
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            break;
                        case FUNC_ID_SCHEDULE_ON:
                            // Clears the stored schedule name and the schedule dialog flag.
                            mService.ScheduleAutoOnName = null;//실패한 기록도 지워야한다.
                            mService.ScheduleOnDlg = false;
                            break;
                        case FUNC_ID_BACKUP_EXIST:
                            mService.mActivity.dataBackup_Body();
                            break;
                        case FUNC_ID_RESTORE_CONFIRM:
                            mService.mActivity.dataRestore_body();
                            break;
                        case FUNC_ID_IGNORE_BATTERY_OPTIMIZATION:
                            // The battery-optimization settings screen exists from API 23 on, so
                            // older versions only close the prompt.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                                startActivity(intent);
                            }
                            break;
                        case FUNC_ID_AUTO_OFF:
                            mService.StopRingtone();
                            MyService.vibrateThread.stopThread();

                            LastHandler.removeMessages(1);
                            LastHandler = null;

                            // If the countdown already ran out, the handler has already called
                            // AllOff and reset the count, so this is done only when it has not.
                            if (!AutoOffTimeOut) {
                                mService.AllOff();
                                mService.AutoOffDlgShow = false;
                                count = vTimeOut;
                            }
                            mService.AutoOffStatus = false;
                            break;
                    }
                    break;
            }
            btnClick = true;
            MainActivity.savePreferences(this, "Setting", "MyAlertBtnClick" + funcID, 1);//true로
            finish();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {//BACK 키를 누른 경우
                // Returns false without calling super, so the back key never reaches the default
                // handling here.
                if (cancelable) finish();
                return false;
            }

            // When the service allows it, a volume key confirms arrival at MyService.confirmNum,
            // as the button does.
            if (mService != null && MyService.confirmEnable &&
                    (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {//음량조절 키 확인
                // Follows the same steps as the arrival button: reset the position, confirm, mark
                // the click and close.
                MainActivity.savePreferences(this, "Setting", "LastLoactionPos", -1);//도착x
                mService.onArrived(MyService.confirmNum);
                btnClick = true;
                MainActivity.savePreferences(this, "Setting", "MyAlertBtnClick" + funcID, 1);//true로
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


}
