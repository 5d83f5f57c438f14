/*
 * Thin wrappers over android.util.Log that use one tag, so all app messages can be filtered
 * together.
 */
package com.raltatro.util;

import android.util.Log;

/**
 * Log helpers. Messages are formatted with String.format when arguments are given; a resource id
 * is logged as its string.
 */
public final class L {

	private static final String TAG = "App";

	private L() {
	}

	private static String format(String message, Object... args) {
		// With no arguments the message is used as it stands, so a literal % needs no escaping and
		// a null message logs as "null".
		return (args == null || args.length == 0) ? String.valueOf(message) : String.format(message, args);
	}

	public static void v(String message, Object... args) {
		Log.v(TAG, format(message, args));
	}

	public static void d(String message, Object... args) {
		Log.d(TAG, format(message, args));
	}

	/**
	 * Resource ids are resolved through AppUtil, so these overloads need AppUtil.setContext to
	 * have run.
	 */
	public static void d(int resId) {
		Log.d(TAG, AppUtil.getStringRes(resId));
	}

	public static void i(String message, Object... args) {
		Log.i(TAG, format(message, args));
	}

	public static void i(int resId) {
		Log.i(TAG, AppUtil.getStringRes(resId));
	}

	public static void w(String message, Object... args) {
		Log.w(TAG, format(message, args));
	}

	public static void w(int resId) {
		Log.w(TAG, AppUtil.getStringRes(resId));
	}

	public static void w(Throwable e) {
		Log.w(TAG, e);
	}

	public static void e(String message, Object... args) {
		Log.e(TAG, format(message, args));
	}

	public static void e(int resId) {
		Log.e(TAG, AppUtil.getStringRes(resId));
	}

	public static void e(Throwable e) {
		// The line's text is the throwable's message, or "null" when it has none, and the stack
		// trace follows.
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
