package jp.norvemex.mobileid.installer.util;

public class InstallerConstants {
    /** File extension of a pack file. */
    public static final String DOT_PACK_EXTENSION = ".spk";
    /** Name prefix of the default pack's file, which the sideload list leaves out. */
    public static final String DEFAULT_PACK_PREFIX = "default";
}
