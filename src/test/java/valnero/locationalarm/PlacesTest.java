/*
 * Exercises the place list through the UI. Each test launches the app on a fresh Host, works
 * MainActivity's buttons, row dialogs and drag handles, and then checks both the list rows and
 * what the service reads back. places is the service's adapter; stored() has the service reload it
 * from the database before reading, so its text reflects what was saved. Host.addPlace creates
 * places as a user would, except in the first test, which walks that path by hand to check the
 * name rule.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 2 to 7 and 17, from MainActivity: add, edit, rename, delete, switch, reorder, backup and
 * restore of places, checked on screen and in locationInfo.db.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    private Host host;
    private MainActivity main;
    private custom_adapter places;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        main = host.launch();
        // GetAdapter gives the service's own adapter, so reads through places see what UpdateDB
        // loads.
        places = host.service.get().GetAdapter();
    }

    /** The places as the database holds them, read back by the service. */
    private String stored() {
        // UpdateDB refills places.m_list from locationInfo.db; for example, Home switched on and
        // Work switched off read as "Home+ Work-".
        host.service.get().UpdateDB();
        StringBuilder names = new StringBuilder();
        for (AppInfo info : places.m_list) names.append(info.Name).append(info.Status ? "+" : "-").append(' ');
        return names.toString().trim();
    }

    private ListView list() {
        return main.findViewById(R.id.listview_main);
    }

    @Test
    public void addingAPlaceNeedsANameAndSavesItSwitchedOn() {
        main.findViewById(R.id.btn_add_location).performClick();
        ActivityController<MapsActivity> maps = host.open(MapsActivity.class);
        // Opening the map also starts an info alert with FuncID FUNC_ID_INFO_CONFIRM; openAlert
        // fails unless one was started.
        assertEquals(main.getString(R.string.info_map),
                ((TextView) host.openAlert(AlertDialogActivity.FUNC_ID_INFO_CONFIRM).get().findViewById(R.id.message)).getText().toString());

        host.fix(LocationManager.NETWORK_PROVIDER, 37.5, 127.0, 10);
        host.longPressMap(maps.get());
        maps.get().findViewById(R.id.btn_add).performClick();
        // An empty name is refused with map_title_warning, and the map screen stays open for
        // another try.
        host.answer("");
        assertEquals(main.getString(R.string.map_title_warning), ShadowToast.getTextOfLatestToast());
        assertFalse(maps.get().isFinishing());

        maps.get().findViewById(R.id.btn_add).performClick();
        host.answer("Home");
        host.close(maps, main);

        assertEquals("Home", ((TextView) Host.row(list(), 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Home+", stored());
        assertEquals(37.5, places.m_list.get(0).Lat, 1e-9);
        // A new place gets a reserved alarm distance of 500 and an alarm distance of 250.
        assertEquals(500, places.m_addInfoList.get(0).ReservedAlarmDistance);
        assertEquals(250, places.m_addInfoList.get(0).AlarmDistance);
    }

    @Test
    public void editingAPlaceOpensItsMapAndUpdatesRowAndDatabase() {
        host.addPlace("Home", 37.5, 127.0);
        // In the row's long-click dialog the positive button edits, the neutral one renames and
        // the negative one deletes, as the tests below use them.
        host.longClickRow(list(), 0, DialogInterface.BUTTON_POSITIVE);
        ActivityController<MapsActivity> maps = host.open(MapsActivity.class);
        assertEquals(main.getString(R.string.location_edit), ((TextView) maps.get().findViewById(R.id.text_mapsTitle)).getText().toString());
        assertEquals("500", ((TextView) maps.get().findViewById(R.id.text_reserved_alarm)).getText().toString());

        ((SeekBar) maps.get().findViewById(R.id.seekBar_reserve_alarm)).setProgress(700);
        // After btn_here and a fix at 37.6, 127.1, the long press picks that point, as the
        // latitude check below shows.
        maps.get().findViewById(R.id.btn_here).performClick();
        host.fix(LocationManager.NETWORK_PROVIDER, 37.6, 127.1, 10);
        host.longPressMap(maps.get());
        // In edit mode, add saves at once: no name dialog is answered and the name stays Home.
        maps.get().findViewById(R.id.btn_add).performClick();
        host.close(maps, main);

        assertEquals("Home+", stored());
        assertEquals(37.6, places.m_list.get(0).Lat, 1e-9);
        assertEquals(1000, places.m_addInfoList.get(0).ReservedAlarmDistance);
    }

    @Test
    public void renamingRefusesAnEmptyNameAndSavesAnother() {
        host.addPlace("Home", 37.5, 127.0);
        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEUTRAL);
        host.answer("");
        assertEquals(main.getString(R.string.map_title_warning), ShadowToast.getTextOfLatestToast());
        // The refused rename leaves the database as it was.
        assertEquals("Home+", stored());

        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEUTRAL);
        host.answer("Work");
        assertEquals("Work", ((TextView) Host.row(list(), 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Work+", stored());
    }

    @Test
    public void deletingRemovesRowAndDatabaseEntry() {
        host.addPlace("Home", 37.5, 127.0);
        host.addPlace("Work", 37.6, 127.1);
        // Row 0 is Home, the first place added.
        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Work+", stored());
    }

    @Test
    public void theRowSwitchStartsAndStopsTrackingAndItsNotification() {
        host.addPlace("Home", 37.5, 127.0);
        LocationManager lm = host.locationManager();
        // Adding a switched-on place registers location listeners and keeps MyService in the
        // foreground.
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());

        Host.row(list(), 0).findViewById(R.id.switch1).performClick();
        host.settle();
        assertEquals("Home-", stored());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(host.service.get()).isForegroundStopped());

        // The switch's label toggles the place as well, here turning it back on.
        Host.row(list(), 0).findViewById(R.id.text_switch_text).performClick();
        host.settle();
        assertEquals("Home+", stored());
        assertFalse(shadowOf(lm).getLocationUpdateListeners().isEmpty());
        assertFalse(shadowOf(host.service.get()).isForegroundStopped());
    }

    @Test
    public void draggingARowByItsHandleReordersListAndDatabase() {
        host.addPlace("Home", 37.5, 127.0);
        host.addPlace("Work", 37.6, 127.1);
        host.addPlace("Gym", 37.7, 127.2);
        // drag adds the list's window position to y, so y is measured from the list's top;
        // dropping 50 below the third row's bottom moves Home from first to last, giving Work,
        // Gym, Home.
        host.drag(main, list(), 0, Host.row(list(), 2).getBottom() + 50);
        assertEquals("Work", ((TextView) Host.row(list(), 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Work+ Gym+ Home+", stored());

        // Row 2 is now Home; dropping it 5 pixels below row 1's top puts it second.
        host.drag(main, list(), 2, Host.row(list(), 1).getTop() + 5);
        assertEquals("Work+ Home+ Gym+", stored());
        // The alarm list moves with the rows: Home's latitude 37.5 is now at index 1.
        assertEquals(37.5, places.m_addInfoList.get(1).disLoc.getLatitude(), 1e-9);
    }

    @Test
    public void backupThenRestoreBringsBackThePlaces() {
        main.findViewById(R.id.btn_restore).performClick();
        // btn2 of the restore confirmation goes on with the restore; with no backup yet, it ends
        // in restore_none.
        host.openAlert(AlertDialogActivity.FUNC_ID_RESTORE_CONFIRM).get().findViewById(R.id.btn2).performClick();
        assertEquals(main.getString(R.string.restore_none), ShadowToast.getTextOfLatestToast());

        host.addPlace("Home", 37.5, 127.0);
        // The first backup needs no confirmation, unlike the one at the end.
        main.findViewById(R.id.btn_backup).performClick();
        assertEquals(main.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
        host.longClickRow(list(), 0, DialogInterface.BUTTON_NEUTRAL);
        host.answer("Work");

        main.findViewById(R.id.btn_restore).performClick();
        host.openAlert(AlertDialogActivity.FUNC_ID_RESTORE_CONFIRM).get().findViewById(R.id.btn2).performClick();
        // settle runs what the restore posted and delivers any started service before the screen
        // and database are checked.
        host.settle();
        assertEquals(main.getString(R.string.restore_done), ShadowToast.getTextOfLatestToast());
        assertEquals("Home", ((TextView) Host.row(list(), 0).findViewById(R.id.text)).getText().toString());
        assertEquals("Home+", stored());

        main.findViewById(R.id.btn_backup).performClick();
        // Once a backup exists, backing up asks again through a FUNC_ID_BACKUP_EXIST alert, and
        // its btn2 goes ahead.
        host.openAlert(AlertDialogActivity.FUNC_ID_BACKUP_EXIST).get().findViewById(R.id.btn2).performClick();
        assertEquals(main.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
    }
}
