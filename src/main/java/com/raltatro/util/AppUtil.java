/*
 * Static helpers that all share one Context, stored by setContext. Every resource, toast,
 * preference, connectivity, device-id and file-location helper dereferences it, so setContext has
 * to run first. The string, email, dialog, EXIF, bitmap and logging helpers don't touch it.
 */
package com.raltatro.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

/**
 * Holds the application context and the helpers the screens share: resources, toasts, progress
 * dialogs, shared preferences, connectivity and picture files.
 */
public final class AppUtil {

	private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

	/**
	 * Stays referenced for the whole process once set; every toast and preference read goes
	 * through it.
	 */
	private static Context context;

	/** Set by the screens while they are in front, read by the push service. */
	public static boolean isChatActivityRunning;
	public static boolean isMessagesActivityRunning;
	public static boolean isMyProfileActivityRunning;

	private AppUtil() {
	}

	/**
	 * A later call replaces the context for every caller at once.
	 */
	public static void setContext(Context appContext) {
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	public static String getStringRes(int resId) {
		return context.getString(resId);
	}

	/**
	 * The args fill the format placeholders of the string resource in order.
	 */
	public static String getStringRes(int resId, Object... args) {
		return context.getString(resId, args);
	}

	public static int getIntegerRes(int resId) {
		return context.getResources().getInteger(resId);
	}

	public static float getDimenRes(int resId) {
		return context.getResources().getDimension(resId);
	}

	public static int getColorRes(int resId) {
		return context.getResources().getColor(resId);
	}

	/**
	 * Multiplies dp by the display density and doesn't round: 16 dp at density 1.5 gives 24.0 px.
	 */
	public static float convertToPixels(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * Toasts are built on the stored context, so they show over whatever screen is in front;
	 * Android needs a Looper thread for them, normally the UI thread.
	 */
	public static void showLongToast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showLongToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showShortToast(int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShortToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Built on the activity context passed in, not the stored one, because a dialog needs a
	 * window. It can't be cancelled, so only dismissProgressDialog closes it.
	 */
	public static ProgressDialog getProgressDialog(Context activityContext, int messageId) {
		ProgressDialog dialog = new ProgressDialog(activityContext);
		dialog.setMessage(activityContext.getString(messageId));
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * Both dialog helpers accept null and do nothing when the dialog is already in the wanted
	 * state, so repeated calls are harmless.
	 */
	public static void showProgressDialog(ProgressDialog dialog) {
		if (dialog != null && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public static void dismissProgressDialog(ProgressDialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public static boolean hasInternetConnection() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null manager or no active network counts as offline, and so does a network that is
		// still connecting.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean isEmpty(String text) {
		// Whitespace counts as empty: "  " gives true.
		return text == null || text.trim().length() == 0;
	}

	public static boolean isValidEmail(String email) {
		return email != null && EMAIL_PATTERN.matcher(email).matches();
	}

	/**
	 * The stored context's content resolver is used to read ANDROID_ID.
	 */
	public static String getUniqueDeviceId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	private static SharedPreferences getSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void putSharedPref(String key, String value) {
		// commit writes synchronously, so the caller waits until the value is stored. All keys
		// share the default preferences file.
		getSharedPreferences().edit().putString(key, value).commit();
	}

	public static void putSharedPref(String key, int value) {
		getSharedPreferences().edit().putInt(key, value).commit();
	}

	public static String getSharedPrefString(String key) {
		// A missing key gives an empty string rather than null.
		return getSharedPrefString(key, "");
	}

	public static String getSharedPrefString(String key, String defaultValue) {
		return getSharedPreferences().getString(key, defaultValue);
	}

	public static int getSharedPrefInteger(String key, int defaultValue) {
		return getSharedPreferences().getInt(key, defaultValue);
	}

	public static boolean isMediaStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The app's folder on the external storage, where the picture cache lives when it is mounted. */
	public static String getAppExternalDataDirectory() {
		File dir = context.getExternalCacheDir();
		// getExternalCacheDir returns null when external storage is unavailable, and then the
		// internal cache path is returned instead.
		return dir == null ? context.getCacheDir().getAbsolutePath() : dir.getAbsolutePath();
	}

	public static void savePicture(File file, Bitmap bitmap) {
		if (file == null || bitmap == null) {
			L.w("nothing to save: file = %s, bitmap = %s", file, bitmap);
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			// Always JPEG at quality 90, whatever the file's extension. A file that can't be
			// opened is logged, not thrown, and the stream is closed in finally either way.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			L.e(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					L.e(e);
				}
			}
		}
	}

	public static String getExifOrientation(String path) throws IOException {
		String orientation = new ExifInterface(path).getAttribute(ExifInterface.TAG_ORIENTATION);
		// A missing tag gives an empty string, which resizeBitmapAspectRatioAndRotate treats as no
		// rotation.
		return orientation == null ? "" : orientation;
	}

	/**
	 * Scales the bitmap so that its longer side is at most maxSide, keeping the aspect ratio, and
	 * turns it upright by the EXIF orientation ("6" 90, "3" 180, "8" 270 degrees).
	 */
	public static Bitmap resizeBitmapAspectRatioAndRotate(Bitmap source, int maxSide, String orientation) {
		if (source == null) {
			return null;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		// The cap of 1 means pictures are never enlarged: 4000x3000 with maxSide 1000 gives scale
		// 0.25, so 1000x750, while 800x600 keeps scale 1.
		float scale = Math.min(1f, (float) maxSide / Math.max(width, height));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		if ("6".equals(orientation)) {
			// Rotation comes after the scale, so with "6" the 1000x750 result becomes 750x1000.
			matrix.postRotate(90);
		} else if ("3".equals(orientation)) {
			matrix.postRotate(180);
		} else if ("8".equals(orientation)) {
			matrix.postRotate(270);
		}
		// Filtering is on, so the scaled pixels are smoothed.
		return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
	}

	public static void logIntent(Intent intent) {
		// Writes the action and then every extra with its value at debug level.
		Bundle extras = intent.getExtras();
		L.d("intent action = %s", intent.getAction());
		if (extras != null) {
			for (String key : extras.keySet()) {
				L.d("extra %s = %s", key, extras.get(key));
			}
		}
	}

	public static boolean isDebuggable() {
		// True when the installed package carries the debuggable flag.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			L.e(e);
			return "";
		}
	}
}
