/*
 * Runs location-based arrival alarms in the background. It loads saved destinations from a
 * database into a shared list adapter, listens to network and GPS location updates while any
 * destination is tracked, and on each fix computes distances and raises an alarm with ringtone,
 * vibration and an activity or full-screen notification. SwitchClickEvent starts or stops the
 * location requests whenever the active set changes, and MainProcess handles every fix, switching
 * between GPS and network-only by distance thresholds and a stuck detector. Timeouts, auto
 * turn-off and scheduled activation run through delayed messages on MyHandler and AlarmManager
 * broadcasts to RestartReceiver that come back through onStartCommand. Much of the state sits in
 * static fields, so it outlives a single service instance.
 */
package valnero.locationalarm;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bound clients reach this instance through LocalBinder, and SetActivity gives it a MainActivity
 * to call back into. Every location callback, handler message and alarm-driven command runs on the
 * main thread, so the shared adapter lists are not touched concurrently by this class.
 */
public class MyService extends Service {
    /**
     * Only one vibration loop is kept. Arrived and AutoTurnOffCheck stop the previous thread
     * before creating a new one, and onCreate stops any thread left over from an earlier instance,
     * since the field is static.
     */
    public static VibrateThread vibrateThread;
    private static LocationManager mLocationManager;
    private static LocationListener loc_listener;
    private GpsStatus.Listener gpsStatusListener;
    /**
     * Holds two parallel lists, m_list (name, switch status, coordinates) and m_addInfoList (ID,
     * alarm distances, ring settings, tracked distance). Every method indexes both with the same
     * position, so they must be kept the same length and order.
     */
    private static custom_adapter m_locAdapter;
    /**
     * Set to the item count at creation and decremented once per SwitchClickEvent call until it
     * reaches zero.
     */
    public int InitToastDisable;
    /**
     * Index of the last arrived item, written by Arrived; confirmEnable is set there and cleared
     * by onArrived.
     */
    public static int confirmNum;
    public static boolean confirmEnable;
    /**
     * When true, Arrived and ScheduleRing start MainActivity directly instead of going through
     * OpenMainActivity.
     */
    public static boolean visible;
    /**
     * While true, Foreground_Start and Notification_Update build their notification but do not
     * post it to id 1.
     */
    public static boolean notification_Updatae_Disable;
    private DbOpenHelper mDbOpenHelper;

    /**
     * True once SwitchClickEvent has requested location updates; it keeps later calls from
     * resetting state and registering again.
     */
    private static Boolean OnStatus;
    /**
     * Whether the GPS provider is currently requested. It decides the notification label and
     * whether MainProcess must request GPS again.
     */
    private static Boolean gpsOn;
    /**
     * Counts consecutive listener fixes worse than 100 m. Only the first two in a row can be
     * dropped.
     */
    private static int BadAccuracyCount;

    public boolean DebugMode = false;

    public boolean AutoOffStatus = false;
    public boolean AutoOffDlgShow = false;

    /**
     * Reference points for stuck detection, one per source, so a network fix is only compared with
     * an earlier network fix and a GPS fix with an earlier GPS fix.
     */
    private Location lastNetworkLocation = null;
    private Location lastGpsLocation = null;

    /**
     * Start of the current period without movement; stuck_start becomes true after three minutes
     * of it.
     */
    private long stuck_check_start_time = 0;
    private boolean stuck_start = false;

    private final IBinder mBinder = new LocalBinder();

    public String lastStoreVersion = null;
    public long lastUpdateCheckTime = 0;

    private boolean startForeground_running = false;  //Foreground Notification

    /**
     * Passed to every requestLocationUpdates call: at most one fix per second, and at least 1 m of
     * movement.
     */
    private static long minTime = 1000;          // 1초마다 체크
    private static float minDistance = 1;
    /**
     * Last distance handed to Notification_Update, reused when the satellite status changes.
     */
    private float LastDistance;

    /**
     * Ten seconds before a network fix inside the reserved radius is processed again while GPS has
     * no fix.
     */
    private final long GPS_NotConnected_MainProcessCallDelay = 1000*10;
    /**
     * Sixty seconds without any fix while on network only, after which GPS is turned on again.
     */
    private final long GPS_On_To_Escape_From_Stuck_Delay = 1000*60;

    /**
     * Location kept for the delayed re-run of MainProcess.
     */
    private Location LocationTemp;

    /**
     * Codes 1 to 4 are handled by MyHandler. The adapter receives MainHandler when it is
     * constructed.
     */
    public static final int HANDLER_MSG_LOCATION_MODIFY = 1;            //마커옵션 수정 버튼 클릭시
    public static final int HANDLER_MSG_LOCATION_DELETE = 2;            //마커옵션 삭제 버튼 클릭시
    public static final int HANDLER_MSG_LOCATION_SWITCH_CHANGE = 3;     //마커  switch 변경시
    public static final int HANDLER_MSG_LOCATION_NAME_EDIT = 4;         //마커 이름 Edit 시

    /**
     * Codes 10 to 16 are delayed or alarm-driven work handled by MyHandler.
     */
    public static final int HANDLER_MSG_DISTANCE_DISPLAY_TIMEOUT = 10;
    public static final int HANDLER_MSG_ARRIVED_TIMEOUT = 11;
    public static final int HANDLER_MSG_ON_CREATE_DELAY = 12;
    public static final int HANDLER_MSG_GPS_NOT_FOUND_MAIN_PROCESS_CALL = 13;

    public static final int HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK = 14;
    public static final int HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK_FAIL = 15;
    public static final int HANDLER_MSG_AlertDialogCheck = 16;

    /**
     * Evaluated left to right in integer arithmetic: 1000*60 = 60000, *1 = 60000, /2 = 30000, so
     * thirty seconds.
     */
    private static final long GPS_On_To_Escape_From_Stuck_Fail_Delay = 1000*60*1/2;

    /**
     * Satellites used in the last fix. GPS_Connected is true only when more than 4 are used.
     */
    private int GPS_Satellite_Count = 0;
    public static boolean GPS_Connected;

    /**
     * Within 2000 m of an active item GPS is turned on. Between 1300 and 2000 m the stuck detector
     * may keep it off.
     */
    public static final float GPS_Power_Save_Distance = 1300;
    public static final float GPS_Turn_On_Distance = 2000;

    /**
     * When true, MainProcess widens each alarm distance by 150 m, capped at the reserved distance.
     * It is set when a network fix lands inside a reserved radius without a GPS fix, and cleared
     * by a GPS fix or an arrival.
     */
    private boolean alarmDistanceAddEnable = false;

    public MainActivity mActivity = null;

    public boolean Wifi_Scan_Always_Waring = false;
    public boolean upgrade = false;

    /* Alarm Value define */
    public final static int VALUE_ARRIVED_TIMEOUT = 1000*60;

    /**
     * Values of the "BundleID" extra that onStartCommand dispatches on.
     */
    public static final int StartActivityBundleID_SCHEDULE = 1;
    public static final int StartActivityBundleID_AUTO_TURN_OFF = 2;
    public static final int StartActivityBundleID_DistanceDisplayTimeOut = 3;

    //Audio & Vibrator
    private MediaPlayer mAudio = null;
    /**
     * StreamType is fixed to STREAM_MUSIC in onCreate. VolumeTemp keeps the user's volume while a
     * ringtone plays louder or quieter.
     */
    private AudioManager audioManager = null;
    private int StreamType = 0;
    private int VolumeTemp = 0;
    private boolean RingtonePlaying = false;
    /**
     * Focus listener that does nothing. The same object must be passed to abandonAudioFocus as to
     * requestAudioFocus.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = null;


    private schedule_adapter scheduleAdapter = null;


    private Schedule_DB_Helper schedule_db_helper = null;

    public String ScheduleAutoOnName = null;
    public boolean wifiAlertCalledAlready = false;

    public boolean ignoreBatteryChecked = false;

    /**
     * API 28. Below it OpenMainActivity starts the activity directly; from it on, it posts a
     * full-screen notification.
     */
    public static int FullScreenMinAPILevel = Build.VERSION_CODES.P;

    public boolean gpsUsed = false;
    public boolean ScheduleUpdateNow = false;

    /**
     * Set by SwitchClickEvent so that the next network fix is not dropped by the five-second rule
     * while GPS is connected. MainProcess clears it.
     */
    private boolean SwitchClickEvenNow = false;

    public boolean Interstitial_AD_Show_OK_Delay = false;
    public boolean AutoTurnOffDlgOpen = false;

    public boolean ScheduleOnDlg = false;
    public boolean ScheduleRingDlgOpen = false;

    private File FileFolder = null;
    /**
     * Created during field initialisation on the main thread, so its messages are handled there.
     */
    private Handler MainHandler = new MyHandler(this);
    /**
     * Time of the previous MainProcess call. Zero means there is none, and the next timeChange
     * stays 0.
     */
    private static long OldTime;   //RealDistant Add용
    /**
     * Last name handed to Notification_Update. MainProcess declares a local of the same name that
     * hides this field.
     */
    private String LastName = null;
    /**
     * Active item count seen by the previous SwitchClickEvent call; a change forces
     * FirstLocationSet.
     */
    private int LastStatusCount = 0;

