/*
 * Injects a TransitionHistoryActivity by pulling one value from each stored provider and writing
 * it into the activity. The Android injector goes through the support library's helper. The other
 * six values go through the static setters of BaseActivity_MembersInjector, which compile against
 * this activity only because it is a BaseActivity subtype. Constructing the injector does no work
 * beyond storing the providers.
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

public final class TransitionHistoryActivity_MembersInjector
    implements MembersInjector<TransitionHistoryActivity> {
  /**
   * Supplies the support fragment dispatcher. It is cast to the raw DispatchingAndroidInjector
   * type before use, so its generic argument is not checked at the call.
   */
  private final Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider;

  private final Provider<DispatchingAndroidInjector<android.app.Fragment>>
      frameworkFragmentInjectorProvider;

  private final Provider<OttContentUseCase> mOttHandlerProvider;

  private final Provider<AppController> mAppControllerProvider;

  private final Provider<EventBus> mEventBusProvider;

  private final Provider<ImageLoader> mGlideBuilderProvider;

  private final Provider<PsiSocChecker> mGetPsiSocListProvider;

  private final Provider<Preferences> mPreferencesProvider;

  public TransitionHistoryActivity_MembersInjector(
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
   * Static factory with the constructor's parameter order. Since no argument is validated, a null
   * provider is only detected when injectMembers calls get on it.
   */
  public static MembersInjector<TransitionHistoryActivity> create(
      Provider<DispatchingAndroidInjector<Fragment>> supportFragmentInjectorProvider,
      Provider<DispatchingAndroidInjector<android.app.Fragment>> frameworkFragmentInjectorProvider,
      Provider<OttContentUseCase> mOttHandlerProvider,
      Provider<AppController> mAppControllerProvider,
      Provider<EventBus> mEventBusProvider,
      Provider<ImageLoader> mGlideBuilderProvider,
      Provider<PsiSocChecker> mGetPsiSocListProvider,
      Provider<Preferences> mPreferencesProvider) {
    return new TransitionHistoryActivity_MembersInjector(supportFragmentInjectorProvider,
        frameworkFragmentInjectorProvider, mOttHandlerProvider, mAppControllerProvider, mEventBusProvider, mGlideBuilderProvider, mGetPsiSocListProvider, mPreferencesProvider);
  }

  /**
   * A repeat call re-queries every provider and overwrites all seven injected fields. Whether the
   * objects differ between calls is decided by the provider bindings.
   */
  @Override
  public void injectMembers(TransitionHistoryActivity instance) {
    DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(
        instance, (DispatchingAndroidInjector) supportFragmentInjectorProvider.get());
    // The setters live on BaseActivity_MembersInjector, so changing a field of BaseActivity means
    // updating that class, not this one.
    BaseActivity_MembersInjector.injectMOttHandler(instance, mOttHandlerProvider.get());
    BaseActivity_MembersInjector.injectMAppController(instance, mAppControllerProvider.get());
    BaseActivity_MembersInjector.injectMEventBus(instance, mEventBusProvider.get());
    BaseActivity_MembersInjector.injectMGlideBuilder(instance, mGlideBuilderProvider.get());
    BaseActivity_MembersInjector.injectMGetPsiSocList(instance, mGetPsiSocListProvider.get());
    // Writes happen in provider order. An exception from any get stops the sequence, and fields
    // after that point keep their earlier values.
    BaseActivity_MembersInjector.injectMPreferences(instance, mPreferencesProvider.get());
  }
}
