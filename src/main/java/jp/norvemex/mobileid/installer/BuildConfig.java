package jp.norvemex.mobileid.installer;

public final class BuildConfig {
  /** The browser bookmarks provider that bookmark contents need is gone from current Android. */
  public static final boolean UNSUPPORT_BOOKMARK = true;
}
