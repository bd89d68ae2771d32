/*
 * Stand-in for the AVOS Cloud (LeanCloud) SDK's logger, a hosted-service SDK that no public Maven
 * repository serves. Only the member the app calls: LogUtil.log.d writes to android.util.Log.
 */
package com.avos.avoscloud;

import android.util.Log;

public class LogUtil {

    public static class log {
        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }
    }
}
