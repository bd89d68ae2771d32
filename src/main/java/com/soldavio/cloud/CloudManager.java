/*
 * An upload reads the whole file into memory on one background thread and POSTs it in 8 KiB
 * chunks, posting progress to the main thread after each chunk. It then parses the JSON reply and
 * posts either onSuccess or onFailure. A single-thread executor runs uploads one at a time in
 * submission order. The static helpers turn a key into a URL as serverUrl() + MEDIA_PATH + key and
 * append a processing query for thumbnails, resized images or video posters.
 */
package com.soldavio.cloud;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ll.App;
import com.ll.Config;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Media storage on the app server. An upload POSTs the raw file bytes to
 * {@code SERVER_URL + "/media/upload"} and gets {"key", "hash"} back; a key's public URL is
 * {@code SERVER_URL + "/media/" + key}. Preview variants add a processing query
 * ("?imageView2/...", "?imageMogr2/...", "?vframe/...") that the server may ignore.
 */
public class CloudManager {

    public static final String UPLOAD_PATH = "/media/upload";
    public static final String MEDIA_PATH = "/media/";
    private static final int DEFAULT_PREVIEW_SIZE = 200;
    private static final int RESIZE_WIDTH = 640;
    /**
     * Used both as the read buffer size and as the size of each write, so it also sets the
     * progress step.
     */
    private static final int CHUNK_SIZE = 8 * 1024;
    private static final int TIMEOUT_MS = 30 * 1000;

    private static CloudManager instance;

