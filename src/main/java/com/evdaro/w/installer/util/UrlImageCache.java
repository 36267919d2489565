/*
 * Single shared String-to-Bitmap SoftReferenceHashTable, created at class load; the private
 * constructor blocks any other instances.
 */
package com.evdaro.w.installer.util;

import android.graphics.Bitmap;

public final class UrlImageCache extends SoftReferenceHashTable<String, Bitmap> {
    private static UrlImageCache mInstance = new UrlImageCache();
    public static UrlImageCache getInstance() {
        return mInstance;
    }
    private UrlImageCache(){}
}
