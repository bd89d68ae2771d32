/*
 * Describes one image to load: its URL or path, an optional target size and processor, and where
 * its downloaded copy lives on disk. Equality and hashing use the path alone, so ImageManager's
 * sets and maps treat two Image objects for the same URL as one load.
 */
package com.ll.library.module;

import android.graphics.Point;
import android.text.TextUtils;

import com.ll.library.LibraryInit;
import com.ll.library.utils.MD5;

import java.io.File;

/**
 * 图像修饰类, 提供图像的基本信息. 图像的读取, 解码, 缓存 经由 {@link ImageManager} 类维护
 */
public class Image {

    private String mPath;
    private int mWidth;
    private int mHeight;
    private File mCache;
    private ImageProcesser mProcesser;

    /**
     * Width and height of -1 mark the size as unspecified.
     */
    public static Image createImage(String imagePath) {
        return new Image(imagePath, -1, -1, null);
    }

    public static Image createImage(String imagePath, ImageProcesser processer) {
        return new Image(imagePath, -1, -1, processer);
    }

    public static Image createImage(String imagePath, int width, int height, ImageProcesser processer) {
        return new Image(imagePath, width, height, processer);
    }

    Image(String imagePath, int width, int height, ImageProcesser processer) {
        this(imagePath);
        mWidth = width;
        mHeight = height;
        mProcesser = processer;
        // Only this constructor sets the cache directory, and it needs the application context
        // from LibraryInit to be available already.
        mCache = LibraryInit.getAppContext().getCacheDir();
    }

    Image(String imagePath) {
        // An empty or null path leaves mPath null, so getLocalFile returns null and equals returns
        // false, even when comparing an image with itself.
        if (!TextUtils.isEmpty(imagePath)) {
            mPath = imagePath;
        }
    }

    public File getLocalFile() {
        if (mPath == null) {
            return null;
        }
        // The file name is the MD5 of the path bytes, so the same URL always maps to the same file
        // in the app cache directory.
        return new File(mCache, MD5.getMD5(mPath.getBytes()));
    }

    Point getSize() {
        return new Point(mWidth, mHeight);
    }

    public final String getUrl() {
        return mPath;
    }

    public void setImageProcesser(ImageProcesser processer) {
        mProcesser = processer;
    }

    public ImageProcesser getProcesser() {
        return mProcesser;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof Image) || mPath == null) {
            return false;
        }
        Image img = (Image) o;
        return mPath.equals(img.mPath);
    }

    @Override
    public int hashCode() {
        return mPath == null ? 0 : mPath.hashCode();
    }

    @Override
    public String toString() {
        return mPath;
    }
}
