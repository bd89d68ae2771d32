/*
 * Binds activity entries to ad-style list rows showing a banner image and title.
 */
package com.ll.ui.tab.discover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ll.R;
import com.ll.ui.adapters.BaseArrayAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.soldavio.response.DiscoverResponse;

public class AdAdapter extends BaseArrayAdapter<DiscoverResponse.InnerActivity>{
    public AdAdapter(Context context) {
        super(context);
    }

    @Override
    protected View newView(LayoutInflater inflater, int position, DiscoverResponse.InnerActivity item, ViewGroup parent) {
        return inflater.inflate(R.layout.listview_item_discover_ad_item,parent,false);
    }

    @Override
    protected void bindView(int position, DiscoverResponse.InnerActivity item, View view) {
        super.bindView(position, item, view);

        ImageView poster = findView(view,R.id.imageView);
        TextView title = findView(view, R.id.textViewTitle);

        // A missing banner gives the image loader a null URL. The item is stored as the poster's
        // tag so code holding only the image view can reach its entry.
        ImageLoader.getInstance().displayImage(item.banner != null ? item.banner.url : null,poster);
        title.setText(item.title);
        poster.setTag(item);
    }
}
