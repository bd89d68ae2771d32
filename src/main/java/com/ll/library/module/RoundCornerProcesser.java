/*
 * Image processor that hands each bitmap to ImageUtils.makeRoundImage with ROUND, which is 10, as
 * both size arguments.
 */
package com.ll.library.module;

import android.graphics.Bitmap;

import com.ll.library.utils.ImageUtils;

public class RoundCornerProcesser implements ImageProcesser {

	public static final int ROUND = 10;

	@Override
	public Bitmap processImage(Bitmap orginal) {
		return ImageUtils.makeRoundImage(orginal, ROUND, ROUND);
	}

}
