/*
 * Backs a list or spinner of named on/off entries: items live in m_list rather than ArrayAdapter's
 * own storage, and getView and getDropDownView both render through getCustomView. Each row shows
 * the entry's Name and a radio button that mirrors its Status, and tapping the row or the button
 * flips Status and redraws the list.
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

public class schedule_edit_adapter extends ArrayAdapter {
	/**
	 * Sole backing store: getCount, getItem and row binding all read it, so a position indexes
	 * straight into it.
	 */
	public ArrayList<schedule_edit_info> m_list = null;
	private Handler mHandler = null;

	public schedule_edit_adapter(Context context, int textViewResourceId, Handler handler){
        super(context, textViewResourceId);
        m_list = new ArrayList<schedule_edit_info>();

        mHandler = handler;
    }

    /**
     * Appends without calling notifyDataSetChanged, so the view shows the item only after the next
     * notify or redraw.
     */
    public void add(schedule_edit_info info){
        m_list.add(info);
    }

    public void remove(int position){
    	m_list.remove(position);
    }

    @Override
    public void clear(){
    	m_list.clear();
    }

    @Override
    public int getCount(){
    	return m_list.size();
    }

    @Override
    public schedule_edit_info getItem(int position){
        return m_list.get(position);
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	return getCustomView(position, convertView, parent, false);
    }
    
    public View getDropDownView(final int position, View convertView, ViewGroup parent) {
    	return getCustomView(position, convertView, parent, true);
    }
    
    public View getCustomView(final int position, View convertView, ViewGroup parent, boolean is_spinner) {

    	View row = convertView;
    	Holder holder = null;
    	
    	// Only a fresh row is inflated and has its views looked up; a recycled row reuses the
    	// Holder kept in its tag.
    	if(row == null){
            LayoutInflater mInflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = mInflater.inflate(R.layout.ringtone_item, parent, false);

            TextView tv = row.findViewById(R.id.textview_title);
            RadioButton rb = row.findViewById(R.id.radio_select);

            holder = new Holder();
            holder.rb = rb;
            holder.tv = tv;

            row.setTag(holder);
        }
        else{
            holder = (Holder) row.getTag();
        } // end if~else

    	// Clicking the row or its radio button toggles the item's selection
    	row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnSelectItem(position);
            }
        });
    	if(holder.rb != null) {
    		holder.rb.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                OnSelectItem(position);
	            }
	        });
    	}

        holder.tv.setText(m_list.get(position).Name);
        // Setting the check state on every bind keeps a recycled row from showing the previous
        // item's state.
        holder.rb.setChecked(m_list.get(position).Status);

        return row;
    }

    /**
     * For example, an item with Status false becomes true, and notifyDataSetChanged rebinds the
     * rows so its radio button shows checked.
     */
    private void OnSelectItem(int position) {
        m_list.get(position).Status = !m_list.get(position).Status;

        notifyDataSetChanged();
    }

    private class Holder {
        RadioButton rb = null;
        TextView tv = null;
    }
}
