/*
 * Wraps Glide's RequestManager so that the builders it creates are GlideRequestBuilder and the
 * stored default options are GlideRequestOptions. The library-typed overrides forward to typed
 * methods, and as(Class) is routed to buildRequest, where each builder is constructed. The
 * asBitmap, asGif, asDrawable, load, download and asFile methods call their base versions and cast
 * the result, which holds because those base methods build through as. Default options pass
 * through setRequestOptions, which wraps plain RequestOptions before storing them.
 */
package com.evdaro.installer.module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequestManager extends RequestManager {
  // Library-typed entry points; each one forwards to its typed counterpart below.

  @Override
  public RequestManager addDefaultRequestListener(RequestListener requestListener) {
    return withDefaultListener(requestListener);
  }

  @Override
  public RequestManager applyDefaultRequestOptions(RequestOptions toApply) {
    return applyDefaultOptions(toApply);
  }

  @Override
  public RequestBuilder as(Class resourceClass) {
    // The base class builds its builders through as, so routing it to buildRequest is what lets
    // the casts further down succeed.
    return buildRequest(resourceClass);
  }

  @Override
  public RequestBuilder asFile() {
    return asFileBuilder();
  }

  @Override
  public RequestBuilder download(Object model) {
    return buildDownload(model);
  }

  @Override
  public RequestBuilder downloadOnly() {
    return downloadOnlyBuilder();
  }

  @Override
  @Deprecated
  public RequestBuilder load(URL url) {
    return loadFromUrl(url);
  }

  @Override
  public RequestManager setDefaultRequestOptions(RequestOptions toReplace) {
    return replaceDefaultOptions(toReplace);
  }

  public GlideRequestManager(
      Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  /**
   * Uses the glide and context fields inherited from RequestManager and passes this manager, so
   * the builder's requests are tracked by it.
   */
  public <ResourceType> GlideRequestBuilder<ResourceType> buildRequest(
      Class<ResourceType> resourceClass) {
    return new GlideRequestBuilder<>(glide, this, resourceClass, context);
  }

  /**
   * Merges toApply into the current defaults, which later builders start from. The method is
   * synchronized on this manager, like replaceDefaultOptions, so the two do not interleave.
   */
  public synchronized GlideRequestManager applyDefaultOptions(RequestOptions toApply) {
    return (GlideRequestManager) super.applyDefaultRequestOptions(toApply);
  }

  /**
   * Discards the current defaults and stores toReplace, which reaches storage through
   * setRequestOptions below.
   */
  public synchronized GlideRequestManager replaceDefaultOptions(RequestOptions toReplace) {
    return (GlideRequestManager) super.setDefaultRequestOptions(toReplace);
  }

  /**
   * Adds a listener that runs for each request this manager starts, in addition to each request's
   * own listeners.
   */
  public GlideRequestManager withDefaultListener(RequestListener<Object> toAdd) {
    return (GlideRequestManager) super.addDefaultRequestListener(toAdd);
  }

  @Override
  public GlideRequestBuilder<Bitmap> asBitmap() {
    return (GlideRequestBuilder) super.asBitmap();
  }

  @Override
  public GlideRequestBuilder<GifDrawable> asGif() {
    return (GlideRequestBuilder) super.asGif();
  }

  @Override
  public GlideRequestBuilder<Drawable> asDrawable() {
    return (GlideRequestBuilder) super.asDrawable();
  }

  /**
   * The load overloads decode to Drawable; call asBitmap, asGif or asFile first for a different
   * result type.
   */
  @Override
  public GlideRequestBuilder<Drawable> load(Bitmap bitmap) {
    return (GlideRequestBuilder) super.load(bitmap);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(Drawable drawable) {
    return (GlideRequestBuilder) super.load(drawable);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(String string) {
    return (GlideRequestBuilder) super.load(string);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(Uri uri) {
    return (GlideRequestBuilder) super.load(uri);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(File file) {
    return (GlideRequestBuilder) super.load(file);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(Integer integer) {
    return (GlideRequestBuilder) super.load(integer);
  }

  @Deprecated
  public GlideRequestBuilder<Drawable> loadFromUrl(URL url) {
    return (GlideRequestBuilder) super.load(url);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(byte[] model) {
    return (GlideRequestBuilder) super.load(model);
  }

  @Override
  public GlideRequestBuilder<Drawable> load(Object model) {
    return (GlideRequestBuilder) super.load(model);
  }

  /**
   * downloadOnlyBuilder yields a File builder with no model yet, while buildDownload also sets the
   * model.
   */
  public GlideRequestBuilder<File> downloadOnlyBuilder() {
    return (GlideRequestBuilder) super.downloadOnly();
  }

  public GlideRequestBuilder<File> buildDownload(Object model) {
    return (GlideRequestBuilder) super.download(model);
  }

  public GlideRequestBuilder<File> asFileBuilder() {
    return (GlideRequestBuilder) super.asFile();
  }

  // Plain options are wrapped so that the stored options are always the app's own type.
  @Override
  protected void setRequestOptions(RequestOptions toSet) {
    if (toSet instanceof GlideRequestOptions) {
      // Already the app's type, so it is stored as given without a copy.
      super.setRequestOptions(toSet);
    } else {
      // A new GlideRequestOptions with toSet applied holds the same settings as toSet, in the
      // app's type.
      super.setRequestOptions(new GlideRequestOptions().apply(toSet));
    }
  }
}
