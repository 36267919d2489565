/*
 * Gathers static shortcuts over Glide's global entry points: cache directories, the shared Glide
 * instance, its set-up and tear-down, and request managers bound to a Context, Activity, Fragment
 * or View, each cast to GlideRequestManager.
 */
package com.evdaro.installer.module;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

public final class GlideUtils {

    /**
     * Private constructor keeps this holder of static methods from being instantiated.
     */
    private GlideUtils() {
    }

    public static File photoCacheDir(Context context) {
        // Glide returns null when the app cache directory is unavailable, so callers must handle a
        // null File.
        return Glide.getPhotoCacheDir(context);
    }

    public static File photoCacheDir(Context context, String cacheName) {
        return Glide.getPhotoCacheDir(context, cacheName);
    }

    public static Glide glide(Context context) {
        return Glide.get(context);
    }

    @Deprecated
    public static void initGlide(Glide glide) {
        Glide.init(glide);
    }

    public static void initGlide(Context context, GlideBuilder builder) {
        Glide.init(context, builder);
    }

    public static void tearDownGlide() {
        // After tear-down the next Glide.get or Glide.with call builds a fresh global instance.
        Glide.tearDown();
    }

    public static GlideRequestManager requestManager(Context context) {
        // The cast throws ClassCastException unless Glide's request manager factory produces
        // GlideRequestManager objects.
        return (GlideRequestManager) Glide.with(context);
    }

    public static GlideRequestManager requestManager(Activity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    public static GlideRequestManager requestManager(FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);
    }

    public static GlideRequestManager requestManager(Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }

    @Deprecated
    public static GlideRequestManager requestManager(android.app.Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }

    public static GlideRequestManager requestManager(View view) {
        return (GlideRequestManager) Glide.with(view);
    }

}
