package com.ll;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ll.library.LibraryInit;
import com.ll.library.utils.MD5;
import com.ll.manager.NewMessageIconManager;
import com.ll.manager.ShareManager;
import com.ll.push.PushManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class App extends Application {

    /**
     * False only for development builds: UserStorage then logs in with its test user and the
     * update check is skipped.
     */
    public static boolean RELEASE = true;

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_CROP = 3;

    private static final String TEMP_DIR = "temp";
    private static final String VIDEO_BUFF_DIR = "video_buff";

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private static App instance;
    private static ObjectMapper objectMapper;
    private static Handler mainHandler;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(createDisplayImageOptionsBuilder().build())
                .diskCacheSize(50 * 1024 * 1024)
                .build();
        ImageLoader.getInstance().init(config);

        LibraryInit.init(this);
        PushManager.get();
        // listens for push messages from the start: they set the new-message flags
        NewMessageIconManager.getInstance();
        ShareManager.get().config3rdParty();
    }

    /**
     * Pixels per dp of this device.
     */
    public static float getDip1() {
        Resources resources = instance != null ? instance.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().density;
    }

    /**
     * Runs the task on the main thread: at once when called there, else posted to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    /**
     * The shared Jackson mapper: unknown properties are ignored.
     */
    public static synchronized ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(DeserializationConfig.Feature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT, true);
            objectMapper = mapper;
        }
        return objectMapper;
    }

    // ---------------------------------------------------------------- dates

    /**
     * Relative time of a past moment: "刚刚", "5分钟前", "3小时前", "昨天", "4天前", else the date
     * "yyyy-MM-dd". A moment in the future (an interview) is shown as "yyyy-MM-dd HH:mm".
     */
    public static String formatDateFromNow(long ms) {
        long now = System.currentTimeMillis();
        long diff = now - ms;
        if (diff < -MINUTE) {
            return format("yyyy-MM-dd HH:mm", ms);
        }
        if (diff < MINUTE) {
            return "刚刚";
        }
        if (diff < HOUR) {
            return (diff / MINUTE) + "分钟前";
        }
        if (diff < DAY) {
            return (diff / HOUR) + "小时前";
        }
        int days = daysBetween(ms, now);
        if (days <= 1) {
            return "昨天";
        }
        if (days < 30) {
            return days + "天前";
        }
        return format("yyyy-MM-dd", ms);
    }

    /**
     * Same for a text holding epoch milliseconds or a date; null when the text is not a time.
     */
    public static String formatDateFromNow(String s) {
        Long ms = parseTime(s);
        return ms == null ? null : formatDateFromNow(ms);
    }

    /**
     * Time of a chat message: "HH:mm" today, "昨天 HH:mm", "MM-dd HH:mm" this year, else
     * "yyyy-MM-dd HH:mm". A text that is not a time is returned as it is.
     */
    public static String formatDateFromNow2(String s) {
        Long ms = parseTime(s);
        if (ms == null) {
            return s;
        }
        long now = System.currentTimeMillis();
        int days = daysBetween(ms, now);
        if (days == 0) {
            return format("HH:mm", ms);
        }
        if (days == 1) {
            return "昨天 " + format("HH:mm", ms);
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(ms);
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return format("MM-dd HH:mm", ms);
        }
        return format("yyyy-MM-dd HH:mm", ms);
    }

    private static String format(String pattern, long ms) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
    }

    /**
     * Calendar days from the day of {@code from} to the day of {@code to}.
     */
    private static int daysBetween(long from, long to) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(from);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(to);
        a.set(Calendar.HOUR_OF_DAY, 0);
        a.set(Calendar.MINUTE, 0);
        a.set(Calendar.SECOND, 0);
        a.set(Calendar.MILLISECOND, 0);
        b.set(Calendar.HOUR_OF_DAY, 0);
        b.set(Calendar.MINUTE, 0);
        b.set(Calendar.SECOND, 0);
        b.set(Calendar.MILLISECOND, 0);
        return (int) Math.round((b.getTimeInMillis() - a.getTimeInMillis()) / (double) DAY);
    }

    /**
     * Epoch milliseconds of a decimal text, an ISO time ("2014-03-10T11:23:59.153Z"),
     * "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd"; null otherwise.
     */
    private static Long parseTime(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.length() == 0) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            // not a number: try the date formats
        }
        String[][] patterns = {
                {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "UTC"},
                {"yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"},
                {"yyyy-MM-dd HH:mm:ss", null},
                {"yyyy-MM-dd HH:mm", null},
                {"yyyy-MM-dd", null},
        };
        for (String[] pattern : patterns) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern[0], Locale.CHINA);
            sdf.setLenient(false);
            if (pattern[1] != null) {
                sdf.setTimeZone(TimeZone.getTimeZone(pattern[1]));
            }
            try {
                return sdf.parse(s).getTime();
            } catch (ParseException e) {
                // next pattern
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- images

    /**
     * Base options: memory and disk cache, EXIF orientation.
     */
    public static DisplayImageOptions.Builder createDisplayImageOptionsBuilder() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    /**
     * Avatars: round (radius 0) or with the given corner radius in dp, placeholder while loading.
     */
    public static DisplayImageOptions getDisplayImageOptionForUser(int cornerRadiusDp) {
        return createDisplayImageOptionsBuilder()
                .showImageOnLoading(R.drawable.ic_login_basil_rect)
                .showImageForEmptyUri(R.drawable.ic_login_basil_rect)
                .showImageOnFail(R.drawable.ic_login_basil_rect)
                .displayer(cornerRadiusDp <= 0
                        ? new CircleBitmapDisplayer()
                        : new RoundedBitmapDisplayer((int) (cornerRadiusDp * getDip1())))
                .build();
    }

    /**
     * Square avatar (login screen).
     */
    public static DisplayImageOptions getDisplayImageOptionForUserRect() {
        return createDisplayImageOptionsBuilder()
                .showImageOnLoading(R.drawable.ic_login_basil_rect)
                .showImageForEmptyUri(R.drawable.ic_login_basil_rect)
                .showImageOnFail(R.drawable.ic_login_basil_rect)
                .build();
    }

    /**
     * Company logos in position lists: cleared before loading, so a recycled row does not show
     * the previous logo.
     */
    public static DisplayImageOptions getDisplayImageOptionForPosition() {
        return createDisplayImageOptionsBuilder()
                .resetViewBeforeLoading(true)
                .build();
    }

    // ---------------------------------------------------------------- files

    /**
     * A new empty file for the camera (type 1, .jpg), a video (2, .mp4) or a crop result (3,
     * .jpg), in the app's temp folder (external cache when mounted, so other apps can write it).
     */
    public static File getOutputMediaTempFile(int type) throws IOException {
        File dir = getDir(TEMP_DIR);
        if (dir == null) {
            throw new IOException("no temp folder");
        }
        String prefix;
        String suffix;
        switch (type) {
            case MEDIA_TYPE_VIDEO:
                prefix = "VID_";
                suffix = ".mp4";
                break;
            case MEDIA_TYPE_CROP:
                prefix = "CROP_";
                suffix = ".jpg";
                break;
            default:
                prefix = "IMG_";
                suffix = ".jpg";
                break;
        }
        return File.createTempFile(prefix + System.currentTimeMillis() + "_", suffix, dir);
    }

    /**
     * The download buffer of a video URL (always the same file for the same URL).
     */
    public static File getOutputMediaVideoBuffFile(String url) {
        File dir = getDir(VIDEO_BUFF_DIR);
        return new File(dir, MD5.getMD5(String.valueOf(url).getBytes()) + ".mp4");
    }

    /**
     * Cache key of a video URL, for BigBinaryRequest and VideoNetworkService.
     */
    public static String genVideoCacheKey(String url) {
        return "video_" + MD5.getMD5(String.valueOf(url).getBytes());
    }

    /**
     * Deletes the temp photos, crops and video buffers.
     */
    public void clearTempDir() {
        deleteChildren(getDir(TEMP_DIR));
        deleteChildren(getDir(VIDEO_BUFF_DIR));
    }

    private static File getDir(String name) {
        if (instance == null) {
            return null;
        }
        File base = null;
        try {
            base = instance.getExternalCacheDir();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (base == null) {
            base = instance.getCacheDir();
        }
        File dir = new File(base, name);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }

    private static void deleteChildren(File dir) {
        if (dir == null) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteChildren(file);
            }
            file.delete();
        }
    }

    // ---------------------------------------------------------------- forms

    /**
     * Hides a text field's hint while it has the focus and gives it back afterwards.
     */
    public static View.OnFocusChangeListener onFocusAutoClearHintListener = new View.OnFocusChangeListener() {
        private final Map<TextView, CharSequence> hints = new WeakHashMap<TextView, CharSequence>();

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!(v instanceof TextView)) {
                return;
            }
            TextView textView = (TextView) v;
            if (hasFocus) {
                if (!hints.containsKey(textView)) {
                    hints.put(textView, textView.getHint());
                }
                textView.setHint(null);
            } else if (hints.containsKey(textView)) {
                textView.setHint(hints.remove(textView));
            }
        }
    };
}
