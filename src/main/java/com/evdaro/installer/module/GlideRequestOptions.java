package com.evdaro.installer.module;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request options whose builder methods all return this type.
 */
public final class GlideRequestOptions extends RequestOptions implements Cloneable {
    /**
     * Built lazily on first request and shared by all callers. Each is auto-cloned and therefore
     * locked: further builder calls on it return a modified copy, so the shared instance keeps its
     * one option for every later caller.
     */
    private static GlideRequestOptions centerCropCache;
    private static GlideRequestOptions centerInsideCache;
    private static GlideRequestOptions fitCenterCache;
    private static GlideRequestOptions circleCropCache;
    private static GlideRequestOptions dontTransformCache;
    private static GlideRequestOptions dontAnimateCache;

    /**
     * Every override here narrows the return type by a cast. The cast holds because the base class
     * returns either this instance or, with auto-clone on, a clone, and clone keeps the runtime
     * class GlideRequestOptions.
     */
    @Override
    public GlideRequestOptions apply(BaseRequestOptions<?> options) {
        return (GlideRequestOptions) super.apply(options);
    }

    /**
     * Locks this instance as well. From then on each builder call works on a clone, which is what
     * lets the static caches be handed out without being changed by callers.
     */
    @Override
    public GlideRequestOptions autoClone() {
        return (GlideRequestOptions) super.autoClone();
    }

    @Override
    public GlideRequestOptions centerCrop() {
        return (GlideRequestOptions) super.centerCrop();
    }

    @Override
    public GlideRequestOptions centerInside() {
        return (GlideRequestOptions) super.centerInside();
    }

    @Override
    public GlideRequestOptions circleCrop() {
        return (GlideRequestOptions) super.circleCrop();
    }

    /**
     * The copy comes back unlocked with auto-clone off, so it can be changed even when this
     * instance is locked.
     */
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @Override
    public GlideRequestOptions decode(Class<?> type) {
        return (GlideRequestOptions) super.decode(type);
    }

    @Override
    public GlideRequestOptions disallowHardwareConfig() {
        return (GlideRequestOptions) super.disallowHardwareConfig();
    }

