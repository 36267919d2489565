/*
 * Injects the fields that BaseActivity declares. It also exposes one static setter per field, so
 * injectors for subclasses in this package can fill the same fields without their own copies. The
 * constructor and create only hold the providers. injectMembers first sets the Android injector
 * through the support library helper, then resolves each remaining provider once and hands the
 * value to the matching setter.
 */
package com.evdaro.w.installer.ui.ott;

import androidx.fragment.app.Fragment;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.installer.module.ImageLoader;
import com.evdaro.installer.usecase.PsiSocChecker;
import com.evdaro.installer.usecase.OttContentUseCase;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.model.Preferences;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;

import javax.inject.Provider;

public final class BaseActivity_MembersInjector implements MembersInjector<BaseActivity> {
  private final Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider;

  private final Provider<DispatchingAndroidInjector<android.app.Fragment>>
      frameworkFragmentInjectorProvider;

  private final Provider<OttContentUseCase> mOttHandlerProvider;

  private final Provider<AppController> mAppControllerProvider;

  private final Provider<EventBus> mEventBusProvider;

  private final Provider<ImageLoader> mGlideBuilderProvider;

  private final Provider<PsiSocChecker> mGetPsiSocListProvider;

  private final Provider<Preferences> mPreferencesProvider;

  public BaseActivity_MembersInjector(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<OttContentUseCase> mOttHandlerProvider,
      Provider<AppController> mAppControllerProvider,
      Provider<EventBus> mEventBusProvider,
      Provider<ImageLoader> mGlideBuilderProvider,
      Provider<PsiSocChecker> mGetPsiSocListProvider,
      Provider<Preferences> mPreferencesProvider) {
    this.supportFragmentInjectorProvider = supportFragmentInjectorProvider;
    this.frameworkFragmentInjectorProvider = frameworkFragmentInjectorProvider;
    this.mOttHandlerProvider = mOttHandlerProvider;
    this.mAppControllerProvider = mAppControllerProvider;
    this.mEventBusProvider = mEventBusProvider;
    this.mGlideBuilderProvider = mGlideBuilderProvider;
    this.mGetPsiSocListProvider = mGetPsiSocListProvider;
    this.mPreferencesProvider = mPreferencesProvider;
  }

  /**
   * Same as the constructor. Providers are stored as given, and a null one surfaces only as a
   * NullPointerException when injectMembers calls its get.
   */
  public static MembersInjector<BaseActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<OttContentUseCase> mOttHandlerProvider,
      Provider<AppController> mAppControllerProvider,
      Provider<EventBus> mEventBusProvider,
      Provider<ImageLoader> mGlideBuilderProvider,
      Provider<PsiSocChecker> mGetPsiSocListProvider,
      Provider<Preferences> mPreferencesProvider) {
    return new BaseActivity_MembersInjector(supportFragmentInjectorProvider,
        frameworkFragmentInjectorProvider, mOttHandlerProvider, mAppControllerProvider, mEventBusProvider, mGlideBuilderProvider, mGetPsiSocListProvider, mPreferencesProvider);
  }

  @Override
  public void injectMembers(BaseActivity instance) {
    // The cast to the raw DispatchingAndroidInjector type removes the generic argument from the
    // call, so its type is not checked against the parameter of injectAndroidInjector.
    DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(
        instance, (DispatchingAndroidInjector) supportFragmentInjectorProvider.get());
    // Each get runs once per call, in this order. If one throws, earlier fields stay written and
    // later ones keep their previous values.
    injectMOttHandler(instance, mOttHandlerProvider.get());
    injectMAppController(instance, mAppControllerProvider.get());
    injectMEventBus(instance, mEventBusProvider.get());
    injectMGlideBuilder(instance, mGlideBuilderProvider.get());
    injectMGetPsiSocList(instance, mGetPsiSocListProvider.get());
    injectMPreferences(instance, mPreferencesProvider.get());
  }

  /**
   * Each setter assigns its field directly, so the field must stay visible from this package.
   * Making one private or renaming it breaks this class and every subclass injector that calls the
   * setter.
   */
  public static void injectMOttHandler(BaseActivity instance, OttContentUseCase mOttHandler) {
    instance.mOttHandler = mOttHandler;
  }

  public static void injectMAppController(BaseActivity instance, AppController mAppController) {
    instance.mAppController = mAppController;
  }

  public static void injectMEventBus(BaseActivity instance, EventBus mEventBus) {
    instance.mEventBus = mEventBus;
  }

  /**
   * The ImageLoader value goes into the field named mGlideBuilder. The setter stores whatever it
   * is given, null included, without checks.
   */
  public static void injectMGlideBuilder(BaseActivity instance, ImageLoader mGlideBuilder) {
    instance.mGlideBuilder = mGlideBuilder;
  }

  public static void injectMGetPsiSocList(BaseActivity instance, PsiSocChecker mGetPsiSocList) {
    instance.mGetPsiSocList = mGetPsiSocList;
  }

  /**
   * Like the other setters, this overwrites any earlier value. Calling injectMembers twice
   * therefore replaces all six fields with whatever the providers return at that time.
   */
  public static void injectMPreferences(BaseActivity instance, Preferences mPreferences) {
    instance.mPreferences = mPreferences;
  }
}
