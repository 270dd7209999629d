/*
 * Shows the list of saved alarm schedules and keeps them in step with the database and the bound
 * MyService. Row actions from schedule_adapter reach MyHandler as messages whose arg1 is the row
 * index. The handler then opens Schedule_edit, deletes or renames the row, or saves a switch
 * change, and each change is saved through Schedule_DB_Helper before the service is told to re-arm
 * its alarms. A postpone panel (switch, value, day/hour unit) turns a count of days or hours into
 * an absolute end time kept in preferences. Touch dispatch drives drag-and-drop reordering, after
 * which every row is rewritten to the database.
 */
package valnero.locationalarm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;

public class Schedule_Main extends AppCompatActivity {
    private MyListView schedule_list = null;
    private schedule_adapter adapter = null;
    /**
     * Item list and its IDs received from the starting activity; they are only passed on to
     * Schedule_edit when adding or modifying a schedule.
     */
    private ArrayList<AppInfo> parent_list = null;
    private String[] parent_list_IDs = null;
    /**
     * Reference to this activity, used as the Context inside the handler and dialog listeners.
     */
    private Schedule_Main THIS = null;
    private  Schedule_DB_Helper schedule_db_helper = null;

    private ArrayAdapter<String> PostponeUnitAdapter = null;
    private Spinner PostponeUnit = null;
    private Switch PostponeSwitch = null;
    private EditText PostponeValue = null;
    private TextView Postpone_Date = null;
    /**
     * While false, spinner and text-change callbacks skip PostponeChange. That stops the restore
     * in onCreate from recomputing and resaving the stored end time; MSG_START_DELAY sets it back
     * to true.
     */
    private boolean Postpone_Date_UpdateEnable = true;
    private TextView switchText = null;

    private MyService mService = null;

    /**
     * Mirrors the focus of the postpone value field, so the switch listener can defer its dialog
     * until editing ends.
     */
    private boolean PostponeValue_hasFocus = false;
    /**
     * Set when the switch turns on while the value field has focus; the dialog is then shown on
     * focus loss or on the back key.
     */
    private boolean OneTimeAlarmClearQuestion_need = false;
    /**
     * Set by PostponeChange just before it flips the switch, so the switch listener leaves the
     * value field's focus alone while the user is typing.
     */
    private boolean PostponeValue_changeSwitch = false;
    /**
     * Set when the back key triggered the dialog, so either dialog button then finishes the
     * activity.
     */
    private boolean BackKey = false;

    private Handler MainHandler = new MyHandler(this);
    /**
     * Static handler holding the activity explicitly; the adapter posts row actions here with the
     * row index in arg1.
     */
    private static class MyHandler extends Handler {
        private final Schedule_Main selfClass;
        public MyHandler(Schedule_Main selfClass){
            this.selfClass = selfClass;
        }

        @Override
        public void handleMessage(Message msg) {
            int index  = msg.arg1;
            Intent intent;

            switch (msg.what){

                case MSG_MODIFY:

                    // The row index is used as the request code, so onActivityResult can find the
                    // row to update; 1000 is reserved for a new schedule.
                    intent = new Intent(selfClass.THIS, Schedule_edit.class);

                    intent.putExtra("ItemList", selfClass.parent_list);
                    intent.putExtra("ItemListIDs", selfClass.parent_list_IDs);

                    intent.putExtra("Title", selfClass.adapter.getItem(index).Name);
                    intent.putExtra("Hour", selfClass.adapter.getItem(index).Hour);
                    intent.putExtra("Minute", selfClass.adapter.getItem(index).Minute);
                    intent.putExtra("Week", selfClass.adapter.getItem(index).Week);
                    intent.putExtra("Item", selfClass.adapter.getItem(index).Item);
                    intent.putExtra("ItemCount", selfClass.adapter.getItem(index).ItemCount);

                    selfClass.startActivityForResult(intent,index);
                    break;

                case MSG_DELETE:
                    // The row is first saved with Status false and the service refreshed, so its
                    // armed alarm is disarmed before the database row is deleted.
                    if(selfClass.mService != null){
                        selfClass.adapter.getItem(index).Status = false;
                        selfClass.schedule_db_helper.SaveDB(selfClass.THIS, index, selfClass.adapter);

                        selfClass.mService.ScheduleUpdateNow = true;
                        selfClass.mService.ScheduleUpdate();
                    }

                    selfClass.schedule_db_helper.DeleteDB(selfClass.THIS,index,selfClass.adapter);
                    selfClass.adapter.remove(index);
                    selfClass.adapter.notifyDataSetChanged();
                    break;

                case MSG_NAME_MODIFY:
                    selfClass.NameEdit(index);
                    selfClass.adapter.notifyDataSetChanged();
                    break;

                case MSG_SWITCH_CHANGE:

                    if(selfClass.mService != null){
                        selfClass.PostponeValue.clearFocus();

                        // Logs the row's current Status as On or Off, then saves it and has the
                        // service re-arm.
                        String log = selfClass.adapter.getItem(index).Status ? "On" : "Off";
                        MainActivity.AnalyticsEvent(selfClass.getApplicationContext(),"Schedule","Schedule " + log);

                        selfClass.schedule_db_helper.SaveDB(selfClass.THIS, index, selfClass.adapter);
                        selfClass.mService.ScheduleUpdateNow = true;
                        selfClass.mService.ScheduleUpdate();
                    }
                    break;

                case MSG_START_DELAY:
                    InputMethodManager imm = (InputMethodManager)selfClass.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(selfClass.PostponeValue.getWindowToken(), 0);
                    selfClass.Postpone_Date_UpdateEnable = true;
                    break;
            }
        }
    }

