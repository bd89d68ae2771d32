/*
 * Hosts an EventFragment in the window's content area under a title bar set to a fixed text. The
 * fragment is added only on a fresh start and gets an argument that turns off its own title bar.
 */
package com.ll.ui.tab.discover;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ll.ui.frameworks.BaseActivity;

public class EventActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prepareTitleBar();
        // Skipped on recreation because the fragment manager restores the fragment already added.
        if(savedInstanceState == null){
            Bundle bundle = new Bundle();
            // Turns off the fragment's own title bar, since this activity already shows one.
            bundle.putBoolean("arg_show_title_bar",false);
            Fragment newFragment = new EventFragment();
            newFragment.setArguments(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(android.R.id.content,newFragment)
                    .commit();
        }
    }

    private void prepareTitleBar() {
        getTitleController().setTitleText("活动");
    }

    public static void actionShow(Context context){
        Intent it = new Intent(context,EventActivity.class);
        context.startActivity(it);
    }
}
