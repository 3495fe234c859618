/*
 * Bitmap helpers: getRotationAngle turns an EXIF orientation code into degrees, rotate applies
 * those degrees, and scale fills a target box and cuts out its centre.
 */
package com.meltevel.applocklite.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

public class ImageUtils {

	public static int getRotationAngle(int exifOrientation) {
		switch (exifOrientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	public static Bitmap rotate(Bitmap bitmap, int angle) {
		// Every orientation code other than the three rotations maps to 0, including the flips,
		// and 0 returns the very same bitmap object.
		if (angle == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Scales the bitmap to cover width x height and crops the centre to exactly that size.
	 */
	public static Bitmap scale(Matrix matrix, Bitmap bitmap, int width, int height, boolean filter) {
		// The larger ratio makes the result cover the box. For example, 400x200 into 100x100 gives
		// max(0.25, 0.5) = 0.5, so the image is scaled to 200x100, then x = 50 and y = 0, and a
		// 100x100 crop is cut.
		float factor = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		matrix.setScale(factor, factor);
		Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, filter);
		int x = Math.max(0, (scaled.getWidth() - width) / 2);
		int y = Math.max(0, (scaled.getHeight() - height) / 2);
		// Float scaling can leave the scaled bitmap a pixel short of the box, and Math.min keeps
		// the crop inside it.
		return Bitmap.createBitmap(scaled, x, y, Math.min(width, scaled.getWidth()), Math.min(height, scaled.getHeight()));
	}
}
