package com.lanredex.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.lanredex.SDKApp;

import java.io.File;
import java.io.FileOutputStream;

public class Comm_CutImage {
	/**
	 * The view drawn into a bitmap of its size. A view not laid out yet is measured and laid out
	 * at its natural size first; one that still has no size gives a 1x1 bitmap.
	 */
	public static Bitmap CutBitmapFromView(View v) {
		if (v.getWidth() <= 0 || v.getHeight() <= 0) {
			// UNSPECIFIED in both directions lets the view take the size it asks for.
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			v.measure(unspecified, unspecified);
			v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		}
		// createBitmap throws on a zero width or height, hence the minimum of 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Saves the bitmap as a PNG in the app's external pictures folder (its files folder when there
	 * is no external storage) and returns the file's path, or "" when it cannot be saved.
	 */
	public static String SaveImage(Bitmap bitmap) {
		try {
			File dir = SDKApp.mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (dir == null) {
				// getExternalFilesDir returns null when external storage is not available.
				dir = SDKApp.mContext.getFilesDir();
			}
			dir.mkdirs();
			// The name comes from the clock in milliseconds, so each save normally makes a new
			// file.
			File file = new File(dir, "GM_" + System.currentTimeMillis() + ".png");
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality value 100 has no effect here.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (Exception e) {
			Log.e("Comm_CutImage", "GMLog: SaveImage " + e.getMessage());
			return "";
		}
	}
}
