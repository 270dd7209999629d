/*
 * Drives MyService with simulated network fixes and fired alarms, then checks what the user would
 * see and hear: distances in the list and notification, the warning toast and vibration, GPS being
 * switched on and off, the arrival ringtone, vibration and alert, and the auto turn-off prompt.
 * setUp launches MainActivity through Host and adds one place, Home, so every test starts from
 * that place. Helpers turn metres north of Home into latitudes and read back the notification
 * text, the GPS listeners and the list rows. Time is moved on with host.wait, except for one check
 * that reads the wall clock.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Locale;

/**
 * Jobs 8 to 11: fixes through the LocationManager to MyService, the warning, the arrival alarm and
 * its confirmation, the auto turn-off and the distance display timeout.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /**
     * METRE is the change in latitude for one metre: on a sphere of radius 6371 km one degree
     * spans 2π·6371000/360 ≈ 111195 m, so 1500 m north adds about 0.01349 degrees.
     */
    private static final double LAT = 37.5, LNG = 127.0, METRE = 1 / 111195.0;
    private Host host;
    private MainActivity main;
    private MyService service;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        service = host.service.get();
        host.addPlace("Home", LAT, LNG);
    }

    /**
     * Network fixes this many metres north of the place. The phone reports the spot twice, as
     * MyService takes a jump faster than a car only when the next fix confirms it.
     */
    private void fixAt(double metres) {
        host.fix(LocationManager.NETWORK_PROVIDER, LAT + metres * METRE, LNG, 10);
        host.fix(LocationManager.NETWORK_PROVIDER, LAT + metres * METRE, LNG, 10);
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text of the notification posted with id 1; if no notification with that id is
        // showing, getNotification gives null and this fails with a NullPointerException.
        return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean gpsOn() {
        // GPS counts as on while any listener is registered for the GPS provider.
        return !shadowOf(host.locationManager()).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
    }

    private ListView list() {
        return main.findViewById(R.id.listview_main);
    }

    private void arrive() {
        // Approaches in two steps: first 1500 m, where the first test shows GPS being switched on
        // and the warning, then the spot itself.
        fixAt(1500);
        fixAt(0);
    }

    @Test
    public void fixesShowDistancesWarnAtTheReserveDistanceAndSwitchGps() {
        // At 5000 m only the network provider is used; at 1500 m GPS comes on, and the distance is
        // shown in kilometres to one decimal, both in the row and in the notification.
        fixAt(5000);
        assertFalse(gpsOn());
        fixAt(1500);
        assertTrue(gpsOn());
        assertEquals("1.5Km", ((TextView) Host.row(list(), 0).findViewById(R.id.dist)).getText().toString());
        assertTrue(notificationText(), notificationText().endsWith("Home - 1.5Km"));

        // At 400 m the toast shows two decimals and the notification whole metres, so the expected
        // text is built from the distance the service computed: 400.3 gives "Home : 400.30m" and
        // "Home - 400m". The place stays switched on.
        fixAt(400);
        float distance = service.GetAdapter().m_addInfoList.get(0).real_distant;
        assertEquals(String.format(Locale.getDefault(), "Home : %.2fm", distance), ShadowToast.getTextOfLatestToast());
        Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(3000, shadowOf(vibrator).getMilliseconds());
        assertTrue(notificationText().endsWith("Home - " + (int) distance + "m"));
        assertTrue(host.service.get().GetAdapter().m_list.get(0).Status);

        // The service going takes its listeners with it.
        LegacyGpsStatus gps = Shadow.extract(host.locationManager());
        assertFalse(gps.gpsStatusListeners.isEmpty());
        host.service.destroy();
        assertTrue(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());
        assertTrue(gps.gpsStatusListeners.isEmpty());
    }

    @Test
    public void withoutFixesGpsIsRetriedThenDroppedForTheNetwork() {
        // The waits are just past the times this test expects: after 60 s without a fix GPS is
        // tried, and after 30 s more without one it is dropped, while the network listener stays.
        fixAt(5000);
        assertFalse(gpsOn());
        host.wait(Duration.ofSeconds(61));
        assertTrue(gpsOn());
        host.wait(Duration.ofSeconds(31));
        assertFalse(gpsOn());
        assertFalse(shadowOf(host.locationManager()).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    /** The settings ring the first ringtone and vibrate on arrival. */
    private void ringAndVibrate() {
        // Every setting is saved as a string under the "Setting" preferences, the booleans and the
        // volume included.
        MainActivity.savePreferences(main, "Setting", "RingtoneEnable", "true");
        MainActivity.savePreferences(main, "Setting", "vibrationEnable", "true");
        MainActivity.savePreferences(main, "Setting", "Ringtone", Host.ringtoneUri(0));
        MainActivity.savePreferences(main, "Setting", "Volume", "3");
    }

    @Test
    public void arrivalRingsTheGlobalRingtoneVibratesAndTheAlertButtonStopsBoth() throws Exception {
        ringAndVibrate();
        arrive();

        // Reaching the spot switches the place off; the player is read from the service's private
        // mAudio field and the vibration from the static vibrateThread.
        assertFalse(service.GetAdapter().m_list.get(0).Status);
        MediaPlayer player = ReflectionHelpers.getField(service, "mAudio");
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        MyService.VibrateThread vibration = MyService.vibrateThread;
        assertTrue(vibration.isAlive());

        // btn2 confirms the arrival. settle runs the work that the click queues, after which the
        // player has been released (END) and the vibration thread has ended within the 3 s join.
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_ARRIVED);
        assertEquals(main.getString(R.string.app_name), ((TextView) alert.get().findViewById(R.id.AletTitle)).getText().toString());
        alert.get().findViewById(R.id.btn2).performClick();
        host.settle();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        vibration.join(3000);
        assertFalse(vibration.isAlive());
        assertFalse(MyService.confirmEnable);
        // -1 clears the saved position of the arrival, so a restarted service has nothing to ring.
        assertEquals(-1, MainActivity.getPreferencesInt(main, "Setting", "LastLoactionPos"));
    }

    @Test
    public void arrivalOutOfSightShowsAFullScreenNotificationAndAVolumeKeyConfirms() throws Exception {
        main.findViewById(R.id.btn_setting).performClick();
        ActivityController<SettingActivity> settings = host.open(SettingActivity.class);
        ringAndVibrate();
        // Pausing and stopping MainActivity puts the app out of sight, so the arrival is posted as
        // a foreground notification with a full-screen intent.
        host.main.pause().stop();
        arrive();

        assertNotNull(shadowOf(service).getLastForegroundNotification().fullScreenIntent);
        MediaPlayer player = ReflectionHelpers.getField(service, "mAudio");
        MyService.VibrateThread vibration = MyService.vibrateThread;
        assertTrue(vibration.isAlive());

        host.main.start().resume();
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_ARRIVED);
        // A volume-up key on the alert confirms the arrival, just as btn2 does.
        alert.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        host.settle();
        vibration.join(3000);
        assertFalse(vibration.isAlive());
        assertFalse(MyService.confirmEnable);
        // Confirmed, the arrival is not rung again when the service restarts, nor alerted again.
        assertEquals(-1, MainActivity.getPreferencesInt(main, "Setting", "LastLoactionPos"));
        // The service's check 3 s later reads the wall clock, which only real time moves.
        Thread.sleep(3100);
        // Four scheduler seconds carry past the service's 3 s check; no new arrival alert may be
        // started and the player stays ended.
        host.wait(Duration.ofSeconds(4));
        assertFalse(host.alertStarted(AlertDialogActivity.FUNC_ID_ARRIVED));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        settings.get().finish();
    }

    @Test
    public void anAutoOffWhileTheArrivalRingsTakesOverItsRingtoneAndStoppingGivesTheVolumeBack() {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        // The music volume starts at 2. The arrival raises it to the saved Volume of 3, the auto
        // turn-off keeps 3 while it takes over, and confirming the alert restores 2.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // A second place 4000 m north keeps a place switched on after Home is reached.
        host.addPlace("Work", LAT + 4000 * METRE, LNG);
        ringAndVibrate();
        arrive();
        MediaPlayer arrival = ReflectionHelpers.getField(service, "mAudio");
        host.fireAlarm(RestartReceiver.ACTION_AUTO_TURN_OFF_SERVICE);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(arrival).getState());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        host.openAlert(AlertDialogActivity.FUNC_ID_ARRIVED).get().findViewById(R.id.btn2).performClick();
        host.settle();
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void afterAnOutOfSightArrivalIsConfirmedTheNotificationShowsDistancesAgain() {
        // After Home is reached, Work is 4000 m away; fixAt(2500) then puts it at 1500 m, which
        // the notification shows as "Work - 1.5Km".
        host.addPlace("Work", LAT + 4000 * METRE, LNG);
        host.main.pause().stop();
        arrive();
        assertTrue(notificationText().startsWith(String.format(main.getString(R.string.arrived_alarm), "Home")));

        host.main.start().resume();
        host.openAlert(AlertDialogActivity.FUNC_ID_ARRIVED).get().findViewById(R.id.btn2).performClick();
        fixAt(2500);
        assertTrue(notificationText(), notificationText().endsWith("Work - 1.5Km"));
    }

    @Test
    public void threeMinutesAfterArrivalTheArrivedPlaceIsNoLongerTracked() {
        arrive();
        host.openAlert(AlertDialogActivity.FUNC_ID_ARRIVED).get().findViewById(R.id.btn2).performClick();
        // After confirmation the listeners stay registered until the distance display timeout
        // fires.
        assertFalse(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());

        host.fireAlarm(RestartReceiver.ACTION_DISTANCE_DISPLAY_TIMEOUT);
        // A distant of -1 means no distance is shown. With nothing left to track, the listeners
        // are removed and the foreground service is stopped.
        assertEquals(-1, service.GetAdapter().m_addInfoList.get(0).distant, 0);
        assertTrue(shadowOf(host.locationManager()).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void autoTurnOffAsksAndContinueKeepsThePlacesOn() {
        host.fireAlarm(RestartReceiver.ACTION_AUTO_TURN_OFF_SERVICE);
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_AUTO_OFF);
        // The message is auto_off_msg formatted with 3, followed by the countdown in brackets,
        // which starts at 60 seconds.
        assertEquals(String.format(main.getString(R.string.auto_off_msg), 3) + "(60)",
                ((TextView) alert.get().findViewById(R.id.message)).getText().toString());
        // btn1 continues, keeping the place on and clearing AutoOffStatus; btn2 on the next prompt
        // switches the place off.
        alert.get().findViewById(R.id.btn1).performClick();
        host.settle();
        assertTrue(service.GetAdapter().m_list.get(0).Status);
        assertFalse(service.AutoOffStatus);
        host.fireAlarm(RestartReceiver.ACTION_AUTO_TURN_OFF_SERVICE);
        host.openAlert(AlertDialogActivity.FUNC_ID_AUTO_OFF).get().findViewById(R.id.btn2).performClick();
        host.settle();
        assertFalse(service.GetAdapter().m_list.get(0).Status);
    }

    @Test
    public void autoTurnOffSwitchesEverythingOffWhenNobodyAnswersInAMinute() {
        host.fireAlarm(RestartReceiver.ACTION_AUTO_TURN_OFF_SERVICE);
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_AUTO_OFF);
        // After 30 s the countdown reads (30). The next 31 s take it past zero, which switches
        // every place off and ends the message with auto_off_msg2.
        host.wait(Duration.ofSeconds(30));
        assertTrue(((TextView) alert.get().findViewById(R.id.message)).getText().toString().endsWith("(30)"));
        host.wait(Duration.ofSeconds(31));
        assertFalse(service.GetAdapter().m_list.get(0).Status);
        assertTrue(((TextView) alert.get().findViewById(R.id.message)).getText().toString()
                .endsWith(main.getString(R.string.auto_off_msg2)));
    }
}
