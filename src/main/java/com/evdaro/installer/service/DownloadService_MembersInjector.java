/*
 * Injects a DownloadService after construction with twelve values. The three BaseService fields
 * (preferences, event bus, app controller) go through BaseService_MembersInjector's static
 * setters, and nine service fields go through this class's own setters. Each value is requested
 * from its provider when injectMembers runs, in a fixed order that ends with the Context. The own
 * setters map types onto fields named for their role: ContentRepository into content,
 * ContentDownloader into downloadContent, ContentInstallFilter into filterContent,
 * ContentInstallUseCase into processContent, ReportStore into storeReport and AppTrayInstaller
 * into installAppTrayLayout.
 */
package com.evdaro.installer.service;

import android.content.Context;

import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.ui.InstallationProgress;
import com.evdaro.installer.usecase.AppTrayInstaller;
import com.evdaro.installer.usecase.ContentDownloader;
import com.evdaro.installer.usecase.ContentInstallFilter;
import com.evdaro.installer.usecase.ContentInstallUseCase;
import com.evdaro.installer.usecase.ContentRepository;
import com.evdaro.installer.usecase.InstallStatusUseCase;
import com.evdaro.installer.usecase.ReportStore;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class DownloadService_MembersInjector implements MembersInjector<DownloadService> {
  private final Provider<Preferences> preferencesProvider;

  private final Provider<EventBus> eventBusProvider;

  private final Provider<AppController> appControllerProvider;

  private final Provider<ContentRepository> contentRepositoryProvider;

  private final Provider<ContentDownloader> contentDownloaderProvider;

  private final Provider<ContentInstallFilter> contentInstallFilterProvider;

  private final Provider<ContentInstallUseCase> contentInstallUseCaseProvider;

  private final Provider<InstallationProgress> installationProgressProvider;

  private final Provider<ReportStore> reportStoreProvider;

  private final Provider<InstallStatusUseCase> installStatusUseCaseProvider;

  private final Provider<AppTrayInstaller> appTrayInstallerProvider;

  private final Provider<Context> contextProvider;

  /**
   * The constructor only keeps the twelve provider references. create forwards its arguments in
   * this same order, so adding a dependency means changing both parameter lists.
   */
  public DownloadService_MembersInjector(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<ContentDownloader> contentDownloaderProvider,
      Provider<ContentInstallFilter> contentInstallFilterProvider,
      Provider<ContentInstallUseCase> contentInstallUseCaseProvider,
      Provider<InstallationProgress> installationProgressProvider,
      Provider<ReportStore> reportStoreProvider,
      Provider<InstallStatusUseCase> installStatusUseCaseProvider,
      Provider<AppTrayInstaller> appTrayInstallerProvider, Provider<Context> contextProvider) {
    this.preferencesProvider = preferencesProvider;
    this.eventBusProvider = eventBusProvider;
    this.appControllerProvider = appControllerProvider;
    this.contentRepositoryProvider = contentRepositoryProvider;
    this.contentDownloaderProvider = contentDownloaderProvider;
    this.contentInstallFilterProvider = contentInstallFilterProvider;
    this.contentInstallUseCaseProvider = contentInstallUseCaseProvider;
    this.installationProgressProvider = installationProgressProvider;
    this.reportStoreProvider = reportStoreProvider;
    this.installStatusUseCaseProvider = installStatusUseCaseProvider;
    this.appTrayInstallerProvider = appTrayInstallerProvider;
    this.contextProvider = contextProvider;
  }

  /**
   * Builds a new injector on every call and keeps no shared instance, unlike the no-argument
   * JNIHelper_Factory.
   */
  public static MembersInjector<DownloadService> create(Provider<Preferences> preferencesProvider,
      Provider<EventBus> eventBusProvider, Provider<AppController> appControllerProvider,
      Provider<ContentRepository> contentRepositoryProvider,
      Provider<ContentDownloader> contentDownloaderProvider,
      Provider<ContentInstallFilter> contentInstallFilterProvider,
      Provider<ContentInstallUseCase> contentInstallUseCaseProvider,
      Provider<InstallationProgress> installationProgressProvider,
      Provider<ReportStore> reportStoreProvider,
      Provider<InstallStatusUseCase> installStatusUseCaseProvider,
      Provider<AppTrayInstaller> appTrayInstallerProvider, Provider<Context> contextProvider) {
    return new DownloadService_MembersInjector(preferencesProvider, eventBusProvider, appControllerProvider, contentRepositoryProvider, contentDownloaderProvider, contentInstallFilterProvider, contentInstallUseCaseProvider, installationProgressProvider, reportStoreProvider, installStatusUseCaseProvider, appTrayInstallerProvider, contextProvider);
  }

  /**
   * Fields are written one by one with no rollback. For example, if the ReportStore provider
   * throws, the service keeps the three base fields and the five own fields set before it, while
   * storeReport, installStatus, installAppTrayLayout and context stay unset.
   */
  @Override
  public void injectMembers(DownloadService instance) {
    BaseService_MembersInjector.injectPreferences(instance, preferencesProvider.get());
    BaseService_MembersInjector.injectEventBus(instance, eventBusProvider.get());
    BaseService_MembersInjector.injectAppController(instance, appControllerProvider.get());
    // From here on, each setter belongs to this class. Because they are static, another injector
    // could reuse them the way this one reuses BaseService's setters.
    injectContent(instance, contentRepositoryProvider.get());
    injectDownloadContent(instance, contentDownloaderProvider.get());
    injectFilterContent(instance, contentInstallFilterProvider.get());
    injectProcessContent(instance, contentInstallUseCaseProvider.get());
    injectProgress(instance, installationProgressProvider.get());
    injectStoreReport(instance, reportStoreProvider.get());
    injectInstallStatus(instance, installStatusUseCaseProvider.get());
    injectInstallAppTrayLayout(instance, appTrayInstallerProvider.get());
    injectContext(instance, contextProvider.get());
  }

  public static void injectContent(DownloadService instance, ContentRepository content) {
    instance.content = content;
  }

  public static void injectDownloadContent(DownloadService instance,
      ContentDownloader downloadContent) {
    instance.downloadContent = downloadContent;
  }

  public static void injectFilterContent(DownloadService instance,
      ContentInstallFilter filterContent) {
    instance.filterContent = filterContent;
  }

  public static void injectProcessContent(DownloadService instance,
      ContentInstallUseCase processContent) {
    instance.processContent = processContent;
  }

  public static void injectProgress(DownloadService instance, InstallationProgress progress) {
    instance.progress = progress;
  }

  public static void injectStoreReport(DownloadService instance, ReportStore storeReport) {
    instance.storeReport = storeReport;
  }

  public static void injectInstallStatus(DownloadService instance,
      InstallStatusUseCase installStatus) {
    instance.installStatus = installStatus;
  }

  /**
   * The AppTrayInstaller is stored in installAppTrayLayout, a field named for the action rather
   * than the type.
   */
  public static void injectInstallAppTrayLayout(DownloadService instance,
      AppTrayInstaller installAppTrayLayout) {
    instance.installAppTrayLayout = installAppTrayLayout;
  }

  /**
   * Writes the service's own context field, which is the last value injectMembers sets.
   */
  public static void injectContext(DownloadService instance, Context context) {
    instance.context = context;
  }
}