    /**
     * mService stays null until binding completes and again after onDestroy, so every service call
     * in this class is guarded by a null check.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            MyService.LocalBinder binder = (MyService.LocalBinder) service;
            mService = binder.getService();
        }
        public void onServiceDisconnected(ComponentName className) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        schedule_list = findViewById(R.id.listview_schedule);

        adapter = new schedule_adapter(this,R.layout.custom_item,MainHandler);
        THIS = this;

        Intent intent = getIntent();
        // Throws if the starting intent has no extras; the list is forwarded unchanged to
        // Schedule_edit.
        parent_list = (ArrayList<AppInfo>)intent.getExtras().get("ItemList");
        parent_list_IDs = intent.getStringArrayExtra("ItemListIDs");

        schedule_list.setAdapter(adapter);

        schedule_db_helper = new Schedule_DB_Helper(this);
        // Loads the stored schedules into the adapter before the list is first drawn.
        schedule_db_helper.UpdateDB(this,adapter);

        adapter.notifyDataSetChanged();

        PostponeUnit = findViewById(R.id.spiner_schedule_postpone_unit);
        PostponeUnitAdapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1);
        PostponeUnitAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);

        PostponeUnitAdapter.add(getResources().getString(R.string.schedule_postpone_unit_item1));
        PostponeUnitAdapter.add(getResources().getString(R.string.schedule_postpone_unit_item2));

        PostponeUnit.setAdapter(PostponeUnitAdapter);

        PostponeSwitch = findViewById(R.id.switch_schedule_postpone);
        PostponeValue = findViewById(R.id.EditText_schedule_postpone_value);
        Postpone_Date = findViewById(R.id.TextView_Postpone_Date);
        switchText = findViewById(R.id.text_switch_text);

        String savedSwitch = MainActivity.getPreferencesString(this,"Setting","SchedulePostponeSwitch");

        // An empty string means the switch was never saved, so it defaults to off.
        if(savedSwitch.equals("")){
            PostponeSwitch.setChecked(false);
        } else {
            PostponeSwitch.setChecked(Boolean.valueOf(savedSwitch));
        }

        switchText.setText(PostponeSwitch.isChecked() ? "On" : "Off");

        // The text label acts as a second toggle; setChecked fires the switch listener, which
        // saves the new state.
        switchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if(switchText.getText().equals("On")){
                    PostponeSwitch.setChecked(false);
                    switchText.setText("Off");
                }else{
                    PostponeSwitch.setChecked(true);
                    switchText.setText("On");
                }
            }
        });

        PostponeUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Clearing focus here makes a pending clear-question dialog appear when the unit
                // changes.
                PostponeValue.clearFocus();

                if(Postpone_Date_UpdateEnable){
                    PostponeChange(PostponeValue.getText().toString());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final TextWatcher postponeValueWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {

                if(Postpone_Date_UpdateEnable){
                    String postponeValue = editable.toString();

                    // skip text that is not a number yet
                    if(!(postponeValue.equals("") || postponeValue.equals("-"))){
                        PostponeChange(editable.toString());
                    }
                }
            }
        };

        PostponeValue.addTextChangedListener(postponeValueWatcher);

        String savedPostponeValue = MainActivity.getPreferencesString(this,"Setting","SchedulePostponeValue");

        if(savedPostponeValue.equals("")) {
            PostponeValue.setText("0");
            Postpone_Date.setText("");

        } else {
            // The stored value is an absolute end time in ms written by PostponeChange; it is
            // turned back into a count in the saved unit.
            final long date = Long.valueOf(savedPostponeValue);
            Calendar cal = Calendar.getInstance();
            long diffValue;
            String savedPostponeUnit;

            // Disables recalculation so that setSelection and setText below do not overwrite the
            // stored end time.
            Postpone_Date_UpdateEnable = false;

            savedPostponeUnit = MainActivity.getPreferencesString(this,"Setting","SchedulePostponeUnit");

            if(savedPostponeValue.equals("")){
                PostponeUnit.setSelection(0);
            }else{
                PostponeUnit.setSelection(Integer.valueOf(savedPostponeUnit));
            }

            // Day mode stored midnight + N days − 1000 ms, so adding 1000 back and dividing by a
            // day gives N exactly. For N = 2 that is (2×86,400,000 − 1000 + 1000) / 86,400,000 =
            // 2.
            if(PostponeUnit.getSelectedItemPosition() == 0){
                cal.set(Calendar.HOUR_OF_DAY,0);
                cal.set(Calendar.MINUTE,0);
                cal.set(Calendar.SECOND,0);
                cal.set(Calendar.MILLISECOND,0);

                diffValue = (date - cal.getTimeInMillis() + 1000) / (DAY_MODE_TIME); // ms -> days
            }else{
                diffValue = (date - cal.getTimeInMillis());
                // Hour mode stored now + N hours, and time has passed since, so the remainder is
                // rounded up. For example, 2 h saved and 10 minutes later: 6,600,000 ms gives 1 h
                // plus a remainder, so 2 again.
                diffValue = (diffValue / HOUR_MODE_TIME) + ( (diffValue % HOUR_MODE_TIME) > 0 ? 1 : 0); // ms -> h, rounded up

            }

            // An end time already passed gives zero or less, so the panel shows 0 and the switch
            // turns off.
            if(diffValue > 0){
                PostponeValue.setText(String.valueOf(diffValue));
            }else{
                PostponeValue.setText("0");
                PostponeSwitch.setChecked(false);
            }

            Postpone_Date.setText(PostponeSetDateText(Long.valueOf(savedPostponeValue)));
        }

        PostponeValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                PostponeValue_hasFocus = hasFocus;

                // Runs the deferred question once the user leaves the value field.
                if(!PostponeValue_hasFocus && OneTimeAlarmClearQuestion_need){
                    OneTimeAlarmClearQuestion();
                }
            }
        });

        PostponeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

                // Every switch change is persisted, including the ones PostponeChange makes.
                MainActivity.savePreferences(getApplicationContext(),"Setting","SchedulePostponeSwitch",String.valueOf(checked));

                // A user toggle drops focus from the value field; a toggle made by PostponeChange
                // during typing does not.
                if(!PostponeValue_changeSwitch){
                    PostponeValue.clearFocus();
                }


                // Reset here because this listener fires only on a real state change, which is why
                // PostponeChange sets the flag only when the state will flip.
                PostponeValue_changeSwitch = false;

                // Turning postponement on asks whether to switch off one-time schedules, at once
                // or after the value field loses focus.
                if(checked){
                    if(!PostponeValue_hasFocus){
                        OneTimeAlarmClearQuestion();

                    }else{
                        OneTimeAlarmClearQuestion_need = true;
                    }



                    switchText.setText("On");
                }else{
                    switchText.setText("Off");
                    // Setting 0 goes through the text watcher into PostponeChange, which saves an
                    // end time for 0; the switch is already off, so no further callback fires.
                    PostponeValue.setText("0");
                }
            }
        });

        Intent mintent = new Intent(this, MyService.class);
        // Binding is asynchronous; mService is filled in by mConnection later.
        bindService(mintent, mConnection,BIND_AUTO_CREATE);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {

            // With a question pending, the key is not passed to super; the dialog is shown, and
            // its buttons finish the activity because BackKey is set.
            if(OneTimeAlarmClearQuestion_need){
                BackKey = true;
                OneTimeAlarmClearQuestion();
                return false;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void OneTimeAlarmClearQuestion(){
        // Clearing the flag first keeps the dialog from being queued twice by the focus and
        // back-key paths.
        OneTimeAlarmClearQuestion_need = false;

        // Nothing is asked if the switch was turned off in the meantime.
        if(!PostponeSwitch.isChecked()) return;

        AlertDialog.Builder alertEdit = new AlertDialog.Builder(Schedule_Main.this);

        alertEdit
                .setTitle(R.string.schedule_postpone_alert_title)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        OneTimeScheduleAllOff();

                        dialog.dismiss();

                        if(BackKey) finish();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        if(BackKey) finish();
                    }
                })

                .setMessage(R.string.schedule_postpone_alert_msg)
                .setCancelable(false)
                .show();
    }

    protected void onDestroy() {
        // Unbinding and nulling mService makes later handler messages skip all service calls.
        unbindService(mConnection);
        mService = null;

        super.onDestroy();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onResume() {

        // After 300 ms the handler hides the soft keyboard and re-enables date recalculation,
        // which onCreate disabled while restoring.
        MainHandler.sendEmptyMessageDelayed(MSG_START_DELAY,300);

        super.onResume();
    }

    /**
     * A day is 86,400,000 ms and an hour 3,600,000 ms; both products fit in int before they widen
     * to long.
     */
    private static final long DAY_MODE_TIME = 24*60*60*1000;
    private static final long HOUR_MODE_TIME = 60*60*1000;

