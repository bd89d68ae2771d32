/*
 * Fills a CityAdapter.ViewHolder's sortKey and city TextViews from source through the finder,
 * which also receives the field names for its messages; reset sets both fields back to null.
 */
package com.ll.ui.adapters;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.ll.R;

public class CityAdapter$ViewHolder$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final CityAdapter.ViewHolder target, Object source)
    {
        View view;
        view = finder.findRequiredView(source, R.id.sortKey, "field 'sortKey'");
        target.sortKey = (TextView) view;
        view = finder.findRequiredView(source, R.id.city, "field 'city'");
        target.city = (TextView) view;
    }

    public static void reset(CityAdapter.ViewHolder target)
    {
        target.sortKey = null;
        target.city = null;
    }
}