    /**
     * Throttle state for FirstLocationSet bursts.
     */
    private long lastFirstLocationSet_CallTime = 0;
    private int FirstLocationSet_CallCount = 0;

    @Override
    public void onCreate() {
        // The adapter must exist before UpdateDB fills it, and the filled list must exist before
        // SwitchClickEvent decides whether to start tracking.
        super.onCreate();

        visible = false;
        GPS_Connected = false;
        BadAccuracyCount = 0;

        Wifi_Scan_Always_Waring = false;
        upgrade = false;

        //check time save
        {
            // A stored -1 is treated as unset and replaced by the default of 3 hours.
            int time_setting = MainActivity.getPreferencesInt(this, "Setting", "MaxMovingTime");
            if(time_setting == -1)
                MainActivity.savePreferences(this, "Setting", "MaxMovingTime", 3);//3시간
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        StreamType = AudioManager.STREAM_MUSIC;
        // On a new instance the player is null and nothing is playing, but the vibration thread is
        // static and may still run from an earlier instance.
        StopRingtone();
        if(vibrateThread != null) vibrateThread.stopThread();

        audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) { }
        };

        //File Folder instance Get
        FileFolder = getExternalFilesDir(null);

        // Replaces any adapter left in the static field by an earlier instance.
        m_locAdapter = new custom_adapter(this, R.layout.custom_item, MainHandler);

        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        OnStatus = false;
        gpsOn = false;

        UpdateDB();
        // UpdateDB has just filled the list, so this is the number of saved items.
        InitToastDisable = m_locAdapter.getCount();


        // Before API 23 permissions are granted at install time, so the check is treated as
        // passed.
        boolean LocationPermissionOK = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

