/*
 * Hosts one FriendFragment configured by the "arg" bundle in the launching intent. The bundle's
 * "title" sets the title bar. Its "type" becomes the fragment's tag, so onActivityResult can find
 * the fragment again and forward results to it.
 */
package com.ll.ui.tab.discover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.ll.R;
import com.ll.ui.frameworks.BaseActivity;
import com.ll.ui.tab.friend.FriendFragment;

public class DiscoveryActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        prepareTitleBar();
        // On recreation the fragment manager restores the existing fragment, so adding one again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            createFragment();
        }
    }

    private void prepareTitleBar() {
        String title = "";
        if(getIntent() != null){
            // Any intent reaching this line must carry the "arg" bundle, since its result is
            // dereferenced without a null check.
            title = getIntent().getBundleExtra("arg").getString("title");
        }
        getTitleController().setTitleText(title);
    }

    private void createFragment(){
        Bundle data = getIntent().getBundleExtra("arg");
        if(data != null){
            String tag = data.getString("type");

            FriendFragment friendFragment = new FriendFragment();
            // The whole bundle, including type and title, becomes the fragment's arguments.
            friendFragment.setArguments(data);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container,friendFragment,tag)
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle arg = getIntent().getBundleExtra("arg");
        if(arg != null){
            String tag = arg.getString("type");

            // The lookup uses the same "type" tag as createFragment, so the fragment added there
            // receives the result.
            Fragment fragmentByTag = getSupportFragmentManager().findFragmentByTag(tag);
            fragmentByTag.onActivityResult(requestCode, resultCode, data);
        }
    }
}
