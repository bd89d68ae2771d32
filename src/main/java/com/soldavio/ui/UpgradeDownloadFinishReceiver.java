/*
 * Downloads an app update with the system DownloadManager and, once it finishes, opens the package
 * installer for the saved file. The download id and file path are kept in default shared
 * preferences, so only one update is tracked at a time. The stored id also lets later calls and
 * completion broadcasts find that download again. When a completion broadcast matches the stored
 * id, the download status is queried; on success the archive's signatures are compared with the
 * installed app's before the installer is opened. A failed download, a signature mismatch or a
 * missing file clears both the DownloadManager entry and the stored keys.
 */
package com.soldavio.ui;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.ll.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 接受下载完成广播<br/>
 * 判断是否为更新下载If so,触发安装动作.
 */
public class UpgradeDownloadFinishReceiver extends BroadcastReceiver {
    public static final String DL_ID = "downloadId";
    public static final String DL_FILEPATH = "downloadFilePath";

    /**
     * Without mounted external storage the URL is handed to any app that views it. Otherwise a
     * stored id means a download is already tracked, so its status is checked instead of enqueuing
     * a second one.
     */
    public void performDownloadUpdate(Context ctx, String url) {
        // check SD card available
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // no SD, use all means necessary (ie a browser) to get the file
            Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ctx.startActivity(install);
            return;
        }

        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // If we don't have a file being downloaded, start new DownloadManager
        if (!appPrefs.contains(DL_ID)) {
            DownloadManager dl = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    uri.getLastPathSegment());
            // The destination name is the URL's last path segment; an older file with that name is
            // removed so the saved path refers to the new download.
            if (file.exists()) file.delete();
            DownloadManager.Request req = new DownloadManager.Request(uri);
            req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The type is looked up from the URL's extension and is null when the extension is
            // unknown.
            String mimeType = mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
            req.setMimeType(mimeType);
            req.setShowRunningNotification(true);
            req.setVisibleInDownloadsUi(true);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file.getName());
            req.setTitle(ctx.getString(R.string.app_name) + "更新档");
            long id = dl.enqueue(req);
            // The id and absolute path are written together with a synchronous commit, so a
            // completion broadcast arriving soon after already finds both.
            appPrefs.edit().putLong(DL_ID, id).putString(DL_FILEPATH, file.getAbsolutePath()).commit();

        } else {
            queryDownloadStatus(ctx, url);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Completion broadcasts for downloads this class did not start are ignored.
        if (!appPrefs.contains(DL_ID)) {
            return;
        }

        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        if (id == -1) return;
        // A null url is passed, so if the file has vanished the record is cleared but no new
        // download begins.
        if (appPrefs.getLong(DL_ID, 0) == id)
            queryDownloadStatus(ctx, null);
    }

    public void queryDownloadStatus(Context ctx, String url) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        DownloadManager dl = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(appPrefs.getLong(DL_ID, 0));
        String filePath = appPrefs.getString(DL_FILEPATH, null);
        File file = new File(filePath);
        // If the saved file no longer exists, the record is dropped; with a url the download
        // restarts through performDownloadUpdate, otherwise it stops.
        if (!file.exists()) {
            clearDownload(ctx);
            if(!TextUtils.isEmpty(url)) performDownloadUpdate(ctx, url);
            return;
        }
        Cursor c = dl.query(query);

        // An empty cursor, meaning DownloadManager has no row for the id, leaves the stored record
        // untouched.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                // Paused, pending and running states are only logged; the record stays, so a later
                // call queries again.
                case DownloadManager.STATUS_PAUSED:
                    Log.v("down", "STATUS_PAUSED");
                    break;
                case DownloadManager.STATUS_PENDING:
                    Log.v("down", "STATUS_PENDING");
                    break;
                case DownloadManager.STATUS_RUNNING:
                    Log.v("down", "STATUS_RUNNING");
                    //正在下载，不做任何事情
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //完成
                    Log.v("down", "下载完成");
                    // The installer is opened only after the signature check passes; on a mismatch
                    // the download is discarded.
                    if (hasSameSigner(ctx, filePath)) {
                        openFile(ctx, filePath);
                    } else {
                        Log.v("down", "signature mismatch");
                        clearDownload(ctx);
                    }
                    break;
                case DownloadManager.STATUS_FAILED:
                    //清除已下载的内容
                    Log.v("down", "STATUS_FAILED");
                    clearDownload(ctx);
                    break;
            }
        }
    }

    public void clearDownload(Context ctx) {
        SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        DownloadManager dl = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        // Removing the DownloadManager entry and both preference keys lets the next
        // performDownloadUpdate enqueue a fresh download.
        dl.remove(appPrefs.getLong(DL_ID, 0));
        appPrefs.edit().remove(DL_ID).remove(DL_FILEPATH).commit();
    }

    /**
     * Returns false for an unreadable archive, missing signatures, a different package name or an
     * unknown installed package. The sets must match exactly: an archive signed {A} against an
     * installed {A, B} fails.
     */
    private boolean hasSameSigner(Context ctx, String apkPath) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !ctx.getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null) return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void openFile(Context ctx, String localUrl) {
        if (!TextUtils.isEmpty(localUrl)) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(new File(localUrl)), "application/vnd.android.package-archive");
            // The flag is needed because the context may be a receiver's, which has no activity
            // task of its own; the resolveActivity check avoids starting an intent that nothing
            // handles.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(ctx.getPackageManager()) != null)
                ctx.startActivity(intent);
        }
    }
}
