/*
 * Stand-in for ShareSDK's OnekeyShare module (cn.sharesdk.onekeyshare), a hosted social-sharing SDK
 * that no public Maven repository serves. Only the members the app calls. show() hands the text and
 * link to Android's own share chooser (ACTION_SEND) instead of the social platforms, then reports
 * the share to the callback, on the main thread, as done (onComplete) for the platform set with
 * setPlatform (or a platform named "SystemShare"), or onError if no app can take it.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

public class OnekeyShare {

    public static final String SYSTEM_SHARE = "SystemShare";

    private String title;
    private String titleUrl;
    private String text;
    private String imagePath;
    private String url;
    private String comment;
    private String site;
    private String siteUrl;
    private String platform;
    private boolean silent;
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    public void disableSSOWhenAuthorize() {
    }

    public void setNotification(int icon, String title) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        final Platform target = new Platform(platform != null ? platform : SYSTEM_SHARE);
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setUrl(url != null ? url : titleUrl);
        if (customizeCallback != null) {
            customizeCallback.onShare(target, params);
        }

        String body = params.getText() != null ? params.getText() : "";
        String link = params.getUrl();
        if (link != null && !body.contains(link)) {
            body = body.length() == 0 ? link : body + " " + link;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        send.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(send, params.getTitle());
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Throwable error = null;
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            error = e;
        }

        final PlatformActionListener listener = callback;
        if (listener != null) {
            final Throwable failure = error;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failure == null) {
                        listener.onComplete(target, Platform.ACTION_SHARE, new HashMap<String, Object>());
                    } else {
                        listener.onError(target, Platform.ACTION_SHARE, failure);
                    }
                }
            });
        }
    }
}
