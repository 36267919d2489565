package jp.norvemex.mobileid.installer.pack.model;

import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;

import java.util.HashMap;

/** The permissions of one permission group that a pack's apps ask for; null group = default. */
public class PermissionRow {
    public PermissionGroupInfo permissionGroupInfo;
    public HashMap<String, PermissionInfo> permissionInfoMap = new HashMap<String, PermissionInfo>();
}
