/*
 * Dispatches broadcasts, including alarms this receiver sets for itself and package-update events,
 * to keep the location service running and to forward work to it. Restart and destroy-check
 * actions start the service only when it is not running. A set-alarm broadcast also decides
 * whether a schedule fires now, by handing a bundle to the service, or is re-armed for the same
 * minute tomorrow by NextDayScheduleAlarm, which sends the same action back here. Auto-turn-off
 * and distance-display timeouts only forward a bundle ID, and an update of this app's own package
 * forces a start.
 */
package valnero.locationalarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.Calendar;

public class RestartReceiver extends BroadcastReceiver {

    public final static int VALUE_RESTART_REQUEST 		 	            	= 1234;
    public static final int VALUE_AUTO_TURN_OFF_REQUEST 	                = -100;
    public final static int VALUE_DESTROY_SERVICE_CHECK_REQUEST 	        = -101;
    public final static int VALUE_DISTANCE_DISPLAY_TIMEOUT_REQUEST 	    = -102;
    /**
     * One day in milliseconds (86,400,000). NextDayScheduleAlarm uses it as the postpone step.
     */
    public static final long VALUE_ALARM_INTERVAL = AlarmManager.INTERVAL_DAY;
    public static final long VALUE_RESTART_INTEVAL = 600000L;
    public static final String ACTION_RESTART_SERVICE 	            = "RestartReceiver.restart";
    public static final String ACTION_SETARARM_SERVICE 	            = "RestartReceiver.setalarm";
    public static final String ACTION_AUTO_TURN_OFF_SERVICE 	        = "RestartReceiver.AutoTurnOff";
    public static final String ACTION_DESTROY_SERVICE_CHECK 	        = "RestartReceiver.DestroyServiceCheck";
    public static final String ACTION_DISTANCE_DISPLAY_TIMEOUT          = "RestartReceiver.DistanceDisplayTimeout";

