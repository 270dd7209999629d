/*
 * Supplies the rows of the ringtone list. title holds the display names, and SelectionTitle
 * records which name shows its radio button checked. Clicking a row or its radio button sets
 * SelectionTitle, sends an empty message whose what is the row position to the Handler from the
 * constructor, and redraws the list. The selection is matched by title text, so ringtones with
 * equal titles all show as checked.
 */
package valnero.locationalarm;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class ringtone_adapter extends ArrayAdapter {

    private Handler mHandler;
    /**
     * Backs getCount and getItem in place of ArrayAdapter's own storage.
     */
    public  ArrayList<String> title =  null;
    private String  SelectionTitle = null;

    private class Holder{
        TextView tv;  // 객체 저장용 클래스 사용
        RadioButton rb;
    }

    public void add(String str)
    {
        title.add(str);
    }

    public void remove(int index)
    {
        title.remove(index);
    }

    public void clear()
    {
        title.clear();
    }

    public int getCount() { return title.size();}
    public String getItem(int position){  return title.get(position);   }
    public long getItemId(int position){   return position;  }

    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    public ringtone_adapter(Context context, int textViewResourceId, Handler Res) {
        super(context, textViewResourceId);
        title = new ArrayList<String>();
        mHandler = Res;
    }

    public View getCustomView(final int position, View view, ViewGroup group , boolean isBase) {
        TextView tv = null;
        RadioButton rb = null;
        final View convertView = view;
        final ViewGroup listView = group;
        final Context context = group.getContext();

        if ( convertView == null ) {
            final LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.ringtone_item, listView,false);

            tv = view.findViewById(R.id.textview_title);
            rb = view.findViewById(R.id.radio_select);
            Holder holder = new Holder();    // 위젯 저장용 홀더 객체 생성
            holder.tv = tv;  // 위젯 저장
            holder.rb = rb;
            view.setTag(holder);             // 뷰에 홀더 객체 설정

        } else {
            Holder holder = (Holder)convertView.getTag();   // 뷰 객체에 저장된 홀더 객체 사용
            tv = holder.tv;
            rb = holder.rb;
        }

        // Both listeners are set again on each bind so they hold this row's current position, not
        // the one a recycled view had before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSelectItemChange(position);
            }
        });

        // The radio button is optional; without one, only a click on the row selects it.
        if(rb != null)
        {
           rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectItemChange(position);
                }
            });
        }
        tv.setText(title.get(position));

        // While SelectionTitle is null, the radio buttons are left as they are.
        if(rb != null && SelectionTitle != null) {
            if (SelectionTitle.compareTo(title.get(position)) == 0) {
                rb.setChecked(true);
            } else {
                rb.setChecked(false);
            }
        }

        return view;
    }

    /**
     * Marks the preselected row without sending a message, so opening the screen does not start a
     * preview. The caller redraws the list with notifyDataSetChanged.
     */
    public void setInitSelection(int position)
    {
        SelectionTitle = title.get(position);
    }

    /**
     * The handler gets the position as msg.what. notifyDataSetChanged redraws every row, so only
     * the new title shows as checked.
     */
    public void setSelectItemChange(int position) {
        SelectionTitle = title.get(position);
        mHandler.sendEmptyMessage(position);
        notifyDataSetChanged();
    }
}
