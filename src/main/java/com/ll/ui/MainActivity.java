/*
 * Splash screen that waits one second, or less if tapped, then opens HelperActivity with the next
 * destination and finishes. The destination is TabActivity when UserStorage.shouldShowHelper() is
 * false and IdentityActivity otherwise. The subtitle image appears only when Config.SHOW_SUBTITLE
 * is set and the layout contains it.
 */
package com.ll.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ll.Config;
import com.ll.R;
import com.ll.ui.tab.TabActivity;
import com.soldavio.storage.UserStorage;

public class MainActivity extends FragmentActivity {
    private static final long SPLASH_DELAY = 1000;
    View view;
    /**
     * Kept in a field so the tap handler can cancel the very instance posted with the delay, since
     * removeCallbacks matches by reference.
     */
    Runnable nextAction = new NextRunnable();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        view = this.findViewById(R.id.imageView);

        view.postDelayed(nextAction, SPLASH_DELAY);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling first stops next() from running again when the one-second timer
                // fires.
                v.removeCallbacks(nextAction);
                v.post(nextAction);
            }
        });

        if (Config.SHOW_SUBTITLE && findViewById(R.id.imageViewSubtitle) != null) {
            findViewById(R.id.imageViewSubtitle).setVisibility(View.VISIBLE);
        }
    }

    private Context getContext() {
        return this;
    }

    class NextRunnable implements Runnable {
        @Override
        public void run() {
            next();
        }
    }

    private void next() {
        // Both branches open HelperActivity. They differ in the wrapped target, in finishing after
        // or before the launch, and in fading versus no animation.
        if (!UserStorage.get().shouldShowHelper()) {
            HelperActivity.actionShow(this, new Intent(this, TabActivity.class));
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            finish();
            overridePendingTransition(0, 0);
            HelperActivity.actionShow(this, new Intent(this, IdentityActivity.class));
        }
    }

    /**
     * Back is ignored while the splash is showing.
     */
    @Override
    public void onBackPressed() {
    }
}
