/*
 * Drives SettingActivity and Setting_RingTone_Activity from MainActivity's settings button and
 * checks the saved "Setting" preferences, the toasts, and the audio state. The ringtone list comes
 * from a content provider registered under MediaStore.AUTHORITY. Host.RINGTONES and
 * Host.ringtoneUri give the titles and URIs to expect, and NoRingtones swaps in a provider with no
 * rows. Preview players are read from each activity's private mAudio field through
 * ReflectionHelpers. The music stream volume checks show that a preview raises the volume and that
 * destroying the screen puts it back.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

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
        // The defaults are a maximum moving time of 3, the first ringtone, and notices on.
        assertEquals("3", ((EditText) settings.findViewById(R.id.EditText_MaxMovingTime)).getText().toString());
        assertEquals(Host.RINGTONES[0], ((TextView) settings.findViewById(R.id.Selected_ringtone)).getText().toString());
        assertTrue(((CheckBox) settings.findViewById(R.id.check_notice)).isChecked());

        settings.findViewById(R.id.confirm).performClick();
        // Confirming with the defaults is refused with the notice error, because ringtone and
        // vibration are both off, and the screen stays open.
        assertEquals(main.getString(R.string.setting_notice_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());

        ((CheckBox) settings.findViewById(R.id.check_ringtone)).setChecked(true);
        ((CheckBox) settings.findViewById(R.id.check_Schedule_vibration)).setChecked(false);
        ((EditText) settings.findViewById(R.id.EditText_MaxMovingTime)).setText("");
        settings.findViewById(R.id.confirm).performClick();
        // An empty maximum moving time is refused as well, and nothing is saved yet, so
        // RingtoneEnable still reads empty.
        assertEquals(main.getString(R.string.max_moving_time_error), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
        assertEquals("", MainActivity.getPreferencesString(main, "Setting", "RingtoneEnable"));
        ((EditText) settings.findViewById(R.id.EditText_MaxMovingTime)).setText("5");
        ((SeekBar) settings.findViewById(R.id.seekBar_Volume)).setProgress(4);
        // The volume bar stores its preference as soon as it moves, before confirm.
        assertEquals("4", MainActivity.getPreferencesString(main, "Setting", "Volume"));

        settings.findViewById(R.id.layout_ringtone).performClick();
        ActivityController<Setting_RingTone_Activity> ringtones = host.open(Setting_RingTone_Activity.class);
        // Row 1 picks the second ringtone, and confirming carries its title back to the settings
        // screen.
        Host.row((ListView) ringtones.get().findViewById(R.id.listview_ringtone), 1).performClick();
        host.settle();
        ringtones.get().findViewById(R.id.confirm).performClick();
        host.close(ringtones, settings);
        assertEquals(Host.RINGTONES[1], ((TextView) settings.findViewById(R.id.Selected_ringtone)).getText().toString());

        settings.findViewById(R.id.confirm).performClick();
        // With ringtone on and a valid time, confirm saves every field and closes the screen.
        assertTrue(settings.isFinishing());
        assertEquals("true", MainActivity.getPreferencesString(main, "Setting", "RingtoneEnable"));
        assertEquals("false", MainActivity.getPreferencesString(main, "Setting", "vibrationEnable"));
        assertEquals("false", MainActivity.getPreferencesString(main, "Setting", "ScheduleStartVibrationEnable"));
        assertEquals(Host.ringtoneUri(1), MainActivity.getPreferencesString(main, "Setting", "Ringtone"));
        assertEquals(5, MainActivity.getPreferencesInt(main, "Setting", "MaxMovingTime"));
    }

    @Test
    public void previewsReleaseTheirPlayersAndStopWhenTheScreenGoes() throws Exception {
        Host host = new Host();
        MainActivity main = host.launch();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // A stream volume of 2 and a saved Volume of 6 make it possible to see a preview raise the
        // volume and then restore it.
        MainActivity.savePreferences(main, "Setting", "Volume", "6");
        main.findViewById(R.id.btn_setting).performClick();
        ActivityController<SettingActivity> settings = host.open(SettingActivity.class);
        settings.get().findViewById(R.id.layout_ringtone).performClick();
        ActivityController<Setting_RingTone_Activity> ringtones = host.open(Setting_RingTone_Activity.class);
        ListView list = ringtones.get().findViewById(R.id.listview_ringtone);
        Host.row(list, 0).performClick();
        host.settle();
        // mAudio holds the current preview player; reading it after each click captures the player
        // that click created.
        MediaPlayer first = ReflectionHelpers.getField(ringtones.get(), "mAudio");
        Host.row(list, 1).performClick();
        host.settle();
        // Picking another ringtone releases the first player.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = ReflectionHelpers.getField(ringtones.get(), "mAudio");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(second).getState());
        // Playing a preview sets the music stream to the saved Volume of 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Rotated or closed by the system while the preview plays.
        ringtones.pause().stop().destroy();
        // Destroying the screen during playback releases the player and puts the stream back to 2.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ((SeekBar) settings.get().findViewById(R.id.seekBar_Volume)).setProgress(4);
        MediaPlayer preview = ReflectionHelpers.getField(settings.get(), "mAudio");
        // Moving the volume bar plays a preview at the new level of 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        settings.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview).getState());
        // Destroying the settings screen releases its player and restores the stream to 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A device whose media provider lists no ringtones. */
    public static class NoRingtones extends Host.Ringtones {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns an empty cursor with the _id, title, uri and title_key columns, whatever the
            // query asks for.
            return new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
        }
    }

    @Test
    public void withoutRingtonesTheSettingsStillOpenAndSave() throws Exception {
        Host host = new Host();
        // Registered before launch, so every later ringtone query gets the empty cursor.
        Robolectric.setupContentProvider(NoRingtones.class, MediaStore.AUTHORITY);
        MainActivity main = host.launch();
        main.findViewById(R.id.btn_setting).performClick();
        ActivityController<SettingActivity> controller = host.open(SettingActivity.class);
        SettingActivity settings = controller.get();
        // With no ringtones, the selected ringtone title shows empty.
        assertEquals("", ((TextView) settings.findViewById(R.id.Selected_ringtone)).getText().toString());
        settings.findViewById(R.id.layout_ringtone).performClick();
        ActivityController<Setting_RingTone_Activity> ringtones = host.open(Setting_RingTone_Activity.class);
        // The ringtone list opens with no rows, and confirming it still returns to the settings
        // screen.
        assertEquals(0, ((ListView) ringtones.get().findViewById(R.id.listview_ringtone)).getAdapter().getCount());
        ringtones.get().findViewById(R.id.confirm).performClick();
        host.close(ringtones, settings);

        ((CheckBox) settings.findViewById(R.id.check_vibration)).setChecked(true);
        settings.findViewById(R.id.confirm).performClick();
        assertTrue(settings.isFinishing());
        assertEquals("true", MainActivity.getPreferencesString(main, "Setting", "vibrationEnable"));
    }
}
