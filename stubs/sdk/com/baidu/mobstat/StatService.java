/*
 * Stand-in for Baidu Mobile Statistics (com.baidu.mobstat), a hosted analytics service that no
 * public Maven repository serves. Only the members the app calls; they record nothing.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    private StatService() {
    }

    /** Page-view start of an activity: no-op. */
    public static void onResume(Context context) {
    }

    /** Page-view end of an activity: no-op. */
    public static void onPause(Context context) {
    }
}
