package com.evdaro.id.logger;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;

/**
 * A utility class that wraps Android's logging mechanism
 */
public class Logger implements Serializable {

	/**
	 * Shared by every Logger instance; stays null until initialize() runs.
	 */
	private static String TAG;

	private static boolean initialized = false;
	/**
	 * -1 is below every Log level, so until a minimum is set only Log.isLoggable filters messages.
	 */
	private static int MIN_LEVEL = -1;

	String tagSuffix;

	private Logger(String tagSuffix) {
		if (tagSuffix == null) {
			throw new IllegalArgumentException("The tag suffix cannot be null");
		}
		this.tagSuffix = tagSuffix;
	}

	public static Logger getLogger(String tagSuffix) {
		return new Logger(tagSuffix);
	}

	public static Logger getLogger(Class<?> clazz) {
		return new Logger(clazz.getSimpleName());
	}

	/**
	 * Derives the tag from the application label (spaces removed, at most 23 characters).
	 */
	public static void initialize(Context ctx) {

		if (!initialized) {
			TAG = ctx.getText(ctx.getApplicationInfo().labelRes).toString().replaceAll(" ", "");
			// Log.isLoggable rejects tags longer than 23 characters on older Android releases, so
			// the label is cut to fit.
			TAG = TAG.length() > 23 ? TAG.substring(0, 23) : TAG;
			initialized = true;
		}
	}

	public static void initialize(Context ctx, int minLogLevel) {
		if (!initialized) {
			// The minimum level is taken only on the first initialize call; after initialize(ctx)
			// has run, this overload changes nothing.
			MIN_LEVEL = minLogLevel;
			initialize(ctx);
		}
	}

	/**
	 * Send a {@link Log#VERBOSE} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public void v(String msg) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(genTag(), msg);
		}
	}

	public void v(String msg, Throwable tr) {
		if (isLoggable(Log.VERBOSE)) {
			Log.v(genTag(), msg, tr);
		}
	}

	/**
	 * Send a {@link Log#DEBUG} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public void d(String msg) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(genTag(), msg);
		}
	}

	public void d(String msg, Throwable tr) {
		if (isLoggable(Log.DEBUG)) {
			Log.d(genTag(), msg, tr);
		}
	}

	/**
	 * Send a {@link Log#INFO} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public void i(String msg) {
		if (isLoggable(Log.INFO)) {
			Log.i(genTag(), msg);
		}
	}

	public void i(String msg, Throwable tr) {
		if (isLoggable(Log.INFO)) {
			Log.i(genTag(), msg, tr);
		}
	}

	/**
	 * Send a {@link Log#WARN} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public void w(String msg) {
		if (isLoggable(Log.WARN)) {
			Log.w(genTag(), msg);
		}
	}

	public void w(String msg, Throwable tr) {
		if (isLoggable(Log.WARN)) {
			Log.w(genTag(), msg, tr);
		}
	}

	/**
	 * Send a {@link Log#ERROR} log message.
	 * 
	 * @param msg
	 *            The message you would like logged.
	 */
	public void e(String msg) {
		if (isLoggable(Log.ERROR)) {
			Log.e(genTag(), msg);
		}
	}

	public void e(String msg, Throwable tr) {
		if (isLoggable(Log.ERROR)) {
			Log.e(genTag(), msg, tr);
		}
	}

	private String genTag() {
		// A blank suffix logs under the bare tag; otherwise the tag becomes TAG + "." + suffix,
		// for example "MyApp.Logger". Only TAG is checked in isLoggable, so the longer tag is
		// never passed to Log.isLoggable.
		return tagSuffix.trim().length() == 0 ? TAG : (TAG + "." + tagSuffix);
	}

	public boolean isDebugLoggable() {
		return isLoggable(Log.DEBUG);
	}

	public boolean isVerboseLoggable() {
		return isLoggable(Log.VERBOSE);
	}

	public boolean isLoggable(int level) {

		if (!initialized) {
			// Logging before initialize() fails loudly instead of dropping the message.
			throw new RuntimeException("Tried to log without initializing the Logger.");
		}

		// Levels under MIN_LEVEL are suppressed even when the system log property would allow
		// them.
		if (level < MIN_LEVEL) {
			return false;
		}

		return Log.isLoggable(TAG, level);
	}

	public static String getTag() {

		if (!initialized) {
			throw new RuntimeException("Tried to get the TAG without initializing the Logger.");
		}

		return TAG;
	}
}
