package jp.norvemex.mobileid.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;

/**
 * The pack installer's logger (the same job as com.evdaro.id.logger.Logger): one shared tag set by
 * initialize(Context, String, int), a per-class suffix, and a minimum level below which nothing is printed.
 * v/d/i/w/e print verbose/debug/info/warn/error; isVerboseLoggable()/isDebugLoggable()/isInfoLoggable()
 * tell whether verbose/debug/info print.
 */
public class Logger implements Serializable {

	private static String TAG;

	private static boolean initialized = false;

	private static int MIN_LEVEL = -1;

	/** Set by suppressInfo(): INFO messages are suppressed. */
	private static boolean infoOff = false;

	private final String tagSuffix;

	private Logger(String tagSuffix) {
		this.tagSuffix = tagSuffix;
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	/** Sets the shared tag and the minimum level; only the first call counts. */
	public static void initialize(Context ctx, String tag, int minLevel) {
		if (!initialized) {
			TAG = tag.length() > 23 ? tag.substring(0, 23) : tag;
			MIN_LEVEL = minLevel;
			initialized = true;
		}
	}

	/** Turns INFO messages off. */
	public static void suppressInfo() {
		infoOff = true;
	}

	/** The shared tag, used as the wake lock tag. */
	public static String getTag() {
		if (!initialized) {
			throw new RuntimeException("Tried to get the TAG without initializing the Logger.");
		}
		return TAG;
	}

	public boolean isLoggable(int level) {
		if (!initialized) {
			throw new RuntimeException("Tried to log without initializing the Logger.");
		}
		if (level < MIN_LEVEL || (level == Log.INFO && infoOff)) {
			return false;
		}
		return Log.isLoggable(TAG, level);
	}

	/** Verbose on. */
	public boolean isVerboseLoggable() {
		return isLoggable(Log.VERBOSE);
	}

	/** Debug on. */
	public boolean isDebugLoggable() {
		return isLoggable(Log.DEBUG);
	}

	/** Info on. */
	public boolean isInfoLoggable() {
		return isLoggable(Log.INFO);
	}

	/** Logs the state of the logger once after start-up. */
	public void logState() {
		Log.i(genTag(), "Logger: tag [" + TAG + "] minimum level [" + MIN_LEVEL + "] verbose [" + isVerboseLoggable() + "] debug ["
				+ isDebugLoggable() + "] info [" + isInfoLoggable() + "]");
	}

	public void v(String msg) {
		if (isLoggable(Log.VERBOSE)) Log.v(genTag(), msg);
	}

	public void v(String msg, Throwable tr) {
		if (isLoggable(Log.VERBOSE)) Log.v(genTag(), msg, tr);
	}

	public void v(String msg, Intent intent) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(genTag(), msg + ": " + intent + (intent != null && intent.getExtras() != null ? " extras " + toString(intent.getExtras()) : ""));
		}
	}

	public void v(String msg, Bundle bundle) {
		if (isLoggable(Log.VERBOSE)) Log.v(genTag(), msg + ": " + toString(bundle));
	}

	public void d(String msg) {
		if (isLoggable(Log.DEBUG)) Log.d(genTag(), msg);
	}

	public void d(String msg, Throwable tr) {
		if (isLoggable(Log.DEBUG)) Log.d(genTag(), msg, tr);
	}

	public void i(String msg) {
		if (isLoggable(Log.INFO)) Log.i(genTag(), msg);
	}

	public void i(String msg, Throwable tr) {
		if (isLoggable(Log.INFO)) Log.i(genTag(), msg, tr);
	}

	public void w(String msg) {
		if (isLoggable(Log.WARN)) Log.w(genTag(), msg);
	}

	public void w(String msg, Throwable tr) {
		if (isLoggable(Log.WARN)) Log.w(genTag(), msg, tr);
	}

	public void e(String msg) {
		if (isLoggable(Log.ERROR)) Log.e(genTag(), msg);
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
