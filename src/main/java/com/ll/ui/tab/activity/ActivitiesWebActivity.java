/*
 * Opens activity detail pages in a web view by putting the page URL and title into the launching
 * intent. Web callbacks that the base WebActivity does not handle are matched against two "api"
 * paths and turned into onClick calls. Each call carries a temporary View whose id is the matched
 * button id.
 */
package com.ll.ui.tab.activity;

import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ll.R;
import com.ll.ui.frameworks.WebActivity;

public class ActivitiesWebActivity extends WebActivity {

    public static void actionViewActivity(Context context, String itemId,String title) {
        // The item id goes into the `id` query parameter of a fixed activity page URL.
        ActivitiesWebActivity.actionViewUrl(context,"http://mobile.events.example/activity/?id=" + itemId,title);
    }

    public static void actionViewUrl(Context context,String url,String title){
        Intent it = new Intent(context,ActivitiesWebActivity.class);
        it.putExtra("url",url);
        it.putExtra("title",title);
        context.startActivity(it);
    }

    @Override
    public void initMatcher(UriMatcher matcher) {
        super.initMatcher(matcher);
        // Each path under authority "api" maps to a button id, so one switch in onClick handles
        // both web callbacks and button ids.
        matcher.addURI("api", "activityRecommend", R.id.buttonInvite);
        matcher.addURI("api", "activityApply", R.id.buttonApply);
    }

    @Override
    public boolean onWebCallback(WebView view, Uri data) {
        boolean result = super.onWebCallback(view, data);

        // Only callbacks the base class rejected are tried here, so base handling takes priority.
        if(!result){
            // unhandled callbacks matching a known path are dispatched as button clicks
            UriMatcher matcher = getMatcher();
            int match = matcher.match(data);
            if(match != UriMatcher.NO_MATCH){
                // The temporary view exists only to carry the match code as its id into onClick.
                View v = new View(this);
                v.setId(match);
                onClick(v, data);

                return true;
            }
        }

        return result;
    }

    /**
     * The target id is read from the callback URI's `id` query parameter.
     */
    public void onClick(View view, Uri data) {

        switch (view.getId()){
            case R.id.buttonInvite:
                performInvite(data.getQueryParameter("id"));
                break;
            case R.id.buttonApply:
                performApply(data.getQueryParameter("id"));
                break;
        }

    }

    private void performInvite(String dataId) {
    }

    private void performApply(String dataId){
    }

}
