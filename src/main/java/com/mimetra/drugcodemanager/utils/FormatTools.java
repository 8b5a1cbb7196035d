package com.mimetra.drugcodemanager.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Image format conversions; one shared instance.
 */
public class FormatTools {
	private static FormatTools tools = new FormatTools();

	public static FormatTools getInstance() {
		return tools;
	}

	/**
	 * Decodes the stream as an image and closes it; an undecodable stream gives null.
	 */
	public Drawable InputStream2Drawable(InputStream is) {
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap == null ? null : new BitmapDrawable(bitmap);
	}
}
