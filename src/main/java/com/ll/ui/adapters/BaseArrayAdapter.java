/*
 * Generic list adapter that keeps items in display order in dataList and indexes them by their _id
 * string in dataSetIds, so an item whose id is already present replaces the old one in place
 * instead of being added twice. The bulk operations refill, appendAll and appendAllReversely turn
 * enableNotify off while they add. The overridden notifyDataSetChanged therefore drops the
 * per-item notifications, and each bulk call sends a single notification at the end. Subclasses
 * supply rows by overriding newView, which runs only when no recycled view exists, and bindView,
 * which runs on every getView. Subclasses can look up row children through findView, which caches
 * them as tags on the row.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.soldavio.model.BaseModule;
import com.soldavio.widget.DataUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class BaseArrayAdapter<T extends BaseModule> extends BaseAdapter
{

    /**
     * Invariant: every item in this list is the value stored under its id in dataSetIds, so the
     * two collections must always be changed together.
     */
    protected ArrayList<T> dataList = new ArrayList<T>();
    protected HashMap<String, T> dataSetIds = new HashMap<String, T>();
    /**
     * While false, notifyDataSetChanged does nothing; this field is package-visible and can also
     * be set through setNotifyOnChange.
     */
    boolean enableNotify = true;
    private final LayoutInflater inflater;
    private Context context;

    public BaseArrayAdapter(Context context)
    {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The notification from clear is suppressed as well, so observers see one change after all
     * items are in; null entries in data are skipped by add.
     */
    public void refill(T... data)
    {
        enableNotify = false;
        clear();
        for (T t : data)
            add(t);
        enableNotify = true;
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position)
    {
        T item = dataList.get(position);
        String id = item == null ? null : item._id;
        return DataUtils.mapStringIdtoLong(id);
    }

    public void remove(T t){
    	if(t != null){
    		String id = t._id;
	    	if(dataSetIds.containsKey(id)){
	    		dataList.remove(t);
	    		dataSetIds.remove(id);
	    	}
	    	notifyDataSetChanged();
    	}
    }
    private void add(T t)
    {
        if (t != null)
        {
            String id = t._id;
            // Items without an id all share the key "", so each later id-less item replaces the
            // earlier one: adding A with a null id and then B with id "" leaves only B, at A's old
            // position.
            if (StringUtils.isEmpty(id))
                id = "";
            if (!dataSetIds.containsKey(id))
            {
                dataList.add(t);
            } else
            {
                T old = dataSetIds.get(id);
                // indexOf matches through equals, and set keeps that index, so an updated item
                // does not move in the list.
                int oldIndex = dataList.indexOf(old);
                dataList.set(oldIndex, t);
            }
            dataSetIds.put(id, t);
            notifyDataSetChanged();
        }
    }
    
    /**
     * Items with a null or empty id are not added here at all, and new ids go to index 0, so
     * appendAllReversely(a, b) shows b above a.
     */
    private void addAtTop(T t)
    {
        String id = t._id;
        if (!StringUtils.isEmpty(id)){
            if (!dataSetIds.containsKey(id))
            {
                dataList.add(0,t);
            } else
            {
                T old = dataSetIds.get(id);
                int oldIndex = dataList.indexOf(old);
                dataList.set(oldIndex, t);
            }
            dataSetIds.put(id, t);
            notifyDataSetChanged();
        }
    }

    public void appendAll(T... data)
    {
        enableNotify = false;
        for (T t : data)
            add(t);
        enableNotify = true;
        notifyDataSetChanged();
    }

    public void appendAllReversely(T... data)
    {
        enableNotify = false;
        for (T t : data)
            addAtTop(t);
        enableNotify = true;
        notifyDataSetChanged();
    }

    public void clear()
    {
        dataList.clear();
        dataSetIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Empties both collections like clear but sends no notification, so observers see nothing
     * until the next notifyDataSetChanged.
     */
    public void clearList()
    {
        dataList.clear();
        dataSetIds.clear();
    }

    @Override
    public void notifyDataSetChanged()
    {
        if (enableNotify)
            super.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return dataList.size();
    }

    @Override
    public T getItem(int position)
    {
        return dataList.get(position);
    }

    /**
     * newView runs only for a null convertView, while bindView runs every time, so recycled rows
     * are refilled with the current item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View result = convertView;
        if (result == null)
        {
            result = newView(inflater, position, getItem(position), parent);
        }
        bindView(position, getItem(position), result);
        return result;
    }

    public LayoutInflater getLayoutInflater()
    {
        return inflater;
    }

    protected void bindView(int position, T item, View view)
    {
    }

    protected View newView(LayoutInflater inflater, int position, T item, ViewGroup parent)
    {
        return parent;
    }

    public Context getContext()
    {
        return context;
    }

    public void setNotifyOnChange(boolean enabled)
    {
        enableNotify = enabled;
    }

    /**
     * Looks first in the tag stored under id; on a miss it calls findViewById and stores the
     * result as that tag, so later binds of a recycled row skip the tree search. A null result is
     * stored too and is searched again next time. The id must be a resource id, because
     * View.setTag(int, Object) rejects other keys.
     */
    protected <T extends View> T findView(View rootView, int id)
    {
        if (rootView == null)
            return null;
        Object tag = rootView.getTag(id);
        View result = null;
        if (tag instanceof View)
            result = (View) tag;
        if (result == null)
        {
            result = rootView.findViewById(id);
            rootView.setTag(id, result);
        }
        return (T) result;
    }
}
