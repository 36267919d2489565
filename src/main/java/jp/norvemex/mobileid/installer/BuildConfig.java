package jp.norvemex.mobileid.installer;

public final class BuildConfig {
  /** Bookmark contents go to Chrome's bookmarks (the Browser's columns are still there at run time). */
  public static final boolean UNSUPPORT_BOOKMARK = false;
}