        //GPS 수신 상태가 바뀔때 불리는 GPS 상태 변화 리스너
        if(LocationPermissionOK == true) {
            // Registered only if permission is held now. Each callback checks again, because
            // permission can be withdrawn later.
            mLocationManager.addGpsStatusListener(gpsStatusListener = new GpsStatus.Listener() {
                public void onGpsStatusChanged(int event) {
                    boolean LocationPermissionOK = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                            (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                    if(LocationPermissionOK == true) {
                        GpsStatus mStatus = mLocationManager.getGpsStatus(null);

                        switch (event) {
                            case GpsStatus.GPS_EVENT_SATELLITE_STATUS: //위성상태 변경
                                // Counts satellites used in the fix: for example 5 makes
                                // GPS_Connected true, 4 makes it false.
                                int count = 0;
                                @SuppressLint("MissingPermission") Iterable<GpsSatellite> Sats = mStatus.getSatellites();
                                for (GpsSatellite mSat : Sats) {
                                    if (mSat.usedInFix())
                                        count++;
                                }
                                GPS_Satellite_Count = count;

                                if (GPS_Satellite_Count > 4)
                                    GPS_Connected = true;
                                else
                                    GPS_Connected = false;

                                // Redraws the notification with the last name and distance, so the
                                // satellite count shown stays current between fixes.
                                Notification_Update(LastName, LastDistance);
                                break;

                            case GpsStatus.GPS_EVENT_STOPPED: //gps 종료시
                                GPS_Connected = false;
                                break;
                        }
                    }
                }
            });
        }

        //위치 정보를 받는 부분(gps, network 함께)
        loc_listener = new LocationListener() {
            public void onLocationChanged(Location location) {
                MainProcess(location, true);
            }

            public void onProviderDisabled(String provider) { }
            public void onProviderEnabled(String provider) { }
            public void onStatusChanged(String provider, int status, Bundle extras) { }
        };

        // 초기에 Noti Default 줌
        if(MainActivity.getPreferencesString(this, "Setting", "Notification").length() == 0)
            MainActivity.savePreferences(this, "Setting", "Notification", "true");

        // Schedule adapter
        scheduleAdapter = new schedule_adapter(this, R.layout.custom_item);//Schedule Adapter
        schedule_db_helper = new Schedule_DB_Helper(this);


        // Reloads the schedules and re-arms their alarms.
        ScheduleUpdate();


        // Starts location updates at once if any saved item was left active.
        SwitchClickEvent();

        // The version check runs one second after creation, on the handler.
        MainHandler.sendEmptyMessageDelayed(HANDLER_MSG_ON_CREATE_DELAY, 1000);

        alarmDistanceAddEnable = false;

        // Arrived stores the index of the last arrival. When a stored value other than -1 exists,
        // the arrival alarm is played again for that index at creation.
        int lastLoactionPos = MainActivity.getPreferencesInt(this, "Setting", "LastLoactionPos");
        if(lastLoactionPos != -1)
        {
            Arrived(lastLoactionPos);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing "BundleID" extra reads as 0, which matches no case, so such a start only keeps
        // the service running.
        if(intent != null){
            Bundle extras = intent.getExtras();
            if(extras!= null){
                int id = extras.getInt("BundleID");
                switch(id){
                    case StartActivityBundleID_SCHEDULE:{
                        int Request = extras.getInt("Request");
                        String ScheduleID = extras.getString("ID");
                        ScheduleRing(Request, ScheduleID);
                    }
                    break;

                    case StartActivityBundleID_AUTO_TURN_OFF:{
                        AutoTurnOffCheck();
                    }
                    break;
                    case StartActivityBundleID_DistanceDisplayTimeOut:{
                        Message Msg;
                        // Pos travels as arg1, and the timeout work itself runs in MyHandler.
                        Msg = MainHandler.obtainMessage(HANDLER_MSG_DISTANCE_DISPLAY_TIMEOUT, extras.getInt("Pos"), 0);
                        MainHandler.sendMessage(Msg);
                    }
                    break;
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        StopRingtone();
        if(vibrateThread != null)vibrateThread.stopThread();
        // Stops both providers and the status listener, then DestroyServiceCheck starts the
        // service again if any item is still active.
        mLocationManager.removeUpdates(loc_listener);
        if(gpsStatusListener != null) mLocationManager.removeGpsStatusListener(gpsStatusListener);
        Foreground_Stop();
        mActivity = null;

        DestroyServiceCheck();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Gives a bound client in the same process direct access to this instance.
     */
    public class LocalBinder extends Binder {
        MyService getService() {
            return MyService.this;
        }
    }

    public custom_adapter GetAdapter(){
        return m_locAdapter;
    }

    public void SetActivity(MainActivity activity){
        mActivity = activity;
    }

    //DB 정보 읽어와 Datalist 에 넣는다.
    public void UpdateDB(){
        mDbOpenHelper = new DbOpenHelper(this);
        if(mDbOpenHelper.open()== null){
            MyAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.UpdateDB_ErrorText), null, getResources().getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_UPDATE_DB_ERROR);
        }
        else {
            Cursor mCursor;
            mCursor = mDbOpenHelper.getAllColumns();
            m_locAdapter.m_list.clear();
            m_locAdapter.m_addInfoList.clear();
            while (mCursor.moveToNext()) {
                AppInfo addInfo = new AppInfo();
                addInfo.Name = mCursor.getString(mCursor.getColumnIndex("name"));
                addInfo.Status = (mCursor.getInt(mCursor.getColumnIndex("status")) == 1) ? true : false;
                addInfo.Long = mCursor.getDouble(mCursor.getColumnIndex("Long"));
                addInfo.Lat = mCursor.getDouble(mCursor.getColumnIndex("lat"));

                m_locAdapter.m_list.add(addInfo);

                AddInfo mAddInfo = new AddInfo();
                mAddInfo.ID = mCursor.getString(mCursor.getColumnIndex("dataID"));
                // The target point is used only as the destination of distanceTo.
                mAddInfo.disLoc = new Location("");
                mAddInfo.disLoc.setLatitude(addInfo.Lat);
                mAddInfo.disLoc.setLongitude(addInfo.Long);
                mAddInfo.distant = -1;
                mAddInfo.ReservedAlarmDistance = mCursor.getInt(mCursor.getColumnIndex("ReserveAlarmDistance"));
                mAddInfo.AlarmDistance = mCursor.getInt(mCursor.getColumnIndex("AlarmDistance"));
                mAddInfo.vibrationDone = true;
                mAddInfo.IndividualSetting = (mCursor.getInt(mCursor.getColumnIndex("IndividualSetting")) == 1) ? true: false;
                mAddInfo.RingUri = mCursor.getString(mCursor.getColumnIndex("RingTone"));
                mAddInfo.Volume = mCursor.getInt(mCursor.getColumnIndex("RingVolume"));
                mAddInfo.bool_ringtone = (mCursor.getInt(mCursor.getColumnIndex("RingEnable")) == 1) ? true: false;
                mAddInfo.bool_vibration = (mCursor.getInt(mCursor.getColumnIndex("VibrationEnable")) == 1) ? true: false;

                m_locAdapter.m_addInfoList.add(mAddInfo);
            }
            mCursor.close();
            mDbOpenHelper.close();
        }
    }

    //DB 정보 저장
    public void SaveDB(int ItemIndex){
        int StatusTemp = 0;
        mDbOpenHelper = new DbOpenHelper(this);
        if(mDbOpenHelper.open() == null) return;
        StatusTemp =(m_locAdapter.m_list.get(ItemIndex).Status == true)? 1:0;

        int IndividualSettingTemp = (m_locAdapter.m_addInfoList.get(ItemIndex).IndividualSetting == true)? 1:0;
        int RingEnableTemp = (m_locAdapter.m_addInfoList.get(ItemIndex).bool_ringtone == true)? 1:0;
        int VibrationEnableTemp = (m_locAdapter.m_addInfoList.get(ItemIndex).bool_vibration == true)? 1:0;

        if(mDbOpenHelper.existCheck(m_locAdapter.m_addInfoList.get(ItemIndex).ID) == true) {
            mDbOpenHelper.updateColumn(m_locAdapter.m_addInfoList.get(ItemIndex).ID, m_locAdapter.m_list.get(ItemIndex).Name, StatusTemp, m_locAdapter.m_list.get(ItemIndex).Long, m_locAdapter.m_list.get(ItemIndex).Lat, m_locAdapter.m_addInfoList.get(ItemIndex).ReservedAlarmDistance, m_locAdapter.m_addInfoList.get(ItemIndex).AlarmDistance, IndividualSettingTemp, m_locAdapter.m_addInfoList.get(ItemIndex).RingUri , m_locAdapter.m_addInfoList.get(ItemIndex).Volume, RingEnableTemp, VibrationEnableTemp);
        }
        else
            mDbOpenHelper.insertColumn(m_locAdapter.m_addInfoList.get(ItemIndex).ID, m_locAdapter.m_list.get(ItemIndex).Name, StatusTemp, m_locAdapter.m_list.get(ItemIndex).Long, m_locAdapter.m_list.get(ItemIndex).Lat, m_locAdapter.m_addInfoList.get(ItemIndex).ReservedAlarmDistance, m_locAdapter.m_addInfoList.get(ItemIndex).AlarmDistance, IndividualSettingTemp, m_locAdapter.m_addInfoList.get(ItemIndex).RingUri , m_locAdapter.m_addInfoList.get(ItemIndex).Volume, RingEnableTemp, VibrationEnableTemp);

        mDbOpenHelper.close();
    }

    public void DeleteDB(int ItemIndex){
        mDbOpenHelper = new DbOpenHelper(this);
        if(mDbOpenHelper.open() == null) return;
        // The ID is read from the adapter, so this must run before the item is removed from the
        // lists, as the delete handler does.
        mDbOpenHelper.deleteColumn(m_locAdapter.m_addInfoList.get(ItemIndex).ID);
        mDbOpenHelper.close();
    }

    public void DeleteDB_All(){
        mDbOpenHelper = new DbOpenHelper(this);
        if(mDbOpenHelper.open() == null) return;
        mDbOpenHelper.deleteAll();
        mDbOpenHelper.close();
    }

    public void Foreground_Stop(){
        // Removes the foreground notification and clears the flags, so the next Foreground_Start
        // posts it again.
        stopForeground(true);

        startForeground_running = false;
        gpsUsed = false;
    }

    /**
     * Registers the low-importance channel used by the running-status notification. It is called
     * before every builder that uses this channel, so the channel exists whichever path runs
     * first. Below API 26 nothing is registered.
     */
    public static void ChannelID_Set(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //창이름 이객체의 역활을 설명 하는 문자열
            CharSequence name =context.getResources().getString(R.string.notification_channel_name);
            String description = context.getResources().getString(R.string.notification_channel_description);
            //중요도(헤드업 알림(소리), 소리 진동, 중요도 낮음 (소리 없이 상태표시줄에만))
            int importance = NotificationManager.IMPORTANCE_LOW;

            //notification 설정
            NotificationChannel mChannel = new NotificationChannel(context.getResources().getString(R.string.ChanneldID), name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);

            //Notification 관리자를 생성한다.
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //채널을 NotificationManager에 등록
            mManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Registers the high-importance channel used by FullScreenNotificaion. Lights, vibration and
     * badge are turned off, as on the status channel.
     */
    public static void FullScreenChannelID_Set(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            //창이름 이객체의 역활을 설명 하는 문자열
            final CharSequence name =context.getResources().getString(R.string.notification_fullscreen_channel_name);
            final String description = context.getResources().getString(R.string.notification_fullscreen_channel_description);
            //중요도(헤드업 알림(소리), 소리 진동, 중요도 낮음 (소리 없이 상태표시줄에만))
            int importance = NotificationManager.IMPORTANCE_HIGH;

            //notification 설정
            NotificationChannel mChannel = new NotificationChannel(context.getResources().getString(R.string.fullscreen_channeldID), name, importance);
            mChannel.setDescription(description);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);

            //Notification 관리자를 생성한다.
            NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            //채널을 NotificationManager에 등록
            mManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Posts the running notification as foreground id 1 only when the setting is "true" and it is
     * not already running. While a full-screen alert holds id 1, nothing is posted, yet
     * startForeground_running still becomes true. gpsUsed is set in every case.
     */
    public void Foreground_Start(){
        Notification.Builder builder;
        Intent intent;
        PendingIntent pendingIntent;
        // The setting is compared exactly with "true"; any other value, the empty string included,
        // disables the notification.
        if((MainActivity.getPreferencesString(this, "Setting", "Notification").compareTo("true") == 0) && startForeground_running == false) {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //위치 수신용 Notification
                ChannelID_Set(this);
                builder = new Notification.Builder(this, getResources().getString(R.string.ChanneldID));
            }
            else
                builder = new Notification.Builder(this);

            builder.setSmallIcon(R.drawable.noti_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            builder.setContentTitle(getText(R.string.app_name));
            builder.setContentText(getText(R.string.app_running));
            builder.setContentIntent(pendingIntent);
            builder.setPriority(Notification.PRIORITY_LOW);

            if(notification_Updatae_Disable == false)
                startForeground(1,builder.build());
            startForeground_running = true;
        }

        gpsUsed = true;
    }

    void FullScreenNotificaion(String contextTitle_str) {
        // Blocks further status updates so they can't overwrite the full-screen alert on id 1,
        // until MainActivity comes to the front.
        notification_Updatae_Disable = true;
        //클릭 이벤트를 줘야해서 pendingIntent 추가
        Intent intent;
        PendingIntent pendingIntent;
        // Reposts id 1 from the high-importance channel. The full-screen intent opens MainActivity
        // with the message title plus the confirm request text.
        FullScreenChannelID_Set(this);

        intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);



        NotificationCompat.Builder builder;
        builder = new NotificationCompat.Builder(this, this.getResources().getString(R.string.fullscreen_channeldID));
        builder.setSmallIcon(R.drawable.noti_icon);
        String contentText = contextTitle_str + this.getResources().getString(R.string.FullScreenConfirmRequest);
        builder.setContentTitle(getResources().getText(R.string.app_name));
        builder.setContentText(contentText);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setCategory(NotificationCompat.CATEGORY_CALL);
        builder.setFullScreenIntent(pendingIntent, true);

        // The current foreground notification is removed first, so id 1 is posted again with the
        // full-screen intent.
        stopForeground(true);
        startForeground(1,builder.build());
    }

    //위치 수신 상태 알림 업데이트
    public void Notification_Update(String Name, float distance)
    {
        LastName = Name;
        LastDistance = distance;
        if((MainActivity.getPreferencesString(this, "Setting", "Notification").compareTo("true") == 0) && startForeground_running == true) {
            Intent intent;
            PendingIntent pendingIntent;
            Notification.Builder builder;

            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //위치 수신용 Notification
                ChannelID_Set(this);
                builder = new Notification.Builder(this, getResources().getString(R.string.ChanneldID));
            }
            else
                builder = new Notification.Builder(this);

            builder.setSmallIcon(R.drawable.noti_icon);
            builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
            builder.setWhen(System.currentTimeMillis());
            builder.setShowWhen(true);
            // Shows "GPS:" with the satellite count while GPS is requested, and "Network"
            // otherwise.
            String contentText_str_Layer1 = getText(R.string.app_running) + "(" + (gpsOn? "GPS:"+GPS_Satellite_Count: "Network") + ")" + '\n';

            String contentText_str_Layer2;
            if(Name != null) {
                // Distance formatting: -1 gives "Name - ?", 1534 gives "Name - 1.5Km" and 820.7
                // gives "Name - 820m", truncated by the int cast.
                if (distance == -1)
                    contentText_str_Layer2 = String.format("%s - ?", Name);
                else if (distance >= 1000)
                    contentText_str_Layer2 = String.format(Locale.getDefault(), "%s - %.1fKm", Name, distance / 1000);
                else
                    contentText_str_Layer2 = String.format(Locale.getDefault(), "%s - %dm", Name, (int) distance);
            }
            else
                contentText_str_Layer2 = "";
            String contentText_str = contentText_str_Layer1 + contentText_str_Layer2;

            builder.setContentText(contentText_str);
            builder.setStyle(new Notification.BigTextStyle().bigText(contentText_str));//확장가능 텍스트 표시
            builder.setContentIntent(pendingIntent);
            builder.setPriority(Notification.PRIORITY_LOW);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if(notification_Updatae_Disable == false)
                mNotificationManager.notify(1, builder.build());
        }
    }

    /**
     * From API 26 on, and only with both settings "true": posts a separate notification with id 3
     * that carries a watch action opening MainActivity. Foreground_Stop clears
     * startForeground_running, so the following Foreground_Start posts the running notification
     * again.
     */
    public void WearableNotificationUpdate(String contextTitle_str){
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && MainActivity.getPreferencesString(this, "Setting", "Notification").compareTo("true") == 0 && (MainActivity.getPreferencesString(this, "Setting", "WearableNotification").compareTo("true")== 0) ){
            //클릭 이벤트를 줘야해서 pendingIntent 추가
            Intent intent;
            PendingIntent pendingIntent;

            Foreground_Stop();

            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            //YES 버튼에 담길 액션(동작)을 생성해준다.
            NotificationCompat.Action yesAction = new NotificationCompat.Action.Builder(R.drawable.noti_icon,"Start",pendingIntent).build();


            ChannelID_Set(this);

            final Notification noti = new NotificationCompat.Builder(this, this.getResources().getString(R.string.ChanneldID))
                    //필수설정!! 3개 아래는 알림을 표시하기에 필수 설정
                    .setContentText(contextTitle_str)
                    .setContentTitle(getText(R.string.app_name))//App name 출력
                    .setSmallIcon(R.drawable.noti_icon)
                    //워치에 Yes 버튼을 추가해준다
                    .extend(new NotificationCompat.WearableExtender().addAction(yesAction))
                    .build();

            NotificationManagerCompat.from(this).notify(3, noti);

            Foreground_Start();
        }
    }

    /**
     * Recomputes tracking after any change to the switches or the list. An item counts as tracked
     * when it is active or still has a tracked distance. The first tracked item, and only the
     * first because of switchChecked, starts tracking if it is off: it resets the stuck and
     * auto-off state, warns about disabled providers, requests both providers and goes foreground.
     * With nothing tracked, everything stops. Either way the auto-off alarm is re-armed.
     */
    public void SwitchClickEvent(){
        boolean statusEnable = false;
        boolean switchChecked = true;
        boolean GoFarAway = true;
        int StatusCount = 0;

        for (int i = 0; i < m_locAdapter.getCount(); i++) {
            // Tracked means active, or inactive but still followed after an arrival (distant set).
            if(m_locAdapter.m_addInfoList.get(i).distant != -1 || m_locAdapter.m_list.get(i).Status == true){
                // GoFarAway stays true only when no tracked item has a distance yet, which means a
                // fresh fix is needed.
                if(m_locAdapter.m_addInfoList.get(i).distant != -1 || m_locAdapter.m_addInfoList.get(i).real_distant != -1){
                    GoFarAway = false;
                }
                if(m_locAdapter.m_list.get(i).Status == true){
                    StatusCount++;
                }
                if(switchChecked == true) {
                    if (OnStatus == false) {
                        lastNetworkLocation = null;
                        lastGpsLocation = null;

                        stuck_start = false;
                        AutoOffStatus = false;
                        AutoOffDlgShow = false;

                        GpsStatusCheck();

                        GPS_Connected = false;

                        boolean LocationPermissionOK = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                                ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                                        (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                        if(LocationPermissionOK == true) {
                            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, loc_listener);

                            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, loc_listener);
                            gpsOn = true;
                        }

                        // OnStatus becomes true even without permission, so later calls do not
                        // repeat this block.
                        OnStatus = true;
                        Foreground_Start();
                    }
                    statusEnable = true;
                    switchChecked = false;
                }
            }
        }

        if(statusEnable == false){
            mLocationManager.removeUpdates(loc_listener);
            OnStatus = false;
            gpsOn = false;
            OldTime = 0;
            GPS_Connected = false;
            // Pending GPS-recovery and GPS-fallback messages are dropped, because no location work
            // should restart once nothing is tracked.
            MainHandler.removeMessages(HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK);
            MainHandler.removeMessages(HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK_FAIL);
            Foreground_Stop();
        }
        else{
            // A cached fix is processed at once when no distances are known yet, or when the
            // number of active items changed since the last call.
            if(GoFarAway == true || (StatusCount != LastStatusCount))
                FirstLocationSet();
        }

        LastStatusCount = StatusCount;
        if(InitToastDisable > 0) {
            InitToastDisable--;
        }
        m_locAdapter.notifyDataSetChanged();
        // Lets the next network fix through MainProcess even while GPS is connected.
        SwitchClickEvenNow = true;
        AutoTurnOffAlarm();
    }

