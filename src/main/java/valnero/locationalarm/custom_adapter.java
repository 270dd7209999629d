/*
 * Backs the list of saved locations. m_list holds each location's AppInfo, and m_addInfoList holds
 * that location's runtime extras (distance and a vibration flag) at the same index. Both add
 * overloads, remove, clear and sort change the two lists together so that the index pairs stay
 * matched. getCustomView binds a custom_item row and wires drag handling through ListDragDrop. It
 * also turns switch toggles and the long-click dialog's edit, delete and rename choices into
 * messages to the Handler from the constructor; each message uses a MyService code and carries the
 * row position in arg1.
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

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class custom_adapter extends ArrayAdapter {
    /**
     * Created in every constructor; getCustomView hands it each bound row together with the row's
     * drag button.
     */
    public  ListDragDrop    DragDrop = null;
    public  ArrayList<AppInfo> m_list =  new ArrayList<AppInfo>();
    public  ArrayList<AddInfo> m_addInfoList =  new ArrayList<AddInfo>();
    ALPHA_COMPARATOR _comparator;

    /**
     * Orders AppInfo by Name with the default locale's Collator, so names compare by that locale's
     * rules rather than by raw char codes.
     */
    public static class ALPHA_COMPARATOR implements Comparator<AppInfo> {
        private final Collator sCollator = Collator.getInstance();

        private Context context;

        ALPHA_COMPARATOR(Context context)
        {
            this.context = context;
        }

        public int compare(AppInfo object1, AppInfo object2) {
            return sCollator.compare(object1.Name, object2.Name);
        }
    }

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
     * Set only by the three-argument constructor; the switch and dialog listeners send their
     * messages to it.
     */
    private Handler mHandler;

    public custom_adapter(Context context, int layout_id, String[] strings) {
        super(context, layout_id, strings);
        _comparator = new ALPHA_COMPARATOR(context);
        DragDrop  = new ListDragDrop();
    }

    public custom_adapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
        _comparator = new ALPHA_COMPARATOR(context);
        DragDrop  = new ListDragDrop();
    }

    public custom_adapter(Context context, int textViewResourceId,Handler Res) {
        super(context, textViewResourceId);
        _comparator = new ALPHA_COMPARATOR(context);
        mHandler = Res;
        DragDrop  = new ListDragDrop();
    }

    /**
     * Calls Destroy on each AppInfo, empties m_list and then sets m_list and _comparator to null.
     * Methods that read m_list therefore cannot follow it, so this must be the adapter's last
     * call.
     */
    public void Destroy(){
        int count = m_list.size();
        int i;

        for(i = 0; i < count; i++)
        {
            m_list.get(i).Destroy();
        }
        m_list.clear();
        m_list = null;
        _comparator = null;
    }

    /**
     * Replaces the given adapter's rows with this adapter's rows. The AppInfo and AddInfo objects
     * are shared, not cloned, so a change made through either adapter shows in both.
     */
    public void Duplicate(custom_adapter adapter){
        int count = m_list.size();
        adapter.m_list.clear();
        adapter.m_addInfoList.clear();

        for(int i = 0 ; i<count; i++){
            adapter.add(m_list.get(i), m_addInfoList.get(i));
        }
    }

    /**
     * Empties both parallel lists in place of ArrayAdapter's storage; it does not call
     * notifyDataSetChanged.
     */
    public void clear(){
        m_list.clear();
        m_addInfoList.clear();
    }
    /**
     * Count, item and id all come from m_list, not from ArrayAdapter's own storage, and an item's
     * id is simply its position.
     */
    public int getCount() { return m_list.size();}
    public Object getItem(int position){  return m_list.get(position);   }
    public long getItemId(int position){   return position;  }

    public View getView(final int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    /**
     * Used for both list and drop-down rows. Listeners are set again on every bind because they
     * capture position, which changes when a recycled view is reused for another row.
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

        // A new view is inflated with attachToRoot false so the ListView can add it itself; a
        // recycled view supplies its widgets from the Holder tag.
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

        DragDrop.DragEventListenerOnAdapter(context, view, listView, ibtn, position);

        final TextView finalSwitch_text = switch_text;
        onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // onOffSwitch.setChecked below fires this listener during every bind. The Status
                // comparison means only a real change sends a message and resets the distances.
                if (m_list.get(position).Status != isChecked) {
                    m_list.get(position).Status = isChecked;

                    // The toggle message carries the position in arg1. The row's
                    // distances become -1, which shows as blank, and vibrationDone is set to true.
                    Message message = mHandler.obtainMessage(MyService.HANDLER_MSG_LOCATION_SWITCH_CHANGE, position, 0);
                    mHandler.sendMessage(message);

                    m_addInfoList.get(position).distant = -1;
                    m_addInfoList.get(position).real_distant = -1;
                    m_addInfoList.get(position).vibrationDone = true;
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
        // Tapping the label flips the switch. setChecked then runs the listener above, which sends
        // the toggle message only when Status differs.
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


        // A long click opens a dialog. Edit, delete and rename each send their message with arg1
        // set to the position.
        view.setOnLongClickListener(new View.OnLongClickListener() {
            // Called when the user long-clicks on someView
            public boolean onLongClick(View view) {

                Switch tmp = view.findViewById(R.id.switch1);
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                // The dialog's title is the switch's own text, and its body is the location's
                // Name.
                builder.setTitle(tmp.getText());
                builder.setPositiveButton(R.string.edit, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = mHandler.obtainMessage(MyService.HANDLER_MSG_LOCATION_MODIFY, position, 0);
                        mHandler.sendMessage(message);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = mHandler.obtainMessage(MyService.HANDLER_MSG_LOCATION_DELETE, position, 0);
                        mHandler.sendMessage(message);
                        dialog.dismiss();
                    }
                });
                builder.setNeutralButton(R.string.editName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = mHandler.obtainMessage(MyService.HANDLER_MSG_LOCATION_NAME_EDIT, position, 0);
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

        float real_distant = m_addInfoList.get(position).real_distant;
        String distance_string;

        // -1 prints a blank. 1000 m or more is shown in kilometres with one decimal in the default
        // locale, e.g. 2500 becomes "2.5Km". Smaller values are cut to whole metres, e.g. 512.8
        // becomes "512m".
        if(real_distant == -1) {
            distance_string = " ";
        }
        else if(real_distant >= 1000) {
            real_distant /= 1000;
            distance_string = String.format("%.1fKm",real_distant);
        }
        else {
            distance_string = String.format("%dm", (int)real_distant);
        }

        distance.setText(distance_string);

        // The switch is bound last, so the listener set above fires; since Status already matches,
        // only the On/Off label changes. The two texts' selected state follows Status.
        onOffSwitch.setChecked(m_list.get(position).Status);
        text.setSelected(m_list.get(position).Status);
        distance.setSelected(m_list.get(position).Status);

        return view;
    }

    @Override
    public void sort(Comparator comparator) {
        // Each row's extras follow it to its new index.
        ArrayList<AppInfo> before = new ArrayList<AppInfo>(m_list);
        ArrayList<AddInfo> addInfos = new ArrayList<AddInfo>(m_addInfoList);
        Collections.sort(m_list, comparator);
        for(int i = 0; i < m_list.size(); i++)
            m_addInfoList.set(i, addInfos.get(before.indexOf(m_list.get(i))));
    }

    /**
     * Appends an entry and its extras as a pair; the index overload inserts both at the same
     * position, and remove drops both.
     */
    public void add(AppInfo object , AddInfo addinfo) {
        m_list.add(object);
        m_addInfoList.add(addinfo);
    }

    public void add(int index, AppInfo object, AddInfo addinfo){
        m_list.add(index, object);
        m_addInfoList.add(index, addinfo);
    }

    public void remove(int index){
        m_list.remove(index);
        m_addInfoList.remove(index);
    }

}
