/*
 * Sets five fields of a TestReceiver after construction. injectMembers asks each provider for one
 * value and passes it to a static setter, in this order: app controller, preferences, key store,
 * layout installer, kick activation use case. The static setters write straight to the receiver's
 * fields, so they can also be called one at a time. Some field names differ from the setter names:
 * injectKeyStor writes mKeyStore, injectLayoutInstaller writes installLayout and
 * injectKickActivationUseCase writes kickContent.
 */
package com.evdaro.installer.receiver;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.security.KeyStor;
import com.evdaro.installer.usecase.KickActivationUseCase;
import com.evdaro.installer.usecase.LayoutInstaller;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class TestReceiver_MembersInjector implements MembersInjector<TestReceiver> {
  private final Provider<AppController> repositoryProvider;

  private final Provider<Preferences> preferencesProvider;

  private final Provider<KeyStor> keyStoreProvider;

  private final Provider<LayoutInstaller> layoutInstallerProvider;

  private final Provider<KickActivationUseCase> kickActivationUseCaseProvider;

  /**
   * The five providers are only stored here. None is asked for a value until injectMembers runs.
   */
  public TestReceiver_MembersInjector(Provider<AppController> repositoryProvider,
      Provider<Preferences> preferencesProvider, Provider<KeyStor> keyStoreProvider,
      Provider<LayoutInstaller> layoutInstallerProvider,
      Provider<KickActivationUseCase> kickActivationUseCaseProvider) {
    this.repositoryProvider = repositoryProvider;
    this.preferencesProvider = preferencesProvider;
    this.keyStoreProvider = keyStoreProvider;
    this.layoutInstallerProvider = layoutInstallerProvider;
    this.kickActivationUseCaseProvider = kickActivationUseCaseProvider;
  }

  public static MembersInjector<TestReceiver> create(Provider<AppController> repositoryProvider,
      Provider<Preferences> preferencesProvider, Provider<KeyStor> keyStoreProvider,
      Provider<LayoutInstaller> layoutInstallerProvider,
      Provider<KickActivationUseCase> kickActivationUseCaseProvider) {
    return new TestReceiver_MembersInjector(repositoryProvider, preferencesProvider, keyStoreProvider, layoutInstallerProvider, kickActivationUseCaseProvider);
  }

  /**
   * Each provider is asked for its value at the moment of injection. If a provider throws, the
   * sequence stops and the later fields keep whatever value they held before.
   */
  @Override
  public void injectMembers(TestReceiver instance) {
    injectAppController(instance, repositoryProvider.get());
    injectPreferences(instance, preferencesProvider.get());
    injectKeyStor(instance, keyStoreProvider.get());
    injectLayoutInstaller(instance, layoutInstallerProvider.get());
    injectKickActivationUseCase(instance, kickActivationUseCaseProvider.get());
  }

  public static void injectAppController(TestReceiver instance, AppController appController) {
    instance.mAppController = appController;
  }

  public static void injectPreferences(TestReceiver instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void injectKeyStor(TestReceiver instance, KeyStor keyStor) {
    instance.mKeyStore = keyStor;
  }

  public static void injectLayoutInstaller(TestReceiver instance,
      LayoutInstaller layoutInstaller) {
    instance.installLayout = layoutInstaller;
  }

  public static void injectKickActivationUseCase(TestReceiver instance,
      KickActivationUseCase kickActivationUseCase) {
    instance.kickContent = kickActivationUseCase;
  }
}