    @Override
    public GlideRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (GlideRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public GlideRequestOptions dontAnimate() {
        return (GlideRequestOptions) super.dontAnimate();
    }

    /**
     * Clears any transformation set earlier in this chain and keeps later loads from requiring
     * one.
     */
    @Override
    public GlideRequestOptions dontTransform() {
        return (GlideRequestOptions) super.dontTransform();
    }

    @Override
    public GlideRequestOptions downsample(DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.downsample(strategy);
    }

    @Override
    public GlideRequestOptions encodeFormat(Bitmap.CompressFormat format) {
        return (GlideRequestOptions) super.encodeFormat(format);
    }

    @Override
    public GlideRequestOptions encodeQuality(int quality) {
        return (GlideRequestOptions) super.encodeQuality(quality);
    }

    @Override
    public GlideRequestOptions error(int resourceId) {
        return (GlideRequestOptions) super.error(resourceId);
    }

    @Override
    public GlideRequestOptions error(Drawable drawable) {
        return (GlideRequestOptions) super.error(drawable);
    }

    /**
     * Shown when the model is null; error() covers loads that fail, and is used for null too when
     * no fallback is set.
     */
    @Override
    public GlideRequestOptions fallback(int resourceId) {
        return (GlideRequestOptions) super.fallback(resourceId);
    }

    @Override
    public GlideRequestOptions fallback(Drawable drawable) {
        return (GlideRequestOptions) super.fallback(drawable);
    }

    @Override
    public GlideRequestOptions fitCenter() {
        return (GlideRequestOptions) super.fitCenter();
    }

    @Override
    public GlideRequestOptions format(DecodeFormat format) {
        return (GlideRequestOptions) super.format(format);
    }

    /**
     * Time position of the video frame to extract, in microseconds: 2500000 picks the frame at 2.5
     * seconds.
     */
    @Override
    public GlideRequestOptions frame(long frameTimeMicros) {
        return (GlideRequestOptions) super.frame(frameTimeMicros);
    }

    /**
     * After locking, builder calls throw IllegalStateException unless auto-clone is enabled; use
     * clone() to get a changeable copy.
     */
    @Override
    public GlideRequestOptions lock() {
        return (GlideRequestOptions) super.lock();
    }

    @Override
    public GlideRequestOptions onlyRetrieveFromCache(boolean onlyRetrieveFromCache) {
        return (GlideRequestOptions) super.onlyRetrieveFromCache(onlyRetrieveFromCache);
    }

    /**
     * Unlike centerCrop, resource types that cannot take the transformation load untransformed
     * instead of failing the request.
     */
    @Override
    public GlideRequestOptions optionalCenterCrop() {
        return (GlideRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public GlideRequestOptions optionalCenterInside() {
        return (GlideRequestOptions) super.optionalCenterInside();
    }

    @Override
    public GlideRequestOptions optionalCircleCrop() {
        return (GlideRequestOptions) super.optionalCircleCrop();
    }

    @Override
    public GlideRequestOptions optionalFitCenter() {
        return (GlideRequestOptions) super.optionalFitCenter();
    }

    @Override
    public GlideRequestOptions optionalTransform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.optionalTransform(transformation);
    }

    @Override
    public <T> GlideRequestOptions optionalTransform(Class<T> type, Transformation<T> transformation) {
        return (GlideRequestOptions) super.optionalTransform(type, transformation);
    }

    /**
     * Same as override(size, size): 200 asks for a 200x200 target.
     */
    @Override
    public GlideRequestOptions override(int size) {
        return (GlideRequestOptions) super.override(size);
    }

    @Override
    public GlideRequestOptions override(int width, int height) {
        return (GlideRequestOptions) super.override(width, height);
    }

    @Override
    public GlideRequestOptions placeholder(int resourceId) {
        return (GlideRequestOptions) super.placeholder(resourceId);
    }

    @Override
    public GlideRequestOptions placeholder(Drawable drawable) {
        return (GlideRequestOptions) super.placeholder(drawable);
    }

    @Override
    public GlideRequestOptions priority(Priority priority) {
        return (GlideRequestOptions) super.priority(priority);
    }

    @Override
    public <T> GlideRequestOptions set(Option<T> option, T value) {
        return (GlideRequestOptions) super.set(option, value);
    }

    @Override
    public GlideRequestOptions signature(Key key) {
        return (GlideRequestOptions) super.signature(key);
    }

    /**
     * Must lie between 0 and 1, or the base class throws IllegalArgumentException. With 0.5, a
     * 400x300 target is loaded at 200x150.
     */
    @Override
    public GlideRequestOptions sizeMultiplier(float sizeMultiplier) {
        return (GlideRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    public GlideRequestOptions skipMemoryCache(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.skipMemoryCache(skipMemoryCache);
    }

    @Override
    public GlideRequestOptions theme(Resources.Theme theme) {
        return (GlideRequestOptions) super.theme(theme);
    }

    @Override
    public GlideRequestOptions timeout(int timeout) {
        return (GlideRequestOptions) super.timeout(timeout);
    }

    @Override
    public GlideRequestOptions transform(Transformation<Bitmap> transformation) {
        return (GlideRequestOptions) super.transform(transformation);
    }

    @Override
    public <T> GlideRequestOptions transform(Class<T> type, Transformation<T> transformation) {
        return (GlideRequestOptions) super.transform(type, transformation);
    }

    @Override
    @SafeVarargs
    public final GlideRequestOptions transform(Transformation<Bitmap>... transformations) {
        return (GlideRequestOptions) super.transform(transformations);
    }

    @Override
    @Deprecated
    @SafeVarargs
    public final GlideRequestOptions transforms(Transformation<Bitmap>... transformations) {
        return (GlideRequestOptions) super.transforms(transformations);
    }

    @Override
    public GlideRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (GlideRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @Override
    public GlideRequestOptions useUnlimitedSourceGeneratorsPool(boolean useUnlimitedSourceGeneratorsPool) {
        return (GlideRequestOptions) super.useUnlimitedSourceGeneratorsPool(useUnlimitedSourceGeneratorsPool);
    }

    /**
     * A convenience method to create new options with
     * {@link RequestOptions#sizeMultiplier(float)} called on it.
     */
    public static GlideRequestOptions withSizeMultiplier(float sizeMultiplier) {
        // Each with* factory starts from a new, unlocked instance, so callers may keep changing
        // the result in place without affecting anyone else.
        return new GlideRequestOptions().sizeMultiplier(sizeMultiplier);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#diskCacheStrategy(DiskCacheStrategy)} applied.
     *
     * @param strategy The strategy to use.
     */
    public static GlideRequestOptions withDiskCacheStrategy(DiskCacheStrategy strategy) {
        return new GlideRequestOptions().diskCacheStrategy(strategy);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#priority(Priority)} applied.
     *
     * @param priority The priority to use.
     */
    public static GlideRequestOptions withPriority(Priority priority) {
        return new GlideRequestOptions().priority(priority);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#placeholder(Drawable)} applied.
     */
    public static GlideRequestOptions withPlaceholder(Drawable drawable) {
        return new GlideRequestOptions().placeholder(drawable);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#placeholder(int)} applied.
     */
    public static GlideRequestOptions withPlaceholderRes(int resId) {
        return new GlideRequestOptions().placeholder(resId);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#error(Drawable)} applied.
     */
    public static GlideRequestOptions withError(Drawable errorDrawable) {
        return new GlideRequestOptions().error(errorDrawable);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#error(int)} applied.
     */
    public static GlideRequestOptions withErrorRes(int resId) {
        return new GlideRequestOptions().error(resId);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#skipMemoryCache(boolean)} applied.
     */
    public static GlideRequestOptions withSkipMemoryCache(boolean flag) {
        return new GlideRequestOptions().skipMemoryCache(flag);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#override(int, int)} applied.
     */
    public static GlideRequestOptions withOverride(int width, int height) {
        return new GlideRequestOptions().override(width, height);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#override(int)} applied.
     */
    public static GlideRequestOptions withOverride(int size) {
        return new GlideRequestOptions().override(size);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#signature(Key)} applied.
     */
    public static GlideRequestOptions withSignature(Key key) {
        return new GlideRequestOptions().signature(key);
    }

    /**
     * Returns a shared, auto-cloning instance with {@link RequestOptions#fitCenter()} applied.
     */
    public static GlideRequestOptions fitCenterOptions() {
        // The null check runs on every call, but the instance is created only the first time;
        // after that, callers chaining extra options get copies, never changes to the cached
        // instance.
        if (fitCenterCache == null) {
            fitCenterCache = new GlideRequestOptions()
                    .fitCenter()
                    .autoClone();
        }
        return fitCenterCache;
    }

    /**
     * Returns a shared, auto-cloning instance with {@link RequestOptions#centerInside()} applied.
     */
    public static GlideRequestOptions centerInsideOptions() {
        if (centerInsideCache == null) {
            centerInsideCache = new GlideRequestOptions()
                    .centerInside()
                    .autoClone();
        }
        return centerInsideCache;
    }

    /**
     * Returns a shared, auto-cloning instance with {@link RequestOptions#centerCrop()} applied.
     */
    public static GlideRequestOptions centerCropOptions() {
        if (centerCropCache == null) {
            centerCropCache = new GlideRequestOptions()
                    .centerCrop()
                    .autoClone();
        }
        return centerCropCache;
    }

    /**
     * Returns a shared, auto-cloning instance with {@link RequestOptions#circleCrop()} applied.
     */
    public static GlideRequestOptions circleCropOptions() {
        if (circleCropCache == null) {
            circleCropCache = new GlideRequestOptions()
                    .circleCrop()
                    .autoClone();
        }
        return circleCropCache;
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#transform(Transformation)} applied.
     *
     * @param transformation The transformation to apply.
     */
    public static GlideRequestOptions withTransformation(Transformation<Bitmap> transformation) {
        // Built anew on each call, unlike the cached *Options methods, since the transformation
        // argument differs from caller to caller.
        return new GlideRequestOptions().transform(transformation);
    }

    /**
     * Returns a shared, auto-cloning instance with {@link RequestOptions#dontTransform()} applied.
     */
    public static GlideRequestOptions dontTransformOptions() {
        // A later transform() on this shared instance yields a new options object carrying the
        // transformation; the cached one stays untransformed.
        if (dontTransformCache == null) {
            dontTransformCache = new GlideRequestOptions()
                    .dontTransform()
                    .autoClone();
        }
        return dontTransformCache;
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#set(Option, Object)} applied.
     *
     * @param option The option to use with the value.
     * @param value  The value to use in the option.
     */
    public static <T> GlideRequestOptions withOption(Option<T> option, T value) {
        return new GlideRequestOptions().set(option, value);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#decode(Class)} applied.
     *
     * @param resourceClass The type to pass to the resource decoder.
     */
    public static GlideRequestOptions withDecodeType(Class<?> resourceClass) {
        return new GlideRequestOptions().decode(resourceClass);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#format(DecodeFormat)} applied.
     *
     * @param format The decode format.
     */
    public static GlideRequestOptions withFormat(DecodeFormat format) {
        return new GlideRequestOptions().format(format);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#frame(long)} applied.
     */
    public static GlideRequestOptions withFrame(long frameTimeMicros) {
        return new GlideRequestOptions().frame(frameTimeMicros);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#downsample(DownsampleStrategy)} applied.
     *
     * @param strategy The downsampling strategy.
     */
    public static GlideRequestOptions withDownsample(DownsampleStrategy strategy) {
        return new GlideRequestOptions().downsample(strategy);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#timeout(int)} applied.
     */
    public static GlideRequestOptions withTimeout(int timeout) {
        return new GlideRequestOptions().timeout(timeout);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#encodeQuality(int)} applied.
     *
     * @param quality The quality.
     */
    public static GlideRequestOptions withEncodeQuality(int quality) {
        return new GlideRequestOptions().encodeQuality(quality);
    }

    /**
     * A convenience factory method to create new options with
     * {@link RequestOptions#encodeFormat(Bitmap.CompressFormat)} applied.
     *
     * @param format The format.
     */
    public static GlideRequestOptions withEncodeFormat(Bitmap.CompressFormat format) {
        return new GlideRequestOptions().encodeFormat(format);
    }

    /**
     * Returns a shared, auto-cloning instance with {@link RequestOptions#dontAnimate()} applied.
     */
    public static GlideRequestOptions dontAnimateOptions() {
        // Shared like the other caches; any further option set on it produces a copy, so every
        // caller sees animation disabled and nothing else.
        if (dontAnimateCache == null) {
            dontAnimateCache = new GlideRequestOptions()
                    .dontAnimate()
                    .autoClone();
        }
        return dontAnimateCache;
    }


}
