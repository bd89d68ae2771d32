/*
 * Header with three image buttons, each of which reports a friend search choice to a registered
 * Callback. init inflates the header layout into this view. Each click fills a shared Bundle with
 * a FriendRequest.RequestType name under "type" and a display title under "title", then passes it
 * on if a callback is set.
 */
package com.ll.ui.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.ll.R;
import com.ll.request.FriendRequest;

public class DiscoverHeaderView extends LinearLayoutCompat {

    /**
     * Can be set at any time, because the listeners read the field when clicked.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {
        void onHeaderItemClicked(Bundle extras);
    }

    private ImageView nearby;
    private ImageView peer;
    private ImageView fellow;
    private Callback callback;

    public DiscoverHeaderView(Context context) {
        this(context, null);
    }

    public DiscoverHeaderView(
            Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.linearlayout_header_discover, this);
        nearby = (ImageView) findViewById(R.id.nearby);
        peer = (ImageView) findViewById(R.id.peer);
        fellow = (ImageView) findViewById(R.id.fellow);
        // All three listeners reuse this one Bundle, so each click overwrites type and title; a
        // callback that keeps the Bundle sees it change on later clicks.
        final Bundle b = new Bundle();

        nearby.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                b.putString("type", FriendRequest.RequestType.NEARBY.name());
                b.putString("title", "附近");
                // Clicks made before setCallback are dropped.
                if (callback != null) {
                    callback.onHeaderItemClicked(b);
                }
            }
        });

        peer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                b.putString("type", FriendRequest.RequestType.SAME_TITLE.name());
                b.putString("title", "同行");
                if (callback != null) {
                    callback.onHeaderItemClicked(b);
                }
            }
        });

        fellow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                b.putString("type", FriendRequest.RequestType.SAME_HOMETOWN.name());
                b.putString("title", "老乡");
                if (callback != null) {
                    callback.onHeaderItemClicked(b);
                }
            }
        });
    }
}
