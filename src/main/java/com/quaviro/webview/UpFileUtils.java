/*
 * Shrinks a picked image for upload. The bounds are read first without decoding any pixels, then
 * the image is decoded at a power-of-two sample size and written to the destination.
 */
package com.quaviro.webview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpFileUtils {
	/** 压缩后图片的最长边 */
	private static final int MAX_SIDE = 1280;

	/**
	 * 压缩图片：按2的幂缩小到最长边不超过1280像素，保存至destPath（.png为PNG，否则为质量80的JPEG）
	 */
	public static File compressFile(String srcPath, String destPath) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sampleSize = 1;
		// Example: a 4000x3000 image gives 4000/1 = 4000 and 4000/2 = 2000, both over 1280, then
		// 4000/4 = 1000, so sampleSize is 4 and the decode is about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);

		File file = new File(destPath);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(destPath.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, out);
		} finally {
			out.close();
		}
		return file;
	}
}
