/*
 * Hook that transforms a freshly decoded download before it is saved back to disk.
 */
package com.ll.library.module;

import android.graphics.Bitmap;

/**
 * 图片处理接口,用于功能拓展
 */
public interface ImageProcesser {

    public Bitmap processImage(Bitmap orginal);
}
