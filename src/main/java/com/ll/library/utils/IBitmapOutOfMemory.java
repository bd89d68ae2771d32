/*
 * Callback that ImageUtils.safeDecodeBitmap calls after each OutOfMemoryError, before retrying.
 */
package com.ll.library.utils;

/**
 * 解码图片内存不足时的回调, 实现者应释放缓存以便重试
 */
public interface IBitmapOutOfMemory {
	void onBitmapOOM();
}
