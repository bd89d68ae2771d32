package com.soldavio.cloud;

import org.json.JSONObject;

/**
 * Result of a {@link CloudManager} upload, reported on the main thread.
 */
public abstract class BaseUploadCallback {

    /**
     * @param response the server's reply, e.g. {"key": ..., "hash": ...}
     * @param hash     content hash of the stored file
     * @param key      storage key; {@link CloudManager#generateRemoteUri(String, MediaType)} makes its URL
     */
    public abstract void onSuccess(JSONObject response, String hash, String key);

    public abstract void onFailure(Exception ex);

    /**
     * @param current bytes sent so far
     * @param total   bytes to send, always greater than 0
     */
    public abstract void onProcess(long current, long total);
}
