/*
 * Reads android.provider.Browser's BOOKMARKS_URI and its BookmarkColumns constants through
 * reflection, so the code runs on platforms where these are absent. Each helper logs the exception
 * and returns null when the class or field is missing or inaccessible, so callers must handle
 * null.
 */
package jp.norvemex.mobileid.installer.util;

import android.net.Uri;

import java.lang.reflect.Field;

import jp.norvemex.mobileid.a.Logger;

/*
 * android.provider.Browser の Bookmark,URI定義が存在しない端末でも
 * エラーにならないよう、リフレクションで取得する.<br/>
 *
 */
public class BookmarkUtil {

	/**
	 * Log lines from this class are tagged with InstallerUtil.
	 */
	private static final Logger log = Logger.getLogger(InstallerUtil.class);

	public static Uri getBookmarksUri() {
		Uri ret = null;
		try {
			Class<?> c = Class.forName("android.provider.Browser");
			Field f = c.getField("BOOKMARKS_URI");
			// BOOKMARKS_URI is read as a static field, so Field.get ignores the argument passed.
			ret = (Uri) f.get(c.getClass());

			log.d("getBookmarksUri(): field:" + f.toString() + " val:" + ret.toString());
			return ret;
		} catch (ClassNotFoundException e) {
			log.w("ClassNotFoundException: ", e);
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			log.w("NoSuchFieldException: ", e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			log.w("IllegalAccessException: ", e);
			e.printStackTrace();
		}
		log.d("getBookmarksUri() val: null");
		return null;
	}

	/**
	 * aName must be the exact public field name in BookmarkColumns; an unknown name yields null.
	 */
	public static String getBookmarkColumnsField(String aName) {
		try {
			// The $ form is the binary name that Class.forName needs for a nested class.
			Class<?> c = Class.forName("android.provider.Browser$BookmarkColumns");
			Field f = c.getField(aName);
			return (String) f.get(c.getClass());
		} catch (ClassNotFoundException e) {
			log.w("ClassNotFoundException: ", e);
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			log.w("NoSuchFieldException: ", e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			log.w("IllegalAccessException: ", e);
			e.printStackTrace();
		}

		log.d("getBookmarkColumnsField() aName:" + aName + " val:null");
		return null;
	}
}
