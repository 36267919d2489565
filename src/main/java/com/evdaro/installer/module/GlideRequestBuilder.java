/*
 * Wraps Glide's RequestBuilder so that option, load and listener calls return
 * GlideRequestBuilder<TranscodeType> instead of the library's base types, which keeps call chains
 * typed. Each library-typed override in the first group forwards to a with-prefixed method, and
 * that method calls the matching super method and casts the result back to this class. The casts
 * hold only if the base call returns this builder or a copy of it, which is why clone is
 * overridden to keep the runtime class. Download-only requests are built here as a File-typed copy
 * of the current builder.
 */
package com.evdaro.installer.module;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

/**
 * TranscodeType is the resource class the finished request delivers, such as Drawable or File.
 * RequestBuilder is extended raw, so only the typed methods below carry the generic type that the
 * library signatures lose.
 */
public class GlideRequestBuilder<TranscodeType> extends RequestBuilder implements Cloneable {
  // Library-typed entry points; each one forwards to its typed counterpart below.

  @Override
  public RequestBuilder addListener(RequestListener requestListener) {
    // Forwards to the typed method instead of calling super here, so a change made in
    // withAddedListener also reaches callers that hold only a library-typed RequestBuilder
    // reference.
    return withAddedListener(requestListener);
  }

  @Override
  public BaseRequestOptions centerCrop() {
    return withCenterCrop();
  }

  @Override
  public BaseRequestOptions centerInside() {
    return withCenterInside();
  }

  @Override
  public BaseRequestOptions circleCrop() {
    return withCircleCrop();
  }

  @Override
  public BaseRequestOptions decode(Class clazz) {
    return withDecode(clazz);
  }

  @Override
  public BaseRequestOptions disallowHardwareConfig() {
    return withoutHardwareConfig();
  }

