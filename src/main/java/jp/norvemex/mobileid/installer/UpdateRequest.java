package jp.norvemex.mobileid.installer;

/** Kinds of pack install requests. */
public class UpdateRequest {
    /** The default pack. */
    public static final int PACK_DEFAULT = 0;
}