    /**
     * Runs only once until SwitchClickEvent clears the flags. While AutoOffStatus is true,
     * MainProcess ignores every fix. It sounds the global ringtone, shows the auto-off message,
     * starts vibrating and schedules the 60-second stop.
     */
    public void AutoTurnOffCheck(){
        if((AutoOffStatus == false) && (AutoOffDlgShow == false)) {
            AutoOffStatus = true;
            AutoOffDlgShow = true;
            int time_setting;
            if(MainActivity.getPreferencesString(this, "Setting", "RingtoneEnable").compareTo("true") == 0)
                PlayRingtone();

            if(vibrateThread != null) vibrateThread.stopThread();
            vibrateThread = new VibrateThread();

            if(visible == false) {
                time_setting = MainActivity.getPreferencesInt(this, "Setting", "MaxMovingTime");
                OpenMainActivity(String.format(getResources().getString(R.string.auto_off_msg), time_setting));
            }
            else {
                try {
                    // If mActivity is null the call throws, and the same message is shown through
                    // OpenMainActivity instead.
                    mActivity.AutoOffDlg();
                }
                catch (NullPointerException e){
                    time_setting = MainActivity.getPreferencesInt(this, "Setting", "MaxMovingTime");
                    OpenMainActivity(String.format(getResources().getString(R.string.auto_off_msg), time_setting));
                }
            }

            // Vibrates when the setting is "true", or when both the vibration and ringtone
            // settings are still empty, so unset settings default to vibration.
            if(MainActivity.getPreferencesString(this, "Setting", "vibrationEnable").compareTo("true") == 0 ||
                    (MainActivity.getPreferencesString(this, "Setting", "vibrationEnable").compareTo("") == 0
                            && MainActivity.getPreferencesString(this, "Setting", "RingtoneEnable").compareTo("") == 0)
                    ) vibrateThread.start();

            Message Msg;
            // arg1 -1 tells the timeout handler to stop the sound and vibration without touching
            // any item.
            Msg = MainHandler.obtainMessage(HANDLER_MSG_ARRIVED_TIMEOUT, -1, 0);
            MainHandler.removeMessages(HANDLER_MSG_ARRIVED_TIMEOUT);
            MainHandler.sendMessageDelayed(Msg, VALUE_ARRIVED_TIMEOUT);
        }
    }


    /**
     * Deactivates and stops following every tracked item and saves each one. SwitchClickEvent then
     * finds nothing tracked and removes the location updates.
     */
    public void AllOff() {
        for (int i = 0; i < m_locAdapter.getCount(); i++) {
            if(m_locAdapter.m_addInfoList.get(i).distant != -1 || m_locAdapter.m_list.get(i).Status == true){
                m_locAdapter.m_addInfoList.get(i).distant = -1;
                m_locAdapter.m_addInfoList.get(i).real_distant = -1;
                m_locAdapter.m_list.get(i).Status = false;

                SaveDB(i);
            }
        }

        SwitchClickEvent();
    }

