/*
 * Runs schedules end to end under Robolectric. setUp launches the app, adds the places Home and
 * Work, keeps Home's ID and opens Schedule_Main. addSchedule, which ReceiverTest also uses, works
 * Schedule_edit through its time picker, week toggles, place list and title prompt. Each test then
 * reads the result three ways: the list on screen, the rows scheduleInfo.db gives back through
 * stored(), and the alarms carrying RestartReceiver.ACTION_SETARARM_SERVICE found by alarms().
 * midnight() gives the start of the day that postponing by days counts from; RulesTest uses it
 * too.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Job 14: schedules from MainActivity through Schedule_Main and Schedule_edit, stored in
 * scheduleInfo.db with one alarm each.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleTest {
    /**
     * Toggle IDs are indexed 0 to 6 from Sunday, the same indexing as Calendar.DAY_OF_WEEK - 1 and
     * as schedule_info.Week.
     */
    static final int[] WEEK = {R.id.toggle_sun, R.id.toggle_Mon, R.id.toggle_Tue, R.id.toggle_Wed,
            R.id.toggle_Thu, R.id.toggle_Fri, R.id.toggle_Sat};
    private Host host;
    private Schedule_Main schedules;
    private String homeID;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        MainActivity main = host.launch();
        host.addPlace("Home", 37.5, 127.0);
        host.addPlace("Work", 37.6, 127.1);
        // Index 0 is Home; the stored Item arrays are compared against this ID.
        homeID = host.service.get().GetAdapter().m_addInfoList.get(0).ID;
        main.findViewById(R.id.btn_schedule).performClick();
        schedules = host.open(Schedule_Main.class).get();
    }

    /** Adds a schedule at 7:30 on the given week day (-1 for none) for the first place. */
    static void addSchedule(Host host, Schedule_Main schedules, String title, int day) {
        schedules.findViewById(R.id.btn_add).performClick();
        ActivityController<Schedule_edit> edit = host.open(Schedule_edit.class);
        TimePicker time = edit.get().findViewById(R.id.tp_time);
        time.setCurrentHour(7);
        // 7:30 is where IDs such as Gym730 get their digits.
        time.setCurrentMinute(30);
        // A negative day leaves every toggle off, which makes the schedule one-time.
        if (day >= 0) ((ToggleButton) edit.get().findViewById(WEEK[day])).setChecked(true);
        // Row 0 of the place list is the first place added, Home in both test classes.
        Host.row(edit.get().findViewById(R.id.list_location), 0).performClick();
        edit.get().findViewById(R.id.btn_add).performClick();
        // Types the title into the prompt the add button raises; an empty title is refused, as a
        // test below shows.
        host.answer(title);
        host.close(edit, schedules);
    }

    /** The schedules as scheduleInfo.db holds them. */
    private List<schedule_info> stored() {
        // A new adapter filled from the database, so the result shows what was saved rather than
        // what the screen's adapter holds.
        schedule_adapter adapter = new schedule_adapter(schedules, R.layout.custom_item);
        new Schedule_DB_Helper(schedules).UpdateDB(schedules, adapter);
        return adapter.m_list;
    }

    static List<Intent> alarms(Context context) {
        List<Intent> intents = new ArrayList<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Keeps only the alarms whose saved intent carries the schedule action and skips any
            // other alarm the app has set.
            if (RestartReceiver.ACTION_SETARARM_SERVICE.equals(intent.getAction())) intents.add(intent);
        }
        return intents;
    }

    /** Today's midnight, where postponing by days counts from. */
    static long midnight() {
        Calendar midnight = Calendar.getInstance();
        // Zeroes every field below the day: 14:27:05.300 becomes 00:00:00.000 on the same date.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        return midnight.getTimeInMillis();
    }

    private ListView list() {
        return schedules.findViewById(R.id.listview_schedule);
    }

    @Test
    public void aScheduleIsNotSavedWhereTheDatabaseCannotBeOpened() {
        File database = new File(schedules.getExternalFilesDir(null), "scheduleInfo.db");
        // A directory of the same name takes the place of the database file, so the file cannot be
        // opened; the assert fails if either step does not happen.
        assertTrue(database.delete() && database.mkdir());
        addSchedule(host, schedules, "Gym", -1);
        // The row still shows on screen, but no alarm is armed for it.
        assertEquals(1, list().getAdapter().getCount());
        assertTrue(alarms(schedules).isEmpty());
    }

    @Test
    public void addingAScheduleNeedsATitleAndArmsItsAlarm() {
        schedules.findViewById(R.id.btn_add).performClick();
        ActivityController<Schedule_edit> edit = host.open(Schedule_edit.class);
        // The editor offers both places from setUp.
        assertEquals(2, ((ListView) edit.get().findViewById(R.id.list_location)).getAdapter().getCount());
        edit.get().findViewById(R.id.btn_add).performClick();
        host.answer("");
        // An empty title is refused with the title warning toast.
        assertEquals(schedules.getString(R.string.map_title_warning), ShadowToast.getTextOfLatestToast());
        // Finishing the editor drops this attempt before the real schedule is added.
        edit.get().finish();
        host.settle();

        // Calendar.MONDAY - 1 is 1, which is toggle_Mon.
        addSchedule(host, schedules, "Gym", Calendar.MONDAY - 1);
        schedule_info gym = stored().get(0);
        // The ID is the title followed by the hour and minute.
        assertEquals("Gym730", gym.ID);
        // Week[1] is Monday and Week[0] is Sunday.
        assertTrue(gym.Status && gym.Week[1] && !gym.Week[0]);
        assertEquals(7, gym.Hour);
        assertArrayEquals(new String[]{homeID}, gym.Item);
        List<Intent> alarms = alarms(schedules);
        assertEquals(1, alarms.size());
        assertEquals("Gym730", alarms.get(0).getStringExtra("ID"));
    }

    @Test
    public void editRenameSwitchAndDeleteAreStoredAndRearmed() {
        addSchedule(host, schedules, "Gym", Calendar.MONDAY - 1);
        // The positive button of the long-click dialog opens the editor for that row.
        host.longClickRow(list(), 0, DialogInterface.BUTTON_POSITIVE);
        ActivityController<Schedule_edit> edit = host.open(Schedule_edit.class);
        assertTrue(((ToggleButton) edit.get().findViewById(R.id.toggle_Mon)).isChecked());
        ((ToggleButton) edit.get().findViewById(R.id.toggle_Wed)).setChecked(true);
        // Clicking row 1 adds Work, so the schedule now holds two places.
        Host.row(edit.get().findViewById(R.id.list_location), 1).performClick();
        edit.get().findViewById(R.id.btn_add).performClick();
        host.close(edit, schedules);
        schedule_info gym = stored().get(0);
        assertTrue(gym.Week[1] && gym.Week[3]);
        assertEquals(2, gym.ItemCount);

        // The neutral button renames; an empty answer keeps the old name.
        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEUTRAL);
        host.answer("");
        assertEquals("Gym", stored().get(0).Name);
        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEUTRAL);
        host.answer("Run");
        assertEquals("Run", stored().get(0).Name);

        Host.row(list(), 0).findViewById(R.id.switch1).performClick();
        host.settle();
        assertFalse(stored().get(0).Status);
        // Switching the row off clears both the stored Status and the alarm; switching it back on
        // below arms exactly one alarm again.
        assertTrue(alarms(schedules).isEmpty());
        Host.row(list(), 0).findViewById(R.id.switch1).performClick();
        host.settle();
        assertEquals(1, alarms(schedules).size());

        // The negative button deletes the schedule from the database, the list and the alarms.
        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(stored().isEmpty());
        assertEquals(0, list().getAdapter().getCount());
        assertTrue(alarms(schedules).isEmpty());
    }

    @Test
    public void draggingAScheduleReordersListDatabaseAndAlarms() {
        addSchedule(host, schedules, "Gym", 1);
        addSchedule(host, schedules, "Run", 2);
        // Drops row 0 at 50 px below the bottom of row 1, so Gym moves after Run.
        host.drag(schedules, list(), 0, Host.row(list(), 1).getBottom() + 50);
        assertEquals("Run", stored().get(0).Name);
        assertEquals("Gym", stored().get(1).Name);
        assertEquals("Run", ((TextView) Host.row(list(), 0).findViewById(R.id.text)).getText().toString());

        // One alarm per schedule, and one switched off after the drag has none left.
        assertEquals(2, alarms(schedules).size());
        // After the drag, row 1 is Gym; switching it off must leave only Run's alarm.
        Host.row(list(), 1).findViewById(R.id.switch1).performClick();
        host.settle();
        List<Intent> alarms = alarms(schedules);
        assertEquals(1, alarms.size());
        assertEquals("Run730", alarms.get(0).getStringExtra("ID"));
    }

    @Test
    public void aScheduleDroppedInAScrolledListLandsWhereItWasDropped() {
        String[] names = {"A", "B", "C", "D", "E", "F", "G", "H", "I"};
        for (String name : names) addSchedule(host, schedules, name, 1);
        // Scrolls to the last row so the drag below happens in a scrolled list, which the next
        // assert confirms.
        list().setSelection(names.length - 1);
        // getTop is measured from the list's visible top, not from the first row of its data.
        int aboveLast = Host.row(list(), names.length - 2).getTop();
        assertTrue(list().getFirstVisiblePosition() > 0);

        // The last row is dropped on the one above it.
        host.drag(schedules, list(), names.length - 1, aboveLast + 1);
        assertEquals("I", stored().get(names.length - 2).Name);
        assertEquals("H", stored().get(names.length - 1).Name);
        assertEquals("I", ((TextView) Host.row(list(), names.length - 2).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void postponingByDaysOrHoursSetsTheDateAndOffersToTurnOneTimeSchedulesOff() {
        addSchedule(host, schedules, "Once", -1);
        addSchedule(host, schedules, "Gym", 1);
        Switch postpone = schedules.findViewById(R.id.switch_schedule_postpone);
        EditText value = schedules.findViewById(R.id.EditText_schedule_postpone_value);
        value.requestFocus();
        // Typing a value switches postponing on by itself.
        value.setText("2");
        host.settle();
        assertTrue(postpone.isChecked());
        // Two days counted from today's midnight, less one second: midnight Monday plus 48 hours
        // minus 1 s is Tuesday 23:59:59, the end of tomorrow.
        long until = midnight() + 2 * 24 * 3600 * 1000L - 1000;
        assertEquals(String.valueOf(until), MainActivity.getPreferencesString(schedules, "Setting", "SchedulePostponeValue"));
        assertTrue(((TextView) schedules.findViewById(R.id.TextView_Postpone_Date)).getText().toString().endsWith(":59:59"));

        // The one-time question waits until the typing is done and the field loses focus.
        value.clearFocus();
        assertEquals(schedules.getString(R.string.schedule_postpone_alert_msg), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString());
        // Answering yes switches off the one-time schedule and leaves the weekly one on.
        host.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(stored().get(0).Status);
        assertTrue(stored().get(1).Status);

        long before = System.currentTimeMillis();
        ((Spinner) schedules.findViewById(R.id.spiner_schedule_postpone_unit)).setSelection(1);
        host.settle();
        long hours = Long.parseLong(MainActivity.getPreferencesString(schedules, "Setting", "SchedulePostponeValue")) - before;
        assertTrue(hours > 2 * 3600 * 1000L - 1000 && hours <= 2 * 3600 * 1000L + 1000);
        assertEquals("1", MainActivity.getPreferencesString(schedules, "Setting", "SchedulePostponeUnit"));

        // Clicking the label toggles postponing off and stores "false".
        schedules.findViewById(R.id.text_switch_text).performClick();
        assertFalse(postpone.isChecked());
        assertEquals("false", MainActivity.getPreferencesString(schedules, "Setting", "SchedulePostponeSwitch"));
    }
}
