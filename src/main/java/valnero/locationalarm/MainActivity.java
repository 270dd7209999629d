/*
 * Until the asynchronous bind completes, mService is null, so every handler that reaches the
 * service either checks it or runs only after onServiceConnected. The places live in the service's
 * custom_adapter as two lists, m_list and m_addInfoList, that share indexes; adding, editing,
 * renaming and dragging change both at the same index and then write rows back with SaveDB. Edits
 * travel to MapsActivity as extras and return through onActivityResult, with EditPosition carrying
 * the edited index across the round trip. Backup and restore copy the database files between the
 * external files folder and its Backup subfolder, and restore makes the service reload them.
 */
package valnero.locationalarm;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import store.AppStore;

/**
 * The launcher screen. It starts and binds MyService, lists the places of the service's adapter,
 * opens the other screens, and shows through MyService.MyAlert what the service has to show.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "LocationAlarm";
    /**
     * Request codes tell onActivityResult whether a result belongs to a new place or to an edit;
     * REQUEST_PERMISSION only tags the location permission request.
     */
    private static final int REQUEST_ADD = 1000, REQUEST_EDIT = 1001, REQUEST_PERMISSION = 1;
    private static final long DESTROY_SERVICE_CHECK_DELAY = 1000*10;
    /**
     * Database files copied by backup and restore; the first one alone decides whether a backup
     * exists.
     */
    private static final String[] DB_NAMES = {"locationInfo.db", "scheduleInfo.db"};

    /**
     * Null before the bind completes and again after disconnect or onDestroy.
     */
    private MyService mService = null;
    private MyListView list = null;
    /**
     * Index of the place sent to MapsActivity by OpenNewItem, read back in onActivityResult for
     * REQUEST_EDIT; -1 until an edit is opened.
     */
    private int EditPosition = -1;

    /**
     * Binding is asynchronous, so work that needs the service starts here rather than in onCreate,
     * and the list stays empty until the adapter is set.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyService.LocalBinder binder = (MyService.LocalBinder) service;
            mService = binder.getService();
            mService.SetActivity(MainActivity.this);
            list.setAdapter(mService.GetAdapter());
            // The first message check runs here; onResume repeats it only once mService is set.
            ServiceMsgCheck();
            StoreVersionCheck();
        }

        public void onServiceDisconnected(ComponentName className) {
            mService = null;
        }
    };

    // SharedPreferences named by file, private mode. Absent values read as "" or -1.
    public static String getPreferencesString(Context context, String file, String key) {
        return context.getSharedPreferences(file, MODE_PRIVATE).getString(key, "");
    }

    public static int getPreferencesInt(Context context, String file, String key) {
        return context.getSharedPreferences(file, MODE_PRIVATE).getInt(key, -1);
    }

    public static long getPreferencesLong(Context context, String file, String key) {
        return context.getSharedPreferences(file, MODE_PRIVATE).getLong(key, -1);
    }

    public static void savePreferences(Context context, String file, String key, String value) {
        context.getSharedPreferences(file, MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void savePreferences(Context context, String file, String key, int value) {
        context.getSharedPreferences(file, MODE_PRIVATE).edit().putInt(key, value).apply();
    }

    public static void savePreferences(Context context, String file, String key, long value) {
        context.getSharedPreferences(file, MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    /**
     * No analytics library is part of the app, so the event goes to the log.
     */
    public static void AnalyticsEvent(Context context, String category, String action) {
        Log.i(TAG, category + " : " + action);
    }

    /**
     * True as soon as either service class is found among the running services; Integer.MAX_VALUE
     * asks for the whole list.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            String name = info.service.getClassName();
            if (name.equals(MyService.class.getName()) || name.equals(MyForegroundService.class.getName()))
                return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        list = findViewById(R.id.listview_main);

        // From API 26 a background app may not simply start a service, so MyForegroundService is
        // started in the foreground and passes the start on to MyService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(new Intent(this, MyForegroundService.class));
        else
            startService(new Intent(this, MyService.class));
        bindService(new Intent(this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);

        // Both location permissions are requested together when either is missing; below API 23
        // they are granted at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        }

        // Brings the service back every 10 minutes if the system stopped it.
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The first broadcast comes one interval from now. Scheduling the same PendingIntent on a
        // later onCreate replaces this alarm instead of adding another.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + RestartReceiver.VALUE_RESTART_INTEVAL,
                RestartReceiver.VALUE_RESTART_INTEVAL,
                RestartSender(RestartReceiver.ACTION_RESTART_SERVICE, RestartReceiver.VALUE_RESTART_REQUEST));
    }

    /**
     * The action and request code keep the restart alarm and the destroy check apart as two
     * PendingIntents; FLAG_UPDATE_CURRENT reuses an existing one with the same identity.
     */
    private PendingIntent RestartSender(String action, int request) {
        Intent intent = new Intent(this, RestartReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(getApplicationContext(), request, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyService.visible = true;
        // The user has come to the app, so the status notification may replace the full-screen one.
        MyService.notification_Updatae_Disable = false;
        // Skipped while the bind is pending; onServiceConnected runs the same check when it
        // completes.
        if (mService != null) ServiceMsgCheck();
    }

    @Override
    protected void onPause() {
        MyService.visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        // One-shot broadcast to RestartReceiver 10,000 ms after this screen is destroyed.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DESTROY_SERVICE_CHECK_DELAY,
                RestartSender(RestartReceiver.ACTION_DESTROY_SERVICE_CHECK, RestartReceiver.VALUE_DESTROY_SERVICE_CHECK_REQUEST));
        // A newer MainActivity may already have registered itself with the service, so the
        // reference is cleared only when it still points at this instance.
        if (mService != null && mService.mActivity == this) mService.SetActivity(null);
        unbindService(mConnection);
        mService = null;
        super.onDestroy();
    }

    /**
     * Shows what the service is waiting to show. MyAlert keeps an alert that is already open from
     * opening twice.
     */
    private void ServiceMsgCheck() {
        // confirmNum is checked against the current count, so a place index that no longer exists
        // opens no alert.
        if (MyService.confirmEnable && MyService.confirmNum < mService.GetAdapter().getCount()) {
            String name = mService.GetAdapter().m_list.get(MyService.confirmNum).Name;
            mService.MyAlert(getString(R.string.app_name), String.format(getString(R.string.arrived_alarm), name),
                    String.valueOf(MyService.confirmNum), getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_ARRIVED);
        }
        // AutoOffDlg and ScheduleAutoOnMsg set their Open flags before showing, so a later resume
        // while that alert is up does not show it again.
        if (mService.AutoOffDlgShow && !mService.AutoTurnOffDlgOpen) AutoOffDlg();
        if (mService.ScheduleOnDlg && !mService.ScheduleRingDlgOpen) ScheduleAutoOnMsg();
        // The flag is set before the exemption check, so this method asks the battery question
        // only while the flag is still false, exempt or not.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !mService.ignoreBatteryChecked) {
            mService.ignoreBatteryChecked = true;
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (!pm.isIgnoringBatteryOptimizations(getPackageName()))
                mService.MyAlert(getString(R.string.app_name), getString(R.string.battery_msg), getString(R.string.cancel),
                        getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_IGNORE_BATTERY_OPTIMIZATION);
        }
        if (mService.Interstitial_AD_Show_OK_Delay) Interstitial_AD_Show();
    }

    /**
     * Looks up, off the main thread, the version the app store lists, and offers it when it is
     * neither the installed version nor the one the user chose not to be asked about again.
     */
    private void StoreVersionCheck() {
        // The store lookup runs on its own thread and posts its answer to the main thread, where
        // the service and the alert are touched.
        new Thread() {
            @Override
            public void run() {
                final String storeVersion = AppStore.listedVersion(getPackageName());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The screen may have been destroyed and unbound while the lookup ran.
                        if (mService == null) return;
                        mService.lastStoreVersion = storeVersion;
                        // Stays empty when the package lookup fails, so any listed version counts
                        // as different from the installed one.
                        String versionName = "";
                        try {
                            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // Example: store 1.1, installed 1.0 and lastCheck holding 1.0 or nothing
                        // gives the offer; lastCheck holding 1.1, or installed 1.1, keeps it
                        // silent. A null answer never offers anything.
                        if (storeVersion != null && !storeVersion.equals(versionName)
                                && !storeVersion.equals(getPreferencesString(MainActivity.this, "updateCheck", "lastCheck")))
                            mService.MyAlert(getString(R.string.app_name), String.format(getString(R.string.update_msg), storeVersion),
                                    getString(R.string.update_later), getString(R.string.update), getString(R.string.update_skip),
                                    AlertDialogActivity.FUNC_ID_UPDATE);
                    }
                });
            }
        }.start();
    }

    public void AutoOffDlg() {
        // Marked open before MyAlert so ServiceMsgCheck does not show this alert a second time.
        mService.AutoTurnOffDlgOpen = true;
        // Reads -1 when the setting was never saved, and that number goes into the message as it
        // is.
        int time_setting = getPreferencesInt(this, "Setting", "MaxMovingTime");
        mService.MyAlert(getString(R.string.app_name), String.format(getString(R.string.auto_off_msg), time_setting),
                getString(R.string.auto_off_continue), getString(R.string.auto_off_turn_off), null, AlertDialogActivity.FUNC_ID_AUTO_OFF);
    }

    public void ScheduleAutoOnMsg() {
        mService.ScheduleRingDlgOpen = true;
        mService.MyAlert(getString(R.string.app_name), String.format(getString(R.string.schedule_Auto_On), mService.ScheduleAutoOnName),
                null, getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_SCHEDULE_ON);
    }

    /**
     * The arrival or auto-off alert closed without a button; the service opens it again itself.
     */
    public void AlertDialogClosedMsg(int funcID) {
        // funcID is not used; the rows are redrawn from the adapter's current data.
        if (mService != null) mService.GetAdapter().notifyDataSetChanged();
    }

    /**
     * No ad library is part of the app: nothing is shown, and the pending show is cleared.
     */
    public void Interstitial_AD_Show() {
        if (mService != null) mService.Interstitial_AD_Show_OK_Delay = false;
    }

    public void onClick(View v) {
        if (mService == null) return;
        custom_adapter adapter = mService.GetAdapter();
        switch (v.getId()) {
            case R.id.btn_add_location: {
                Intent intent = new Intent(this, MapsActivity.class);
                intent.putExtra("ItemCount", adapter.getCount());
                startActivityForResult(intent, REQUEST_ADD);
                break;
            }
            case R.id.btn_schedule: {
                // IDs are collected in list order, so index i matches the i-th AppInfo of the
                // copied list sent beside them.
                String[] IDs = new String[adapter.getCount()];
                for (int i = 0; i < IDs.length; i++) IDs[i] = adapter.m_addInfoList.get(i).ID;
                Intent intent = new Intent(this, Schedule_Main.class);
                intent.putExtra("ItemList", new ArrayList<>(adapter.m_list));
                intent.putExtra("ItemListIDs", IDs);
                startActivity(intent);
                break;
            }
            case R.id.btn_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.btn_backup:
                // Only the first database's presence in the Backup folder counts as an existing
                // backup; overwriting it needs confirmation, otherwise the backup runs at once.
                if (new File(BackupFolder(), DB_NAMES[0]).exists())
                    mService.MyAlert(getString(R.string.app_name), getString(R.string.backup_exist), getString(R.string.cancel),
                            getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_BACKUP_EXIST);
                else
                    dataBackup_Body();
                break;
            case R.id.btn_restore:
                // This button never restores directly; the confirmation alert comes first.
                mService.MyAlert(getString(R.string.app_name), getString(R.string.restore_confirm), getString(R.string.cancel),
                        getString(R.string.confirm), null, AlertDialogActivity.FUNC_ID_RESTORE_CONFIRM);
                break;
        }
    }

    public void OpenNewItem(int position) {
        custom_adapter adapter = mService.GetAdapter();
        AddInfo addInfo = adapter.m_addInfoList.get(position);
        Intent intent = new Intent(this, MapsActivity.class);
        intent.putExtra("NewMsg", adapter.m_list.get(position));
        intent.putExtra("ItemCount", adapter.getCount());
        intent.putExtra("ReservedAlarmDistance", addInfo.ReservedAlarmDistance);
        intent.putExtra("AlarmDistance", addInfo.AlarmDistance);
        intent.putExtra("IndividualSetting", addInfo.IndividualSetting);
        intent.putExtra("Ringtone", addInfo.RingUri);
        intent.putExtra("Volume", addInfo.Volume);
        intent.putExtra("RingtoneEnable", addInfo.bool_ringtone);
        intent.putExtra("vibrationEnable", addInfo.bool_vibration);
        EditPosition = position;
        startActivityForResult(intent, REQUEST_EDIT);
    }

    /**
     * MapsActivity's result 10 fills a new place, switched on, or the edited one; either is saved
     * and tracking is re-evaluated.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 10 with data counts; any other code, a missing intent or a lost service
        // leaves the list unchanged, and no new place is created.
        if (resultCode != 10 || data == null || mService == null) return;
        custom_adapter adapter = mService.GetAdapter();
        int position = EditPosition;
        // For an add, an empty entry is appended first so the code below fills new and edited
        // places the same way.
        if (requestCode == REQUEST_ADD) {
            AppInfo appInfo = new AppInfo();
            // A new place starts switched on and gets a random UUID as its ID.
            appInfo.Status = true;
            AddInfo addInfo = new AddInfo();
            addInfo.ID = UUID.randomUUID().toString();
            adapter.add(appInfo, addInfo);
            // The appended entry is the last one: with three places it lands at index 3.
            position = adapter.getCount() - 1;
        }
        AppInfo appInfo = adapter.m_list.get(position);
        AddInfo addInfo = adapter.m_addInfoList.get(position);
        Location location = data.getParcelableExtra("AddLoc");
        appInfo.Name = data.getStringExtra("AddName");
        appInfo.Lat = location.getLatitude();
        appInfo.Long = location.getLongitude();
        // Rebuilt from the new coordinates; the provider name is left empty.
        addInfo.disLoc = new Location("");
        addInfo.disLoc.setLatitude(appInfo.Lat);
        addInfo.disLoc.setLongitude(appInfo.Long);
        // Reset to -1 because the coordinates changed, so distances measured for the old point are
        // not kept.
        addInfo.distant = -1;
        addInfo.real_distant = -1;
        addInfo.vibrationDone = true;
        addInfo.ReservedAlarmDistance = data.getIntExtra("ReservedAlarmDistance", 0);
        addInfo.AlarmDistance = data.getIntExtra("AlarmDistance", 0);
        addInfo.IndividualSetting = data.getBooleanExtra("IndividualSetting", false);
        addInfo.RingUri = data.getStringExtra("Ringtone");
        addInfo.Volume = data.getIntExtra("Volume", 0);
        addInfo.bool_ringtone = data.getBooleanExtra("RingtoneEnable", false);
        addInfo.bool_vibration = data.getBooleanExtra("vibrationEnable", false);

        // Saved first, then SwitchClickEvent runs with the entry already updated in the adapter.
        mService.SaveDB(position);
        mService.SwitchClickEvent();
    }

    public void NameEdit(final int position) {
        final custom_adapter adapter = mService.GetAdapter();
        final EditText input = new EditText(this);
        input.setText(adapter.m_list.get(position).Name);
        new AlertDialog.Builder(this)
                .setTitle(R.string.editName)
                .setMessage(R.string.editName_msg)
                .setView(input)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only an empty name is refused; a name of spaces is accepted. The dialog
                        // closes either way.
                        if (input.getText().toString().equals("")) {
                            Toast.makeText(getApplicationContext(), R.string.map_title_warning, Toast.LENGTH_SHORT).show();
                        } else {
                            adapter.m_list.get(position).Name = input.getText().toString();
                            mService.SaveDB(position);
                            adapter.notifyDataSetChanged();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private File BackupFolder() {
        return getExternalFilesDir("Backup");
    }

    /**
     * Copies both databases that exist in from into to. False when a copy fails.
     */
    private boolean CopyDatabases(File from, File to) {
        byte[] buffer = new byte[8192];
        for (String name : DB_NAMES) {
            File source = new File(from, name);
            // A database file that does not exist is skipped and does not count as a failure.
            if (!source.exists()) continue;
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(new File(to, name))) {
                int read;
                while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            } catch (IOException e) {
                e.printStackTrace();
                // Stops at the first failure: files copied before it stay copied and later ones
                // are not tried.
                return false;
            }
        }
        return true;
    }

    public void dataBackup_Body() {
        boolean done = CopyDatabases(getExternalFilesDir(null), BackupFolder());
        Toast.makeText(this, done ? R.string.backup_done : R.string.backup_fail, Toast.LENGTH_SHORT).show();
    }

    public void dataRestore_body() {
        // Without the first database in Backup there is nothing to restore, and nothing is copied.
        if (!new File(BackupFolder(), DB_NAMES[0]).exists()) {
            Toast.makeText(this, R.string.restore_none, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean done = CopyDatabases(BackupFolder(), getExternalFilesDir(null));
        // The service reloads even after a failed copy, so it reflects whatever files are now in
        // place.
        if (mService != null) {
            mService.UpdateDB();
            mService.ScheduleUpdate();
            mService.SwitchClickEvent();
        }
        Toast.makeText(this, done ? R.string.restore_done : R.string.restore_fail, Toast.LENGTH_SHORT).show();
    }

    /**
     * A row dragged by its handle moves in both lists of the adapter, and the places are saved
     * again in the new order.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // DragDrop belongs to the adapter; before the bind completes, touch events pass through
        // untouched.
        if (mService != null) {
            custom_adapter adapter = mService.GetAdapter();
            ListDragDrop DragDrop = adapter.DragDrop;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Every press records its y, so dragMove shifts the row by the distance moved:
                    // pressed at 300 and moved to 360, the row shifts 60 px down.
                    DragDrop.dragStartPoint = (int) ev.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (DragDrop.dragStart) {
                        list.setScrollEnable(false);
                        DragDrop.dragMove((int) ev.getY());
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (DragDrop.dragStart) {
                        list.setScrollEnable(true);
                        DragDrop.ToastDisable();
                        DragDrop.dragStop();

                        int[] layoutPos = new int[2];
                        list.getLocationInWindow(layoutPos);
                        // The event's y is in window coordinates, so the list's window top is
                        // subtracted: a touch at 500 over a list whose top is at 200 gives 300.
                        int end = DragDrop.PointToPosition(list, 0, (int) ev.getY() - layoutPos[1]);
                        int from = DragDrop.dragStartPosition;
                        // Above the first shown row maps to 0, below the last shown row to the
                        // adapter's last index: with 5 places, -2 gives 4.
                        int to = (end == -2) ? adapter.getCount() - 1 : (end == -1) ? 0 : end;
                        if (from != to) {
                            // Remove, then insert at the target: moving 1 to 3 in A B C D E gives
                            // A C D B E. Both lists get the same move, keeping indexes paired.
                            adapter.m_list.add(to, adapter.m_list.remove(from));
                            adapter.m_addInfoList.add(to, adapter.m_addInfoList.remove(from));
                            adapter.notifyDataSetChanged();
                            // All rows are deleted and written back in the new order.
                            mService.DeleteDB_All();
                            for (int i = 0; i < adapter.getCount(); i++) mService.SaveDB(i);
                        }
                    }
                    break;
            }
        }
        // The event always goes on to the views too, so the handle's listener and the list still
        // receive it.
        return super.dispatchTouchEvent(ev);
    }
}
