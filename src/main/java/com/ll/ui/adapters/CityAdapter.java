/*
 * Array adapter for a list of cities that shows each city's name and, above the first city of each
 * sort-key group, that group's sort key as a header. getView takes the row's section from
 * getSectionForPosition as the first character of its sort key, and shows the header only when
 * getPositionForSection returns this same row. Both methods read the cities list that is also
 * passed to the super constructor. A click passes the city's name to an optional
 * OnCitySelectedListener.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ll.R;
import com.ll.storage.City3Storage.City3.City;
import com.ll.ui.views.OnCitySelectedListener;
import com.ll.utils.pinyin.CharacterParser;

import java.util.List;

public class CityAdapter extends ArrayAdapter<City> implements AdapterView.OnItemClickListener
{
    private List<City> cities;
    private OnCitySelectedListener listener;

    public CityAdapter(Context context, List<City> cities)
    {
        super(context, 0, cities);
        this.cities = cities;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        City city = getItem(position);
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.listview_item_city, parent, false);


            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.city.setText(city.name);
        int section = getSectionForPosition(position);

        // Example: with sort keys "A", "A", "B", row 1 has section 'A', whose first position is 0,
        // so its header is hidden; row 2 is the first 'B' and shows "B".
        if (position == getPositionForSection(section, 0))
        {
            holder.sortKey.setVisibility(View.VISIBLE);
            holder.sortKey.setText(city.getSortKey());
        } else
        {
            holder.sortKey.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The item is read through the clicked view's adapter, not from this adapter's own list.
        City city = (City) parent.getAdapter().getItem(position);
        if (listener != null)
            listener.onCitySelected(city.name);
    }

    public int getSectionForPosition(int position)
    {
        try
        {
            // The char is widened to its int code; a null city or a null sort key gives 0.
            return cities.get(position).getSortKey().charAt(0);
        } catch (NullPointerException e)
        {
            return 0;
        }
    }

    /**
     * Scans from the top and returns the first index whose uppercased sort-key initial equals
     * section, shifted by headViewsCount. Two special section values instead return headViewsCount
     * - 1 or - 2 unless the first row already matches. A result of -1 means no match or an empty
     * list.
     */
    public int getPositionForSection(int section, int headViewsCount)
    {
        for (int i = 0; i < getCount(); i++)
        {
            String sortStr = cities.get(i).getSortKey();
            char firstChar = sortStr.toUpperCase().charAt(0);
            if (firstChar == section)
            {
                return i + headViewsCount;
            } else if (section == 28909)
            {
                return headViewsCount - 1;
            } else if (section == 35)
            {
                return headViewsCount - 2;

            }
        }
        return -1;
    }

    /**
     * Same scan, but matches filter against the spelling that CharacterParser gives for each city
     * name; a filter containing "remen" or "#" returns headViewsCount - 1 or - 2 unless the first
     * city already matches.
     */
    public int getPrecisePosition(String filter,int headViewsCount){
        for (int i = 0; i < getCount(); i++)
        {
            String spell = CharacterParser.getInstance().getSpelling(cities.get(i).name);
            if(spell.contains(filter)){
                return i+headViewsCount;
            }else if(filter.contains("remen")){
                return headViewsCount-1;
            }else if (filter.contains("#")){
                return headViewsCount - 2;
            }
        }
        return -1;
    }

    public void setOnCitySelectedListener(OnCitySelectedListener listener)
    {
        this.listener = listener;
    }

    public static class ViewHolder
    {
        @InjectView(R.id.sortKey)
        public TextView sortKey;
        @InjectView(R.id.city)
        public TextView city;

        public ViewHolder(View view)
        {
            ButterKnife.inject(this, view);
        }
    }
}
