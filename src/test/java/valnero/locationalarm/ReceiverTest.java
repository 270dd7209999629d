/*
 * Drives RestartReceiver's broadcasts under Robolectric and checks what follows: places switched
 * on by a schedule, the vibration and alert that announce it, the alarm set for the next run, and
 * the services started. Each test begins from setUp, which launches the app, adds the place
 * "Home", clicks the switch on its row and opens Schedule_Main, so that a schedule added later can
 * name that place. homeOn reads Home's Status from the running MyService's adapter.
 * scheduleAlarmTime and ScheduleTest.alarms read the alarms held by Robolectric's shadow
 * AlarmManager.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.List;

/**
 * Jobs 15 and 18: RestartReceiver's broadcasts end with MyService doing its job.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private Host host;
    private MainActivity main;
    private Schedule_Main schedules;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        host.addPlace("Home", 37.5, 127.0);
        // After this click, the tests in which nothing fires expect homeOn() to be false, so a
        // later true result points to the schedule having fired.
        Host.row(main.findViewById(R.id.listview_main), 0).findViewById(R.id.switch1).performClick();
        host.settle();
        main.findViewById(R.id.btn_schedule).performClick();
        schedules = host.open(Schedule_Main.class).get();
    }

    private boolean homeOn() {
        // Index 0 is Home, the only place added in setUp.
        return host.service.get().GetAdapter().m_list.get(0).Status;
    }

    private static int today() {
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and subtracting 1 gives the 0
        // to 6 index used by ScheduleTest.WEEK; for example, Wednesday 4 becomes 3, which is
        // toggle_Wed.
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
    }

    @Test
    public void aScheduleOfTodaySwitchesItsPlacesOnAndSaysSo() {
        ScheduleTest.addSchedule(host, schedules, "Gym", today());
        // Sends the broadcast the schedule's alarm would deliver; the schedule is for today, so it
        // should switch Home on.
        host.fireAlarm(RestartReceiver.ACTION_SETARARM_SERVICE);

        assertTrue(homeOn());
        // 1500 ms of vibration announces the automatic switch-on.
        assertEquals(1500, shadowOf((Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertEquals(String.format(main.getString(R.string.schedule_Auto_On), "Gym"), ((TextView) host
                .openAlert(AlertDialogActivity.FUNC_ID_SCHEDULE_ON).get().findViewById(R.id.message)).getText().toString());
        assertTrue(host.service.get().GetAdapter().m_list.get(0).Status);
        // A schedule with a week day keeps exactly one alarm after firing, unlike the one-time
        // schedule tested below.
        assertEquals(1, ScheduleTest.alarms(main).size());
    }

    /** When the schedule alarm falls due next. */
    private long scheduleAlarmTime() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        // Stays 0 when no alarm carries the schedule action; when several do, the last one listed
        // wins.
        long time = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            if (RestartReceiver.ACTION_SETARARM_SERVICE.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                time = alarm.triggerAtTime;
        return time;
    }

    @Test
    public void anotherDaysScheduleSwitchesNothingTodayAndIsArmedForTomorrow() {
        // Adding 1 and taking the remainder mod 7 wraps Saturday (6) round to Sunday (0), so the
        // day is never today.
        ScheduleTest.addSchedule(host, schedules, "Other", (today() + 1) % 7);
        long now = System.currentTimeMillis();
        host.fireAlarm(RestartReceiver.ACTION_SETARARM_SERVICE);
        assertFalse(homeOn());
        // Expected is now rounded down to the whole minute, plus one day: 10:15:42 gives 10:15:00
        // tomorrow. The 60000 ms tolerance covers a minute boundary passing between reading now
        // and firing.
        assertEquals(now / 60000 * 60000 + AlarmManager.INTERVAL_DAY, scheduleAlarmTime(), 60000);
    }

    @Test
    public void aOneTimeScheduleFiresOnceAndIsSwitchedOff() {
        // -1 ticks no week day, which makes a one-time schedule.
        ScheduleTest.addSchedule(host, schedules, "Once", -1);
        host.fireAlarm(RestartReceiver.ACTION_SETARARM_SERVICE);
        assertTrue(homeOn());
        // After its single run, nothing of the one-time schedule is left armed.
        assertTrue(ScheduleTest.alarms(main).isEmpty());
    }

    @Test
    public void whilePostponedAScheduleIsArmedForTheSameMinuteTomorrow() {
        ScheduleTest.addSchedule(host, schedules, "Gym", today());
        // Postponing until one day from now makes the receiver skip today's run.
        MainActivity.savePreferences(main, "Setting", "SchedulePostponeSwitch", "true");
        MainActivity.savePreferences(main, "Setting", "SchedulePostponeValue",
                String.valueOf(System.currentTimeMillis() + AlarmManager.INTERVAL_DAY));
        long now = System.currentTimeMillis();
        host.fireAlarm(RestartReceiver.ACTION_SETARARM_SERVICE);

        assertFalse(homeOn());
        long tomorrow = scheduleAlarmTime();
        assertEquals(now / 60000 * 60000 + AlarmManager.INTERVAL_DAY, tomorrow, 60000);
        // The new alarm time lands exactly on a minute boundary, with no leftover seconds or
        // milliseconds.
        assertEquals(0, tomorrow % 60000);
    }

    @Test
    public void restartBroadcastsAndTheAppsOwnPackageUpdateStartTheService() {
        // Drops the services the launch started, so the checks below see only the ones the
        // broadcasts cause.
        host.startedServices.clear();
        host.fireAlarm(RestartReceiver.ACTION_RESTART_SERVICE);
        assertStarted();
        // The destroy check is sent after MainActivity is torn down, and it must still start both
        // services.
        host.main.pause().stop().destroy();
        host.fireAlarm(RestartReceiver.ACTION_DESTROY_SERVICE_CHECK);
        assertStarted();

        // The system hands package broadcasts to the receivers whose manifest filter matches.
        Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + main.getPackageName()));
        // Asks the package manager which receivers the manifest matches for the app's own
        // package-replaced intent; RestartReceiver must be first.
        List<ResolveInfo> receivers = main.getPackageManager().queryBroadcastReceivers(replaced, 0);
        assertEquals(RestartReceiver.class.getName(), receivers.get(0).activityInfo.name);
        // A package-replaced broadcast for some other package, aimed straight at RestartReceiver,
        // must start nothing.
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app")).setClass(main, RestartReceiver.class));
        host.settle();
        assertTrue(host.startedServices.isEmpty());
        // setClass keeps the "package:" data of this app, so this broadcast stands for the app's
        // own update.
        main.sendBroadcast(replaced.setClass(main, RestartReceiver.class));
        host.settle();
        assertStarted();
    }

    /** MyForegroundService was started and handed on to MyService. */
    private void assertStarted() {
        // Order matters: the foreground service must come first and MyService second. Clearing the
        // list afterwards lets the next broadcast be checked the same way.
        assertEquals(MyForegroundService.class.getName(), host.startedServices.get(0));
        assertEquals(MyService.class.getName(), host.startedServices.get(1));
        host.startedServices.clear();
    }
}
