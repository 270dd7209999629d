/*
 * Each test drives MainActivity through a Host, opens the AlertDialogActivity queued for one
 * function ID, reads its message, presses btn1 or btn2 and checks what finished or started next. A
 * new Host stands for the next start of the app, so answers saved by one run are seen by the
 * following one.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * Job 19: the alerts AlertDialogActivity shows for the service and what their buttons do.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    private static String message(ActivityController<AlertDialogActivity> alert) {
        // Text of the alert's message view.
        return ((TextView) alert.get().findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void locationOffAsksToOpenTheSettingsOrQuit() throws Exception {
        Host host = new Host();
        // GPS is off before launch, so adding a place brings up the location warning.
        shadowOf(host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = host.launch();
        host.addPlace("Home", 37.5, 127.0);
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_INFO_CONFIRM_CANCEL);
        assertEquals(main.getString(R.string.gps_warning_msg), message(alert));
        alert.get().findViewById(R.id.btn1).performClick();
        host.settle();
        // btn1 on that warning closes the app.
        assertTrue(main.isFinishing());

        // Started again, the place switched off and on warns again; OK opens the location settings.
        main = host.launch();
        // Two clicks switch the place off and back on, which checks the location again.
        for (int i = 0; i < 2; i++) {
            Host.row(main.findViewById(R.id.listview_main), 0).findViewById(R.id.switch1).performClick();
            host.settle();
        }
        alert = host.openAlert(AlertDialogActivity.FUNC_ID_INFO_CONFIRM_CANCEL);
        alert.get().findViewById(R.id.btn2).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(alert.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void aDatabaseThatCannotBeOpenedIsReported() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A directory where the database file should be makes it impossible to open; mkdirs must
        // succeed for the case to hold.
        assertTrue(new File(app.getExternalFilesDir(null), "locationInfo.db").mkdirs());
        Host host = new Host();
        host.launch();
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_UPDATE_DB_ERROR);
        assertEquals(app.getString(R.string.UpdateDB_ErrorText), message(alert));
        // The error alert has a single button.
        assertEquals(View.GONE, alert.get().findViewById(R.id.btn1).getVisibility());
        alert.get().findViewById(R.id.btn2).performClick();
        assertTrue(alert.get().isFinishing());
    }

    @Test
    public void batteryOptimisationIsAskedAboutOnceAndOnlyWhenNotExempt() throws Exception {
        Host host = new Host();
        host.launch();
        ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_IGNORE_BATTERY_OPTIMIZATION);
        alert.get().findViewById(R.id.btn2).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(alert.get()).getNextStartedActivity().getAction());
        // The next resume runs the message check again, but the question is not repeated.
        host.main.pause().resume();
        assertFalse(host.wasStarted(AlertDialogActivity.class));

        Host exempt = new Host();
        PowerManager pm = (PowerManager) exempt.app.getSystemService(Context.POWER_SERVICE);
        // Marked exempt, the app launches without the battery question.
        shadowOf(pm).setIgnoringBatteryOptimizations(exempt.app.getPackageName(), true);
        exempt.launch();
        assertFalse(exempt.wasStarted(AlertDialogActivity.class));
    }

    @Test
    public void aNewerVersionInTheStoreIsOfferedUntilTheUserSkipsIt() throws Exception {
        // The store answer for these tests; the message must carry 1.1.
        System.setProperty("store.version", "1.1");
        try {
            Host host = new Host();
            MainActivity main = host.launch();
            // The lookup runs on its own thread, so its answer is awaited before the alert is
            // looked for.
            host.awaitStoreAnswer();
            ActivityController<AlertDialogActivity> alert = host.openAlert(AlertDialogActivity.FUNC_ID_UPDATE);
            assertEquals(String.format(main.getString(R.string.update_msg), "1.1"), message(alert));
            alert.get().findViewById(R.id.btn2).performClick();
            Intent store = shadowOf(alert.get()).getNextStartedActivity();
            // btn2 opens the app's store page.
            assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(), store.getDataString());
            host.settle();

            // Not updated, the next start asks again; skipped, the one after does not.
            host = new Host();
            host.launch();
            host.awaitStoreAnswer();
            alert = host.openAlert(AlertDialogActivity.FUNC_ID_UPDATE);
            ((CheckBox) alert.get().findViewById(R.id.check)).setChecked(true);
            alert.get().findViewById(R.id.btn1).performClick();
            host.settle();
            host = new Host();
            host.launch();
            host.awaitStoreAnswer();
            assertFalse(host.alertStarted(AlertDialogActivity.FUNC_ID_UPDATE));
        } finally {
            // Cleared in finally so later tests see no store answer.
            System.clearProperty("store.version");
        }
    }
}