    /**
     * Converts a count into an absolute end time and saves it with the unit. Day mode gives the
     * second before midnight after N days: 1 → today 23:59:59, 2 → tomorrow 23:59:59, and 0 →
     * yesterday 23:59:59. Hour mode gives now plus N hours. A positive count turns the switch on
     * and zero turns it off.
     */
    private void PostponeChange(String postponeValue_str){

        // Throws NumberFormatException on non-numeric text; the text watcher filters out only
        // empty text and a lone minus sign.
        long postponeValue = Long.valueOf(postponeValue_str);
        Calendar cal = Calendar.getInstance();

        if(PostponeUnit.getSelectedItemPosition() == 0){
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.set(Calendar.MINUTE,0);
            cal.set(Calendar.SECOND,0);
            cal.set(Calendar.MILLISECOND,0);

            postponeValue = cal.getTimeInMillis() + (DAY_MODE_TIME * postponeValue) - 1000;
        }else{
            postponeValue = cal.getTimeInMillis() + (HOUR_MODE_TIME * postponeValue);
        }

        Postpone_Date.setText(PostponeSetDateText(postponeValue));

        MainActivity.savePreferences(getApplicationContext(),"Setting","SchedulePostponeValue",String.valueOf(postponeValue));
        MainActivity.savePreferences(getApplicationContext(),"Setting","SchedulePostponeUnit",String.valueOf(PostponeUnit.getSelectedItemPosition()));

        if(Long.valueOf(postponeValue_str) > 0){

            // Marks the flip as programmatic only when the switch will actually change, since the
            // listener is what clears the flag.
            if(!PostponeSwitch.isChecked()){
                PostponeValue_changeSwitch = true;
            }

            PostponeSwitch.setChecked(true);

        }else{

            if(PostponeSwitch.isChecked()){
                PostponeValue_changeSwitch = true;
            }

            PostponeSwitch.setChecked(false);
        }
    }

