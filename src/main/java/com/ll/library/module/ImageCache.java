/*
 * Holds bitmaps in an access-ordered map and keeps a running byte total. Each put adds the new
 * bitmap's bytes and subtracts any bitmap it replaced, then evicts from the least recently used
 * end until the total is at most maxBytes.
 */
package com.ll.library.module;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 图片内存缓存: 按字节数计算容量, 超出时淘汰最久未使用的图片
 */
class ImageCache {

	private final int maxBytes;
	private int size;
	/**
	 * The third argument true orders entries by access, so get() moves an entry to the end and
	 * trimToSize's iterator starts at the least recently used one.
	 */
	private final LinkedHashMap<String, Bitmap> map = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

	ImageCache(int maxBytes) {
		this.maxBytes = maxBytes;
	}

	synchronized Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		return map.get(key);
	}

	synchronized void put(String key, Bitmap bitmap) {
		if (key == null || bitmap == null) {
			return;
		}
		Bitmap old = map.put(key, bitmap);
		size += sizeOf(bitmap);
		if (old != null) {
			size -= sizeOf(old);
		}
		trimToSize();
	}

	synchronized void remove(String key) {
		if (key == null) {
			return;
		}
		Bitmap old = map.remove(key);
		if (old != null) {
			size -= sizeOf(old);
		}
	}

	/**
	 * 清空缓存(不回收位图: 它们可能仍在显示)
	 */
	synchronized void clean() {
		map.clear();
		size = 0;
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, Bitmap>> it = map.entrySet().iterator();
		while (size > maxBytes && it.hasNext()) {
			Map.Entry<String, Bitmap> eldest = it.next();
			size -= sizeOf(eldest.getValue());
			it.remove();
		}
	}

	/**
	 * Row bytes times height: a 100×100 ARGB_8888 bitmap has 400 bytes per row and counts as
	 * 40000.
	 */
	private static int sizeOf(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}
}
