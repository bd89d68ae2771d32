/*
 * Bitmap helpers: decoding a file with retries at growing sample sizes when memory runs out, and
 * masking a bitmap to rounded corners.
 */
package com.ll.library.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

public final class ImageUtils {

	private static final int MAX_DECODE_TRIES = 3;

	private ImageUtils() {
	}

	/**
	 * 解码本地图片. 内存不足时通知回调释放内存, 再以更大的采样率重试.
	 *
	 * @return 失败返回null
	 */
	public static Bitmap safeDecodeBitmap(String path, IBitmapOutOfMemory cb) {
		if (path == null) {
			return null;
		}
		int sampleSize = 1;
		// Sample sizes go 1, 2, 4: each OutOfMemoryError calls the callback and doubles the size,
		// so a third failure, at 4, ends the loop and returns null.
		for (int i = 0; i < MAX_DECODE_TRIES; i++) {
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inSampleSize = sampleSize;
				return BitmapFactory.decodeFile(path, opts);
			} catch (OutOfMemoryError e) {
				if (cb != null) {
					cb.onBitmapOOM();
				}
				sampleSize *= 2;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}

	/**
	 * 生成圆角图片
	 *
	 * @param rx 圆角x半径
	 * @param ry 圆角y半径
	 */
	public static Bitmap makeRoundImage(Bitmap src, int rx, int ry) {
		if (src == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
		RectF rectF = new RectF(rect);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, rx, ry, paint);
		// SRC_IN keeps the source's pixels only where the opaque rounded rectangle was drawn, so
		// the corners outside it stay transparent in the ARGB_8888 output.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, rect, rect, paint);
		return output;
	}
}
