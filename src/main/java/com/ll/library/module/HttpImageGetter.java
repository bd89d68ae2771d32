/*
 * Downloads one Image's URL into its local cache file, optionally rewrites that file with the
 * image's processor output, and decodes it to a Bitmap. ImageManager's worker threads build one
 * getter per image and call fetch. fetch runs downloadImage and then processImage, and both write
 * the same cache file, so a later fetch of the same URL skips the network while that file exists.
 * Decoding goes through ImageUtils with this object as the out-of-memory callback, which empties
 * the owning manager's memory cache.
 */
package com.ll.library.module;

import android.graphics.Bitmap;
import android.util.Log;

import com.ll.library.io.HttpConnection;
import com.ll.library.io.HttpStatus;
import com.ll.library.utils.IBitmapOutOfMemory;
import com.ll.library.utils.ImageUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * http图片获取器
 */
public class HttpImageGetter extends HttpConnection implements IBitmapOutOfMemory {

    private static final String TAG = HttpImageGetter.class.getSimpleName();

    private Image image;
    /**
     * Owner whose memory cache is emptied when decoding runs out of memory.
     */
    private ImageManager mgr; // 持有此获取器的管理类

    public HttpImageGetter(Image img, ImageManager mgr) {
        super(img.getUrl());
        image = img;
        this.mgr = mgr;
    }

    @Override
    protected HttpStatus onResponse(HttpStatus err, JSONObject response) {
        return null;
    }

    @Override
    protected HashMap<String, String> initBaseHttpParams() {
        return null;
    }

    /*
     * 读取图片:
     */
    public Bitmap fetch() {
        Bitmap bm = null;
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        // Null when the image has no path; fetch then returns null without any network call.
        File cacheFile = image.getLocalFile();
        if (cacheFile != null) {

            // An existing file is used as is, so processing runs only on a fresh download and
            // never twice on the same file.
            if (!cacheFile.exists()) {
                // 下载原图:
                downloadImage(image, cacheFile);
                if (image.getProcesser() != null) {
                    // 处理图片, 保存处理后的图片覆盖下载的图片
                    processImage(image, cacheFile, cacheFile);
                }
            }
            bm = ImageUtils.safeDecodeBitmap(cacheFile.getAbsolutePath(), this);
            // A file that does not decode is deleted, so the next fetch downloads it again instead
            // of failing on the same file each time.
            if (bm == null) {
                Log.e(TAG, "Bitmap is NULL:" + image.getUrl());
                cacheFile.delete();
            }
        }
        return bm;
    }

    /*
     * 下载原始正常的图像:
     */
    private void downloadImage(Image image, File target) {
        try {
            // Plain GET without the connection's base parameters, with target handed to
            // requestFile; fetch learns of a failure only when decoding target yields null.
            setNeedBaseParameter(false);
            setUseGet(true);
            requestFile(target);
        } catch (Exception e) {
        }
    }

    /**
     * 处理图片
     */
    private void processImage(Image image, File origin, File target) {
        if (origin == null || !origin.exists()) {
            return;
        }
        Bitmap bitmap = ImageUtils.safeDecodeBitmap(origin.getAbsolutePath(), this);
        if (bitmap == null) {
            return;
        }
        Bitmap processed = null;
        // 获取添加处理类
        if (image.getProcesser() != null) {
            processed = image.getProcesser().processImage(bitmap);
        }
        // 保存图片
        if (processed == null || bitmap == processed) {
            bitmap.recycle();
            return;
        }
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(target));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        boolean isSucceed = false;
        if(bos != null){
            // Written as PNG over the original. In fetch, origin and target are the same file, so
            // a failed write deletes the download and the decode that follows returns null.
            isSucceed = processed.compress(Bitmap.CompressFormat.PNG,
                    100, bos);
            try {
                bos.flush();
            } catch (IOException e) {
                isSucceed = false;
                e.printStackTrace();
            } finally{
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if(!isSucceed){
            target.delete();
        }
        // 释放图片,内存回收:
        bitmap.recycle();
        processed.recycle();
    }

    /**
     * Called back through IBitmapOutOfMemory during safeDecodeBitmap; it calls the manager's
     * no-argument cleanMemory, which cleans the ImageCache as a whole rather than removing one
     * entry.
     */
    @Override
    public void onBitmapOOM() {
        // 从缓存中清除无用图片,以腾出内存
        mgr.cleanMemory();
    }
}
