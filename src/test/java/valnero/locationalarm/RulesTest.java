/*
 * Checks, one test at a time, the rules the other tests rely on. The distance-filter test feeds a
 * single AddInfo a sequence of (distance in metres, seconds since the last fix) pairs, so each
 * expected value depends on the calls made before it. The adapter and database tests build their
 * rows directly and compare what custom_adapter, schedule_adapter and Schedule_DB_Helper give
 * back. The last three tests launch the app through Host and drive MyService.MyAlert,
 * RestartReceiver's schedule broadcast and Schedule_Main's postpone field through preferences
 * saved under "Setting".
 */
package valnero.locationalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/**
 * The rules the jobs rest on: the distance filter, the schedule row format, the alert re-show
 * guard, and the postpone arithmetic of RestartReceiver and Schedule_Main.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void distanceJumpsFasterThanACarNearbyWaitForAConfirmingFix() {
        AddInfo place = new AddInfo();
        // The first fix sets the distance to 1500 m.
        assertEquals(1500, place.RealDistantAdd(1500, 1), 0);
        // 1000 m in 2 s is 500 m/s: held back, then taken when the next fix agrees.
        assertEquals(1500, place.RealDistantAdd(500, 2), 0);
        // 490 m one second later is close to the held 500 m, so the fix confirms it and 490
        // becomes the distance.
        assertEquals(490, place.RealDistantAdd(490, 1), 0);
        // Taken at once: a normal speed, a distance of 2 km or more, a gap of 5 s or more, or no gap.
        assertEquals(470, place.RealDistantAdd(470, 1), 0);
        // This is a jump of 2030 m in one second, but at 2 km or more it is taken anyway.
        assertEquals(2500, place.RealDistantAdd(2500, 1), 0);
        assertEquals(100, place.RealDistantAdd(100, 5), 0);
        assertEquals(1000, place.RealDistantAdd(1000, 0), 0);
        // A second wild fix that disagrees with the first is held back too.
        assertEquals(1000, place.RealDistantAdd(200, 1), 0);
        // 1800 m disagrees with the held 200 m as well, so the last accepted 1000 m still stands.
        assertEquals(1000, place.RealDistantAdd(1800, 1), 0);
    }

    @Test
    public void placeRowsKeepTheirExtrasWhenSortedCopiedOrCleared() {
        Context context = RuntimeEnvironment.getApplication();
        custom_adapter places = new custom_adapter(context, R.layout.custom_item);
        for (String name : new String[]{"Work", "Home"}) {
            AppInfo row = new AppInfo();
            row.Name = name;
            AddInfo extras = new AddInfo();
            extras.ID = name + "-id";
            places.add(row, extras);
        }
        // Sorting by _comparator puts Home before Work, and each row's AddInfo must move with it
        // to the same index.
        places.sort(places._comparator);
        assertEquals("Home", places.m_list.get(0).Name);
        assertEquals("Home-id", places.m_addInfoList.get(0).ID);

        custom_adapter copy = new custom_adapter(context, R.layout.custom_item);
        // Duplicate carries both lists, so row 1 (Work after the sort) still has Work-id in the
        // copy.
        places.Duplicate(copy);
        assertEquals(2, copy.getCount());
        assertEquals("Work-id", copy.m_addInfoList.get(1).ID);

        copy.clear();
        // After clear, add pairs the given row and its extras again, starting at index 0.
        copy.add(places.m_list.get(1), places.m_addInfoList.get(1));
        assertEquals("Work-id", copy.m_addInfoList.get(0).ID);
    }

    @Test
    public void scheduleRowsKeepTheWeekMaskAndTheCountedItems() {
        Context context = RuntimeEnvironment.getApplication();
        schedule_adapter adapter = new schedule_adapter(context, R.layout.custom_item);
        boolean[] week = {true, false, true, false, false, false, true};
        // Three items are given but ItemCount is 2, and the stored row keeps only the first two,
        // as checked below.
        adapter.add(new schedule_info("Gym", true, 7, 30, week, new String[]{"a", "b", "c"}, 2));
        // IDs are set by hand in the same title, hour and minute form that appears as Gym730 in
        // ScheduleTest.
        adapter.getItem(0).ID = "Gym730";
        adapter.add(new schedule_info("Once", false, 8, 0, new boolean[7], new String[0], 0));
        adapter.getItem(1).ID = "Once80";
        Schedule_DB_Helper helper = new Schedule_DB_Helper(context);
        helper.SaveDB(context, 0, adapter);
        helper.SaveDB(context, 1, adapter);
        adapter.getItem(0).Name = "Run";
        // Saving index 0 again after the rename updates that row instead of adding a third, as the
        // count of 2 below shows.
        helper.SaveDB(context, 0, adapter);

        schedule_adapter stored = new schedule_adapter(context, R.layout.custom_item);
        assertTrue(helper.UpdateDB(context, stored));
        assertEquals(2, stored.getCount());
        assertEquals("Run", stored.getItem(0).Name);
        assertArrayEquals(week, stored.getItem(0).Week);
        assertArrayEquals(new String[]{"a", "b"}, stored.getItem(0).Item);
        // An all-false week and zero items come back from storage as an empty week and a count of
        // 0.
        assertArrayEquals(new boolean[7], stored.getItem(1).Week);
        assertEquals(0, stored.getItem(1).ItemCount);
        assertFalse(stored.getItem(1).Status);
    }

    @Test
    public void anAlertIsNotOpenedTwiceUntilTheFirstHasClosed() throws Exception {
        Host host = new Host();
        host.launch();
        MyService service = host.service.get();
        service.MyAlert("t", "m", null, "OK", null, AlertDialogActivity.FUNC_ID_INFO_CONFIRM);
        // A second request while the first alert is still open must not start another alert.
        service.MyAlert("t", "m", null, "OK", null, AlertDialogActivity.FUNC_ID_INFO_CONFIRM);
        host.openAlert(AlertDialogActivity.FUNC_ID_INFO_CONFIRM).get().findViewById(R.id.btn2).performClick();
        host.settle();
        // Once the first alert's button has closed it, no second start may be left waiting.
        assertFalse("opened twice", host.alertStarted(AlertDialogActivity.FUNC_ID_INFO_CONFIRM));
        service.MyAlert("t", "m", null, "OK", null, AlertDialogActivity.FUNC_ID_INFO_CONFIRM);
        // With the first alert closed, a new request opens an alert again.
        host.openAlert(AlertDialogActivity.FUNC_ID_INFO_CONFIRM);
    }

    @Test
    public void aScheduleFiresUnlessPostponedToALaterTime() throws Exception {
        Host host = new Host();
        host.launch();
        // Each pair is {SchedulePostponeSwitch, SchedulePostponeValue}: both empty, switched off
        // with a far-off value, on with no value, on with a time long past, and on until one hour
        // ahead. Only the last case blocks the run.
        String[][] settings = {{"", ""}, {"false", "99999999999999"}, {"true", ""}, {"true", "1"},
                {"true", String.valueOf(System.currentTimeMillis() + 3600000)}};
        boolean[] fires = {true, true, true, true, false};
        for (int i = 0; i < settings.length; i++) {
            MainActivity.savePreferences(host.app, "Setting", "SchedulePostponeSwitch", settings[i][0]);
            MainActivity.savePreferences(host.app, "Setting", "SchedulePostponeValue", settings[i][1]);
            host.startedServices.clear();
            // A one-time schedule broadcast (no week days), with request 1 and ID Once80, sent
            // straight to the receiver.
            host.app.sendBroadcast(new Intent(host.app, RestartReceiver.class).setAction(RestartReceiver.ACTION_SETARARM_SERVICE)
                    .putExtra("Week", new boolean[7]).putExtra("Request", 1).putExtra("ID", "Once80"));
            host.settle();
            // The service is started for the broadcast, and once more for the schedule's job.
            assertEquals("case " + i, fires[i] ? 2 : 1, Collections.frequency(host.startedServices, MyForegroundService.class.getName()));
        }
    }

    @Test
    public void theSavedPostponeShowsTheWholeDaysOrHoursLeft() throws Exception {
        Host host = new Host();
        MainActivity main = host.launch();
        // One day is 86,400,000 ms.
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        // Two days asked for yesterday leave one; 90 minutes leave 2 hours; a passed time leaves 0.
        String[][] saved = {{"0", String.valueOf(ScheduleTest.midnight() + day - 1000)},
                {"1", String.valueOf(now + 90 * 60 * 1000)}, {"1", String.valueOf(now - 30 * 60 * 1000)}};
        // A unit of 0 is days and 1 is hours. In days, a deadline that ends tomorrow shows 1; 90
        // minutes rounds up to 2 hours; a deadline in the past shows 0.
        String[] shown = {"1", "2", "0"};
        for (int i = 0; i < saved.length; i++) {
            MainActivity.savePreferences(main, "Setting", "SchedulePostponeSwitch", "true");
            MainActivity.savePreferences(main, "Setting", "SchedulePostponeUnit", saved[i][0]);
            MainActivity.savePreferences(main, "Setting", "SchedulePostponeValue", saved[i][1]);
            main.findViewById(R.id.btn_schedule).performClick();
            Schedule_Main schedules = host.open(Schedule_Main.class).get();
            assertEquals("case " + i, shown[i], ((EditText) schedules.findViewById(R.id.EditText_schedule_postpone_value)).getText().toString());
            // Only case 2, the deadline already passed, leaves the postpone switch off.
            assertEquals("case " + i, i < 2, ((Switch) schedules.findViewById(R.id.switch_schedule_postpone)).isChecked());
            // Closing and settling before the next round makes the next click open a new
            // Schedule_Main that reads the preferences just saved.
            schedules.finish();
            host.settle();
        }
    }
}
