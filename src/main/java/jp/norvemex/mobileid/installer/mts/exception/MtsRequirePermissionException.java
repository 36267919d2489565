package jp.norvemex.mobileid.installer.mts.exception;

/** Thrown by the pack parser when a pack needs a permission the user has not granted. */
public class MtsRequirePermissionException extends Exception {
}
