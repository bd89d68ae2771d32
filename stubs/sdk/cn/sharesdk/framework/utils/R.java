/*
 * Stand-in for ShareSDK (cn.sharesdk), a hosted social-sharing SDK that no public Maven repository
 * serves: its resource/file helper class, only getCachePath.
 */
package cn.sharesdk.framework.utils;

import android.content.Context;

import java.io.File;

public class R {

    /**
     * @return the app's cache directory, or its sub-directory {@code category} (created if needed)
     */
    public static String getCachePath(Context context, String category) {
        File dir = context.getCacheDir();
        if (category != null && category.length() > 0) {
            dir = new File(dir, category);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