    /**
     * Msg is used only on API 28 and later, where it becomes the full-screen notification text.
     */
    void OpenMainActivity(String Msg){
        //Activity 를 바로 열 것인지 Full Screen 알림을 띄울 것인지 결정한다.
        if(Build.VERSION.SDK_INT < FullScreenMinAPILevel){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else{
            FullScreenNotificaion(Msg);
        }
    }


    public void MyAlert(String Title, String Message, String Button1, String Button2, String check, int FuncID){
        Bundle bundle = new Bundle();

        bundle.putString("Title", Title);
        bundle.putString("Message", Message);
        bundle.putString("Button1", Button1);
        bundle.putString("Button2", Button2);
        if(check != null)
            bundle.putString("check", check);
        bundle.putInt("FuncID", FuncID);

        MyAlert(bundle);
    }


    /**
     * Shows AlertDialogActivity for a FuncID unless the same alert was shown under 10 s ago and
     * its stored flag is still 1. A missing time counts as ten minutes ago. For example, shown at
     * 0 s: a call at 5 s is skipped, a call at 11 s shows it again. A check three seconds later
     * shows the alert again if the flag was cleared meanwhile and the button was not clicked.
     */
    public void MyAlert(Bundle bundle) {
        Intent i;
        long CurrentTime = System.currentTimeMillis();
        int FuncID = bundle.getInt("FuncID");
        long MyAlertTime = MainActivity.getPreferencesLong(this, "Setting", "MyAlertTime" + FuncID);
        if(MyAlertTime == -1) MyAlertTime = CurrentTime - 1000*60*10;

        if((MainActivity.getPreferencesInt(this, "Setting", "MyAlert"+ FuncID) != 1)|| (CurrentTime - MyAlertTime > 1000*10)) {
            MainActivity.savePreferences(this, "Setting", "MyAlert" + FuncID, 1);
            MainActivity.savePreferences(this, "Setting", "MyAlertTime" + FuncID, CurrentTime);
            MainActivity.savePreferences(this, "Setting", "MyAlertBtnClick" + FuncID, 0);

            i = new Intent(getApplicationContext(), AlertDialogActivity.class);
            i.putExtras(bundle);//데이터 넘김
            //requestID 로 FuncID 를 사용
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), FuncID, i, PendingIntent.FLAG_ONE_SHOT);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) { }
        }


        // Scheduled whether or not the alert was shown. A re-show sets the flag to 1 again, so the
        // checks stop unless the flag is cleared once more.
        Message Msg;
        Msg = MainHandler.obtainMessage(HANDLER_MSG_AlertDialogCheck, FuncID, 0, bundle);
        MainHandler.sendMessageDelayed(Msg, 3000);
    }



    /**
     * Warns once per service instance when either the network or the GPS provider is disabled.
     */
    public void GpsStatusCheck() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        if ((locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == false ||
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false)
                && (wifiAlertCalledAlready == false)) {
            wifiAlertCalledAlready = true;
            MyAlert(getResources().getString(R.string.app_name),getResources().getString(R.string.gps_warning_msg),
                    getResources().getString(R.string.quit), getResources().getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_INFO_CONFIRM_CANCEL);
        }
    }

    /**
     * Processes the best cached fix so distances appear before the first live update. Calls within
     * 100 ms of the previous one are ignored, and a gap over one second starts a new burst. A
     * burst allows at most the item count, capped at 10, of calls. For example, with 3 items,
     * calls at 0, 200, 400 and 600 ms run three times, and the fourth returns.
     */
    public void FirstLocationSet(){

        long CurrentTime = System.currentTimeMillis();

        //연속 호출 횟수를 초과하면 함수 종료
        if(CurrentTime - lastFirstLocationSet_CallTime < 100) return;
        if((CurrentTime - lastFirstLocationSet_CallTime) > 1000) FirstLocationSet_CallCount =0;
        // The time is updated even when the count check below rejects the call, so rapid repeated
        // calls keep the burst going.
        lastFirstLocationSet_CallTime = CurrentTime;
        FirstLocationSet_CallCount++;

        if((FirstLocationSet_CallCount > m_locAdapter.getCount()) || (FirstLocationSet_CallCount > 10)) return;

        boolean LocationPermissionOK = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

        if(LocationPermissionOK == true){
            Location location = null;
            long time = 0;
            float max_accuracy = 1000;

            @SuppressLint("MissingPermission") List<String> providerList = mLocationManager.getAllProviders();       // 사용가능한 provider 들
            for(String provider : providerList){
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l != null) {
                    float accuracy = l.getAccuracy();
                    long location_time = l.getTime();
                    // A fix with a positive time and better accuracy than the current best
                    // (starting at 1000 m) wins; otherwise a newer fix wins. For example, A with
                    // 500 m at time 100 is chosen, and then B with 800 m at time 200 replaces it
                    // as newer, while the best accuracy stays 500.
                    if(location_time > 0 && accuracy < max_accuracy) {
                        location = l;
                        max_accuracy = accuracy;
                        time = location_time;
                    }
                    else if(location_time > time){
                        location = l;
                        time = location_time;
                    }
                }
            }

            // Passed with flag false, so the bad-accuracy filter does not drop the cached fix.
            if(location != null)
                MainProcess(location, false);
        }
    }

    /**
     * Handles one fix: measures every tracked item, follows or stops following inactive items,
     * fires arrivals for active ones, then picks GPS or network-only mode and refreshes the
     * notification. flag_gps_listener is true only for live listener fixes.
     */
    void MainProcess(Location location, boolean flag_gps_listener){
        boolean LocationPermissionOK = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                        (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

        if(LocationPermissionOK == true){
            float timeChange = 0;

            float distant_add = 0;

            // While an auto-off alarm is pending, fixes are ignored until SwitchClickEvent clears
            // the flag.
            if(AutoOffStatus == true){
                return;
            }

            long CurrentTime = System.currentTimeMillis();
            if (OldTime != 0) {
                // Seconds since the previous call: for example, 2500 ms gives 2.5.
                timeChange = (float) (CurrentTime - OldTime) / 1000;
            }
            OldTime = CurrentTime;

            // Removing before resending keeps a single watchdog pending; each fix pushes it
            // another minute ahead.
            MainHandler.removeMessages(HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK);
            if(gpsOn == false){
                //GPS 가 꺼진 상태에서 1분 동안 위치 수신이 없으면 GPS 를 다시 시작 한다.
                MainHandler.sendEmptyMessageDelayed(HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK, GPS_On_To_Escape_From_Stuck_Delay);
            }

            // A fix after GPS was turned on for recovery cancels the fallback to network-only.
            MainHandler.removeMessages(HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK_FAIL);

            boolean GoFarAway = true;
            boolean NetworkAlarm = false;
            boolean NetworkLocation = false;   // GPS 연결 중 네트워크로 들어온 위치
            boolean AllStatusOff = true;

            if(GPS_Connected == true) {
                alarmDistanceAddEnable = false;
                //네트워크로 빠르게 들어왔을때
                if(location.getProvider().equals("network")) {
                    // With a GPS fix, network fixes arriving less than 5 s after the previous one
                    // are dropped, unless a switch change has just happened.
                    if((timeChange < 5) && SwitchClickEvenNow == false)
                        return;
                    NetworkLocation = true;
                }
            }

            SwitchClickEvenNow = false;

            // Listener fixes worse than 100 m are dropped while fewer than two have been counted
            // in a row and the fix came within 10 s of the previous one. From the third in a row
            // on they are processed. OldTime was already updated, so a dropped fix still resets
            // the time base.
            if((location.getAccuracy() > 100) && (flag_gps_listener == true)) {
                if (BadAccuracyCount < 2) {
                    BadAccuracyCount++;
                    if(timeChange < 10) return;
                }
            }
            else
                BadAccuracyCount = 0;

            String LastName = "";
            // Nearest tracked item for the notification. It starts at 100,000,000 m, so any
            // measured distance replaces it.
            float LastDis = 100000000;
            // Starts at 3000 and only values up to 2000 replace it, so it stays above
            // GPS_Turn_On_Distance when no active item is within 2 km.
            float NearestActiveDis = 3000;   // 2Km 이내 활성 위치 중 최소 거리

            for (int i = 0; i < m_locAdapter.getCount(); i++) {
                float ReservedDistance = m_locAdapter.m_addInfoList.get(i).ReservedAlarmDistance;
                float AlarmDistance = m_locAdapter.m_addInfoList.get(i).AlarmDistance;
                float RealDistant;

                if(alarmDistanceAddEnable){
                    // For example, alarm 200 with reserved 500 becomes 350, and alarm 400 with
                    // reserved 500 becomes 550, capped to 500.
                    AlarmDistance += 150;
                    AlarmDistance = (AlarmDistance < ReservedDistance)? AlarmDistance: ReservedDistance;
                }

                if(m_locAdapter.m_addInfoList.get(i).distant != -1 || m_locAdapter.m_list.get(i).Status == true) {
                    Location disLoc = m_locAdapter.m_addInfoList.get(i).disLoc;
                    distant_add = location.distanceTo(disLoc);

                    // The raw distance and the elapsed seconds go through the item's
                    // RealDistantAdd, and the alarm rules use its result.
                    RealDistant = m_locAdapter.m_addInfoList.get(i).RealDistantAdd(distant_add, timeChange);

                    // Any tracked item inside its reserved radius can trigger the delayed re-run
                    // below.
                    if(RealDistant <= ReservedDistance)
                        NetworkAlarm = true;
                }
                else {
                    // Untracked items get -1, which the nearest-item and alarm checks skip.
                    m_locAdapter.m_addInfoList.get(i).real_distant = -1;
                    RealDistant = -1;
                }

                if(m_locAdapter.m_addInfoList.get(i).distant != -1) { //distant 가 설정된 상태
                    if(RealDistant <= GPS_Turn_On_Distance)
                        GoFarAway = false;

                    // After arrival an inactive item is still followed. Once its minimum was
                    // within 30 m and it is now more than 50 m beyond that minimum, following
                    // stops. If no item is followed any more, location updates are removed.
                    if((m_locAdapter.m_addInfoList.get(i).distant <= 30) && (m_locAdapter.m_addInfoList.get(i).distant + 50 < RealDistant) && (m_locAdapter.m_list.get(i).Status == false)){//빠르게 멀어졌을때 조건 발동
                        m_locAdapter.m_addInfoList.get(i).distant = -1;
                        m_locAdapter.m_addInfoList.get(i).real_distant = -1;
                        boolean GPS_IDLE = true;

                        for (int j = 0; j < m_locAdapter.getCount(); j++) {
                            if(m_locAdapter.m_addInfoList.get(j).distant != -1) {
                                GPS_IDLE = false;
                            }
                        }

                        if (GPS_IDLE == true) {
                            OnStatus = false;
                            gpsOn = false;
                            OldTime = 0;
                            mLocationManager.removeUpdates(loc_listener);
                            GoFarAway = true;
                        }
                    }
                    else if(m_locAdapter.m_list.get(i).Status == false){ // 멀어졌을때 App distant에 배정
                        // Otherwise distant keeps the smallest distance seen so far.
                        if(m_locAdapter.m_addInfoList.get(i).distant > RealDistant)
                            m_locAdapter.m_addInfoList.get(i).distant = RealDistant;
                    }
                }

                if(m_locAdapter.m_list.get(i).Status == true){
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    //거의 다왔을때 예외처리
                    if((RealDistant <= ReservedDistance) && ((m_locAdapter.m_addInfoList.get(i).distant > ReservedDistance)||(m_locAdapter.m_addInfoList.get(i).distant == -1))){
                        if(gpsOn == false) {
                            boolean LocationPermissionOK2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                                    ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                                            (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                            if(LocationPermissionOK2 == true)
                                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, loc_listener);
                            gpsOn = true;
                        }
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            vibrator.vibrate(VibrationEffect.createOneShot(3000, -1));
                        else
                            vibrator.vibrate(3000);

                        String distanceText_TOAST = String.format(Locale.getDefault(), "%s : %.2fm", m_locAdapter.m_list.get(i).Name, m_locAdapter.m_addInfoList.get(i).real_distant);

                        Toast.makeText(getApplicationContext(), distanceText_TOAST, Toast.LENGTH_SHORT).show();
                    }
                    else if((RealDistant <= GPS_Turn_On_Distance) && (RealDistant < NearestActiveDis)) {
                        NearestActiveDis = RealDistant;
                    }

                    if(RealDistant <= GPS_Turn_On_Distance)
                        GoFarAway = false;

                    //Alarm
                    if((m_locAdapter.m_addInfoList.get(i).distant != -1) &&
                            (((m_locAdapter.m_addInfoList.get(i).distant + 50 <= RealDistant) && (RealDistant <= AlarmDistance + 150)) ||
                            (RealDistant <= AlarmDistance))) {
                        Arrived(i);
                        // The arrival has been handled, so no delayed re-run is needed for it.
                        NetworkAlarm = false;
                    }
                    //저장
                    if((m_locAdapter.m_addInfoList.get(i).distant > RealDistant) || (m_locAdapter.m_addInfoList.get(i).distant == -1)) {
                        m_locAdapter.m_addInfoList.get(i).distant = RealDistant;
                    }
                    AllStatusOff = false;
                }
                //최소거리 업데이트
                if((RealDistant < LastDis) && (RealDistant != -1)) {
                    LastName = m_locAdapter.m_list.get(i).Name;
                    LastDis = RealDistant;
                }
            }

            Location loc_old_temp;

            // The stuck check compares against the previous location from the same source.
            loc_old_temp = (NetworkLocation == true)? lastNetworkLocation: lastGpsLocation;

            // Without a GPS fix, a network fix inside a reserved radius widens the alarm distances
            // and is processed again after 10 s, with flag false so the accuracy filter cannot
            // drop it.
            if((GPS_Connected == false) && (NetworkAlarm == true)){
                alarmDistanceAddEnable = true;
                LocationTemp = location;
                MainHandler.removeMessages(HANDLER_MSG_GPS_NOT_FOUND_MAIN_PROCESS_CALL);
                MainHandler.sendEmptyMessageDelayed(HANDLER_MSG_GPS_NOT_FOUND_MAIN_PROCESS_CALL, GPS_NotConnected_MainProcessCallDelay);
            }

            //2Km 이내면 gps request
            if(NearestActiveDis <= GPS_Turn_On_Distance){
                // Between 1300 and 2000 m: staying within 150 m of the stored location for over 3
                // minutes sets stuck_start. A larger move stores the new location and restarts the
                // timer. The distance is measured from where the last move ended, not from the
                // previous fix.
                if(NearestActiveDis > GPS_Power_Save_Distance){
                    if(loc_old_temp != null) // last 위치 있다면,
                    {
                        if(loc_old_temp.distanceTo(location) < 150)//이전 위치에 머문 상태
                        {
                            if(stuck_start == false){
                                long interval = (CurrentTime - stuck_check_start_time)/1000;
                                if(interval > 60*3) { //3분 동안 stuck 이면
                                    stuck_start = true;
                                }
                            }
                        }
                        else//이전 위치에 머문 상태가 아니면
                        {
                            if(NetworkLocation == true)
                                lastNetworkLocation = location;
                            else
                                lastGpsLocation = location;

                            stuck_start = false;
                            stuck_check_start_time = CurrentTime;
                        }
                    }
                    else//마지막 위치 정보가 없으면
                    {
                        if(NetworkLocation == true)
                            lastNetworkLocation = location;
                        else
                            lastGpsLocation = location;
                        stuck_check_start_time = System.currentTimeMillis();
                    }
                }
                else{
                    // Inside 1300 m the stuck state is always cleared and the reference reset, so
                    // GPS is kept on near the target.
                    stuck_start = false;
                    if(NetworkLocation == true)
                        lastNetworkLocation = location;
                    else
                        lastGpsLocation = location;
                    stuck_check_start_time = CurrentTime;
                }

                // GPS is turned on within 2 km unless the stuck detector says the device is not
                // moving.
                if((gpsOn == false)&&(stuck_start == false)) {
                    boolean LocationPermissionOK2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                                    (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                    if(LocationPermissionOK2 == true)
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,loc_listener);
                    gpsOn = true;
                }
            }

            // With nothing active within 2 km, or when stuck: if no item is active,
            // SwitchClickEvent re-evaluates and may stop tracking; otherwise GPS is dropped for
            // network only, except in DebugMode.
            if((GoFarAway == true) || (stuck_start == true)){
                //활성 위치가 없으면 다시 한번 체크한다.
                if(AllStatusOff == true)
                    SwitchClickEvent();
                else if(gpsOn == true && DebugMode == false){
                    mLocationManager.removeUpdates(loc_listener);
                    GPS_Connected = false;
                    boolean LocationPermissionOK2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            ((checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                                    (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                    if(LocationPermissionOK2 == true)
                        mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, minTime, minDistance, loc_listener);
                    gpsOn = false;
                }
            }
            Notification_Update(LastName, LastDis);
            m_locAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fires the alarm for item confirmNum. It stores the index, turns the item off, re-arms the
     * auto-off alarm (cancelled if nothing else is active), schedules the 3-minute display timeout
     * and saves the item. distant is kept, so the item is still followed afterwards. The item's
     * own ring and vibration settings are used if IndividualSetting is set, and the global ones
     * otherwise.
     */
    public void Arrived(int confirmNum){

        //최종 위치를 저장
        MainActivity.savePreferences(this, "Setting", "LastLoactionPos", confirmNum);

        m_locAdapter.m_list.get(confirmNum).Status = false;
        AutoTurnOffAlarm();
        DistanceDisplayTimeoutAlarm(confirmNum);
        SaveDB(confirmNum);

        alarmDistanceAddEnable = false;
        confirmEnable = true;
        // The parameter hides the static field of the same name, so the class name is needed to
        // write the field.
        MyService.confirmNum = confirmNum;
        m_locAdapter.m_addInfoList.get(confirmNum).vibrationDone = false;

        //푸시메시지 및 음악
        if(m_locAdapter.m_addInfoList.get(confirmNum).IndividualSetting == false){
            if(MainActivity.getPreferencesString(this, "Setting", "RingtoneEnable").compareTo("true") == 0)
                PlayRingtone();
        }
        else{
            if(m_locAdapter.m_addInfoList.get(confirmNum).bool_ringtone == true)
                PlayRingtone(m_locAdapter.m_addInfoList.get(confirmNum).RingUri, m_locAdapter.m_addInfoList.get(confirmNum).Volume);
        }

        if(vibrateThread != null)vibrateThread.stopThread();
        vibrateThread = new VibrateThread();

        if(visible == true) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        else{
            OpenMainActivity(String.format(getResources().getString(R.string.arrived_alarm), m_locAdapter.m_list.get(confirmNum).Name));
        }

        if(m_locAdapter.m_addInfoList.get(confirmNum).IndividualSetting == false) {
            // Same default as in AutoTurnOffCheck: vibration when the global setting is "true" or
            // both settings are empty.
            if (MainActivity.getPreferencesString(this, "Setting", "vibrationEnable").compareTo("true") == 0 ||
                    (MainActivity.getPreferencesString(this, "Setting", "vibrationEnable").compareTo("") == 0
                            && MainActivity.getPreferencesString(this, "Setting", "RingtoneEnable").compareTo("") == 0)
                    ) vibrateThread.start();
        }
        else{
            if(m_locAdapter.m_addInfoList.get(confirmNum).bool_vibration == true)
                vibrateThread.start();
        }

        Message Msg;
        // After 60 s the handler stops the sound and vibration and marks this item's vibration as
        // done.
        Msg = MainHandler.obtainMessage(HANDLER_MSG_ARRIVED_TIMEOUT, confirmNum, 0);
        MainHandler.removeMessages(HANDLER_MSG_ARRIVED_TIMEOUT);
        MainHandler.sendMessageDelayed(Msg, VALUE_ARRIVED_TIMEOUT);
    }

    public void PlayRingtone(){
        // An empty volume setting gives volume 0; the ringtone string is passed on unchanged.
        String ringtone = MainActivity.getPreferencesString(this, "Setting", "Ringtone");
        String RingVolume = MainActivity.getPreferencesString(this, "Setting", "Volume");
        int volume = 0;
        if(RingVolume.compareTo("") != 0)
            volume = Integer.valueOf(RingVolume);
        PlayRingtone(ringtone, volume);
    }

    /**
     * Plays only for a non-empty ringtone and only if transient audio focus is granted. The
     * current stream volume is saved so StopRingtone can restore it; a ringtone still playing is
     * stopped first, so the volume saved is the user's. Any failure is caught and printed, leaving
     * RingtonePlaying false.
     */
    public void PlayRingtone(String ringtone, int volume){
        try {
            StopRingtone();
            mAudio = new MediaPlayer();

            if(ringtone.compareTo("") != 0)
            {
                int acquire_audioFocus = audioManager.requestAudioFocus(audioFocusListener, StreamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if(acquire_audioFocus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                {
                    // The user's volume is saved before the alarm volume is set, so StopRingtone
                    // can put it back.
                    VolumeTemp = audioManager.getStreamVolume(StreamType);
                    audioManager.setStreamVolume(StreamType, volume, 0);
                    Uri ringtoneuri = Uri.parse(ringtone);
                    mAudio.setDataSource(this, ringtoneuri);
                    mAudio.setAudioStreamType(StreamType);
                    mAudio.setLooping(true);
                    mAudio.prepare();
                    mAudio.start();
                    RingtonePlaying = true;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The volume is restored and focus abandoned only while the player is still playing. The
     * player is released in every case, and mAudio becomes null.
     */
    public void StopRingtone(){
        if(RingtonePlaying == true){
            if(mAudio != null){
                if(mAudio.isPlaying() == true){
                    audioManager.setStreamVolume(StreamType, VolumeTemp, 0);
                    mAudio.stop();
                    audioManager.abandonAudioFocus(audioFocusListener);
                }

                RingtonePlaying = false;
            }
        }
        if(mAudio != null){
            mAudio.release();
            mAudio = null;
        }
    }

    /**
     * Vibrates 1500 ms every 2500 ms, leaving a 1 s pause. stopThread only clears the flag, so the
     * loop ends at its next check, up to 2.5 s later; a thread stopped before it runs never
     * vibrates.
     */
    class VibrateThread extends Thread {
        private volatile boolean isPlay = true;

        public VibrateThread() {}

        public void stopThread(){
            isPlay = false;
        }

        @Override
        public void run() {
            super.run();
            while(isPlay){
                Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                    vibrator.vibrate(VibrationEffect.createOneShot(1500, -1));
                }
                else{
                    //noinspection deprecation
                    vibrator.vibrate(1500);
                }

                try {
                    Thread.sleep(2500);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Today at the schedule's hour and minute, with seconds zeroed; if that moment has passed, the
     * same time tomorrow. For example, at 14:30 a 09:00 schedule gives tomorrow 09:00. For a null
     * item the current hour and minute stay, which has usually already passed.
     */
    private long setTriggerTime(int position) {
        long next;

        Calendar calendar = Calendar.getInstance();
        long now_ms = System.currentTimeMillis();
        schedule_info item = scheduleAdapter.getItem(position);
        if(item != null){
            calendar.set(Calendar.HOUR_OF_DAY, item.Hour);
            calendar.set(Calendar.MINUTE, item.Minute);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        next = calendar.getTimeInMillis();
        // If we are still behind the start date, adjust it to tomorrow
        if (now_ms > next) {
            next += AlarmManager.INTERVAL_DAY;
        }

        return next;
    }

    /**
     * Each schedule uses its db_id as request code, so it owns one PendingIntent that is cancelled
     * and, if the schedule is enabled, set again. The alarm fires daily; ScheduleRing checks the
     * weekday.
     */
    public void setAlarm(int position) {
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.setalarm");
        schedule_info item = scheduleAdapter.getItem(position);

        if(item != null){
            intent.putExtra("Week", item.Week);
            intent.putExtra("Request", item.db_id);
            intent.putExtra("ID", item.ID);

            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), item.db_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

            am.cancel(sender);

            if(item.Status == true) {
                long triggerTime = setTriggerTime(position);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, sender);
                }
                else if(Build.VERSION_CODES.KITKAT<= Build.VERSION.SDK_INT){
                    am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, sender);
                }
                else
                    am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
            }
        }
    }

    /**
     * Cancels and, while any item is active, re-arms a single auto-off broadcast MaxMovingTime
     * hours from now. For example, 3 gives 10,800,000 ms.
     */
    public void AutoTurnOffAlarm() {
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.AutoTurnOff");

        // The fixed request code makes each call replace the previous auto-off alarm, and the
        // cancel clears it when nothing is active.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), RestartReceiver.VALUE_AUTO_TURN_OFF_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(sender);

        boolean status = false;

        for(AppInfo App: m_locAdapter.m_list){
            if(App.Status == true) {
                status = true;
                break;
            }
        }

        if(status == true) {
            int time_setting = MainActivity.getPreferencesInt(this, "Setting", "MaxMovingTime");

            long triggerTime = 60*60*1000*time_setting + System.currentTimeMillis();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, sender);
            else if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, sender);
            else
                am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        }

    }

    public void DistanceDisplayTimeoutAlarm(int pos){
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction("RestartReceiver.DistanceDisplayTimeout");
        intent.putExtra("Pos", pos);

        // The fixed request code means only the latest position has a pending timeout. A new
        // arrival overrides the earlier one's extra.
        PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), RestartReceiver.VALUE_DISTANCE_DISPLAY_TIMEOUT_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

        am.cancel(sender);

        // Three minutes after arrival, onStartCommand passes Pos to the handler, which stops
        // following the item if it is still inactive.
        long time_setting = 1000*60*3;  //3분

        long triggerTime = time_setting + System.currentTimeMillis();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        else if(Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, sender);
        else
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, sender);
    }


    /**
     * Starts the service again when it is destroyed while any item is still active. From API 26 on
     * this goes through MyForegroundService.
     */
    public void DestroyServiceCheck(){
        boolean status = false;

        for(AppInfo App: m_locAdapter.m_list){
            if(App.Status == true) {
                status = true;
                break;
            }
        }

        if(status == true) {
            MyStartService();
        }
    }

    public void MyStartService(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, MyForegroundService.class));
        }
        else {
            startService(new Intent(this, MyService.class));
        }
    }


    /**
     * Reloads the schedules and re-arms every schedule alarm. If loading fails it returns at once,
     * without re-arming anything and without clearing ScheduleUpdateNow.
     */
    public void ScheduleUpdate()
    {
        if(schedule_db_helper.UpdateDB(this, scheduleAdapter) == false)
            return;

        for (int position=0; position< scheduleAdapter.getCount(); position++)
        {
            setAlarm(position);
        }

        ScheduleUpdateNow = false;
    }

    /**
     * Handles a fired schedule alarm. It finds the schedule by ID; Request is the alarm's request
     * code.
     */
    public void ScheduleRing(int Request, String ID)
    {
        boolean ScheduleSetting = false;
        boolean ScheduleOn = false;
        boolean existOnAlaram = false;

        {
            schedule_info item;
            Calendar calendar = Calendar.getInstance();
            for (int i = 0; i< scheduleAdapter.getCount(); i++)
            {
                item= scheduleAdapter.getItem(i);
                if((item != null) && (item.ID.equals(ID) == true))
                {
                    // DAY_OF_WEEK runs from 1 for Sunday, so index 0 is Sunday.
                    int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    ScheduleSetting = false;

                    for(int k=0; k<7; k++){
                        if(item.Week[k] == true)
                            ScheduleSetting = true;
                    }

                    // Fires when no weekday is set (a one-time schedule) or today's flag is set.
                    // It opens the UI and activates every listed item, matched by ID first and by
                    // name if no ID matches.
                    if((ScheduleSetting == false) || (item.Week[day] == true)) {
                        ScheduleAutoOnName = item.Name;
                        if(visible == false){
                            OpenMainActivity(String.format(getResources().getString(R.string.schedule_Auto_On), ScheduleAutoOnName));
                        }
                        else{
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }

                        for (int j = 0; j < item.ItemCount; j++) {
                            boolean find = false;
                            //아이템이 추가된 ID 를 찾아 낸다.
                            for (int a = 0; a < m_locAdapter.getCount(); a++) {
                                if (m_locAdapter.m_addInfoList.get(a).ID.equals(item.Item[j])) {
                                    find = true;
                                    m_locAdapter.m_list.get(a).Status = true; //Active
                                    SaveDB(a);
                                    ScheduleOn = true;
                                    break;
                                }
                            }

                            if (find == true)
                                continue;

                            //혹시 ID 가 없다면 스케줄이 추가된 name 값으로 찾아본다.
                            for (int a = 0; a < m_locAdapter.getCount(); a++) {
                                if (m_locAdapter.m_list.get(a).Name.equals(item.Item[j])) {
                                    find = true;
                                    m_locAdapter.m_list.get(a).Status = true; //Active
                                    SaveDB(a);
                                    ScheduleOn = true;
                                    break;
                                }
                            }
                        }
                    }

                    // A one-time schedule disables itself after firing and is saved.
                    if(ScheduleSetting == false) {
                        item.Status = false;
                        schedule_db_helper.SaveDB(this, i, scheduleAdapter);
                    }
                    existOnAlaram = true;
                    break;
                }
            }

            // Activation goes through SwitchClickEvent to start tracking. The vibration is skipped
            // only when the setting is exactly "false".
            if(ScheduleOn == true) {
                m_locAdapter.notifyDataSetChanged();
                SwitchClickEvent();
                if(MainActivity.getPreferencesString(this, "Setting", "ScheduleStartVibrationEnable").compareTo("false") != 0)
                {
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        vibrator.vibrate(VibrationEffect.createOneShot(1500, -1));
                    else
                        vibrator.vibrate(1500);
                }

                ScheduleOnDlg = true;

                if(mActivity != null)
                    mActivity.ScheduleAutoOnMsg();
            }

            // No schedule matched the ID, so the alarm is cancelled by its request code. The
            // intent carries no extras, and matching ignores extras, so this is the same
            // PendingIntent.
            if(existOnAlaram == false)
            {
                Intent intent = new Intent(this, RestartReceiver.class);
                intent.setAction("RestartReceiver.setalarm");
                PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), Request, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
                alarmManager.cancel(sender);
            }

            // Re-arms all schedules, so a repeating schedule is set again for its next time.
            ScheduleUpdate();
        }
    }


    /**
     * Static nested handler holding an explicit reference to the service. It runs on the main
     * thread, like the service's other callbacks.
     */
    private static class MyHandler extends Handler {
        private final MyService selfClass;
        private MyHandler(MyService obj){ selfClass = obj;}
        @Override
        public void handleMessage(final Message inputMessage)
        {
            switch (inputMessage.what) {
                case HANDLER_MSG_LOCATION_MODIFY: {
                    selfClass.mActivity.OpenNewItem(inputMessage.arg1); //position
                    break;
                }

                case HANDLER_MSG_LOCATION_DELETE:{
                    // The row is deleted before the item leaves the adapter, because DeleteDB
                    // reads the ID from the list.
                    selfClass.DeleteDB(inputMessage.arg1);          //position
                    m_locAdapter.remove(inputMessage.arg1);
                    m_locAdapter.notifyDataSetChanged();
                    selfClass.SwitchClickEvent();
                }
                break;

                case HANDLER_MSG_LOCATION_SWITCH_CHANGE: {
                    selfClass.SaveDB(inputMessage.arg1);          //position
                    selfClass.SwitchClickEvent();
                    break;
                }

                case HANDLER_MSG_LOCATION_NAME_EDIT:{
                    selfClass.mActivity.NameEdit(inputMessage.arg1);
                    break;
                }

                case HANDLER_MSG_DISTANCE_DISPLAY_TIMEOUT:{
                    try {
                        // Stops following the item only if it is still followed and was not
                        // switched on again. When the index is no longer valid, the catch reloads
                        // everything.
                        if ((m_locAdapter.m_addInfoList.get(inputMessage.arg1).distant != -1) && (m_locAdapter.m_list.get(inputMessage.arg1).Status == false)) {
                            m_locAdapter.m_addInfoList.get(inputMessage.arg1).distant = -1;
                            m_locAdapter.m_addInfoList.get(inputMessage.arg1).real_distant = -1;
                            boolean GPS_IDLE = true;
                            for (int i = 0; i < m_locAdapter.getCount(); i++) {
                                if (m_locAdapter.m_addInfoList.get(i).distant != -1) {
                                    GPS_IDLE = false;
                                }
                            }

                            // If no item is followed any more, updates and the foreground
                            // notification stop. Unlike SwitchClickEvent, this does not clear the
                            // pending GPS-recovery messages.
                            if (GPS_IDLE == true) {
                                OnStatus = false;
                                gpsOn = false;
                                OldTime = 0;
                                mLocationManager.removeUpdates(loc_listener);
                                selfClass.Foreground_Stop();
                            }

                            m_locAdapter.notifyDataSetChanged();
                        }
                    }
                    catch(IndexOutOfBoundsException e){
                        e.printStackTrace();
                        selfClass.UpdateDB();
                        selfClass.ScheduleUpdate();
                        selfClass.SwitchClickEvent();
                    }
                    break;
                }
                case HANDLER_MSG_ARRIVED_TIMEOUT:{
                    selfClass.StopRingtone();
                    vibrateThread.stopThread();

                    // arg1 -1 comes from AutoTurnOffCheck and names no item.
                    if(inputMessage.arg1 != -1){
                        try {
                            if (m_locAdapter.m_addInfoList.get(inputMessage.arg1).vibrationDone == false) {
                                selfClass.GetAdapter().m_addInfoList.get(inputMessage.arg1).vibrationDone = true;
                            }
                        }
                        catch(IndexOutOfBoundsException e){
                            e.printStackTrace();
                            selfClass.UpdateDB();
                            selfClass.ScheduleUpdate();
                            selfClass.SwitchClickEvent();
                        }
                    }

                    break;
                }

                case HANDLER_MSG_ON_CREATE_DELAY:{
                    String versionName = "";

                    try {
                        PackageInfo pInfo = selfClass.getApplicationContext().getPackageManager().getPackageInfo(selfClass.getApplicationContext().getPackageName(), 0);
                        versionName = pInfo.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    String InstallVersion = MainActivity.getPreferencesString(selfClass.getApplicationContext(), "Package", "InstallVersion");

                    // A stored version that differs from the current one logs "Update". With no
                    // stored version, saved items mean "Update" and an empty list means "Install".
                    // The current version is stored unless it could not be read.
                    if(!InstallVersion.equals("")){
                        if(!InstallVersion.equals(versionName)) {
                            MainActivity.AnalyticsEvent(selfClass.getApplicationContext(), "Package", "Update");
                            if(!versionName.equals(""))
                                MainActivity.savePreferences(selfClass.getApplicationContext(), "Package", "InstallVersion", versionName);
                        }
                    }
                    else{
                        if(m_locAdapter.getCount() > 0){
                            MainActivity.AnalyticsEvent(selfClass.getApplicationContext(), "Package", "Update");
                            if(!versionName.equals(""))
                                MainActivity.savePreferences(selfClass.getApplicationContext(), "Package", "InstallVersion", versionName);
                        }
                        else{
                            MainActivity.AnalyticsEvent(selfClass.getApplicationContext(), "Package", "Install");
                            if(!versionName.equals(""))
                                MainActivity.savePreferences(selfClass.getApplicationContext(), "Package", "InstallVersion", versionName);
                        }
                    }
                    break;
                }

                // Re-runs the held network fix after the 10-second wait. The widened alarm
                // distances apply, since alarmDistanceAddEnable is still true unless a GPS fix or
                // an arrival cleared it.
                case HANDLER_MSG_GPS_NOT_FOUND_MAIN_PROCESS_CALL:{
                    selfClass.MainProcess(selfClass.LocationTemp, false);
                    break;
                }

                // No fix for a minute on network only, so GPS is requested again, and the fallback
                // is set 30 s out.
                case HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK:{
                    boolean LocationPermissionOK2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            ((selfClass.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                                    (selfClass.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                    if(LocationPermissionOK2 == true)
                    {
                        mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, loc_listener);
                    }
                    gpsOn = true;

                    sendEmptyMessageDelayed(HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK_FAIL, GPS_On_To_Escape_From_Stuck_Fail_Delay);
                    break;
                }
                // Runs only if no fix arrived in those 30 s, since MainProcess removes this
                // message on every fix. Tracking falls back to the network provider alone.
                case HANDLER_MSG_GPS_ON_TO_ESCAPE_FROM_STUCK_FAIL:{

                    //실패시 네트워크만 사용!!
                    mLocationManager.removeUpdates(loc_listener);
                    GPS_Connected = false;
                    gpsOn = false;

                    boolean LocationPermissionOK2 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)?
                            ((selfClass.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==  PackageManager.PERMISSION_GRANTED) &&
                                    (selfClass.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==  PackageManager.PERMISSION_GRANTED)):true;

                    if(LocationPermissionOK2 == true)
                        mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, minTime, minDistance, loc_listener);

                    break;
                }
                // Shows the alert again only if its flag was cleared, at least 3 s have passed
                // since it was last shown, and its button was not clicked.
                case HANDLER_MSG_AlertDialogCheck:{
                    int FuncID = inputMessage.arg1;
                    int BtnClick = MainActivity.getPreferencesInt(selfClass, "Setting", "MyAlertBtnClick"+FuncID);
                    if((MainActivity.getPreferencesInt(selfClass, "Setting", "MyAlert"+ FuncID) != 1)&&
                            ((System.currentTimeMillis() - MainActivity.getPreferencesLong(selfClass, "Setting", "MyAlertTime"+ FuncID)) >= 1000*3)){
                        if(BtnClick != 1)
                            selfClass.MyAlert((Bundle) inputMessage.obj);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Called when the user confirms an arrival; Request is the item's position. It stops the sound
     * and vibration, rebuilds the adapter from the database if it is missing or empty, and marks
     * the item done. The interstitial is shown now if the activity is alive; otherwise it is
     * deferred and MainActivity is opened.
     */
    public void onArrived(int Request){
        StopRingtone();
        if(vibrateThread != null)vibrateThread.stopThread();
        confirmEnable = false;
        if(m_locAdapter == null){
            m_locAdapter = new custom_adapter(this, R.layout.custom_item, MainHandler);
        }
        if(m_locAdapter.getCount() == 0){
            UpdateDB();
        }

        GetAdapter().m_addInfoList.get(Request).vibrationDone = true;


        if((mActivity != null) && mActivity.isDestroyed() == false)
        {
            mActivity.Interstitial_AD_Show();
        }
        else
        {
            Interstitial_AD_Show_OK_Delay = true;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }
}
