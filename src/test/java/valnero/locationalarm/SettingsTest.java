package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16: SettingActivity and its ringtone list, from MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsAreSavedOnConfirmButNotWithRingtoneAndVibrationBothOff() throws Exception {
        Host host = new Host();
        MainActivity main = host.launch();
        main.findViewById(R.id.btn_setting).performClick();
        ActivityController<SettingActivity> controller = host.open(SettingActivity.class);
        SettingActivity settings = controller.get();
        assertEquals("3", ((EditText) settings.findViewById(R.id.EditText_MaxMovingTime)).getText().toString());
        assertEquals(Host.RINGTONES[0], ((TextView) settings.findViewById(R.id.Selected_ringtone)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.check_notice)).isChecked());

        settings.findViewById(R.id.confirm).performClick();
        assertEquals(main.getString(R.string.setting_notice_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        ((CheckBox) settings.findViewById(R.id.check_ringtone)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.check_Schedule_vibration)).setChecked(false);
        ((EditText) settings.findViewById(R.id.EditText_MaxMovingTime)).setText("5");
        ((SeekBar) settings.findViewById(R.id.seekBar_Volume)).setProgress(4);
        assertEquals("4", MainActivity.getPreferencesString(main, "Setting", "Volume"));

        settings.findViewById(R.id.layout_ringtone).performClick();
        ActivityController<Setting_RingTone_Activity> ringtones = host.open(Setting_RingTone_Activity.class);
        Host.row((ListView) ringtones.get().findViewById(R.id.listview_ringtone), 1).performClick();
        host.settle();
        ringtones.get().findViewById(R.id.confirm).performClick();
        host.close(ringtones, settings);
        assertEquals(Host.RINGTONES[1], ((TextView) settings.findViewById(R.id.Selected_ringtone)).getText().toString());

        settings.findViewById(R.id.confirm).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("true", MainActivity.getPreferencesString(main, "Setting", "RingtoneEnable"));
        assertEquals("false", MainActivity.getPreferencesString(main, "Setting", "vibrationEnable"));
        assertEquals("false", MainActivity.getPreferencesString(main, "Setting", "ScheduleStartVibrationEnable"));
        assertEquals(Host.ringtoneUri(1), MainActivity.getPreferencesString(main, "Setting", "Ringtone"));
        assertEquals(5, MainActivity.getPreferencesInt(main, "Setting", "MaxMovingTime"));
    }
}
