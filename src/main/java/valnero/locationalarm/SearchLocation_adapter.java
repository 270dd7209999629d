/*
 * An adapter that shows search results, each a SearchLocationInfo, as rows with a name and an
 * address. It keeps the results in its own list, place, and overrides add, remove, clear, getCount
 * and getItem to use that list. None of these overrides notifies the list view, so callers must
 * call notifyDataSetChanged after changing the data. getView and getDropDownView both build rows
 * through getCustomView, which reuses recycled row views and their cached text views.
 */
package valnero.locationalarm;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class SearchLocation_adapter extends ArrayAdapter {

    /**
     * Public, so other code can read or change the results directly, bypassing add, remove and
     * clear.
     */
    public ArrayList<SearchLocationInfo> place = null;
    private String SelectionTitle = null;

    private Handler mHandler;

    public SearchLocation_adapter(Context context, int textViewResourceId, Handler mHandler) {
        super(context, textViewResourceId);
        place = new ArrayList<>();
        this.mHandler = mHandler;
    }

    public void add(SearchLocationInfo info) { place.add(info); }
    public void remove(int index)            { place.remove(index); }
    @Override
    public void clear()                      { place.clear(); }

    @Override
    public int getCount() {return this.place.size();}

    @Override
    public SearchLocationInfo getItem(int position) {return place.get(position);}

    /**
     * The position is used as the ID, so IDs shift whenever an earlier row is removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        return getCustomView(position, convertView, parent, true);
    }

    /**
     * The dropdown flag is passed but not read, so list rows and dropdown rows look the same.
     */
    public View getCustomView(final int position, View convertView, ViewGroup parent, boolean dropdown)
    {
        TextView name;
        TextView addr;

        Context context = parent.getContext();

        // A new row view is inflated only when no recycled one is given; its two text views are
        // cached in a Holder tag so reused rows skip findViewById.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.searchlocation_item, parent, false);

            name = convertView.findViewById(R.id.textview_Name);
            addr = convertView.findViewById(R.id.textview_addr);

            Holder holder = new Holder();
            holder.name  = name;
            holder.addr  = addr;

            convertView.setTag(holder);
        }
        else
        {
            Holder holder = (Holder) convertView.getTag();
            name  = holder.name;
            addr  = holder.addr;
        }
        // A position beyond the end of place is logged, and the row keeps whatever text it had
        // before.
        try {
            name.setText(place.get(position).Name);
            addr.setText(place.get(position).Addr);
        }catch (IndexOutOfBoundsException e){
            e.printStackTrace();
        }
        return (convertView);
    }
    /**
     * Caches a row's name and address views; stored as the row view's tag.
     */
    private class Holder {
        TextView name;
        TextView addr;
    }
}
