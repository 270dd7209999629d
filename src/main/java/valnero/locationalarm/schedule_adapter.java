/*
 * Backs the list of schedules, kept in m_list as schedule_info entries. Each row uses the same
 * custom_item layout as the location list, with the distance text hidden. Switch toggles and the
 * long-click dialog's edit, delete and rename choices become messages to the Handler from the
 * constructor, using Schedule_Main's codes with the row position in arg1. Rows are registered with
 * ListDragDrop through their drag button. add, remove and clear change m_list without calling
 * notifyDataSetChanged.
 */
package valnero.locationalarm;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

public class schedule_adapter extends ArrayAdapter {
    /**
     * Created in both constructors; each bound row is handed to it together with its drag button.
     */
    public  ListDragDrop    DragDrop = null;
    public  ArrayList<schedule_info> m_list =  new ArrayList<schedule_info>();

    /**
     * Caches a row's widgets in the view tag so a recycled row skips findViewById.
     */
    private class Holder{
        Switch sw;
        TextView tv;
        TextView dist;
        TextView switchText;
        ImageButton ibtn;
    }

    /**
     * Set only by the constructor that takes a Handler; every row listener sends to it.
     */
    private Handler mHandler;

    public schedule_adapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        DragDrop  = new ListDragDrop();
    }

    public schedule_adapter(Context context, int textViewResourceId,Handler Res) {
        super(context, textViewResourceId);

        mHandler = Res;
        DragDrop  = new ListDragDrop();
    }

    public void clear(){
        m_list.clear();
    }
    /**
     * Count, item and id read m_list, not ArrayAdapter's own storage, and an item's id is its
     * position.
     */
    public int getCount() { return m_list.size();}
    public schedule_info getItem(int position){  return m_list.get(position);   }
    public long getItemId(int position){   return position;  }

    public View getView(final int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    /**
     * Serves both list and drop-down rows. Listeners are set again on every bind because they
     * capture position, which differs when a recycled view is reused.
     */
    public View getCustomView(final int position, View view, ViewGroup group , boolean isBase) {
        Switch onOffSwitch = null;
        TextView distance = null;
        TextView text = null;
        TextView switch_text = null;
        ImageButton ibtn = null;
        final View convertView = view;
        final ViewGroup listView = group;
        final Context context = group.getContext();

        // A new view is inflated without attaching it so the ListView can add it; a recycled view
        // gives back its widgets from the Holder tag.
        if(convertView == null) {
            final LayoutInflater inflator = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.custom_item, listView, false);

            onOffSwitch = view.findViewById(R.id.switch1);
            text = view.findViewById(R.id.text);
            distance = view.findViewById(R.id.dist);
            switch_text = view.findViewById(R.id.text_switch_text);
            ibtn = view.findViewById(R.id.ibtn_drag);
            Holder holder = new Holder();    // 위젯 저장용 홀더 객체 생성
            holder.sw = onOffSwitch;
            holder.tv = text;  // 위젯 저장
            holder.dist = distance;
            holder.switchText = switch_text;
            holder.ibtn = ibtn;
            view.setTag(holder);             // 뷰에 홀더 객체 설정
        } else {
            Holder holder = (Holder)convertView.getTag();   // 뷰 객체에 저장된 홀더 객체 사용
            onOffSwitch = holder.sw;
            text = holder.tv;
            distance = holder.dist;
            switch_text = holder.switchText;
            ibtn = holder.ibtn;
        }

        // custom_item has a distance field that schedules do not use; it is hidden on every bind,
        // so recycled rows hide it too.
        distance.setVisibility(View.GONE);

        final TextView finalSwitch_text = switch_text;
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onOffSwitch.setChecked below fires this listener during every bind. The Status
                // comparison sends the toggle only when the state really changes.
                if (m_list.get(position).Status != isChecked) {
                    m_list.get(position).Status = isChecked;

                    Message message = mHandler.obtainMessage(Schedule_Main.MSG_SWITCH_CHANGE, position, 0);
                    mHandler.sendMessage(message);
                }

                // The label follows the switch on every call, including the call that setChecked
                // triggers during bind.
                if (isChecked) {
                    finalSwitch_text.setText("On");
                } else {
                    finalSwitch_text.setText("Off");
                }
            }
        });

        final Switch finalSwitch = onOffSwitch;
        // Tapping the label flips the switch. The listener above then sends MSG_SWITCH_CHANGE only
        // when Status differs.
        switch_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(finalSwitch_text.getText().equals("On")) {
                    finalSwitch.setChecked(false);
                    finalSwitch_text.setText("Off");
                }
                else{
                    finalSwitch.setChecked(true);
                    finalSwitch_text.setText("On");
                }
            }
        });

        // Registers this row's view and drag button with ListDragDrop for the current position.
        DragDrop.DragEventListenerOnAdapter(context, view, listView, ibtn, position);

        // Edit, delete and rename each send Schedule_Main's message with arg1 set to the position.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            // Called when the user long-clicks on someView
            public boolean onLongClick(View view) {

                Switch tmp = view.findViewById(R.id.switch1);
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The dialog's title comes from the switch's text, and its body comes from the
                // schedule's Name.
                builder.setTitle(tmp.getText());
                builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = mHandler.obtainMessage(Schedule_Main.MSG_MODIFY, position, 0);
                        mHandler.sendMessage(message);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = mHandler.obtainMessage(Schedule_Main.MSG_DELETE, position, 0);
                        mHandler.sendMessage(message);
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.schedule_name_edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = mHandler.obtainMessage(Schedule_Main.MSG_NAME_MODIFY, position, 0);
                        mHandler.sendMessage(message);
                        dialog.dismiss();
                    }
                });

                builder.setMessage(m_list.get(position).Name);
                builder.show();
                return true;
            }
        });

        // A short click only shows a hint to long-click for editing.
        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Toast.makeText(context,R.string.longclick_edit_msg,Toast.LENGTH_SHORT).show();
            }
        });

        text.setText(m_list.get(position).Name);

        // setChecked here fires the listener above; since Status already matches, only the On/Off
        // label changes. The name text's selected state follows Status.
        onOffSwitch.setChecked(m_list.get(position).Status);
        text.setSelected(m_list.get(position).Status);

        return view;
    }

    /**
     * Appends without redrawing; the index overload inserts at a position and shifts later rows up
     * by one.
     */
    public void add(schedule_info object) {
        m_list.add(object);
    }
    public void add(int index, schedule_info object) {
        m_list.add(index, object);
    }
    public void remove(int index) {
        m_list.remove(index);
    }
}
