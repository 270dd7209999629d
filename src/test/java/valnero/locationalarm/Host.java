package valnero.locationalarm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * The Android the app runs on under Robolectric: a device with two ringtones and location
 * permission, the one MyService that bindService hands out and that started-service intents reach
 * (MyForegroundService first where the app starts that), the activities the app starts, their
 * results, and the alarms.
 */
class Host {
    static final String[] RINGTONES = {"Bell", "Chime"};
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<MyService> service;
    ActivityController<MainActivity> main;
    final List<String> startedServices = new ArrayList<>();
    private final List<Intent> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    /** The device's ringtones, as the media provider lists them for RingtoneManager. */
    public static class Ringtones extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
            if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI))
                for (int i = 0; i < RINGTONES.length; i++)
                    cursor.addRow(new Object[]{i + 1, RINGTONES[i], uri.toString(), RINGTONES[i].toLowerCase()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    static String ringtoneUri(int index) {
        return MediaStore.Audio.Media.INTERNAL_CONTENT_URI + "/" + (index + 1);
    }

    Host() {
        freshProcess();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Robolectric.setupContentProvider(Ringtones.class, MediaStore.AUTHORITY);
        for (int i = 0; i < RINGTONES.length; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ringtoneUri(i))),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        service = Robolectric.buildService(MyService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MyService.class), service.get().onBind(null));
    }

    /** A new process: the app's static state as the class loader first sets it. */
    private static void freshProcess() {
        if (MyService.vibrateThread != null) MyService.vibrateThread.stopThread();
        MyService.vibrateThread = null;
        MyService.confirmEnable = false;
        MyService.confirmNum = 0;
        MyService.visible = false;
        MyService.notification_Updatae_Disable = false;
        ReflectionHelpers.setStaticField(MyService.class, "OldTime", 0L);
        ReflectionHelpers.setStaticField(AlertDialogActivity.class, "count", 60);
        ReflectionHelpers.setStaticField(AlertDialogActivity.class, "LastHandler", null);
    }

    /** Starts the app as the launcher does, through the manifest's launcher intent. */
    MainActivity launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends MainActivity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        main = Robolectric.buildActivity((Class<MainActivity>) cls, intent).setup();
        opened.add(main);
        settle();
        return main.get();
    }

    /**
     * Runs what is due on the main thread and delivers what the app started: services to their one
     * instance, MainActivity's new intents to the screen; other activities wait for open().
     * Finished screens are destroyed.
     */
    void settle() {
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                busy = true;
                String cls = intent.getComponent().getClassName();
                startedServices.add(cls);
                if (cls.equals(MyForegroundService.class.getName()))
                    Robolectric.buildService(MyForegroundService.class, intent).create().startCommand(0, 1);
                else if (cls.equals(MyService.class.getName()))
                    service.withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                if (main != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(MainActivity.class.getName())) {
                    busy = true;
                    main.pause().newIntent(intent).resume();
                } else started.add(intent);
            }
            for (ActivityController<? extends Activity> controller : new ArrayList<>(opened)) {
                if (controller.get().isFinishing()) {
                    busy = true;
                    opened.remove(controller);
                    controller.pause().stop().destroy();
                }
            }
        }
    }

    LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A location fix from this provider reaches every listener the app registered for it, however
     * soon after the last one (Robolectric would hold back fixes within the requested interval).
     */
    void fix(String provider, double latitude, double longitude, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setLastKnownLocation(provider, location);
        for (LocationListener listener : new ArrayList<>(shadowOf(locationManager()).getLocationUpdateListeners(provider)))
            listener.onLocationChanged(location);
        settle();
    }

    /**
     * Adds a place as a user does: the add button opens MapsActivity, a fix moves the map there, a
     * long press picks it, and the name is confirmed. The user has then gone 5 km south.
     */
    void addPlace(String name, double latitude, double longitude) {
        main.get().findViewById(R.id.btn_add_location).performClick();
        ActivityController<MapsActivity> maps = open(MapsActivity.class);
        fix(LocationManager.NETWORK_PROVIDER, latitude, longitude, 10);
        longPressMap(maps.get());
        fix(LocationManager.NETWORK_PROVIDER, latitude - 0.045, longitude, 10);
        maps.get().findViewById(R.id.btn_add).performClick();
        answer(name);
        close(maps, main.get());
    }

    void longPressMap(MapsActivity maps) {
        maps.getSupportFragmentManager().findFragmentById(R.id.map).getView().performLongClick();
        settle();
    }

    /** Types the text into the open dialog's field and presses its positive button. */
    void answer(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Presses a button of the open dialog. */
    void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        settle();
    }

    /** Long-clicks the row and presses a button of the dialog that opens. */
    void longClickRow(ListView list, int position, int button) {
        row(list, position).performLongClick();
        press(button);
    }

    /** The row of the list at this position, laid out as on screen. */
    static View row(ListView list, int position) {
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Drags the row at position by its handle to the height y in the list, with one finger. */
    void drag(Activity activity, ListView list, int position, int y) {
        View handle = row(list, position).findViewById(R.id.ibtn_drag);
        int[] from = new int[2], to = new int[2];
        handle.getLocationInWindow(from);
        list.getLocationInWindow(to);
        float x = from[0] + handle.getWidth() / 2f;
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, from[1] + handle.getHeight() / 2f, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, to[1] + y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, to[1] + y, 0));
        settle();
    }

    /** The first view of this class under root. */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), cls);
                if (found != null) return found;
            }
        return null;
    }

    /** Lets the clock run on, with what falls due. */
    void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /** The next activity of this class that the app started, opened the way the system opens it. */
    <T extends Activity> ActivityController<T> open(Class<T> cls) {
        return open(cls, intent -> true);
    }

    /** The next alert of this FuncID that the app started, opened. */
    ActivityController<AlertDialogActivity> openAlert(int funcID) {
        return open(AlertDialogActivity.class, intent -> intent.getIntExtra("FuncID", -1) == funcID);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls, Predicate<Intent> which) {
        Intent intent = next(cls, which);
        if (intent == null) throw new AssertionError("not started: " + cls.getSimpleName() + " in " + started);
        started.remove(intent);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        opened.add(controller);
        settle();
        return controller;
    }

    /** Waits until the store's answer to MainActivity's lookup has reached the service. */
    void awaitStoreAnswer() throws InterruptedException {
        for (int i = 0; i < 500 && service.get().lastStoreVersion == null; i++) {
            Thread.sleep(10);
            settle();
        }
    }

    /** Whether the app started an activity of this class that has not been opened. */
    boolean wasStarted(Class<? extends Activity> cls) {
        return next(cls, intent -> true) != null;
    }

    /** Whether the app started an alert of this FuncID that has not been opened. */
    boolean alertStarted(int funcID) {
        return next(AlertDialogActivity.class, intent -> intent.getIntExtra("FuncID", -1) == funcID) != null;
    }

    private Intent next(Class<? extends Activity> cls, Predicate<Intent> which) {
        settle();
        for (Intent intent : started)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()) && which.test(intent))
                return intent;
        return null;
    }

    /** Closes the screen, handing its result to the screen that started it for one. */
    void close(ActivityController<? extends Activity> child, Activity parent) {
        Activity activity = child.get();
        activity.finish();
        settle();
        shadowOf(parent).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                shadowOf(activity).getResultIntent());
        settle();
    }

    /** Fires the app's alarm with this action, as AlarmManager does when it falls due. */
    void fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                settle();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }
}
