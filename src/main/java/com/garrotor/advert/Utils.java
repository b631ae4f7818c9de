package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Unit conversions, screen measures and loading of the SDK's class-path files (templates and
 * icons, kept next to this class).
 */
public class Utils {

	/**
	 * Pixels to density-independent pixels, rounded; on a density of 2, 100 px gives 50.
	 */
	public static int dipFromPix(Context context, int pix) {
		float density = context.getResources().getDisplayMetrics().density;
		// Divided in float before rounding; at density 1.5, 100 px gives 67.
		return Math.round(pix / density);
	}

	/**
	 * Density-independent pixels to pixels, rounded; on a density of 2, 50 dip gives 100.
	 */
	public static int pixFromDip(Context context, int dip) {
		float density = context.getResources().getDisplayMetrics().density;
		return Math.round(dip * density);
	}

	/**
	 * Whole screen in pixels, in its current orientation.
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * The part of the screen left to the application once the status bar (and a title bar outside
	 * the window) is taken away, in pixels. Without an activity window, or before it is laid out,
	 * this is the whole screen.
	 */
	public static Rect getVisibleArea(Context context) {
		Rect rect = new Rect();
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (activity.getWindow() != null)
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		}
		// The frame stays empty without an activity window or before layout, hence the fallback.
		if (rect.width() <= 0 || rect.height() <= 0) {
			Point size = getScreenSize(context);
			rect.set(0, 0, size.x, size.y);
		}
		return rect;
	}

	/**
	 * Whether some installed activity would take the intent.
	 */
	public static boolean isIntentAvailable(Context context, Intent intent) {
		// MATCH_DEFAULT_ONLY counts only activities taking CATEGORY_DEFAULT, as startActivity
		// requires for implicit intents.
		return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Whether value is one of validValues (case-sensitive).
	 */
	public static boolean isValidValue(String value, String[] validValues) {
		for (String valid : validValues) {
			// Called on the valid entry, so a null value gives false; "Top" does not match "top".
			if (valid.equals(value))
				return true;
		}
		return false;
	}

	/**
	 * Text of a class-path file next to this class, such as "mraid_controller.js"; an empty string
	 * when it cannot be read.
	 */
	public static String loadTemplate(String name) {
		// A relative name resolves in this class's package, for example
		// com/garrotor/advert/mraid_controller.js.
		InputStream in = Utils.class.getResourceAsStream(name);
		if (in == null) {
			Logger.logWarning("Template not found: " + name);
			return "";
		}
		try {
			// The stream is closed by convertStreamToString.
			return convertStreamToString(in);
		} catch (IOException e) {
			Logger.logWarning("Template could not be read: " + name, e);
			return "";
		}
	}

	/**
	 * Image from a class-path file next to this class, such as "icon_close_mraid.png"; null when it
	 * cannot be read.
	 */
	public static Drawable loadIcon(Context context, String name) {
		InputStream in = Utils.class.getResourceAsStream(name);
		if (in == null) {
			Logger.logWarning("Icon not found: " + name);
			return null;
		}
		try {
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			// decodeStream gives null for data that is not an image.
			return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1)
				out.write(buffer, 0, read);
			// Decoded only after every byte is read, so a UTF-8 character split across two reads
			// stays whole.
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
