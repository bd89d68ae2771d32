/*
 * Builds a menu-style list from a caller-supplied list of header and entry items.
 * SimpleSectionItem reports isSection true and SimpleEntryItem false, and getSectionView and
 * getEntryView cast the item at their position to those types, so each position must hold the
 * matching kind. Entry buttons carry their item as tag and send clicks to onClick, which asks the
 * item to start its activity.
 */
package com.ll.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ll.R;
import com.soldavio.widget.BaseSectionAdapter;

import java.util.List;

public class SimpleSectionAdapter extends BaseSectionAdapter implements View.OnClickListener {

    /**
     * Header row holding only a title, shown in the section layout's text view.
     */
    public static class SimpleSectionItem implements SectionAware {

        public final String title;

        public SimpleSectionItem(String title) {
            this.title = title;
        }

        @Override
        public boolean isSection() {
            return true;
        }
    }

    /**
     * Clickable entry with an optional left icon resource, where 0 means none, and an optional
     * activity class; the shorter constructors default the missing one to 0 or null.
     */
    public static class SimpleEntryItem implements SectionAware {

        public final int iconRes;

        public final String name;

        public final Class clazz;

        public SimpleEntryItem(int iconRes, String name) {
            this(iconRes, name, null);
        }

        public SimpleEntryItem(String name, Class clazz) {
            this(0, name, clazz);
        }

        public SimpleEntryItem(String name) {
            this(0, name, null);
        }

        public SimpleEntryItem(int iconRes, String name, Class clazz) {
            this.iconRes = iconRes;
            this.name = name;
            this.clazz = clazz;
        }

        @Override
        public boolean isSection() {
            return false;
        }

        /**
         * A null clazz makes the entry do nothing on click; otherwise an explicit intent for that
         * class is started from the given context.
         */
        public void action(Context context) {
            if (clazz != null) {
                Intent intent = new Intent(context, clazz);
                context.startActivity(intent);
            }
        }
    }

    private final Context context;

    private final List<SectionAware> list;

    public SimpleSectionAdapter(Context context, List<SectionAware> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    protected View getSectionView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        // A fresh view is inflated every time and convertView is ignored, so a header never reuses
        // an entry's layout or the reverse.
        convertView = mInflater.inflate(R.layout.com_list_section, parent, false);

        SimpleSectionItem item = (SimpleSectionItem) getItem(position);
        TextView tv = (TextView) convertView.findViewById(R.id.textViewMobile);
        tv.setText(item.title);
        return convertView;
    }

    @Override
    protected View getEntryView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        convertView = mInflater.inflate(R.layout.com_list_entry, parent, false);

        SimpleEntryItem item = (SimpleEntryItem) getItem(position);
        Button button = (Button) convertView.findViewById(R.id.button);
        // Left drawable is the entry's icon and right is the arrow; iconRes 0 leaves the left side
        // empty.
        button.setCompoundDrawablesWithIntrinsicBounds(item.iconRes, 0, R.drawable.arrow_right, 0);
        button.setText(item.name);
        button.setTag(item);
        button.setOnClickListener(this);
        return convertView;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change whenever the list is edited.
        return position;
    }

    @Override
    public void onClick(View v) {
        // Only entry buttons register this listener, and getEntryView tags each with its
        // SimpleEntryItem, so the cast holds.
        SimpleEntryItem item = (SimpleEntryItem) v.getTag();
        item.action(getContext());
    }

    Context getContext() {
        return context;
    }

}