  @Override
  public BaseRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
    return withDiskCacheStrategy(strategy);
  }

  @Override
  public BaseRequestOptions dontAnimate() {
    return withoutAnimation();
  }

  @Override
  public BaseRequestOptions dontTransform() {
    return withoutTransformation();
  }

  @Override
  public BaseRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
    return withDownsample(downsampleStrategy);
  }

  @Override
  public BaseRequestOptions encodeFormat(Bitmap.CompressFormat compressFormat) {
    return withEncodeFormat(compressFormat);
  }

  @Override
  public BaseRequestOptions encodeQuality(int quality) {
    return withEncodeQuality(quality);
  }

  /**
   * Three error overloads map to two typed names: the RequestBuilder form goes to
   * withErrorBuilder, because withError already covers the resource id and Drawable forms.
   */
  @Override
  public RequestBuilder error(RequestBuilder requestBuilder) {
    return withErrorBuilder(requestBuilder);
  }

  @Override
  public BaseRequestOptions error(int resourceId) {
    return withError(resourceId);
  }

  @Override
  public BaseRequestOptions error(Drawable drawable) {
    return withError(drawable);
  }

  @Override
  public BaseRequestOptions fallback(int resourceId) {
    return withFallback(resourceId);
  }

  @Override
  public BaseRequestOptions fallback(Drawable drawable) {
    return withFallback(drawable);
  }

  @Override
  public BaseRequestOptions fitCenter() {
    return withFitCenter();
  }

  @Override
  public BaseRequestOptions format(DecodeFormat format) {
    return withFormat(format);
  }

  @Override
  public BaseRequestOptions frame(long frameTimeMicros) {
    return withFrame(frameTimeMicros);
  }

  /**
   * Called when a download-only copy of this builder is needed. Returning
   * createDownloadOnlyRequest makes that copy a GlideRequestBuilder<File> as well, so casts on it
   * hold.
   */
  @Override
  protected RequestBuilder getDownloadOnlyRequest() {
    return createDownloadOnlyRequest();
  }

  @Override
  public RequestBuilder listener(RequestListener requestListener) {
    return withListener(requestListener);
  }

  /**
   * The deprecated URL overload takes the name loadFromUrl on the typed side. Because loadFromUrl
   * calls super.load, this override and it do not call each other in a loop.
   */
  @Override
  @Deprecated
  public RequestBuilder load(URL url) {
    return loadFromUrl(url);
  }

  @Override
  public BaseRequestOptions onlyRetrieveFromCache(boolean flag) {
    return withOnlyRetrieveFromCache(flag);
  }

  @Override
  public BaseRequestOptions optionalCenterCrop() {
    return withOptionalCenterCrop();
  }

  @Override
  public BaseRequestOptions optionalCenterInside() {
    return withOptionalCenterInside();
  }

  @Override
  public BaseRequestOptions optionalCircleCrop() {
    return withOptionalCircleCrop();
  }

  @Override
  public BaseRequestOptions optionalFitCenter() {
    return withOptionalFitCenter();
  }

  @Override
  public BaseRequestOptions optionalTransform(Transformation transformation) {
    return withOptionalTransform(transformation);
  }

  @Override
  public BaseRequestOptions optionalTransform(Class clazz, Transformation transformation) {
    return withOptionalTransform(clazz, transformation);
  }

  @Override
  public BaseRequestOptions override(int size) {
    return withOverride(size);
  }

  @Override
  public BaseRequestOptions override(int width, int height) {
    return withOverride(width, height);
  }

  @Override
  public BaseRequestOptions placeholder(int resourceId) {
    return withPlaceholder(resourceId);
  }

  @Override
  public BaseRequestOptions placeholder(Drawable drawable) {
    return withPlaceholder(drawable);
  }

  @Override
  public BaseRequestOptions priority(Priority priority) {
    return withPriority(priority);
  }

  /**
   * Accepts a raw Option and an Object. The typed withOption adds the compile-time link between
   * the option's type and the value's type.
   */
  @Override
  public BaseRequestOptions set(Option option, Object value) {
    return withOption(option, value);
  }

  @Override
  public BaseRequestOptions signature(Key key) {
    return withSignature(key);
  }

  @Override
  public BaseRequestOptions sizeMultiplier(float sizeMultiplier) {
    return withSizeMultiplier(sizeMultiplier);
  }

  @Override
  public BaseRequestOptions skipMemoryCache(boolean skip) {
    return withSkipMemoryCache(skip);
  }

  @Override
  public BaseRequestOptions theme(Resources.Theme theme) {
    return withTheme(theme);
  }

  /**
   * All three thumbnail overloads share the typed name withThumbnail and are told apart by
   * parameter type: a float, a single builder or an array of builders.
   */
  @Override
  public RequestBuilder thumbnail(float sizeMultiplier) {
    return withThumbnail(sizeMultiplier);
  }

  @Override
  public RequestBuilder thumbnail(RequestBuilder requestBuilder) {
    return withThumbnail(requestBuilder);
  }

  @Override
  public RequestBuilder thumbnail(RequestBuilder[] requestBuilders) {
    return withThumbnail(requestBuilders);
  }

  @Override
  public BaseRequestOptions timeout(int timeoutMs) {
    return withTimeout(timeoutMs);
  }

  @Override
  public BaseRequestOptions transform(Transformation transformation) {
    return withTransform(transformation);
  }

  @Override
  public BaseRequestOptions transform(Class clazz, Transformation transformation) {
    return withTransform(clazz, transformation);
  }

  @Override
  public BaseRequestOptions transform(Transformation[] transformations) {
    return withTransform(transformations);
  }

  @Override
  @Deprecated
  public BaseRequestOptions transforms(Transformation[] transformations) {
    return withTransforms(transformations);
  }

  @Override
  public RequestBuilder transition(TransitionOptions transitionOptions) {
    return withTransition(transitionOptions);
  }

  @Override
  public BaseRequestOptions useAnimationPool(boolean flag) {
    return withAnimationPool(flag);
  }

  @Override
  public BaseRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    return withUnlimitedSourceGeneratorsPool(flag);
  }

  /**
   * Copy constructor for derived requests: the new builder starts from other's state but delivers
   * transcodeClass, as createDownloadOnlyRequest does with File.
   */
  GlideRequestBuilder(Class transcodeClass, RequestBuilder other) {
    super(transcodeClass, other);
  }

  /**
   * Used for fresh requests. GlideRequestManager.buildRequest passes its Glide instance, itself
   * and its context, so the builder is tied to that manager.
   */
  GlideRequestBuilder(Glide glide, RequestManager requestManager, Class transcodeClass,
      Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  /**
   * Makes a File-typed copy of this builder and applies DOWNLOAD_ONLY_OPTIONS, inherited from
   * RequestBuilder, so the model is fetched as a file rather than decoded into TranscodeType.
   * apply already returns GlideRequestBuilder, so no cast is needed.
   */
  protected GlideRequestBuilder<File> createDownloadOnlyRequest() {
    return new GlideRequestBuilder<File>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  /**
   * Glide accepts a multiplier from 0 to 1 and throws IllegalArgumentException outside that range.
   * For example, 0.5 on a 400x300 target loads the image at 200x150.
   */
  public GlideRequestBuilder<TranscodeType> withSizeMultiplier(float sizeMultiplier) {
    return (GlideRequestBuilder) super.sizeMultiplier(sizeMultiplier);
  }

  public GlideRequestBuilder<TranscodeType> withUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideRequestBuilder) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  public GlideRequestBuilder<TranscodeType> withAnimationPool(boolean flag) {
    return (GlideRequestBuilder) super.useAnimationPool(flag);
  }

  /**
   * With true, the request is served only from the memory or disk cache and fails instead of
   * fetching from the source when nothing is cached.
   */
  public GlideRequestBuilder<TranscodeType> withOnlyRetrieveFromCache(boolean flag) {
    return (GlideRequestBuilder) super.onlyRetrieveFromCache(flag);
  }

  /**
   * Chooses whether the original data, the transformed resource, both or neither are written to
   * and read from disk for this request.
   */
  public GlideRequestBuilder<TranscodeType> withDiskCacheStrategy(DiskCacheStrategy strategy) {
    return (GlideRequestBuilder) super.diskCacheStrategy(strategy);
  }

  public GlideRequestBuilder<TranscodeType> withPriority(Priority priority) {
    return (GlideRequestBuilder) super.priority(priority);
  }

  /**
   * Shown in the target while the load is in progress; the int overload takes a resource id.
   */
  public GlideRequestBuilder<TranscodeType> withPlaceholder(Drawable drawable) {
    return (GlideRequestBuilder) super.placeholder(drawable);
  }

  public GlideRequestBuilder<TranscodeType> withPlaceholder(int resourceId) {
    return (GlideRequestBuilder) super.placeholder(resourceId);
  }

  /**
   * Fallback is shown when the model is null. The error image, below, is shown when a non-null
   * model fails to load.
   */
  public GlideRequestBuilder<TranscodeType> withFallback(Drawable drawable) {
    return (GlideRequestBuilder) super.fallback(drawable);
  }

  public GlideRequestBuilder<TranscodeType> withFallback(int resourceId) {
    return (GlideRequestBuilder) super.fallback(resourceId);
  }

  public GlideRequestBuilder<TranscodeType> withError(Drawable drawable) {
    return (GlideRequestBuilder) super.error(drawable);
  }

  public GlideRequestBuilder<TranscodeType> withError(int resourceId) {
    return (GlideRequestBuilder) super.error(resourceId);
  }

  /**
   * Theme used when resolving the resource ids given for placeholder, error and fallback.
   */
  public GlideRequestBuilder<TranscodeType> withTheme(Resources.Theme theme) {
    return (GlideRequestBuilder) super.theme(theme);
  }

  /**
   * With true, the memory cache is neither read nor written for this request; disk caching is
   * still governed by withDiskCacheStrategy.
   */
  public GlideRequestBuilder<TranscodeType> withSkipMemoryCache(boolean skip) {
    return (GlideRequestBuilder) super.skipMemoryCache(skip);
  }

  /**
   * Fixes the decode size in pixels instead of taking it from the target view, so
   * withOverride(300, 200) requests a 300x200 load.
   */
  public GlideRequestBuilder<TranscodeType> withOverride(int width, int height) {
    return (GlideRequestBuilder) super.override(width, height);
  }

  /**
   * Square shortcut for the two-argument form: withOverride(128) asks for the same size as
   * withOverride(128, 128).
   */
  public GlideRequestBuilder<TranscodeType> withOverride(int size) {
    return (GlideRequestBuilder) super.override(size);
  }

  /**
   * The key becomes part of the cache key. Changing it for the same model forces a new load
   * instead of a cache hit.
   */
  public GlideRequestBuilder<TranscodeType> withSignature(Key key) {
    return (GlideRequestBuilder) super.signature(key);
  }

  /**
   * The type parameter Y ties the value to the option, so passing a String for an Option<Integer>
   * fails to compile, which the raw set override cannot check.
   */
  public <Y> GlideRequestBuilder<TranscodeType> withOption(Option<Y> option, Y value) {
    return (GlideRequestBuilder) super.set(option, value);
  }

  public GlideRequestBuilder<TranscodeType> withDecode(Class<?> clazz) {
    return (GlideRequestBuilder) super.decode(clazz);
  }

  public GlideRequestBuilder<TranscodeType> withEncodeFormat(Bitmap.CompressFormat compressFormat) {
    return (GlideRequestBuilder) super.encodeFormat(compressFormat);
  }

  /**
   * Quality follows Bitmap.compress, from 0 to 100. It only matters for lossy formats such as
   * JPEG; PNG ignores it.
   */
  public GlideRequestBuilder<TranscodeType> withEncodeQuality(int quality) {
    return (GlideRequestBuilder) super.encodeQuality(quality);
  }

  /**
   * Frame time is in microseconds when a frame is taken from a video, so 2_000_000 picks the frame
   * two seconds in.
   */
  public GlideRequestBuilder<TranscodeType> withFrame(long frameTimeMicros) {
    return (GlideRequestBuilder) super.frame(frameTimeMicros);
  }

  /**
   * Chooses the bitmap config. For example, PREFER_RGB_565 uses 2 bytes per pixel against 4 for
   * ARGB_8888, so a 1000x1000 image takes about 2 MB instead of 4 MB.
   */
  public GlideRequestBuilder<TranscodeType> withFormat(DecodeFormat format) {
    return (GlideRequestBuilder) super.format(format);
  }

  /**
   * Keeps Glide from decoding into hardware bitmaps, which is needed when the result's pixels are
   * read or drawn on a software canvas.
   */
  public GlideRequestBuilder<TranscodeType> withoutHardwareConfig() {
    return (GlideRequestBuilder) super.disallowHardwareConfig();
  }

  public GlideRequestBuilder<TranscodeType> withDownsample(DownsampleStrategy downsampleStrategy) {
    return (GlideRequestBuilder) super.downsample(downsampleStrategy);
  }

  /**
   * Timeout in milliseconds for fetching the data, so 5000 waits up to five seconds.
   */
  public GlideRequestBuilder<TranscodeType> withTimeout(int timeoutMs) {
    return (GlideRequestBuilder) super.timeout(timeoutMs);
  }

  /**
   * Optional variants skip resource types that have no transformation registered, while plain
   * variants such as withCenterCrop fail the load for them.
   */
  public GlideRequestBuilder<TranscodeType> withOptionalCenterCrop() {
    return (GlideRequestBuilder) super.optionalCenterCrop();
  }

  /**
   * Scales the image to fill both target dimensions and crops the overflow. For example, a 400x200
   * image in a 100x100 target scales to 200x100 and loses 50 pixels on each side.
   */
  public GlideRequestBuilder<TranscodeType> withCenterCrop() {
    return (GlideRequestBuilder) super.centerCrop();
  }

  public GlideRequestBuilder<TranscodeType> withOptionalFitCenter() {
    return (GlideRequestBuilder) super.optionalFitCenter();
  }

  /**
   * Scales the image so it fits wholly inside the target while keeping its aspect ratio: a 400x200
   * image in a 100x100 target becomes 100x50.
   */
  public GlideRequestBuilder<TranscodeType> withFitCenter() {
    return (GlideRequestBuilder) super.fitCenter();
  }

  public GlideRequestBuilder<TranscodeType> withOptionalCenterInside() {
    return (GlideRequestBuilder) super.optionalCenterInside();
  }

  /**
   * Works like fitCenter but only shrinks: an image already smaller than the target keeps its
   * size.
   */
  public GlideRequestBuilder<TranscodeType> withCenterInside() {
    return (GlideRequestBuilder) super.centerInside();
  }

  public GlideRequestBuilder<TranscodeType> withOptionalCircleCrop() {
    return (GlideRequestBuilder) super.optionalCircleCrop();
  }

  public GlideRequestBuilder<TranscodeType> withCircleCrop() {
    return (GlideRequestBuilder) super.circleCrop();
  }

  /**
   * Applies the transformation to Bitmap-backed resources. A later transform for the same types
   * takes its place rather than stacking, so use the varargs form to combine several.
   */
  public GlideRequestBuilder<TranscodeType> withTransform(Transformation<Bitmap> transformation) {
    return (GlideRequestBuilder) super.transform(transformation);
  }

  /**
   * Several transformations run in the order given, each on the previous one's output: a crop
   * listed first and a rounding second rounds the cropped image.
   */
  public GlideRequestBuilder<TranscodeType> withTransform(
      Transformation<Bitmap>... transformations) {
    return (GlideRequestBuilder) super.transform(transformations);
  }

  @Deprecated
  public GlideRequestBuilder<TranscodeType> withTransforms(
      Transformation<Bitmap>... transformations) {
    return (GlideRequestBuilder) super.transforms(transformations);
  }

  public GlideRequestBuilder<TranscodeType> withOptionalTransform(
      Transformation<Bitmap> transformation) {
    return (GlideRequestBuilder) super.optionalTransform(transformation);
  }

  public <Y> GlideRequestBuilder<TranscodeType> withOptionalTransform(Class<Y> clazz,
      Transformation<Y> transformation) {
    // The class-keyed form applies the transformation only to resources of clazz, which lets it
    // target types other than Bitmap.
    return (GlideRequestBuilder) super.optionalTransform(clazz, transformation);
  }

  public <Y> GlideRequestBuilder<TranscodeType> withTransform(Class<Y> clazz,
      Transformation<Y> transformation) {
    return (GlideRequestBuilder) super.transform(clazz, transformation);
  }

  /**
   * Clears all transformations, including defaults such as those derived from the target view's
   * scale type.
   */
  public GlideRequestBuilder<TranscodeType> withoutTransformation() {
    return (GlideRequestBuilder) super.dontTransform();
  }

  /**
   * Decodes animated sources such as GIFs as static images; transitions are set separately through
   * withTransition.
   */
  public GlideRequestBuilder<TranscodeType> withoutAnimation() {
    return (GlideRequestBuilder) super.dontAnimate();
  }

  /**
   * Merges options into this builder: settings present in options replace those already set, and
   * the others are kept.
   */
  public GlideRequestBuilder<TranscodeType> apply(BaseRequestOptions options) {
    return (GlideRequestBuilder) super.apply(options);
  }

  public GlideRequestBuilder<TranscodeType> withTransition(
      TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    // The transition runs when the resource reaches the target. The wildcard ? super TranscodeType
    // lets a transition written for a supertype serve a narrower transcode type.
    return (GlideRequestBuilder) super.transition(transitionOptions);
  }

  public GlideRequestBuilder<TranscodeType> withListener(
      RequestListener<TranscodeType> requestListener) {
    // Replaces every listener added before with this one; passing null clears them.
    return (GlideRequestBuilder) super.listener(requestListener);
  }

  public GlideRequestBuilder<TranscodeType> withAddedListener(
      RequestListener<TranscodeType> requestListener) {
    // Appends to the listener list, so listeners added earlier still run.
    return (GlideRequestBuilder) super.addListener(requestListener);
  }

  public GlideRequestBuilder<TranscodeType> withErrorBuilder(
      RequestBuilder<TranscodeType> requestBuilder) {
    // Starts the given request only if this one fails, for example loading a local image after a
    // network load errors.
    return (GlideRequestBuilder) super.error(requestBuilder);
  }

  public GlideRequestBuilder<TranscodeType> withThumbnail(
      RequestBuilder<TranscodeType> requestBuilder) {
    // Loads the given request alongside this one and shows its result until the main resource
    // arrives.
    return (GlideRequestBuilder) super.thumbnail(requestBuilder);
  }

  @SafeVarargs
  public final GlideRequestBuilder<TranscodeType> withThumbnail(
      RequestBuilder<TranscodeType>... requestBuilders) {
    return (GlideRequestBuilder) super.thumbnail(requestBuilders);
  }

  public GlideRequestBuilder<TranscodeType> withThumbnail(float sizeMultiplier) {
    // Loads the same model at a fraction of the target size as a preview: 0.25 on a 400x400 target
    // gives a 100x100 thumbnail first.
    return (GlideRequestBuilder) super.thumbnail(sizeMultiplier);
  }

  /**
   * Each covariant load override returns this builder typed as GlideRequestBuilder, so the model
   * can be set and options chained in either order.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> load(Object model) {
    return (GlideRequestBuilder) super.load(model);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(Bitmap bitmap) {
    return (GlideRequestBuilder) super.load(bitmap);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(Drawable drawable) {
    return (GlideRequestBuilder) super.load(drawable);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(String string) {
    return (GlideRequestBuilder) super.load(string);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(Uri uri) {
    return (GlideRequestBuilder) super.load(uri);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(File file) {
    return (GlideRequestBuilder) super.load(file);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(Integer integer) {
    return (GlideRequestBuilder) super.load(integer);
  }

  @Deprecated
  public GlideRequestBuilder<TranscodeType> loadFromUrl(URL url) {
    return (GlideRequestBuilder) super.load(url);
  }

  @Override
  public GlideRequestBuilder<TranscodeType> load(byte[] model) {
    return (GlideRequestBuilder) super.load(model);
  }

  /**
   * Copies this builder so one configuration can start several requests. The copy must keep this
   * runtime class, or every cast above would fail with a ClassCastException.
   */
  @Override
  public GlideRequestBuilder<TranscodeType> clone() {
    return (GlideRequestBuilder) super.clone();
  }
}