    /**
     * Formats ms as local yyyy-MM-dd HH:mm:ss, adding 1 to the zero-based Calendar month, and
     * inserts that into the schedule_postpone_date resource format.
     */
    private String PostponeSetDateText(long postponeValue){

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(postponeValue);

        String TextFormat = getResources().getString(R.string.schedule_postpone_date);

        return String.format(TextFormat, String.format("%04d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND)));
    }

    /**
     * A schedule counts as one-time when no entry of its 7-entry Week array is true. Each such
     * active row is saved with Status false, and the service is refreshed once after the loop.
     */
    private void OneTimeScheduleAllOff(){

        boolean weekly;
        int week;

        for(int i=0; i<adapter.getCount(); i++){
            if(adapter.getItem(i).Status){
                weekly = false;
                week = 0;

                while(!weekly && week < 7){
                    if(adapter.getItem(i).Week[week]) weekly = true;
                    week++;
                }

                if(!weekly){
                    adapter.getItem(i).Status = false;
                    schedule_db_helper.SaveDB(this, i, adapter);
                }
            }
        }

        if(mService != null){
            mService.ScheduleUpdateNow = true;
            mService.ScheduleUpdate();
        }

        adapter.notifyDataSetChanged();
    }

    public static final int MSG_MODIFY = 0;
    public static final int MSG_DELETE = 1;
    public static final int MSG_NAME_MODIFY = 2;
    public static final int MSG_SWITCH_CHANGE = 3;
    public static final int MSG_START_DELAY = 4;

    /**
     * Adds a new schedule: Schedule_edit opens with request code 1000, which onActivityResult
     * treats as an insert.
     */
    public void onClick(View view){
        if(view.getId() == R.id.btn_add){
            Intent intent = new Intent(this, Schedule_edit.class);

            intent.putExtra("ItemList", parent_list);
            intent.putExtra("ItemListIDs", parent_list_IDs);

            startActivityForResult(intent,1000);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Continues only when data is present and the result code is not RESULT_OK, because the
        // edit screen returns the item count in resultCode.
        if(!(data == null || resultCode == Activity.RESULT_OK)){

            schedule_info temp;

            String Title = data.getStringExtra("Title");
            int index;

            // For a new schedule, index is the count before adding, which becomes the new row's
            // position once adapter.add runs below.
            if(requestCode == 1000){ // new schedule
                temp = new schedule_info(Title,true);
                index = adapter.getCount();
            }else{
                // An edited row is turned back on whatever its previous Status was.
                temp = adapter.getItem(requestCode);
                temp.Status = true;
                index = requestCode;
            }

            temp.ItemCount = resultCode;
            // Hour and Minute become -1 when the edit screen returns no value.
            temp.Hour = data.getIntExtra("Hour",-1);
            temp.Minute = data.getIntExtra("Minute",-1);
            temp.Week = data.getBooleanArrayExtra("Week");
            temp.Item = data.getStringArrayExtra("Item");

            // The ID joins name, hour and minute as text, so "Gym" at 7:30 becomes "Gym730".
            if(requestCode == 1000) temp.ID = temp.Name + temp.Hour + temp.Minute;

            if(requestCode == 1000) adapter.add(temp);

            schedule_db_helper.SaveDB(this,index,adapter);
            adapter.notifyDataSetChanged();

            if (temp.Status) {

                if (mService != null) {
                    mService.ScheduleUpdateNow = true;
                    mService.ScheduleUpdate();
                }
            }
        }
    }

    /**
     * Renames a row through a text dialog; an empty name only shows a toast and leaves the name
     * unchanged.
     */
    public void NameEdit(final int position){

        AlertDialog.Builder alertEdit = new AlertDialog.Builder(Schedule_Main.this);
        alertEdit.setTitle(R.string.editName);

        final EditText input = new EditText(this);

        input.setText(adapter.getItem(position).Name);
        alertEdit.setView(input);

        alertEdit
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        if(input.getText().toString().equals("")){
                            Toast.makeText(getApplicationContext(),R.string.map_title_warning,Toast.LENGTH_SHORT).show();
                        }else{
                            adapter.getItem(position).Name = input.getText().toString();
                            schedule_db_helper.SaveDB(THIS,position,adapter);

                            if(mService != null){
                                mService.ScheduleUpdateNow = true;
                                mService.ScheduleUpdate();
                            }

                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                .setMessage(R.string.editName_msg)
                .show();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();

        switch(action){
            case MotionEvent.ACTION_DOWN:
                // Each touch's start Y is recorded, since the adapter may start a drag from it.
                adapter.DragDrop.dragStartPoint = (int)ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:

                if(adapter.DragDrop.dragStart){

                    // List scrolling is paused while a row is dragged, so the move events only
                    // move the dragged row.
                    schedule_list.setScrollEnable(false);
                    
                    adapter.DragDrop.dragMove((int)ev.getY());


                    int[] layoutPos = new int[2];
                    schedule_list.getLocationInWindow(layoutPos);

                    // The finger's Y is made relative to the list's top in the window before it is
                    // mapped to a row.
                    int currentPosition = adapter.DragDrop.PointToPosition(schedule_list,0,(int)ev.getY()-layoutPos[1]);


                    // Auto-scrolls by one row when the finger is within 2 rows of the last visible
                    // row or below the list. Scrolling up is handled the same way near the top,
                    // but only while rows are hidden above.
                    if( (((currentPosition + 2 >= schedule_list.getLastVisiblePosition()) && currentPosition > 0 ) 
                            || (ev.getY() > layoutPos[1] + schedule_list.getBottom()) ) ){

                        if(schedule_list.getLastVisiblePosition() < adapter.getCount()-1){
                            schedule_list.smoothScrollToPosition(schedule_list.getLastVisiblePosition() + 1);
                        }


                    }else if( (((currentPosition - 2 <= schedule_list.getFirstVisiblePosition()) && currentPosition > 0)
                            || (ev.getY() < layoutPos[1]) ) 
                            && schedule_list.getFirstVisiblePosition() > 0){

                        schedule_list.smoothScrollToPosition(schedule_list.getFirstVisiblePosition() - 1);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:

                if(adapter.DragDrop.dragStart){
                    schedule_list.setScrollEnable(true);

                    int[] layoutPos = new int[2];
                    adapter.DragDrop.ToastDisable();
                    adapter.DragDrop.dragStop();

                    schedule_list.getLocationInWindow(layoutPos);

                    int dragEndPosition = adapter.DragDrop.PointToPosition(schedule_list,0,(int)ev.getY()-layoutPos[1]);

                    // The reorder inserts the dragged item first and then removes its old copy, so
                    // the removal index is shifted by one when the insertion lands before it.
                    if(adapter.DragDrop.dragStartPosition != dragEndPosition){

                        switch (dragEndPosition){
                            case -2: // Last Item

                                // Appending leaves indices before the end unchanged, so the old
                                // copy is still at dragStartPosition.
                                schedule_info temp = adapter.m_list.get(adapter.DragDrop.dragStartPosition);

                                adapter.m_list.add(temp);
                                adapter.m_list.remove(adapter.DragDrop.dragStartPosition);

                                adapter.notifyDataSetChanged();
                                break;

                            case -1: // First Item
                                schedule_info temp2 = adapter.m_list.get(adapter.DragDrop.dragStartPosition);

                                // Check whether start position is Front or Behind.
                                // If front, ScrollOffset = 1.
                                // If behind, ScrollOffset = 0.
                                int scrollOffset = adapter.DragDrop.dragStartPosition > dragEndPosition ? 1 : 0; // Bool to int

                                adapter.m_list.add(0,temp2);
                                adapter.m_list.remove(adapter.DragDrop.dragStartPosition + scrollOffset);
                                adapter.notifyDataSetChanged();

                                break;

                            default:

                                schedule_info temp3 = adapter.m_list.get(adapter.DragDrop.dragStartPosition);

                                // Dragging down from 1 to 3: insert at 4 and remove 1, leaving
                                // [0,2,3,1,4]. Dragging up from 3 to 1: insert at 1 and remove 4,
                                // leaving [0,3,1,2,4].
                                int scrollOffset2 = adapter.DragDrop.dragStartPosition > dragEndPosition ? 1 : 0; // Bool to int

                                adapter.m_list.add(dragEndPosition + (1 - scrollOffset2),temp3);
                                adapter.m_list.remove(adapter.DragDrop.dragStartPosition + scrollOffset2);
                                adapter.notifyDataSetChanged();
                            break;
                        }

                        int ListSize = adapter.getCount();

                        // Saved again, every row gets a new _id, so the alarms armed under the old
                        // ones are disarmed first, as a delete does.
                        if(mService != null){
                            // Each row is saved with Status false while its in-memory status is
                            // restored, so the service refresh below disarms every alarm before
                            // the table is cleared.
                            for(int listCount=0; listCount<ListSize; listCount++){
                                boolean status = adapter.getItem(listCount).Status;
                                adapter.getItem(listCount).Status = false;
                                schedule_db_helper.SaveDB(this,listCount,adapter);
                                adapter.getItem(listCount).Status = status;
                            }
                            mService.ScheduleUpdateNow = true;
                            mService.ScheduleUpdate();
                        }

                        // The table is emptied and refilled in the new order; the second service
                        // refresh arms alarms again for the rows now on.
                        schedule_db_helper.deleteAll(this);

                        for(int listCount=0; listCount<ListSize; listCount++){
                            schedule_db_helper.SaveDB(this,listCount,adapter);
                        }

                        if(mService != null){
                            mService.ScheduleUpdateNow = true;
                            mService.ScheduleUpdate();
                        }
                    }

                    // Children start at the first visible row; none is there once the row scrolled out.
                    View delDrawingCache = schedule_list.getChildAt(adapter.DragDrop.dragStartPosition - schedule_list.getFirstVisiblePosition());
                    // Turns off the drawing cache on the dragged row's view when that row is still
                    // on screen.
                    if(delDrawingCache != null) delDrawingCache.setDrawingCacheEnabled(false);
                }
                break;
        }

        return super.dispatchTouchEvent(ev);
    }
}
