/*
 * An activity that creates or edits one schedule: a time, a set of weekdays and a chosen subset of
 * locations from a list the caller passes in. onCreate reads the location list and a matching ID
 * array from the launching Intent. A non-null Title extra means editing, and the saved hour,
 * minute, weekdays and items are restored; without it the screen starts at the current time with
 * no location checked. The adapter gets one row per location, in the same order as
 * parent_list_IDs, so SetResult can map a checked row's index back to its ID. The add button asks
 * for a title only when creating, then SetResult hands the choices back and finishes; cancel
 * returns -1.
 */
package valnero.locationalarm;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class Schedule_edit extends AppCompatActivity {
    private ListView location_list = null;
    private schedule_edit_adapter adapter = null;
    private ArrayList<AppInfo> parent_list = null;
    /**
     * Parallel to parent_list: entry i is the ID of location i, and both loops in this class index
     * the two arrays together.
     */
    private String[] parent_list_IDs = null;
    private GregorianCalendar mCalendar = null;
    private TimePicker mTime = null;
    private ToggleButton[] week_sel = null;
    /**
     * Null means a new schedule is being added; otherwise it is the name of the schedule being
     * edited and is returned unchanged.
     */
    private String Title = null;

    private TextView TitleBar = null;
    private ImageButton foldButton = null;
    /**
     * Starts true because the picker is shown at first; each fold click flips it.
     */
    private boolean TimePickerShow = true;
    /**
     * Handed to the adapter; its handleMessage has no cases, so every message it gets is ignored.
     */
    private Handler MainHandler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.schedule_edit);
        location_list = findViewById(R.id.list_location);
        adapter = new schedule_edit_adapter(Schedule_edit.this, R.layout.custom_item, MainHandler);
        mCalendar = new GregorianCalendar();
        mTime = findViewById(R.id.tp_time);

        // Index 0 is Sunday through 6 Saturday, the same order used for the Week boolean arrays
        // read in onCreate and written by SetResult.
        week_sel = new ToggleButton[7];
        week_sel[0] = findViewById(R.id.toggle_sun);
        week_sel[1] = findViewById(R.id.toggle_Mon);
        week_sel[2] = findViewById(R.id.toggle_Tue);
        week_sel[3] = findViewById(R.id.toggle_Wed);
        week_sel[4] = findViewById(R.id.toggle_Thu);
        week_sel[5] = findViewById(R.id.toggle_Fri);
        week_sel[6] = findViewById(R.id.toggle_Sat);

        TitleBar = findViewById(R.id.text_scheduleEditTitle);
        foldButton = findViewById(R.id.btn_fold);

        Intent getIntent = getIntent();
        // ItemList is read in both modes, so the caller must always supply it; getExtras() returns
        // null when the Intent has no extras.
        parent_list = (ArrayList<AppInfo>) getIntent.getExtras().get("ItemList");
        parent_list_IDs = getIntent.getStringArrayExtra("ItemListIDs");
        Title = getIntent.getStringExtra("Title");
        if(Title != null) {
            TitleBar.setText(getResources().getString(R.string.schedule_activity) + " " + getResources().getString(R.string.edit) + " - " + Title);
            int ItemCount = -1;
            int hour   = -1;
            int Minute = -1;
            boolean[] week;
            String[] Item = getIntent.getStringArrayExtra("Item");

            ItemCount = getIntent.getIntExtra("ItemCount", -1);
            hour   = getIntent.getIntExtra("Hour", -1);
            Minute = getIntent.getIntExtra("Minute",-1);

            // -1 is the getIntExtra default for a missing value, and in that case the picker keeps
            // its own starting time.
            if(hour != -1){mTime.setCurrentHour(hour);}
            if(Minute != -1){mTime.setCurrentMinute(Minute);}

            // In edit mode the Week extra must be present with at least seven entries, as the loop
            // reads indices 0 to 6.
            week = getIntent.getBooleanArrayExtra("Week");
            for (int i = 0; i < 7; i++)
            {week_sel[i].setChecked(week[i]);}

            // If ItemCount or Item is missing while editing, no rows are added and the location
            // list stays empty.
            if(ItemCount != -1 && Item != null)
            {
                for(int i=0; i<parent_list.size(); i++)
                {
                    int j;
                    // A location is checked when any of the first ItemCount saved entries equals
                    // its ID or, failing that, its name. Example: IDs {"a","b"}, names
                    // {"Home","Work"}, Item {"Work"}, ItemCount 1: row 0 finishes the loop with j
                    // = 1 and is added unchecked; row 1 matches by name, breaks at j = 0 and is
                    // added checked.
                    for(j=0; j<ItemCount; j++)
                    {
                        if(parent_list_IDs[i].equals(Item[j]))
                        {adapter.add(new schedule_edit_info(parent_list.get(i).Name, true));break;}
                        else
                        {
                            if(parent_list.get(i).Name.equals(Item[j]))
                            {adapter.add(new schedule_edit_info(parent_list.get(i).Name, true));break;}
                        }
                    }
                    // j reaches ItemCount only when the inner loop ran to the end without a match
                    // and so without a break.
                    if(j == ItemCount)
                    {adapter.add(new schedule_edit_info(parent_list.get(i).Name, false));}
                }
            }
        }else{
            TitleBar.setText(getResources().getString(R.string.schedule_activity) + " " + getResources().getString(R.string.add));
            // Add mode starts the picker at the current hour and minute taken from mCalendar.
            mTime.setCurrentHour(mCalendar.get(Calendar.HOUR_OF_DAY));
            mTime.setCurrentMinute(mCalendar.get(Calendar.MINUTE));
            for(int i=0; i<parent_list.size(); i++)
            {adapter.add(new schedule_edit_info(parent_list.get(i).Name, false));}
        }
        location_list.setAdapter(adapter);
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
     * Receives clicks for the add, cancel and fold views, told apart by view ID.
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_add:
                String title = Title;
                // A new schedule needs a name first; an empty entry shows a warning and returns
                // nothing, so the activity stays open.
                if(title == null)
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(Schedule_edit.this);
                    builder.setTitle(R.string.schedule_activity);
                    final EditText input = new EditText(Schedule_edit.this);
                    builder.setView(input);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(input.getText().toString().equals("")) {
                                Toast.makeText(getApplicationContext(), R.string.map_title_warning, Toast.LENGTH_SHORT).show();
                            } else {
                                MainActivity.AnalyticsEvent(getApplicationContext(), "Schedule", "Schedule Add");
                                SetResult(input.getText().toString());
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setMessage(R.string.schedule_item_msg);
                    builder.show();
                } else {
                    // When editing, the existing title is sent back as is.
                    SetResult(title);
                }
                break;
            case R.id.cancel:
                // -1 marks a cancel; SetResult's result code is a count of selections, at least 0,
                // so the two cannot be confused.
                setResult(-1, new Intent());
                finish();
                break;
            case R.id.btn_fold:
                // The picker is hidden with GONE so the location list can use its space, and the
                // arrow image is switched to show which way the next click folds.
                if(TimePickerShow) {
                    foldButton.setImageDrawable(getResources().getDrawable(android.R.drawable.arrow_down_float));
                    mTime.setVisibility(View.GONE);
                } else {
                    foldButton.setImageDrawable(getResources().getDrawable(android.R.drawable.arrow_up_float));
                    mTime.setVisibility(View.VISIBLE);
                }
                TimePickerShow = !TimePickerShow;
                break;
            default:break;
        }
    }
    /**
     * Returns the schedule to the caller and finishes. Checked rows are packed into Temp in list
     * order, then copied into an array of exactly that length. Example: four rows with rows 1 and
     * 3 checked give Temp[0] = IDs[1], Temp[1] = IDs[3], j = 2, a two-element Item and result code
     * 2.
     */
    private void SetResult(String title)
    {
        String[] Temp = new String[adapter.getCount()];
        String[] Item;
        mTime.clearFocus();

        int j = 0;
        for(int i=0; i<adapter.getCount(); i++)
        {
            if(adapter.getItem(i).Status)
            {
                // Relies on the adapter rows being in parent_list_IDs order, which onCreate keeps
                // by adding one row per parent_list entry in turn.
                Temp[j] = parent_list_IDs[i];
                j++;
            }
        }
        Item = new String[j];
        for(int i=0; i<j;i++)
        {Item[i] = Temp[i];}

        // Built fresh from the toggles in Sunday-to-Saturday order, matching the Week array
        // onCreate reads.
        boolean[] week = {false,false,false,false,false,false,false};
        for(int i=0; i<7; i++)
        {if(week_sel[i].isChecked()) {week[i] = true;}}

        Intent Result = new Intent();
        Result.putExtra("Title", title);
        Result.putExtra("Hour", mTime.getCurrentHour());
        Result.putExtra("Minute", mTime.getCurrentMinute());
        Result.putExtra("Week", week);
        Result.putExtra("Item", Item);
        // the result code carries the number of selected locations
        setResult(j, Result);
        finish();
    }
    /**
     * Static, so the handler keeps only the explicit activity reference it is given; its
     * handleMessage switch has no cases.
     */
    private static class MyHandler extends Handler {
        private final Schedule_edit selfClass;

        public MyHandler(Schedule_edit activity) {
            this.selfClass = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    }
}