    /**
     * One worker thread, so a second upload waits until the first has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Every callback goes through this handler, so callers may touch views in it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized CloudManager getInstance() {
        if (instance == null) {
            instance = new CloudManager();
        }
        return instance;
    }

    public void uploadImage(Uri file, BaseUploadCallback callback) {
        upload(file, "image/jpeg", callback);
    }

    public void uploadVideo(Uri file, BaseUploadCallback callback) {
        upload(file, "video/mp4", callback);
    }

    /**
     * Uploads on a background thread; every callback is posted to the main thread, so none runs
     * before this method has returned.
     */
    private void upload(final Uri file, final String contentType, final BaseUploadCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] data = readAll(file);
                    // An empty file is rejected before any network call.
                    if (data.length == 0) {
                        throw new IOException("empty file: " + file);
                    }
                    final JSONObject response = post(data, contentType, callback);
                    final String key = response.optString("key", null);
                    final String hash = response.optString("hash", null);
                    // A 2xx reply without a key still counts as a failure.
                    if (TextUtils.isEmpty(key)) {
                        throw new IOException("no key in upload response: " + response);
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(response, hash, key);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e);
                        }
                    });
                }
            }
        });
    }

    private static byte[] readAll(Uri file) throws IOException {
        InputStream in;
        // A URI with no scheme, or a file: URI, is read as a plain path; any other scheme goes
        // through the ContentResolver.
        if (file.getScheme() == null || "file".equals(file.getScheme())) {
            in = new FileInputStream(file.getPath());
        } else {
            in = App.getInstance().getContentResolver().openInputStream(file);
            // openInputStream can return null, which is turned into an IOException here.
            if (in == null) {
                throw new IOException("cannot open " + file);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private JSONObject post(byte[] data, String contentType, final BaseUploadCallback callback)
            throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl() + UPLOAD_PATH).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", contentType);
            // Fixed-length mode sends a Content-Length header and streams the body.
            connection.setFixedLengthStreamingMode(data.length);

            final long total = data.length;
            OutputStream out = connection.getOutputStream();
            try {
                int sent = 0;
                while (sent < data.length) {
                    int n = Math.min(CHUNK_SIZE, data.length - sent);
                    out.write(data, sent, n);
                    sent += n;
                    // Copied into a final local for the Runnable. For a 20000-byte file, progress
                    // is posted as 8192, 16384, then 20000 of 20000.
                    final long current = sent;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onProcess(current, total);
                        }
                    });
                }
                out.flush();
            } finally {
                out.close();
            }

            // getResponseCode waits for the reply. A non-2xx status throws, so the body of an
            // error reply is never parsed.
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new IOException("upload failed: HTTP " + status);
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[CHUNK_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    body.write(buffer, 0, n);
                }
                return new JSONObject(new String(body.toByteArray(), "UTF-8"));
            } finally {
                in.close();
            }
        } finally {
            // Runs whether the upload succeeded or threw.
            connection.disconnect();
        }
    }

    private static String serverUrl() {
        String url = Config.SERVER_URL;
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    private static boolean isFullUrl(String keyOrUrl) {
        return keyOrUrl.contains("://");
    }

    /**
     * @return the public URL of a stored key; a full URL is returned unchanged, null stays null
     */
    public static String generateRemoteUri(String keyOrUrl, MediaType type) {
        // Null, empty and full URLs are returned unchanged; a key such as "abc" becomes
        // serverUrl() + "/media/abc".
        if (TextUtils.isEmpty(keyOrUrl) || isFullUrl(keyOrUrl)) {
            return keyOrUrl;
        }
        return serverUrl() + MEDIA_PATH + keyOrUrl;
    }

    /**
     * @return a thumbnail URL sized for the view
     */
    public static String makePreviewUrl(String url, ImageView view) {
        // Each side comes from the view's size or layout params, falling back to 200 (see sizeOf).
        int width = sizeOf(view, true);
        int height = sizeOf(view, false);
        return withQuery(url, "imageView2/1/w/" + width + "/h/" + height);
    }

    /**
     * @return the full-view URL of a key or URL of the named media type (a video gives its poster)
     */
    public static String makePreviewUrl(String keyOrUrl, String mediaTypeName) {
        // An unknown name, or one in the wrong letter case, is shown as an image.
        MediaType type = MediaType.image;
        if (mediaTypeName != null) {
            try {
                type = MediaType.valueOf(mediaTypeName);
            } catch (IllegalArgumentException e) {
                // unknown types are shown as images
            }
        }
        String url = generateRemoteUri(keyOrUrl, type);
        // A video key gives its poster-frame URL, not the video itself.
        return type == MediaType.video ? makeVideoPreviewUrl(url) : url;
    }

    /**
     * @return a thumbnail URL for a logo, sized for the view
     */
    public static String makePreviewUrlUsingImageMogr2(String url, ImageView view) {
        int width = sizeOf(view, true);
        int height = sizeOf(view, false);
        return withQuery(url, "imageMogr2/thumbnail/" + width + "x" + height);
    }

    /**
     * @return the URL of the image scaled down to a list-wide width
     */
    public static String makeResizeImageUrl(String url) {
        return withQuery(url, "imageView2/2/w/" + RESIZE_WIDTH);
    }

    /**
     * @return the URL of a video's poster frame
     */
    public static String makeVideoPreviewUrl(String url) {
        return withQuery(url, "vframe/jpg/offset/1");
    }

    /**
     * Adds a processing query to a remote URL (a key is made a URL first). Local URIs, and URLs
     * that already carry a query, are returned unchanged.
     */
    private static String withQuery(String keyOrUrl, String query) {
        if (TextUtils.isEmpty(keyOrUrl)) {
            return keyOrUrl;
        }
        String url = generateRemoteUri(keyOrUrl, MediaType.image);
        // Non-http URIs, such as local files, and URLs that already have a query are returned
        // without a second query.
        if (!(url.startsWith("http://") || url.startsWith("https://")) || url.contains("?")) {
            return url;
        }
        // Example: key "abc" with makeResizeImageUrl gives serverUrl() +
        // "/media/abc?imageView2/2/w/640".
        return url + "?" + query;
    }

    private static int sizeOf(ImageView view, boolean width) {
        int size = 0;
        if (view != null) {
            size = width ? view.getWidth() : view.getHeight();
            // A view not laid out yet reports 0, so its layout params are tried next. MATCH_PARENT
            // and WRAP_CONTENT are negative and fall through to the default.
            if (size <= 0) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params != null) {
                    size = width ? params.width : params.height;
                }
            }
        }
        // A null view, or one with no positive size, gets 200.
        return size > 0 ? size : DEFAULT_PREVIEW_SIZE;
    }
}