    /**
     * Starts the foreground variant on Android O and later and the plain service below it; a call
     * is skipped while the service already runs unless Is_Force is set.
     */
    private void MyStartService(Context context, boolean Is_Force)
    {
        if (!MainActivity.isServiceRunning(context) || Is_Force)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(new Intent(context, MyForegroundService.class));
            } else {
                context.startService(new Intent(context, MyService.class));
            }
        }
    }

    // 브로드 캐스트 리시버에서 서비스를 실행할때 사용한다.
    public static void StartActivityByService(Context context, Bundle bundle)
    {
        // On O and later startForegroundService is required for a start from a receiver, and the
        // started service must call startForeground soon after. The bundle's "BundleID" tells the
        // service which task to run.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(context, MyForegroundService.class);
            intent.putExtras(bundle);
            context.startForegroundService(intent);
        } else {
            Intent intent = new Intent(context, MyService.class);
            intent.putExtras(bundle);
            context.startService(intent);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();
        // Crash reporting is registered before any branch runs, so failures in the handling below
        // are reported.
        Crashlytics crash = new Crashlytics();
        Fabric.with(context, crash);

        if (action.equals(ACTION_RESTART_SERVICE)) {
            MyStartService(context, false);
        } else if(action.equals(ACTION_SETARARM_SERVICE)) {
            MyStartService(context, false);
            // Request is also the PendingIntent request code in NextDayScheduleAlarm, so re-arming
            // replaces this same alarm instead of adding a second one.
            int Request = intent.getIntExtra("Request", -1);            // requestCode를 얻어온다.
            boolean[] repeat_check = intent.getBooleanArrayExtra("Week");      // 리퀘스트에 해당하는 week값, 그 요일에만 울릴 수 있게 한다.
            String ID = intent.getStringExtra("ID");
            Calendar c = Calendar.getInstance();
            boolean Is_Repeat = false;
            boolean Is_Operate = false;

            // A schedule with all seven days false is treated as one-shot.
            for(int i = 0; i < 7; i++) {
                if(repeat_check[i])
                    Is_Repeat = true;
            }

            // The postpone setting is stored as text. Empty or anything but "true" means no
            // postpone. Otherwise SchedulePostponeValue holds an epoch-millisecond deadline, and
            // the schedule operates only once now is at or past it; a missing deadline also
            // operates. Example: a deadline one hour ahead leaves Is_Operate false.
            String Is_SchedulePostponeSwitch = MainActivity.getPreferencesString(context, "Setting", "SchedulePostponeSwitch");
            if(Is_SchedulePostponeSwitch.equals("") || !(Boolean.valueOf(Is_SchedulePostponeSwitch)))    //초기값
                Is_Operate = true;
            else {
                String SchedulePostPoneValue = MainActivity.getPreferencesString(context, "Setting", "SchedulePostponeValue");
                if (!SchedulePostPoneValue.equals("")) {
                    if (System.currentTimeMillis() >= Long.valueOf(SchedulePostPoneValue))
                        Is_Operate = true;
                } else
                    Is_Operate = true;
            }

            if(Is_Operate) {
                // A one-shot schedule fires whatever today is. A repeating one fires only on its
                // days, and on another day is re-armed for the same minute tomorrow. DAY_OF_WEEK
                // runs 1 (Sunday) to 7, so Wednesday = 4 reads index 3.
                if (!Is_Repeat)
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("BundleID", MyService.StartActivityBundleID_SCHEDULE);
                    bundle.putInt("Request", Request);
                    bundle.putString("ID", ID);
                    StartActivityByService(context, bundle);
                }
                else if(repeat_check[c.get(Calendar.DAY_OF_WEEK) - 1])    //반복여부, 오늘요일 비교하여 맞으면
                {
                    Bundle bundle = new Bundle();
                    bundle.putInt("BundleID", MyService.StartActivityBundleID_SCHEDULE);
                    bundle.putInt("Request", Request);
                    bundle.putString("ID", ID);

                    StartActivityByService(context, bundle);
                }
                else
                    NextDayScheduleAlarm(context, repeat_check, Request, ID);
            }
            else {
                // While postponed, the alarm is pushed forward a day at a time until a firing
                // lands on or after the deadline.
                NextDayScheduleAlarm(context, repeat_check, Request, ID);
            }
        } else if(action.equals(ACTION_AUTO_TURN_OFF_SERVICE)) {
            Bundle bundle = new Bundle();
            bundle.putInt("BundleID", MyService.StartActivityBundleID_AUTO_TURN_OFF);
            StartActivityByService(context, bundle);
        } else if(action.equals(ACTION_DISTANCE_DISPLAY_TIMEOUT)) {
            Bundle bundle = new Bundle();
            bundle.putInt("BundleID", MyService.StartActivityBundleID_DistanceDisplayTimeOut);
            // Pos falls back to -1 when the extra is absent.
            bundle.putInt("Pos", intent.getIntExtra("Pos", -1));
            StartActivityByService(context, bundle);
        } else if(action.equals(ACTION_DESTROY_SERVICE_CHECK)) {
            MyStartService(context, false);
        } else if (action.equals(Intent.ACTION_PACKAGE_ADDED) || action.equals(Intent.ACTION_PACKAGE_REPLACED) || action.equals(Intent.ACTION_PACKAGE_CHANGED)) {
            Uri getData = intent.getData();
            // For a "package:" URI the scheme-specific part is the package name. Only this app's
            // own package passes, and it forces a start even if the service reports running.
            String packageIntent = getData.getSchemeSpecificPart();

            if(context.getPackageName().equals(packageIntent)) {
                MyStartService(context, true);
            }
        }
    }

    /**
     * Rebuilds the same intent as the firing alarm. With the same Request code and
     * FLAG_UPDATE_CURRENT, cancel followed by set leaves exactly one pending alarm per Request.
     */
    public void NextDayScheduleAlarm(Context context, boolean[] repeat_check, int Request, String ID) {
        Intent AlarmIntent = new Intent(context, RestartReceiver.class);
        AlarmIntent.setAction(ACTION_SETARARM_SERVICE);
        AlarmIntent.putExtra("Week", repeat_check);      //요일값
        AlarmIntent.putExtra("Request", Request);        //Request
        AlarmIntent.putExtra("ID", ID);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Request, AlarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(context.ALARM_SERVICE);
        am.cancel(pendingIntent);

        // Example: now 10:37:25.400 becomes 10:37:00.000 plus 86,400,000 ms, which is 10:37:00 the
        // next day. Across a daylight-saving change the local clock time differs by an hour.
        long triggerTime = (System.currentTimeMillis() / 60000 * 60000) + VALUE_ALARM_INTERVAL;        // 분 단위로 내린 현재 시각에서 하루 뒤

        //android KitKat version 4.4 , API 19
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
        }
    }
}
