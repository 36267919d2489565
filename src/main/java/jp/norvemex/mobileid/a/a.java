package jp.norvemex.mobileid.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * The pack installer's logger (the same job as com.evdaro.id.logger.Logger): one shared tag set by
 * a(Context, String, int), a per-class suffix, and a minimum level below which nothing is printed.
 * a/b/c/d/e print verbose/debug/info/warn/error; d()/c()/b() tell whether verbose/debug/info print.
 */
public class a implements Serializable {

	private static String TAG;

	private static boolean initialized = false;

	private static int MIN_LEVEL = -1;

	/** Set by a(): INFO messages are suppressed. */
	private static boolean infoOff = false;

	private final String tagSuffix;

	private a(String tagSuffix) {
		this.tagSuffix = tagSuffix;
	}

	public static a a(Class<?> clazz) {
		return new a(clazz.getSimpleName());
	}

	/** Sets the shared tag and the minimum level; only the first call counts. */
	public static void a(Context ctx, String tag, int minLevel) {
		if (!initialized) {
			TAG = tag.length() > 23 ? tag.substring(0, 23) : tag;
			MIN_LEVEL = minLevel;
			initialized = true;
		}
	}

	/** Turns INFO messages off. */
	public static void a() {
		infoOff = true;
	}

	/** The shared tag, used as the wake lock tag. */
	public static String e() {
		if (!initialized) {
			throw new RuntimeException("Tried to get the TAG without initializing the Logger.");
		}
		return TAG;
	}

	public boolean a(int level) {
		if (!initialized) {
			throw new RuntimeException("Tried to log without initializing the Logger.");
		}
		if (level < MIN_LEVEL || (level == Log.INFO && infoOff)) {
			return false;
		}
		return Log.isLoggable(TAG, level);
	}

	/** Verbose on. */
	public boolean d() {
		return a(Log.VERBOSE);
	}

	/** Debug on. */
	public boolean c() {
		return a(Log.DEBUG);
	}

	/** Info on. */
	public boolean b() {
		return a(Log.INFO);
	}

	/** Logs the state of the logger once after start-up. */
	public void f() {
		Log.i(genTag(), "Logger: tag [" + TAG + "] minimum level [" + MIN_LEVEL + "] verbose [" + d() + "] debug ["
				+ c() + "] info [" + b() + "]");
	}

	public void a(String msg) {
		if (a(Log.VERBOSE)) Log.v(genTag(), msg);
	}

	public void a(String msg, Throwable tr) {
		if (a(Log.VERBOSE)) Log.v(genTag(), msg, tr);
	}

	public void a(String msg, Intent intent) {
		if (a(Log.VERBOSE)) {
			Log.v(genTag(), msg + ": " + intent + (intent != null && intent.getExtras() != null ? " extras " + toString(intent.getExtras()) : ""));
		}
	}

	public void a(String msg, Bundle bundle) {
		if (a(Log.VERBOSE)) Log.v(genTag(), msg + ": " + toString(bundle));
	}

	public void b(String msg) {
		if (a(Log.DEBUG)) Log.d(genTag(), msg);
	}

	public void b(String msg, Throwable tr) {
		if (a(Log.DEBUG)) Log.d(genTag(), msg, tr);
	}

	public void c(String msg) {
		if (a(Log.INFO)) Log.i(genTag(), msg);
	}

	public void c(String msg, Throwable tr) {
		if (a(Log.INFO)) Log.i(genTag(), msg, tr);
	}

	public void d(String msg) {
		if (a(Log.WARN)) Log.w(genTag(), msg);
	}

	public void d(String msg, Throwable tr) {
		if (a(Log.WARN)) Log.w(genTag(), msg, tr);
	}

	public void e(String msg) {
		if (a(Log.ERROR)) Log.e(genTag(), msg);
	}

	private static String toString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		StringBuilder sb = new StringBuilder("{");
		for (String key : bundle.keySet()) {
			sb.append(key).append('=').append(bundle.get(key)).append(' ');
		}
		return sb.append('}').toString();
	}

	private String genTag() {
		return tagSuffix.trim().length() == 0 ? TAG : (TAG + "." + tagSuffix);
	}
}
