/*
 * Drives MapsActivity through the Host harness. setUp launches the app, opens the map from the add
 * button and gives it a network fix at 37.5, 127.0, so each test starts from a known position. The
 * search tests put addresses into HostGeocoder through know, click search and join the activity's
 * search thread, and only then let settle deliver the results. This lets a test look at the screen
 * both before and after the main thread catches up. The settings test goes from MapsActivity into
 * IndividualLocationSetting and back, stores a place, and checks that its alarm plays with the
 * chosen ringtone and volume.
 */
package valnero.locationalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Address;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

/**
 * Jobs 12 and 13 in MapsActivity: the place search through the Places stand-in and its Geocoder
 * fallback, and a place's own alert settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    private Host host;
    private MainActivity main;
    private ActivityController<MapsActivity> maps;

    @Before
    public void setUp() throws Exception {
        // Host resets MyService's static fields and sets up the two ringtones and the location
        // permission, so every test starts from the same device.
        host = new Host();
        main = host.launch();
        main.findViewById(R.id.btn_add_location).performClick();
        // open fails with an AssertionError unless the add button started MapsActivity.
        maps = host.open(MapsActivity.class);
        host.fix(LocationManager.NETWORK_PROVIDER, 37.5, 127.0, 10);
    }

    /**
     * HostGeocoder matches a case-insensitive substring of the feature name, so know("City Hall",
     * ...) is found by "hall"; the address line becomes "1 City Hall Road", which is what reaches
     * SearchLocationInfo.Addr.
     */
    private static void know(String name, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setFeatureName(name);
        address.setAddressLine(0, "1 " + name + " Road");
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        HostGeocoder.known.add(address);
    }

    private void search(String text) throws InterruptedException {
        searchUntilTheMainThreadIsDue(text);
        // settle then runs what the search thread posted to the main looper.
        host.settle();
    }

    /** The search thread runs to its end; what it hands to the main thread waits there. */
    private void searchUntilTheMainThreadIsDue(String text) throws InterruptedException {
        ((EditText) maps.get().findViewById(R.id.edit_search)).setText(text);
        maps.get().findViewById(R.id.btn_search).performClick();
        // join blocks until the search thread has ended, so the geocoder has answered before any
        // assertion runs.
        maps.get().placeSearchThread.join();
    }

    @Test
    public void searchListsNearbyPlacesAndPicksTheFirst() throws Exception {
        // Both places lie about 70 m from the setUp fix, one to the north-east and one to the
        // south-west.
        know("City Hall", 37.5005, 127.0005);
        know("Hall Station", 37.4995, 126.9995);
        search("hall");

        Spinner spinner = maps.get().findViewById(R.id.spiner_search);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(2, spinner.getAdapter().getCount());
        assertEquals("1 City Hall Road", ((SearchLocationInfo) spinner.getAdapter().getItem(0)).Addr);
        // The first result is selected at once: SelectLoc takes its latitude 37.5005 without any
        // spinner click.
        assertEquals(37.5005, maps.get().SelectLoc.getLatitude(), 1e-9);
    }

    @Test
    public void searchFallsBackToTheGeocoderThenTellsWhenNothingIsFound() throws Exception {
        // The airport at 37.46, 126.44 lies about 50 km from the fix at 37.5, 127.0.
        know("Airport", 37.46, 126.44);
        search("airport");
        // The geocoder's blocking lookup ran off the main thread.
        assertNotNull(HostGeocoder.unboundedSearchThread);
        // A non-null thread shows that a search with all four bounds at zero took place, which
        // HostGeocoder treats as unbounded.
        assertNotEquals(Looper.getMainLooper().getThread(), HostGeocoder.unboundedSearchThread);
        Spinner spinner = maps.get().findViewById(R.id.spiner_search);
        assertEquals(1, spinner.getAdapter().getCount());
        assertEquals("Airport", ((SearchLocationInfo) spinner.getSelectedItem()).Name);
        assertEquals(126.44, maps.get().SelectLoc.getLongitude(), 1e-9);

        // No known feature name contains "nowhere", so the geocoder hands back an empty list.
        searchUntilTheMainThreadIsDue("nowhere");
        // The shown results change only on the main thread.
        assertEquals(1, spinner.getAdapter().getCount());
        host.settle();
        assertEquals(0, spinner.getAdapter().getCount());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(main.getString(R.string.search_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlacesOwnAlertSettingsComeBackAndItsAlarmUsesThem() {
        MapsActivity activity = maps.get();
        ((CheckBox) activity.findViewById(R.id.check_IndividualSetting)).setChecked(true);
        // With the individual-setting box ticked but no settings chosen yet, adding is refused
        // with a two-line toast that points to the detail screen.
        activity.findViewById(R.id.btn_add).performClick();
        assertEquals(main.getString(R.string.setting_notice_error) + "\n" + main.getString(R.string.detail_setting_guide),
                ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btn_detailSetting).performClick();
        ActivityController<IndividualLocationSetting> detail = host.open(IndividualLocationSetting.class);
        IndividualLocationSetting screen = detail.get();
        ListView ringtones = screen.findViewById(R.id.listview_ringtone);
        // The list comes from Host's Ringtones provider, which answers only the internal media
        // URI, with two rows.
        assertEquals(Host.RINGTONES.length, ringtones.getAdapter().getCount());
        // Row 1 is Chime; Host.row lays the list out first so that getChildAt finds it.
        Host.row(ringtones, 1).performClick();
        host.settle();
        assertEquals("Chime", ((TextView) screen.findViewById(R.id.Selected_ringtone)).getText().toString());
        ((SeekBar) screen.findViewById(R.id.seekBar_Volume)).setProgress(5);
        ((CheckBox) screen.findViewById(R.id.check_ringtone)).setChecked(true);
        screen.findViewById(R.id.confirm).performClick();
        // close finishes the settings screen and hands its result to MapsActivity, which started
        // it for one.
        host.close(detail, activity);

        // A changed setting asks for a second back press before leaving.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(main.getString(R.string.detail_setting_confirm), ShadowToast.getTextOfLatestToast());

        // The map has not been long-pressed before, so this picks the setUp fix as the place.
        host.longPressMap(activity);
        activity.findViewById(R.id.btn_add).performClick();
        host.answer("Home");
        host.close(maps, main);

        // Index 0 is the only place, since setUp saved none.
        AddInfo place = host.service.get().GetAdapter().m_addInfoList.get(0);
        assertTrue(place.IndividualSetting && place.bool_ringtone && !place.bool_vibration);
        // ringtoneUri(1) is the internal media URI with id 2, the id that Ringtones gives Chime.
        assertEquals(Host.ringtoneUri(1), place.RingUri);
        assertEquals(5, place.Volume);

        // Both fixes are at zero distance from the place; the alarm is checked only after the
        // second one.
        host.fix(LocationManager.NETWORK_PROVIDER, 37.5, 127.0, 10);
        host.fix(LocationManager.NETWORK_PROVIDER, 37.5, 127.0, 10);
        // mAudio is private to MyService, so it is read by reflection.
        MediaPlayer player = ReflectionHelpers.getField(host.service.get(), "mAudio");
        // The player can load this URI because Host registered a 60-second media entry for each
        // ringtone.
        assertEquals(DataSource.toDataSource(main, Uri.parse(Host.ringtoneUri(1))), shadowOf(player).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(5, ((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));

        // Editing the place opens its alert settings with the stored values.
        host.longClickRow(main.findViewById(R.id.listview_main), 0, DialogInterface.BUTTON_POSITIVE);
        // The positive button of the row's dialog opens MapsActivity for editing.
        host.open(MapsActivity.class).get().findViewById(R.id.btn_detailSetting).performClick();
        screen = host.open(IndividualLocationSetting.class).get();
        assertEquals("Chime", ((TextView) screen.findViewById(R.id.Selected_ringtone)).getText().toString());
        assertEquals(5, ((SeekBar) screen.findViewById(R.id.seekBar_Volume)).getProgress());
        assertTrue(((CheckBox) screen.findViewById(R.id.check_ringtone)).isChecked());
    }
}
