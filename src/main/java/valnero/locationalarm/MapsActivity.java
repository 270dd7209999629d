/*
 * Lets the user choose an alarm location on a map, by long press, place search or the device's own
 * position, and set two radii around it drawn as circles. It then returns the point, a name, both
 * radii and per-location sound settings to the caller with result code 10. onCreate reads an
 * existing entry, distances and settings from the launching intent, the map arrives
 * asynchronously, and a location listener takes one fix and then unregisters. Searches run on a
 * worker thread and reach the main thread through MainHandler. SelectLoc holds the chosen point,
 * oldPick its marker, and UpdateDone tells whether location updates are still wanted.
 */
package valnero.locationalarm;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MapsActivity extends FragmentActivity {

    /**
     * Null until the map fragment's onMapReady callback assigns it; onLocationChanged ignores
     * fixes that arrive before then.
     */
    GoogleMap mMap;													// Google MAP
    LocationManager loc;
    LocationListener loc_listener;
    Geocoder geoCode;
    Location first=null;
    /**
     * Point returned as AddLoc. It is set from the edited entry, a long press or a search
     * selection, and while it stays null the add button refuses with a warning.
     */
    Location SelectLoc = null;
    /**
     * Latest device fix from the listener. The search thread centres its bounds on it, and the
     * search button waits for it when it is still null.
     */
    Location LocationHere = null;
    /**
     * Orange marker for the device position; each fix removes the old one before adding the new.
     */
    Marker currentMarker = null;
    /**
     * Marker of the chosen point. While it exists, seek bar changes redraw the circles around it
     * instead of around the device marker, and device fixes leave the circles alone.
     */
    Marker oldPick = null;
    int firstTime = 1;
    /**
     * Becomes true once a fix arrives or a point is picked or returned. onResume restarts location
     * updates only while it is false, and the search button uses it to decide whether updates must
     * be restarted.
     */
    private Boolean UpdateDone = false;
    private Button btn_add, btn_search, btn_here;
    private TextView text_reserve_alarm = null, text_alarm = null, text_msg;
    private SeekBar seekBar_reserve_alarm = null, seekBar_alarm = null;
    /**
     * The minimums offset seek bar progress: progress 0 means 300 m for the outer radius and 50 m
     * for the inner. Both distances are rounded down to multiples of 5, and the inner radius is
     * kept at least 50 m below the outer.
     */
    private final int reserved_alarm_distance_min = 300, alarm_distance_min = 50, seekBar_resolution = 5;
    /**
     * Outer and inner radii in metres. Each falls back to 500 and 250 when the intent carries 0 or
     * no value.
     */
    private int reserved_alarm_distance, alarm_distance;

    private Spinner SearchSpiner = null;
    private SearchLocation_adapter searchLocationAdapter = null;
    /**
     * A new thread is built for each search because a Thread can be started only once. It is
     * started either at once or later by the location listener.
     */
    PlaceSearchThread placeSearchThread = null;
    /**
     * Set when a search is asked for before any fix exists; the next fix clears it and starts the
     * waiting thread.
     */
    private Boolean wait_search = false;
    /**
     * The entry being edited, read from the "NewMsg" extra. When it is non-null, the button reads
     * Edit, marker titles say Edit, and the stored name is returned without asking.
     */
    public AppInfo info = null;
    public EditText text_search = null;
    private TextView TitleBar = null;
    /**
     * Outer and inner circles on the map; addCircle replaces them so only one of each is shown.
     */
    Circle reserved_alarm_circle = null;
    Circle alarm_circle = null;

    private CheckBox chk_IndividualSetting;
    private Button btn_DetailSetting;
    /**
     * Per-location sound settings taken from the intent, replaced by the detail settings screen,
     * and returned with the result.
     */
    private String RingUri;
    private int Volume;
    /**
     * DetailSettingDone becomes true after the detail screen returns, and from then on the back
     * key asks for confirmation before closing.
     */
    private boolean bool_ringtone, bool_vibration, DetailSettingDone = false;

    /**
     * Options for addCircle: 1 redraws only the outer circle, 2 only the inner, 3 both. Each is
     * tested by equality, not as a bit mask.
     */
    private static final int AddCircle_UpdateOption_Reserved_Alarm_Only = 1;
    private static final int AddCircle_UpdateOption_Alarm_Only = 2;
    private static final int AddCircle_UpdateOption_Both = 3;

    // 핸들러
    private MainHandler MainHandler;
    /**
     * The handler is built in onCreate on the main thread, so handleMessage runs there. Background
     * search code reaches the UI through it. Message 0 selects item arg1, 1 lists the results in obj
     * and selects the first, and 2 tells that the search found nothing.
     */
    private static class MainHandler extends Handler {
        private final MapsActivity selfClass;

        public MainHandler (MapsActivity activity) {
            this.selfClass = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // 선택한 장소를 중심으로 이동 , 목록 클릭
                    selfClass.PlaceSeletion(msg.arg1);
                    break;
                case 1:
                    // 장소 검색 완료
                    selfClass.searchLocationAdapter.clear();
                    selfClass.searchLocationAdapter.place.addAll((List<SearchLocationInfo>) msg.obj);
                    // The spinner is made visible even when the list is empty; only message 2
                    // hides it.
                    selfClass.SearchSpiner.setVisibility(View.VISIBLE);
                    selfClass.searchLocationAdapter.notifyDataSetChanged();
                    if (selfClass.searchLocationAdapter.getCount() > 0)
                        selfClass.PlaceSeletion(0);
                    break;
                case 2:
                    // Geocoder검색도 실패했을때 호출
                    selfClass.searchLocationAdapter.clear();
                    selfClass.SearchSpiner.setVisibility(View.GONE);
                    Toast.makeText(selfClass.getApplicationContext(), R.string.search_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Time of the last back press that showed the confirmation toast. Its start value of 0 means
     * the first press after detail settings always warns.
     */
    private long back_key_check_time = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        MainHandler = new MainHandler(MapsActivity.this);
        // 지도 캐시 파일을 한 번만 삭제한다.
        try {
            // A flag in a private preferences file makes the three cached map files be deleted
            // only once per install. File.delete returns false for a missing file, which is
            // ignored, and any exception is swallowed so startup continues.
            final SharedPreferences prefs = this.getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if(!prefs.contains("fixed")) {
                // delete the cached Maps data files
                File corruptFile = new File(getFilesDir(),"ZoomTables.data");
                File corruptFile2 = new File(getFilesDir(),"SavedClientParameters.data.cs");
                File corruptFile3 = new File(getFilesDir(),"DATA_ServerControlledParametersManager.data.v1." + getBaseContext().getPackageName());
                corruptFile.delete();
                corruptFile2.delete();
                corruptFile3.delete();

                // remember that we don't need to do this ever again
                prefs.edit().putBoolean("fixed", true).apply();
            }
        }catch(Exception ex){
            //ignore errors from this
        }

        // 뷰 설정
        btn_add = findViewById(R.id.btn_add);
        btn_search = findViewById(R.id.btn_search);
        btn_here = findViewById(R.id.btn_here);
        text_msg = findViewById(R.id.msg);
        seekBar_reserve_alarm = findViewById(R.id.seekBar_reserve_alarm);
        seekBar_alarm = findViewById(R.id.seekBar_alarm);
        text_reserve_alarm = findViewById(R.id.text_reserved_alarm);
        text_alarm = findViewById(R.id.text_alarm);
        SearchSpiner = findViewById(R.id.spiner_search);
        searchLocationAdapter = new SearchLocation_adapter(this, R.layout.searchlocation_item, MainHandler);
        searchLocationAdapter.setDropDownViewResource(R.layout.searchlocation_item);
        text_msg.setVisibility(View.INVISIBLE);
        text_search = findViewById(R.id.edit_search);
        SearchSpiner.setVisibility(View.GONE);
        TitleBar = findViewById(R.id.text_mapsTitle);
        chk_IndividualSetting = findViewById(R.id.check_IndividualSetting);
        btn_DetailSetting = findViewById(R.id.btn_detailSetting);

        SearchSpiner.setAdapter(searchLocationAdapter);
        // Picking a row recentres the map, moves the pick marker, sets SelectLoc and redraws the
        // circles through PlaceSeletion.
        SearchSpiner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                PlaceSeletion(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Intent intent = getIntent();
        // When editing, the stored coordinates seed SelectLoc, so the add button can return them
        // unchanged if the user picks no new point.
        info = (AppInfo)intent.getSerializableExtra("NewMsg");			// Multi Location의 수정시 - 지역 이름과 위치 반영
        if (info != null) {
            btn_add.setText(R.string.edit);
            if (SelectLoc == null) {
                SelectLoc = new Location("Select");
            }
            SelectLoc.setLatitude(info.Lat);
            SelectLoc.setLongitude(info.Long);
            TitleBar.setText(getResources().getText(R.string.location_edit));
        } else {
            TitleBar.setText(getResources().getText(R.string.location_add));
        }

        // 넘어온 Intent에 따라 Seek Bar, Text View의 셋팅
        int temp = 0;
        // 0 stands for a missing extra, so the fallback applies both when the extra is absent and
        // when it holds 0.
        temp = intent.getIntExtra("ReservedAlarmDistance", 0);
        if (temp != 0)
            reserved_alarm_distance = temp;
        else
            reserved_alarm_distance = 500;
        temp = intent.getIntExtra("AlarmDistance", 0);
        if (temp != 0)
            alarm_distance = temp;
        else
            alarm_distance = 250;
        text_reserve_alarm.setText(String.valueOf(reserved_alarm_distance));
        text_alarm.setText(String.valueOf(alarm_distance));
        // Progress is stored as distance minus the minimum, e.g. 500 - 300 = 200 and 250 - 50 =
        // 200.
        seekBar_reserve_alarm.setProgress(reserved_alarm_distance - reserved_alarm_distance_min);
        seekBar_alarm.setProgress(alarm_distance - alarm_distance_min);

        temp = intent.getIntExtra("ItemCount", 0);
        // An ItemCount of 0 shows the intro message through AlertDialogActivity.
        if (temp == 0) {
            MyAlert(getResources().getString(R.string.app_name), getResources().getString(R.string.info_map), "",
                    getResources().getString(R.string.confirm), AlertDialogActivity.FUNC_ID_INFO_CONFIRM);
        }
        // Seek Bar세팅 ---------------------------------------------------------------------------
        seekBar_reserve_alarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Worked: with the inner radius at 280, progress 237 gives 537, rounded down to
                // 535, which keeps the 50 m gap and stays. Progress 0 gives 300, and 280 > 250, so
                // the outer radius is pushed to 330 and the bar set to 30.
                reserved_alarm_distance = ((progress + reserved_alarm_distance_min) / seekBar_resolution * seekBar_resolution);
                if (alarm_distance > reserved_alarm_distance - alarm_distance_min) {
                    reserved_alarm_distance = alarm_distance + alarm_distance_min;
                    seekBar_reserve_alarm.setProgress(reserved_alarm_distance - reserved_alarm_distance_min);
                }
                text_reserve_alarm.setText(String.valueOf(reserved_alarm_distance));
                // Circles follow the chosen point when there is one, otherwise the device marker;
                // with neither, only the number under the bar changes.
                if (oldPick != null)
                    addCircle(oldPick.getPosition(), AddCircle_UpdateOption_Reserved_Alarm_Only);
                else if (currentMarker != null)
                    addCircle(currentMarker.getPosition(), AddCircle_UpdateOption_Reserved_Alarm_Only);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekBar_alarm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Worked: with the outer radius at 500, progress 430 gives 480, above 500 - 50 =
                // 450, so the inner radius is clamped to 450 and the bar set to 400.
                alarm_distance = ((progress + alarm_distance_min) / seekBar_resolution * seekBar_resolution);
                if (alarm_distance > reserved_alarm_distance - alarm_distance_min) {
                    alarm_distance = reserved_alarm_distance - alarm_distance_min;
                    seekBar_alarm.setProgress(alarm_distance - alarm_distance_min);
                }
                text_alarm.setText(String.valueOf(alarm_distance));
                if (oldPick != null)
                    addCircle(oldPick.getPosition(), AddCircle_UpdateOption_Alarm_Only);
                else if (currentMarker != null)
                    addCircle(currentMarker.getPosition(), AddCircle_UpdateOption_Alarm_Only);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //-----------------------------------------------------------------------------------------
        geoCode = new Geocoder(getApplicationContext(), getResources().getConfiguration().locale);
        loc = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        // The map request is made before the listener exists; the listener's null check on mMap
        // covers fixes that arrive before the map.
        setUpMapIfNeeded();
        firstTime = 1;
        loc_listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (mMap != null) {
                    LocationHere = location;
                    LatLng mapPosition = new LatLng(location.getLatitude(), location.getLongitude());
                    // Each fix centres the map at zoom level 15, the same level used for picks and
                    // the start position.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, 15));
                    text_msg.setText("");
                    text_msg.setVisibility(View.INVISIBLE);
                    UpdateDone = true;
                    // Updates stop after the first fix from either provider, so later movement
                    // does not recentre the map or move the marker.
                    loc.removeUpdates(loc_listener);

                    if (currentMarker != null)
                        currentMarker.remove();
                    currentMarker = mMap.addMarker(new MarkerOptions()
                            .position(mapPosition)
                            .icon(BitmapDescriptorFactory
                                    .defaultMarker(BitmapDescriptorFactory.HUE_ORANGE))
                            .title(getResources().getString(R.string.here)));
                    currentMarker.showInfoWindow();
                    // Circles are drawn around the device only while nothing is picked, so a fix
                    // never pulls the circles off a chosen point.
                    if (oldPick == null) {
                        addCircle(mapPosition, AddCircle_UpdateOption_Both);
                    }

                    // 검색 기능을 누른 후 위치 검색이 안되었을 때 실행
                    if (wait_search == true) {
                        wait_search = false;
                        placeSearchThread.start();
                    }
                }
            }

            @Override
            public void   onProviderDisabled(String provider) {
            }

            @Override
            public void   onProviderEnabled(String provider) {
            }

            @Override
            public void   onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // A new entry starts looking for the device position; an edited entry already has its
        // point, so updates are not started and UpdateDone is set instead.
        if (info == null) {
            FindLocation();
        } else {
            UpdateDone = true;
        }

        // The detail button is enabled only while the individual setting box is checked, both at
        // start and on each change.
        chk_IndividualSetting.setChecked(intent.getBooleanExtra("IndividualSetting", false));
        if (chk_IndividualSetting.isChecked()) {
            btn_DetailSetting.setEnabled(true);
        } else {
            btn_DetailSetting.setEnabled(false);
        }
        RingUri = intent.getStringExtra("Ringtone");
        // A missing ringtone extra becomes an empty string at start.
        if(RingUri == null)
            RingUri = "";
        Volume = intent.getIntExtra("Volume", 0);
        bool_ringtone = intent.getBooleanExtra("RingtoneEnable", false);
        bool_vibration = intent.getBooleanExtra("vibrationEnable", false);

        chk_IndividualSetting.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    btn_DetailSetting.setEnabled(true);
                }else {
                    btn_DetailSetting.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Switches on the result code, not the request code. Code 1 takes the detail settings back
        // and arms the back-key confirmation; any other code keeps the previous values.
        switch (resultCode) {
            case 1:
                RingUri = data.getStringExtra("Ringtone");
                Volume = data.getIntExtra("Volume", 0);
                bool_ringtone = data.getBooleanExtra("RingtoneEnable", false);
                bool_vibration = data.getBooleanExtra("vibrationEnable", false);
                DetailSettingDone = true;
                break;
        }
    }

    @Override
    protected void onPause() {
        text_msg.setText("");
        text_msg.setVisibility(View.INVISIBLE);
        // Updates stop while the screen is hidden; onResume restarts them only if no fix or pick
        // has happened yet.
        loc.removeUpdates(loc_listener);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setUpMapIfNeeded();
        if (!UpdateDone) {
            FindLocation();
        }
    }

    private void setUpMapIfNeeded() {
        // The guard looks only at mMap, which is set inside the callback, so a call made before
        // the callback arrives requests the map again.
        if (mMap == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);

            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    mMap = map;
                    // A long press replaces the pick marker, moves SelectLoc to the pressed point,
                    // hides the wait message, stops updates and draws both circles there.
                    mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
                        @Override
                        public void onMapLongClick(LatLng point) {
                            if (oldPick != null)
                                oldPick.remove();
                            if (info != null){
                                oldPick = mMap.addMarker(new MarkerOptions()
                                        .position(point)
                                        .title(getResources().getString(R.string.edit))
                                );
                            } else {
                                oldPick = mMap.addMarker(new MarkerOptions()
                                        .position(point)
                                        .title(getResources().getString(R.string.add))
                                );
                            }
                            oldPick.showInfoWindow();
                            if (SelectLoc == null) {
                                SelectLoc = new Location("Select");
                            }
                            SelectLoc.setLatitude(point.latitude);
                            SelectLoc.setLongitude(point.longitude);
                            text_msg.setText("");
                            text_msg.setVisibility(View.INVISIBLE);

                            UpdateDone = true;
                            loc.removeUpdates(loc_listener);
                            addCircle(point, AddCircle_UpdateOption_Both);
                        }
                    });
                    // In edit mode the stored point gets a marker and circles. For a new entry the
                    // camera goes to the best last known fix among all providers, or to a fixed
                    // fallback point when there is none.
                    LatLng mapPosition = null;
                    if (info != null) {
                        mapPosition = new LatLng(info.Lat, info.Long);
                        if (oldPick != null)
                            oldPick.remove();
                        oldPick = mMap.addMarker(new MarkerOptions()
                                .position(mapPosition)
                                .title(getResources().getString(R.string.edit))
                        );
                        oldPick.showInfoWindow();
                        addCircle(mapPosition, AddCircle_UpdateOption_Both);
                    } else {
                        Location bestResult = null;
                        // Starting at 1000 means a fix wins on accuracy only when it is better
                        // than 1000 m; any other fix wins only by being newer.
                        float bestAccuracy = 1000;
                        long bestTime = 0;

                        List<String> matchingProviders = loc.getAllProviders();

                        for (String provider : matchingProviders) {

                            // The check runs for each provider. Without both location permissions
                            // no last known fix is read, so the fallback point is used.
                            boolean permiss_flag = true;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                    permiss_flag = false;
                                }
                            }

                            if (permiss_flag) {
                                Location loc_temp = loc.getLastKnownLocation(provider);
                                if (loc_temp != null) {
                                    float accuracy = loc_temp.getAccuracy();
                                    long time = loc_temp.getTime();

                                    // time이 유효하고 정확도가 더 높으면 그 결과를 사용하고,
                                    // 그렇지 않으면 지금까지보다 더 최신인 결과를 사용한다.
                                    if ((time > 0 && accuracy < bestAccuracy)) {
                                        bestResult = loc_temp;
                                        bestAccuracy = accuracy;
                                        bestTime = time;
                                    } else if (time > bestTime) {
                                        bestTime = time;
                                        bestResult = loc_temp;
                                    }
                                }
                            }
                        }

                        if (bestResult != null) {
                            mapPosition = new LatLng(bestResult.getLatitude(), bestResult.getLongitude());
                        }
                        else {
                            mapPosition = new LatLng(37.321683893373624, 127.081851772964);
                        }
                    }
                    // The camera move is shared by both branches, with zoom 15 as elsewhere.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, 15));
                }
            });
        }
    }

    /**
     * Radii come from the current distance fields, so callers update those first. mMap must
     * already be set.
     */
    private void addCircle(LatLng mapPosition, int UpdateOption) {
        // 새로 추가된 지역이 나타나게 하고, 이전에 추가되어있던 지역은 처리를 한다.
        // 새로 추가하는것이 아니고. 먼저 추가하고, 기존의 것을 제거하는 방법인데,
        // 이때 Circle을 담는 reserved_alarm_circle, alarm_circle의 실체가 없어도 NullPointerException을 발생하지 않고 담도록 했다.
        if ((UpdateOption == AddCircle_UpdateOption_Reserved_Alarm_Only || UpdateOption == AddCircle_UpdateOption_Both)) {
            Circle temp_circle = reserved_alarm_circle;
            reserved_alarm_circle = mMap.addCircle(new CircleOptions()
                    .center(mapPosition)
                    .radius(reserved_alarm_distance)
                    .strokeColor(Color.parseColor("#884169e1"))
                    .fillColor(Color.parseColor("#5587cefa")));
            if (temp_circle != null)
                temp_circle.remove();
        }
        if ((UpdateOption == AddCircle_UpdateOption_Alarm_Only || UpdateOption == AddCircle_UpdateOption_Both)) {
            Circle temp_circle = alarm_circle;
            alarm_circle = mMap.addCircle(new CircleOptions()
                    .center(mapPosition)
                    .radius(alarm_distance)
                    .strokeColor(Color.parseColor("#8800b050"))
                    .fillColor(Color.parseColor("#5592d050")));
            if (temp_circle != null)
                temp_circle.remove();
        }
    }

    private void setUpMap() {
        mMap.addMarker(new MarkerOptions().position(new LatLng(0,0)).title("Marker"));
    }

    /**
     * Shows the wait message, marks updates as pending, and registers the listener with the
     * network and GPS providers at 1000 ms and 1 m minimums. Without permission nothing is
     * registered and the wait message stays.
     */
    private void FindLocation() {
        UpdateDone = false;
        text_msg.setText(R.string.wait);
        text_msg.setVisibility(View.VISIBLE);

        boolean permiss_flag = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permiss_flag = false;
            }
        }

        if (permiss_flag) {
            // Both providers share one listener, so the first fix from either one wins and
            // unregisters both.
            loc.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000,
                    1, loc_listener);
            loc.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000,
                    1, loc_listener);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Shared click handler for the add, here, search and detail buttons.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_add:
                // Checks run in order: individual settings with neither ringtone nor vibration, no
                // point chosen, then an outer radius not above the inner. The first one that fails
                // shows its toast and nothing is returned.
                if (chk_IndividualSetting.isChecked() && !bool_ringtone && !bool_vibration) {
                    Toast.makeText(
                            getApplicationContext(),
                            getResources().getString(R.string.setting_notice_error) + "\n" + getResources().getString(R.string.detail_setting_guide),
                            Toast.LENGTH_SHORT).show();
                }else if (SelectLoc == null) {
                    Toast.makeText(getApplicationContext(), R.string.map_location_warning,
                            Toast.LENGTH_SHORT).show();
                } else if (reserved_alarm_distance <= alarm_distance) {
                    Toast.makeText(getApplicationContext(), R.string.map_distance_warning,
                            Toast.LENGTH_SHORT).show();
                } else {
                    if (info == null) {
                        AlertDialog.Builder adb = new AlertDialog.Builder(this);
                        adb.setTitle(R.string.title_hint);
                        final EditText input = new EditText(this);
                        // The name box is prefilled with the selected search result's name when
                        // the spinner holds any results.
                        if (searchLocationAdapter.getCount() > 0) {
                            SearchLocationInfo searchLocationInfo = (SearchLocationInfo) SearchSpiner.getSelectedItem();
                            input.setText(searchLocationInfo.Name);
                        }
                        adb.setView(input);
                        adb.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // An empty name only shows a warning. The dialog still closes, so
                                // the user must press add again.
                                if (input.getText().toString().equals("")) {
                                    Toast.makeText(getApplicationContext(),
                                            R.string.map_title_warning, Toast.LENGTH_SHORT).show();
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("AddLoc", SelectLoc);
                                    intent.putExtra("AddName", input.getText().toString());
                                    intent.putExtra("ReservedAlarmDistance", reserved_alarm_distance);
                                    intent.putExtra("AlarmDistance", alarm_distance);
                                    intent.putExtra("IndividualSetting", chk_IndividualSetting.isChecked());
                                    intent.putExtra("Ringtone", RingUri);
                                    intent.putExtra("Volume", Volume);
                                    intent.putExtra("RingtoneEnable", bool_ringtone);
                                    intent.putExtra("vibrationEnable", bool_vibration);
                                    // Result code 10 carries the point, name, both radii and the
                                    // sound settings back to the caller; updates stop before the
                                    // screen finishes.
                                    setResult(10, intent);
                                    UpdateDone = true;
                                    loc.removeUpdates(loc_listener);
                                    MainActivity.AnalyticsEvent(getApplicationContext(), "Location",
                                            "Location Add");
                                    finish();
                                    dialog.dismiss();
                                }

                            }
                        });
                        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        adb.setMessage(R.string.editName_msg);
                        adb.show();
                    } else {

                        Intent intent = new Intent();
                        intent.putExtra("AddLoc", SelectLoc);
                        // Editing keeps the stored name and skips the name dialog.
                        intent.putExtra("AddName", info.Name);
                        intent.putExtra("ReservedAlarmDistance", reserved_alarm_distance);
                        intent.putExtra("AlarmDistance", alarm_distance);
                        intent.putExtra("IndividualSetting", chk_IndividualSetting.isChecked());
                        intent.putExtra("Ringtone", RingUri);
                        intent.putExtra("Volume", Volume);
                        intent.putExtra("RingtoneEnable", bool_ringtone);
                        intent.putExtra("vibrationEnable", bool_vibration);
                        setResult(10, intent);
                        UpdateDone = true;
                        loc.removeUpdates(loc_listener);
                        finish();
                    }
                }
                break;
            case R.id.btn_here:
                FindLocation();
                break;
            case R.id.btn_search:
                text_search.clearFocus();
                MainActivity.AnalyticsEvent(getApplicationContext(), "Location", "Location Search");
                placeSearchThread = new PlaceSearchThread();
                placeSearchThread.search = text_search.getText().toString();

                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(R.string.WaitSearch),
                        Toast.LENGTH_SHORT).show();
                // A search starts at once only when a fix exists. Otherwise it is left waiting and
                // the listener starts it on the next fix.
                if (UpdateDone == true && LocationHere != null) {
                    placeSearchThread.start();
                } else {
                    // A pick or an edited entry sets UpdateDone without a fix, so updates must be
                    // restarted here. While UpdateDone is false they are already running.
                    if (UpdateDone == true) {
                        FindLocation();
                    }
                    wait_search = true;
                }
                break;
            case R.id.btn_detailSetting:
                // The detail screen gets the current settings. Its answer is handled by result
                // code 1 in onActivityResult, whatever the request code.
                Intent intent = new Intent(MapsActivity.this, IndividualLocationSetting.class);
                intent.putExtra("Ringtone", RingUri);
                intent.putExtra("Volume", Volume);
                intent.putExtra("RingtoneEnable", bool_ringtone);
                intent.putExtra("vibrationEnable", bool_vibration);
                startActivityForResult(intent, 1000);
                break;
        }
    }

    /**
     * Packs the texts and a function ID into a bundle for AlertDialogActivity and launches it
     * through a one-shot PendingIntent with request code 0. A cancelled intent is ignored, so no
     * dialog shows.
     */
    public void MyAlert(String title, String message, String button1, String button2, int FuncID) {
        Bundle data = new Bundle();
        data.putString("Title", title);
        data.putString("Message", message);
        data.putString("Button1", button1);
        data.putString("Button2", button2);
        data.putInt("FuncID", FuncID);

        Intent intent = new Intent(getApplicationContext(), AlertDialogActivity.class);
        intent.putExtras(data);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_ONE_SHOT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
        }
    }

    /**
     * Moves the pick to the search result at position: it replaces the marker, stops updates,
     * centres the map, sets SelectLoc, syncs the spinner, hides the keyboard and redraws both
     * circles.
     */
    private void PlaceSeletion(int position) {
        try {
            SearchLocationInfo searchLocationInfo = searchLocationAdapter.getItem(position);
            LatLng mapPosition = searchLocationInfo.LatLng;


            if (oldPick != null)
                oldPick.remove();
            if (info != null)
                oldPick = mMap.addMarker(new MarkerOptions()
                        .position(mapPosition)
                        .title(getResources().getString(R.string.edit))
                );
            else
                oldPick = mMap.addMarker(new MarkerOptions()
                        .position(mapPosition)
                        .title(getResources().getString(R.string.add))
                );
            oldPick.showInfoWindow();
            UpdateDone = true;
            text_msg.setText("");
            text_msg.setVisibility(View.INVISIBLE);
            loc.removeUpdates(loc_listener);
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapPosition, 15));
            if (SelectLoc == null) {
                SelectLoc = new Location("Select");
            }
            SelectLoc.setLatitude(mapPosition.latitude);
            SelectLoc.setLongitude(mapPosition.longitude);
            // Keeps the spinner in step when the selection comes from MainHandler rather than from
            // the spinner itself.
            SearchSpiner.setSelection(position);
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(text_search.getWindowToken(), 0);

            addCircle(mapPosition, AddCircle_UpdateOption_Both);

        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * The corners lie radius times root 2 away at headings 225 and 45 degrees, so they are the
     * corners of the square around the circle. For radius 100 each corner is about 141 m from the
     * centre.
     */
    public LatLngBounds  convertCenterAndRadiusToBounds(LatLng center, double radius) {
        LatLng southwest = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 225);
        LatLng northeast = SphericalUtil.computeOffset(center, radius * Math.sqrt(2.0), 45);
        return new LatLngBounds(southwest, northeast);
    }

    /**
     * Up to 5 matches are listed. Each match is reverse geocoded for its address lines, joined by
     * spaces with a newline per address. If that lookup throws, the item is still added with an
     * empty address. The lookups block, so it runs on the search thread and hands the list to the
     * main thread. No match, or a failed search, hides the spinner and shows a toast there.
     */
    public void geoCodeFind(String match) {
        ArrayList<SearchLocationInfo> found = new ArrayList<>();
        try {
            List<Address> results = geoCode.getFromLocationName(match, 5);
            if (results.size() > 0) {
                for (int i=0; results.size()>i; i++) {
                    Address addr = results.get(i);

                    SearchLocationInfo searchLocationInfo = new SearchLocationInfo();
                    searchLocationInfo.Name = addr.getFeatureName();

                    StringBuffer Addr_Info = new StringBuffer();
                    try {
                        List<Address> list_addr = this.geoCode.getFromLocation(addr.getLatitude(), addr.getLongitude(), 1);
                        for (Address address_a : list_addr) {
                            // Fetch the address lines using getAddressLine and join them.
                            int Max_addrLine = address_a.getMaxAddressLineIndex();
                            for (int a = 0; a <= Max_addrLine; a++) {
                                Addr_Info.append(address_a.getAddressLine(a));
                                Addr_Info.append(" ");
                            }
                            Addr_Info.append("\n");
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    searchLocationInfo.Addr = Addr_Info.toString();
                    searchLocationInfo.LatLng = new LatLng(addr.getLatitude(), addr.getLongitude());
                    found.add(searchLocationInfo);
                }
                MainHandler.obtainMessage(1, found).sendToTarget();
            } else {
                MainHandler.sendEmptyMessage(2);
            }
        } catch (IOException e) {
            e.printStackTrace();
            MainHandler.sendEmptyMessage(2);
        }
    }
    /**
     * Runs one Places autocomplete query for search and resolves each prediction into a place.
     * Each call waits up to 10 seconds, so it must run off the main thread, and search must be set
     * before start.
     */
    class PlaceSearchThread extends Thread {
        private int  i = 0;
        private boolean isPlay = false;
        public String search = null;

        public PlaceSearchThread() {
        }

        public void stopThread() {
            isPlay = false;
        }

        @Override
        public void run() {
            super.run();
            isPlay = true;
            Location loc = null;
            // Without a device fix, a fixed point is used as the bias centre for the query.
            if (LocationHere != null)
                loc = LocationHere;
            else {
                loc = new Location("here");
                loc.setLongitude(150.7901);
                loc.setLatitude(-34.041458);
            }

            // GoogleApiClient 생성
            GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(MapsActivity.this)
                    .addApi(Places.GEO_DATA_API)
                    .build();

            mGoogleApiClient.connect();
            int count = 0;
            if (search == null)
                search = "";

            PendingResult<AutocompletePredictionBuffer> result = Places.GeoDataApi.getAutocompletePredictions(
                    mGoogleApiClient, search, convertCenterAndRadiusToBounds(new LatLng(loc.getLatitude(), loc.getLongitude()), 100 ), null);

            AutocompletePredictionBuffer autocompletePredictions = result
                    .await(10000, TimeUnit.MILLISECONDS);
            // Results gather here and replace the adapter's on the main thread. The Geocoder
            // fallback gathers its own.
            ArrayList<SearchLocationInfo> found = new ArrayList<>();
            if (autocompletePredictions.getStatus().isSuccess()) {
                for (AutocompletePrediction prediction : autocompletePredictions) {
                    count++;
                    PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient,
                            prediction.getPlaceId());
                    PlaceBuffer places = placeResult.await(10000, TimeUnit.MILLISECONDS);
                    Status status_buf = places.getStatus();
                    if (status_buf.isSuccess()) {
                        for (Place myPlace : places) {
                            SearchLocationInfo searchLocationInfo = new SearchLocationInfo();
                            searchLocationInfo.Name = myPlace.getName().toString();
                            searchLocationInfo.Addr = myPlace.getAddress().toString();
                            searchLocationInfo.LatLng = myPlace.getLatLng();
                            found.add(searchLocationInfo);
                        }
                    }
                    // Each buffer is released once its places have been copied into
                    // SearchLocationInfo objects.
                    places.release();
                }
            }

            // The prediction buffer is released and the client disconnected before any fallback
            // search or result message.
            autocompletePredictions.release();
            mGoogleApiClient.disconnect();

            // count tallies predictions, not places added. No predictions, or a failed prediction
            // status, tries the Geocoder search instead, on this thread. Predictions whose place
            // lookups all fail still send message 1, and the handler then selects nothing because
            // the list is empty.
            if (count == 0)
                geoCodeFind(search);
            else
                MainHandler.obtainMessage(1, found).sendToTarget();
        }
    }

    /**
     * The back key closes the screen, but after detail settings have come back it needs two
     * presses within 3 seconds.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);

        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        long currentTime = System.currentTimeMillis();
                        if (DetailSettingDone) {
                            // Worked: a press at 10000 ms shows the toast and stores the time. A
                            // press at 12000 ms is 2000 ms later, within 3000, so the screen
                            // closes. A press after 3000 ms warns again.
                            if (currentTime - back_key_check_time > 3000) {
                                Toast.makeText(this, getResources().getString(R.string.detail_setting_confirm), Toast.LENGTH_LONG).show();
                                back_key_check_time = currentTime;
                                return false;
                            }
                        }
                        // This path finishes without calling setResult, so nothing chosen here is
                        // returned.
                        finish();
                        break;
                }
            // ACTION_DOWN falls through to this break, so both actions end with a return of false.
            case KeyEvent.ACTION_UP:
                break;
        }
        return false;
    }
}
