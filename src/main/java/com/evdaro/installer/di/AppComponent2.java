/*
 * Builds and holds the object graph for the installer application and hands each Android entry
 * point its dependencies. The Builder takes the McmApplication, and initialize wires providers in
 * dependency order. Preferences, SharedPreferences, MainDatabase, JobScheduler, EventBus, Gson,
 * the HTTP stack, DeviceApi and OttContentUseCase are memoised once per component. DAOs, KeyStor,
 * AppController and most use cases are rebuilt on every request by private helper methods.
 * Injecting the application gives it a dispatching injector keyed by class for five activities,
 * six receivers and nine services. Each lookup takes a fresh subcomponent builder, seeds it with
 * the Android object, and builds an inner subcomponent that reads this component's fields to set
 * that object's members.
 */
package com.evdaro.installer.di;

import android.app.Activity;
import android.app.Fragment;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.Gson;
import com.evdaro.w.installer.McmApplication;
import com.evdaro.w.installer.McmApplication_MembersInjector;
import com.evdaro.installer.api.DeviceApi;
import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.core.installer.scheduling.ScheduledJobs_Factory;
import com.evdaro.core.installer.scheduling.ScheduledJobs_MembersInjector;
import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.ActivationDao;
import com.evdaro.installer.database.BookmarkStatusDao;
import com.evdaro.installer.database.FolderDao;
import com.evdaro.installer.database.PreferencesRepository_Factory;
import com.evdaro.installer.database.BookmarkDao;
import com.evdaro.installer.database.ReportDao;
import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.StatusDao;
import com.evdaro.installer.database.LayoutImporter;
import com.evdaro.installer.database.AppTrayItemDao;
import com.evdaro.installer.database.TransitionHistoryDao;
import com.evdaro.installer.database.AppUsageDao;
import com.evdaro.installer.database.AppUsageRequestInfoDao;
import com.evdaro.installer.database.DeletedAppTrackerDao;
import com.evdaro.w.installer.deserializer.ContentDeserializer_Factory;
import com.evdaro.w.installer.deserializer.SettingsDeserializer_Factory;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.scheduling.SchedulerFactory;
import com.evdaro.installer.logging.DeviceProvisioner;
import com.evdaro.installer.logging.HandlerFactory;
import com.evdaro.installer.logging.KeyFactory;
import com.evdaro.installer.logging.SimSocTask;
import com.evdaro.w.installer.model.MobileIDPreferences;
import com.evdaro.w.installer.model.MobileIDPreferences_Factory;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.model.Preferences_Factory;
import com.evdaro.installer.module.AppConfirmationActivityModule2;
import com.evdaro.installer.module.AppListenerModule2;
import com.evdaro.installer.module.ProvideReportJobInfoFactory;
import com.evdaro.installer.module.AppUsageServiceModule2;
import com.evdaro.installer.module.JobModuleAppUsageJobBuilderFactory;
import com.evdaro.installer.module.AuthenticationServiceModule2;
import com.evdaro.installer.module.BootCompleteBroadcastServiceModule2;
import com.evdaro.installer.module.JobModuleInstallationJobInfoFactory;
import com.evdaro.installer.module.DownloadStorageModule;
import com.evdaro.installer.module.ApiServiceFactory;
import com.evdaro.installer.module.OkHttpClientFactory;
import com.evdaro.installer.module.RetrofitFactory;
import com.evdaro.installer.module.DownloadServiceModule2;
import com.evdaro.installer.module.ImageLoader;
import com.evdaro.installer.module.HttpModule;
import com.evdaro.installer.module.RetrofitApiServiceFactory;
import com.evdaro.installer.module.CacheFactory;
import com.evdaro.installer.module.CertificatePinnerFactory;
import com.evdaro.installer.module.CachedOkHttpClientFactory;
import com.evdaro.installer.module.RetrofitWithGsonFactory;
import com.evdaro.installer.module.JobModuleAuthenticationJobBuilderFactory;
import com.evdaro.installer.module.InstallServiceModule2;
import com.evdaro.installer.module.InternalLaunchListenerModule2;
import com.evdaro.installer.module.LaunchListenerModule2;
import com.evdaro.installer.module.MMNTCompletionActivityModule2;
import com.evdaro.installer.module.MandatoryRemoveAppsActivityModule2;
import com.evdaro.installer.module.OttListenerModule2;
import com.evdaro.installer.module.ContentDaoFactory;
import com.evdaro.installer.module.CacheDaoProvider;
import com.evdaro.installer.module.ConfigDaoProvider;
import com.evdaro.installer.module.FolderDaoFactory;
import com.evdaro.installer.module.DeviceDaoProvider;
import com.evdaro.installer.module.ExclusionStrategyFactory;
import com.evdaro.installer.module.GsonProviderFactory;
import com.evdaro.installer.module.KeyDaoFactory;
import com.evdaro.installer.module.DatabaseModule;
import com.evdaro.installer.module.JobModule;
import com.evdaro.installer.module.InstallationProgressFactory2;
import com.evdaro.installer.module.ProvideJobSchedulerContextFactory;
import com.evdaro.installer.module.MainDatabaseFactory2;
import com.evdaro.installer.module.NotificationManagerFactory2;
import com.evdaro.installer.module.OttUserResponseStatusDaoFactory;
import com.evdaro.installer.module.StatusDaoFactory;
import com.evdaro.installer.module.LayoutImporterFactory;
import com.evdaro.installer.module.ProfileDaoProvider;
import com.evdaro.installer.module.TransitionHistoryDaoFactory;
import com.evdaro.installer.module.SessionDaoProvider;
import com.evdaro.installer.module.ParameterDaoFactory;
import com.evdaro.installer.module.SharedPreferencesFactory;
import com.evdaro.installer.module.TokenDaoProvider;
import com.evdaro.installer.module.DeletedAppTrackerDaoFactory;
import com.evdaro.installer.module.JobModulePeriodicUpdateJobInfoFactory;
import com.evdaro.installer.module.PsiSocServiceModule2;
import com.evdaro.installer.module.JobModuleAppUsagePeriodicJobInfoFactory;
import com.evdaro.installer.module.RegistrationServiceModule2;
import com.evdaro.installer.module.JobModuleRegistrationJobBuilderFactory;
import com.evdaro.installer.module.ReportServiceModule2;
import com.evdaro.installer.module.SimBroadcastServiceModule2;
import com.evdaro.installer.module.JobModulePeriodicErrorUpdateJobBuilderFactory;
import com.evdaro.installer.module.StartListenerModule2;
import com.evdaro.installer.module.JobModuleDownloadJobInfoFactory;
import com.evdaro.installer.module.TestReceiverModule2;
import com.evdaro.installer.module.TransitionHistoryActivityModule2;
import com.evdaro.installer.module.UserResponseActivityModule2;
import com.evdaro.w.installer.dispatch.DispatcherFactory;
import com.evdaro.installer.receiver.AppListener;
import com.evdaro.installer.receiver.AppListener_MembersInjector;
import com.evdaro.installer.receiver.InternalLaunchListener;
import com.evdaro.installer.receiver.InternalLaunchListener_MembersInjector;
import com.evdaro.installer.receiver.LaunchListener;
import com.evdaro.installer.receiver.LaunchListener_MembersInjector;
import com.evdaro.installer.receiver.OttListener;
import com.evdaro.installer.receiver.OttListener_MembersInjector;
import com.evdaro.installer.receiver.StartListener;
import com.evdaro.installer.receiver.StartListener_MembersInjector;
import com.evdaro.installer.receiver.TestReceiver;
import com.evdaro.installer.receiver.TestReceiver_MembersInjector;
import com.evdaro.w.installer.security.JNIHelper;
import com.evdaro.w.installer.security.JNIHelper_Factory;
import com.evdaro.w.installer.security.KeyStor;
import com.evdaro.w.installer.security.KeyStor_Factory;
import com.evdaro.w.installer.security.KeyStor_MembersInjector;
import com.evdaro.installer.service.AppUsageService;
import com.evdaro.installer.service.AppUsageService_MembersInjector;
import com.evdaro.installer.service.AuthenticationService;
import com.evdaro.installer.service.AuthenticationService_MembersInjector;
import com.evdaro.installer.service.BaseService_MembersInjector;
import com.evdaro.installer.service.BootCompleteBroadcastService;
import com.evdaro.installer.service.BootCompleteBroadcastService_MembersInjector;
import com.evdaro.installer.service.DownloadService;
import com.evdaro.installer.service.DownloadService_MembersInjector;
import com.evdaro.installer.service.InstallService;
import com.evdaro.installer.service.InstallServiceInjector;
import com.evdaro.installer.service.PsiSocService;
import com.evdaro.installer.service.PsiSocServiceInjector;
import com.evdaro.installer.service.RegistrationService;
import com.evdaro.installer.service.RegistrationServiceInjector;
import com.evdaro.installer.service.ReportService;
import com.evdaro.installer.service.ReportServiceInjector;
import com.evdaro.installer.service.SimBroadcastService;
import com.evdaro.installer.service.SimBroadcastServiceInjector;
import com.evdaro.w.installer.ui.InstallationProgress;
import com.evdaro.w.installer.ui.ott.AppConfirmationActivity;
import com.evdaro.w.installer.ui.ott.BaseActivity_MembersInjector;
import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity;
import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity;
import com.evdaro.w.installer.ui.ott.TransitionHistoryActivity;
import com.evdaro.w.installer.ui.ott.UserResponseActivity;
import com.evdaro.installer.usecase.AppUsageUseCase;
import com.evdaro.installer.usecase.StorageUseCaseFactory;
import com.evdaro.installer.usecase.StorageUseCaseMembersInjector;
import com.evdaro.installer.usecase.AuthenticationUseCase;
import com.evdaro.installer.usecase.AuthenticationUseCase_Factory;
import com.evdaro.installer.usecase.FolderPlacementUseCase;
import com.evdaro.installer.usecase.InstallStatusUseCase;
import com.evdaro.installer.usecase.ContentInstallUseCase;
import com.evdaro.installer.usecase.ContentInstallFilter;
import com.evdaro.installer.usecase.ContentDownloader;
import com.evdaro.installer.usecase.ContentDownloader_Factory;
import com.evdaro.installer.usecase.PsiSocChecker;
import com.evdaro.installer.usecase.BookmarkInstaller;
import com.evdaro.installer.usecase.DeviceBrandingChecker;
import com.evdaro.installer.usecase.DeviceBrandingChecker_Factory;
import com.evdaro.installer.usecase.KickActivationUseCase;
import com.evdaro.installer.usecase.OttContentUseCase;
import com.evdaro.installer.usecase.ServiceInjectorFactory;
import com.evdaro.installer.usecase.LayoutInstaller;
import com.evdaro.installer.usecase.AppTrayInstaller;
import com.evdaro.installer.usecase.RegistrationRequestBuilder;
import com.evdaro.installer.usecase.ConfigUseCaseFactory;
import com.evdaro.installer.usecase.RegistrationUseCase;
import com.evdaro.installer.usecase.KeyUseCaseFactory;
import com.evdaro.installer.usecase.ReportUseCase;
import com.evdaro.installer.usecase.CryptoUseCaseFactory;
import com.evdaro.installer.usecase.CryptoUseCaseMembersInjector;
import com.evdaro.installer.usecase.ReportStore;
import com.evdaro.installer.usecase.ReportStore_Factory;
import com.evdaro.installer.usecase.AppEventsUseCase;
import com.evdaro.installer.usecase.AppEventsUseCase_Factory;
import com.evdaro.installer.usecase.ContentRepository;
import com.evdaro.installer.usecase.ContentRepository_Factory;
import com.evdaro.installer.usecase.AppUsageRequestSync;

import dagger.android.AndroidInjector;
import dagger.android.DaggerApplication_MembersInjector;
import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;
import dagger.android.support.DaggerAppCompatActivity_MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Provider;

import okhttp3.Cache;
import okhttp3.CertificatePinner;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

/**
 * Dagger component wiring the application's object graph and the Android injectors
 * for its activities, receivers and services.
 */
public final class AppComponent2 implements AppComponent {
    /**
     * ContentDao factory over the memoised database. ContentRepository_Factory,
     * AppEventsUseCase_Factory and the OttContentUseCase provider receive this factory, while code
     * that calls helpers directly gets its ContentDao from appDao() instead.
     */
    private ContentDaoFactory appDaoProvider;
    /**
     * StatusDao factory whose only reader is DeviceBrandingChecker_Factory in initialize; direct
     * callers use packageDao().
     */
    private StatusDaoFactory packageDaoProvider;
    /**
     * DataFactory over the application and Preferences providers. DeviceBrandingChecker_Factory,
     * HandlerFactory, ScheduledJobs_Factory and the registration subcomponent's
     * ConfigUseCaseFactory all take this one field, whereas applicationHelper() builds
     * RemoteConfigManager by its own constructor, so objects from the two paths are distinct.
     */
    private DataFactory applicationHelperFactory;
    /**
     * DeviceBrandingChecker factory; its only consumer is the ContentRepository factory, and
     * installUseCase() is the direct-construction counterpart.
     */
    private DeviceBrandingChecker_Factory installUseCaseFactory;
    /**
     * ContentRepository factory handed to the memoised OttContentUseCase provider; DownloadService
     * gets its ContentRepository from syncUseCase() instead.
     */
    private ContentRepository_Factory syncUseCaseFactory;
    private OttUserResponseStatusDaoFactory ottDaoProvider;
    /**
     * MobileIDPreferences factory passed to both HandlerFactory and ScheduledJobs_Factory;
     * mobileIDPreferences() is the direct counterpart.
     */
    private MobileIDPreferences_Factory mobileIDPreferencesFactory;
    /**
     * Memoised JobScheduler. The EventBus provider is built on it, and every AppController
     * receives this same scheduler through setJobScheduler.
     */
    private Provider<JobScheduler> jobSchedulerProvider;
    /**
     * The nine job factory fields from here on each pair the application provider with Preferences
     * and are read only by ScheduledJobs_Factory. Trace each by the factory type it holds: this
     * one holds the download job info factory.
     */
    private JobModuleDownloadJobInfoFactory syncJobInfoFactory;
    private JobModuleRegistrationJobBuilderFactory reportJobInfoFactory;
    private JobModuleInstallationJobInfoFactory downloadJobInfoFactory;
    private JobModuleAuthenticationJobBuilderFactory installJobInfoFactory;
    private ProvideReportJobInfoFactory appUsageJobInfoFactory;
    private JobModulePeriodicUpdateJobInfoFactory psiJobInfoFactory;
    private JobModuleAppUsageJobBuilderFactory authJobInfoFactory;
    private JobModuleAppUsagePeriodicJobInfoFactory registrationJobInfoFactory;
    private JobModulePeriodicErrorUpdateJobBuilderFactory simJobInfoFactory;
    /**
     * KeyStor factory built with a JNIHelper factory. Consumers created through factories get
     * KeyStor this way, while keyStor() constructs directly and then sets a new JNIHelper itself.
     */
    private KeyStor_Factory keyStorFactory;
    /**
     * DeletedAppTrackerDao factory, read only by AppEventsUseCase_Factory.
     */
    private DeletedAppTrackerDaoFactory userDaoProvider;
    /**
     * ReportDao factory, built with the DatabaseModuleHelper module object just as installDao()
     * is; ReportStore_Factory reads it.
     */
    private KeyDaoFactory installDaoProvider;
    /**
     * TransitionHistoryDao factory, read by both ReportStore_Factory and the OttContentUseCase
     * provider.
     */
    private TransitionHistoryDaoFactory reportDaoProvider;
    /**
     * The single EventBus of the component. Every service, activity and use case built here that
     * takes an EventBus gets this instance through eventBusProvider.get().
     */
    private Provider<EventBus> eventBusProvider;
    /**
     * ReportStore factory whose one consumer is AppEventsUseCase_Factory.
     */
    private ReportStore_Factory responseHandlerFactory;
    /**
     * AppEventsUseCase factory, passed to ScheduledJobs_Factory so that controllers built through
     * the factory get their use case the same way.
     */
    private AppEventsUseCase_Factory sessionUseCaseFactory;
    /**
     * Factory yielding DeviceProvisioner objects. ScheduledJobs_Factory and the authentication and
     * registration subcomponents read it; mobileIdManager() is the direct path.
     */
    private HandlerFactory mobileIdManagerFactory;
    /**
     * AppController factory; only the OttContentUseCase provider reads it, while every other
     * consumer calls appController().
     */
    private ScheduledJobs_Factory appControllerFactory;
    /**
     * The seeded McmApplication itself. Helper methods pass it as a direct argument, while
     * factories take applicationProvider. It is assigned inside initialize.
     */
    private McmApplication application;
    /**
     * KeyFactory over the application only, consumed by the OttContentUseCase provider.
     */
    private KeyFactory networkCheckerFactory;
    /**
     * FolderDao factory, consumed by the OttContentUseCase provider; direct code uses
     * contentDao().
     */
    private FolderDaoFactory contentDaoProvider;
    /**
     * AppTrayItemDao factory, consumed by the OttContentUseCase provider; direct code uses
     * profileDao().
     */
    private ProfileDaoProvider profileDaoProvider;
    /**
     * Memoised OttContentUseCase; the first activity injection creates it and all later ones reuse
     * it.
     */
    private Provider<OttContentUseCase> ottHandlerProvider;
    /**
     * Settings DAO factory whose one reader is SettingsDeserializer_Factory, which in turn feeds
     * Gson.
     */
    private ParameterDaoFactory settingsDaoProvider;
    private SettingsDeserializer_Factory settingsDeserializerFactory;
    /**
     * Memoised ExclusionStrategy, read only by the Gson provider.
     */
    private Provider<ExclusionStrategy> exclusionStrategyProvider;
    /**
     * Memoised Gson, built from the settings deserializer, a content deserializer and the
     * exclusion strategy.
     */
    private Provider<Gson> gsonProvider;
    /**
     * Memoised certificate pinner. Both the component-wide OkHttpClient and Retrofit providers
     * take it.
     */
    private Provider<CertificatePinner> certificatePinnerProvider;
    /**
     * Memoised HTTP cache, read only by the component-wide OkHttpClient provider.
     */
    private Provider<Cache> cacheProvider;
    /**
     * Component-wide OkHttpClient. The download subcomponent builds its own client and never reads
     * this one.
     */
    private Provider<OkHttpClient> okHttpClientProvider;
    /**
     * Memoised Retrofit built on Gson, the pinner, the client and Preferences; its only consumer
     * is the DeviceApi provider.
     */
    private Provider<Retrofit> retrofitProvider;
    /**
     * Component-wide DeviceApi. The AppUsage, Report, Authentication and Registration paths read
     * it.
     */
    private Provider<DeviceApi> apiServiceProvider;
    /**
     * The twenty builder providers from here on are the values of the three injector maps: five
     * activities, six receivers and nine services. Each get() returns a new builder, so no builder
     * or seeded instance carries over between injections.
     */
    private Provider<MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent.MandatoryRemoveAppsActivitySubcomponentBuilder> mandatoryRemoveAppsActivitySubcomponentBuilderProvider;
    private Provider<UserResponseActivityModule2.UserResponseActivitySubcomponent.UserResponseActivitySubcomponentBuilder> userResponseActivitySubcomponentBuilderProvider;
    private Provider<AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent.AppConfirmationActivitySubcomponentBuilder> appConfirmationActivitySubcomponentBuilderProvider;
    private Provider<MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent.MMNTCompletionActivitySubcomponentBuilder> mMNTCompletionActivitySubcomponentBuilderProvider;
    private Provider<TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent.TransitionHistoryActivitySubcomponentBuilder> transitionHistoryActivitySubcomponentBuilderProvider;
    private Provider<StartListenerModule2.StartListenerSubcomponent.StartListenerSubcomponentBuilder> startListenerSubcomponentBuilderProvider;
    private Provider<OttListenerModule2.OttListenerSubcomponent.OttListenerSubcomponentBuilder> ottListenerSubcomponentBuilderProvider;
    private Provider<TestReceiverModule2.TestReceiverSubcomponent.TestReceiverSubcomponentBuilder> testReceiverSubcomponentBuilderProvider;
    private Provider<AppListenerModule2.AppListenerSubcomponent.AppListenerSubcomponentBuilder> appListenerSubcomponentBuilderProvider;
    private Provider<LaunchListenerModule2.LaunchListenerSubcomponent.LaunchListenerSubcomponentBuilder> launchListenerSubcomponentBuilderProvider;
    private Provider<InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent.InternalLaunchListenerSubcomponentBuilder> internalLaunchListenerSubcomponentBuilderProvider;
    private Provider<DownloadServiceModule2.DownloadServiceSubcomponent.DownloadServiceSubcomponentBuilder> downloadServiceSubcomponentBuilderProvider;
    private Provider<ReportServiceModule2.ReportServiceSubcomponent.ReportServiceSubcomponentBuilder> reportServiceSubcomponentBuilderProvider;
    private Provider<InstallServiceModule2.InstallServiceSubcomponent.InstallServiceSubcomponentBuilder> installServiceSubcomponentBuilderProvider;
    private Provider<RegistrationServiceModule2.RegistrationServiceSubcomponent.RegistrationServiceSubcomponentBuilder> registrationServiceSubcomponentBuilderProvider;
    private Provider<AuthenticationServiceModule2.AuthenticationServiceSubcomponent.AuthenticationServiceSubcomponentBuilder> authenticationServiceSubcomponentBuilderProvider;
    private Provider<SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent.SimBroadcastServiceSubcomponentBuilder> simBroadcastServiceSubcomponentBuilderProvider;
    private Provider<BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent.BootCompleteBroadcastServiceSubcomponentBuilder> bootCompleteBroadcastServiceSubcomponentBuilderProvider;
    private Provider<PsiSocServiceModule2.PsiSocServiceSubcomponent.PsiSocServiceSubcomponentBuilder> psiSocServiceSubcomponentBuilderProvider;
    private Provider<AppUsageServiceModule2.AppUsageServiceSubcomponent.AppUsageServiceSubcomponentBuilder> appUsageServiceSubcomponentBuilderProvider;
    /**
     * InstanceFactory around the seeded application. Many factories receive it cast to a raw
     * Provider so it fits parameters declared with another type argument.
     */
    private Provider<McmApplication> applicationProvider;
    /**
     * Memoised SharedPreferences, the sole input of the Preferences provider.
     */
    private Provider<SharedPreferences> sharedPreferencesProvider;
    /**
     * Memoised Preferences. Every preferencesProvider.get() in this class, including those in
     * subcomponents, returns this same object.
     */
    private Provider<Preferences> preferencesProvider;
    /**
     * PreferencesRepository factory on Preferences; its only consumer is MainDatabaseFactory2, so
     * database setup reads Preferences.
     */
    private PreferencesRepository_Factory databaseConfigFactory;
    /**
     * Memoised MainDatabase. Every DAO helper and DAO factory in this class obtains its DAO from
     * this one database instance.
     */
    private Provider<MainDatabase> mainDatabaseProvider;

    /**
     * Called with the application itself; it receives the dispatching injector and the shared
     * Preferences.
     */
    @Override
    public void inject(McmApplication instance) {
        injectInstance((McmApplication) instance);
    }

    /**
     * Private, so Builder.buildComponent is the only way in. initialize assigns every field before
     * the component is returned to the caller.
     */
    private AppComponent2(Builder builder) {
        initialize(builder);
    }

    /**
     * A new Builder per call. It throws IllegalStateException at build unless an McmApplication
     * was seeded first, and it supplies its own HttpModule.
     */
    public static AppComponent.AppComponentBuilder builder() {
        return new Builder();
    }

    /**
     * Maps each of the five activity classes to its builder provider. The size hint given to
     * MapBuilder equals the entry count, and androidInjector copies the result before merging.
     */
    private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>> activityInjectorMap() {
        return ((MapBuilder) MapBuilder.newMapBuilder(5))
                .put(MandatoryRemoveAppsActivity.class, mandatoryRemoveAppsActivitySubcomponentBuilderProvider)
                .put(UserResponseActivity.class, userResponseActivitySubcomponentBuilderProvider)
                .put(AppConfirmationActivity.class, appConfirmationActivitySubcomponentBuilderProvider)
                .put(MMNTCompletionActivity.class, mMNTCompletionActivitySubcomponentBuilderProvider)
                .put(TransitionHistoryActivity.class, transitionHistoryActivitySubcomponentBuilderProvider).build();
    }

    /**
     * This builds a new dispatching injector over a new map of the activities, receivers and
     * services. It is called once, from injectMcmApplication.
     */
    private DispatchingAndroidInjector<Object> androidInjector() {
        // Copying into a HashMap gives a mutable map that the receiver and service entries can be
        // added to. All twenty keys are distinct classes, so no putAll replaces an entry.
        Map map = new HashMap(activityInjectorMap());
        // Receiver entries are added second and service entries third; with distinct keys this
        // order does not change the merged map.
        map.putAll(receiverInjectorMap());
        map.putAll(serviceInjectorMap());
        // The string-keyed map is empty, so the injector finds a target's factory only by the
        // target's class.
        return DispatchingAndroidInjector_Factory.newInstance(map, Collections.emptyMap());
    }

    /**
     * Six receiver classes; the size hint matches the six entries.
     */
    private Map<Class<? extends BroadcastReceiver>, Provider<AndroidInjector.Factory<? extends BroadcastReceiver>>> receiverInjectorMap() {
        return ((MapBuilder) MapBuilder.newMapBuilder(6))
                .put(StartListener.class, startListenerSubcomponentBuilderProvider)
                .put(OttListener.class, ottListenerSubcomponentBuilderProvider)
                .put(TestReceiver.class, testReceiverSubcomponentBuilderProvider)
                .put(AppListener.class, appListenerSubcomponentBuilderProvider)
                .put(LaunchListener.class, launchListenerSubcomponentBuilderProvider)
                .put(InternalLaunchListener.class, internalLaunchListenerSubcomponentBuilderProvider)
                .build();
    }


    /**
     * Nine service classes; the size hint matches the nine entries.
     */
    private Map<Class<? extends Service>, Provider<AndroidInjector.Factory<? extends Service>>> serviceInjectorMap() {
        return ((MapBuilder) MapBuilder.newMapBuilder(9))
                .put(DownloadService.class, downloadServiceSubcomponentBuilderProvider)
                .put(ReportService.class, reportServiceSubcomponentBuilderProvider)
                .put(InstallService.class, installServiceSubcomponentBuilderProvider)
                .put(RegistrationService.class, registrationServiceSubcomponentBuilderProvider)
                .put(AuthenticationService.class, authenticationServiceSubcomponentBuilderProvider)
                .put(SimBroadcastService.class, simBroadcastServiceSubcomponentBuilderProvider)
                .put(BootCompleteBroadcastService.class, bootCompleteBroadcastServiceSubcomponentBuilderProvider)
                .put(PsiSocService.class, psiSocServiceSubcomponentBuilderProvider)
                .put(AppUsageService.class, appUsageServiceSubcomponentBuilderProvider).build();
    }


    /**
     * Builds a new MobileIDPreferences over the application and the shared Preferences.
     * AppController, DeviceProvisioner and KickActivationUseCase each receive one from here.
     */
    private MobileIDPreferences mobileIDPreferences() {
        return new MobileIDPreferences(application, preferencesProvider.get());
    }

    /**
     * AppController's setJobInfo receives this value. The static provider runs again on every
     * call, and nothing in this class caches its result.
     */
    private JobInfo syncJobInfo() {
        return JobModuleDownloadJobInfoFactory.provideDownloadJobInfo(application, preferencesProvider.get());
    }

    /**
     * AppController's setJobInfoBuilder receives this builder; each call asks the static provider
     * again.
     */
    private JobInfo.Builder reportJobInfoBuilder() {
        return JobModuleRegistrationJobBuilderFactory.provideRegistrationJobBuilder(application, preferencesProvider.get());
    }

    /**
     * AppController's setRetryJobInfo receives this value, obtained through the installation job
     * info provider.
     */
    private JobInfo downloadJobInfo() {
        return JobModuleInstallationJobInfoFactory.provideInstallationJobInfo(application, preferencesProvider.get());
    }

    /**
     * AppController's setRetryJobInfoBuilder receives this builder, obtained through the
     * authentication job builder provider.
     */
    private JobInfo.Builder installJobInfoBuilder() {
        return JobModuleAuthenticationJobBuilderFactory.provideAuthenticationJobBuilder(application, preferencesProvider.get());
    }

    /**
     * AppController's setPeriodicJobInfo receives this value. Of the nine job helpers this is the
     * only one that also passes the JobModuleHelper module object.
     */
    private JobInfo appUsageJobInfo() {
        return ProvideReportJobInfoFactory.provideReportJobInfo(JobModule.JobModuleHelper, application, preferencesProvider.get());
    }

    /**
     * AppController's setPeriodicJobInfoSecond receives this value, from the periodic update
     * provider.
     */
    private JobInfo psiJobInfo() {
        return JobModulePeriodicUpdateJobInfoFactory.providePeriodicUpdateJobInfo(application, preferencesProvider.get());
    }

    /**
     * AppController's setPeriodicJobInfoBuilder receives this builder, from the app usage job
     * builder provider.
     */
    private JobInfo.Builder authJobInfoBuilder() {
        return JobModuleAppUsageJobBuilderFactory.provideAppUsageJobBuilder(application, preferencesProvider.get());
    }

    /**
     * AppController's setIdleJobInfo receives this value, from the app usage periodic provider.
     */
    private JobInfo registrationJobInfo() {
        return JobModuleAppUsagePeriodicJobInfoFactory.provideAppUsagePeriodicJobInfo(application, preferencesProvider.get());
    }

    /**
     * AppController's setIdleJobInfoBuilder receives this builder, from the periodic error update
     * provider.
     */
    private JobInfo.Builder simJobInfoBuilder() {
        return JobModulePeriodicErrorUpdateJobBuilderFactory.providePeriodicErrorUpdateJobBuilder(application, preferencesProvider.get());
    }

    /**
     * Two steps: newKeyStor constructs from the application and Preferences, then injectKeyStor
     * sets a new JNIHelper. A KeyStor taken from newKeyStor without the second step would not have
     * the helper set by this class.
     */
    private KeyStor keyStor() {
        return injectKeyStor(KeyStor_Factory.newKeyStor(application, preferencesProvider.get()));
    }

    /**
     * Asks the shared database for a DeletedAppTrackerDao on each call; sessionUseCase() is its
     * only caller.
     */
    private DeletedAppTrackerDao userDao() {
        return DeletedAppTrackerDaoFactory.provideDao(mainDatabaseProvider.get());
    }

    /**
     * ContentDao from the shared database. AppEventsUseCase, ContentRepository and
     * FolderPlacementUseCase take it, and it is also set directly on the registration and install
     * services.
     */
    private ContentDao appDao() {
        return ContentDaoFactory.provideDao(mainDatabaseProvider.get());
    }

    /**
     * ReportDao through KeyDaoFactory with the DatabaseModuleHelper module object. ReportStore and
     * ReportUseCase are its consumers.
     */
    private ReportDao installDao() {
        return KeyDaoFactory.provideReportDao(DatabaseModule.DatabaseModuleHelper, mainDatabaseProvider.get());
    }

    /**
     * TransitionHistoryDao from the shared database; responseHandler() is its only caller.
     */
    private TransitionHistoryDao reportDao() {
        return TransitionHistoryDaoFactory.provideDao(mainDatabaseProvider.get());
    }

    /**
     * A new ReportStore is made per call, with fresh install and report DAOs but the shared
     * EventBus and Preferences.
     */
    private ReportStore responseHandler() {
        // The ReportDao from installDao() goes first and the TransitionHistoryDao from reportDao()
        // second, the same order ReportStore_Factory.create uses in initialize.
        return new ReportStore(installDao(), reportDao(), eventBusProvider.get(), preferencesProvider.get());
    }

    /**
     * Each call builds its own ReportStore and KeyStor for the new AppEventsUseCase.
     */
    private AppEventsUseCase sessionUseCase() {
        // The argument order matches AppEventsUseCase_Factory.create in initialize. Changing one
        // path without the other would make factory-built and directly built use cases disagree.
        return new AppEventsUseCase(userDao(), appDao(), responseHandler(), preferencesProvider.get(), keyStor());
    }

    /**
     * Each call builds a new RemoteConfigManager over the application and the shared Preferences.
     */
    private RemoteConfigManager applicationHelper() {
        // The factory-side counterpart is applicationHelperFactory. AppController,
        // DeviceBrandingChecker, DeviceProvisioner, PsiSocChecker, SimSocTask and two services
        // call this helper.
        return new RemoteConfigManager(application, preferencesProvider.get());
    }

    /**
     * Each DeviceProvisioner gets its own KeyStor, MobileIDPreferences and RemoteConfigManager, built
     * on the spot.
     */
    private DeviceProvisioner mobileIdManager() {
        // Same five dependencies in the same order as HandlerFactory.create in initialize. Each
        // call builds one KeyStor, one MobileIDPreferences and one RemoteConfigManager.
        return new DeviceProvisioner(application, keyStor(), preferencesProvider.get(), mobileIDPreferences(), applicationHelper());
    }

    /**
     * createEmpty yields a controller with no members set. It is returned only after
     * injectAppController has set them all, and every call yields a distinct controller.
     */
    private AppController appController() {
        return injectAppController(ScheduledJobs_Factory.createEmpty());
    }

    /**
     * LayoutImporter from the shared database. LayoutInstaller and the registration service's
     * token store take it.
     */
    private LayoutImporter pendingAppDao() {
        return LayoutImporterFactory.provideDao(mainDatabaseProvider.get());
    }

    /**
     * FolderDao from the shared database. LayoutInstaller, FolderPlacementUseCase and the
     * registration service's settings store take it.
     */
    private FolderDao contentDao() {
        return FolderDaoFactory.provideDao(mainDatabaseProvider.get());
    }

    /**
     * StatusDao from the shared database, the most widely used DAO here. DeviceBrandingChecker,
     * LayoutInstaller, KickActivationUseCase, the download use cases and the install and
     * registration services all take one.
     */
    private StatusDao packageDao() {
        return StatusDaoFactory.provideDao(mainDatabaseProvider.get());
    }

    /**
     * ActivationDao through CacheDaoProvider. KickActivationUseCase and the registration service's
     * account store take it.
     */
    private ActivationDao cacheDao() {
        return CacheDaoProvider.provideCacheDao(mainDatabaseProvider.get());
    }

    /**
     * Each call builds its own RemoteConfigManager and StatusDao.
     */
    private DeviceBrandingChecker installUseCase() {
        // Argument order matches DeviceBrandingChecker_Factory.create in initialize.
        return new DeviceBrandingChecker(packageDao(), preferencesProvider.get(), applicationHelper(), application);
    }

    /**
     * Each ContentRepository carries its own DeviceBrandingChecker, built by the helper above.
     */
    private ContentRepository syncUseCase() {
        // Argument order matches ContentRepository_Factory.create in initialize. DownloadService
        // is the only direct caller, and each call also builds a DeviceBrandingChecker with its
        // own StatusDao and RemoteConfigManager.
        return new ContentRepository(appDao(), preferencesProvider.get(), installUseCase());
    }

    /**
     * AppTrayItemDao through ProfileDaoProvider. The registration service's call log store and
     * AppTrayInstaller take it.
     */
    private AppTrayItemDao profileDao() {
        return ProfileDaoProvider.provideProfileDao(mainDatabaseProvider.get());
    }

    /**
     * BookmarkDao through DeviceDaoProvider. BookmarkInstaller and the registration service's
     * device store take it.
     */
    private BookmarkDao deviceDao() {
        return DeviceDaoProvider.provideDeviceDao(mainDatabaseProvider.get());
    }

    /**
     * BookmarkStatusDao through ConfigDaoProvider; BookmarkInstaller is its only consumer.
     */
    private BookmarkStatusDao configDao() {
        return ConfigDaoProvider.provideConfigDao(mainDatabaseProvider.get());
    }

    /**
     * AppUsageRequestInfoDao through TokenDaoProvider. AppUsageRequestSync in two subcomponents
     * and AppUsageService take it.
     */
    private AppUsageRequestInfoDao usageDao() {
        return TokenDaoProvider.provideTokenDao(mainDatabaseProvider.get());
    }

    /**
     * AppUsageDao through SessionDaoProvider. AppUsageUseCase and AppUsageService take it.
     */
    private AppUsageDao sessionDao() {
        return SessionDaoProvider.provideSessionDao(mainDatabaseProvider.get());
    }

    /**
     * Order matters. The builder providers come first because they need nothing; after them each
     * statement reads fields set by earlier ones, such as mainDatabaseProvider before any DAO
     * factory. Moving a line above the assignment it reads would hand a null provider to a
     * factory.
     */
    private void initialize(Builder builder) {
        // The Provider is raw, so get() returns Object. The field's generic type is met only by an
        // unchecked assignment, so createBuilder must return the builder class matching this
        // field.
        mandatoryRemoveAppsActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                // A new builder on every get(), so each injection seeds and builds its own
                // subcomponent.
                return createBuilder();
            }

            public MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent.MandatoryRemoveAppsActivitySubcomponentBuilder createBuilder() {
                return new MandatoryRemoveAppsActivitySubcomponentBuilder();
            }
        };
        userResponseActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public UserResponseActivityModule2.UserResponseActivitySubcomponent.UserResponseActivitySubcomponentBuilder createBuilder() {
                return new UserResponseActivitySubcomponentBuilder();
            }
        };
        appConfirmationActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent.AppConfirmationActivitySubcomponentBuilder createBuilder() {
                return new AppConfirmationActivitySubcomponentBuilder();
            }
        };
        mMNTCompletionActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent.MMNTCompletionActivitySubcomponentBuilder createBuilder() {
                return new MMNTCompletionActivitySubcomponentBuilder();
            }
        };
        transitionHistoryActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent.TransitionHistoryActivitySubcomponentBuilder createBuilder() {
                return new TransitionHistoryActivitySubcomponentBuilder();
            }
        };
        // Receiver builder providers start here and follow the same pattern as the activity ones
        // above.
        startListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public StartListenerModule2.StartListenerSubcomponent.StartListenerSubcomponentBuilder createBuilder() {
                return new StartListenerSubcomponentBuilder();
            }
        };
        ottListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public OttListenerModule2.OttListenerSubcomponent.OttListenerSubcomponentBuilder createBuilder() {
                return new OttListenerSubcomponentBuilder();
            }
        };
        testReceiverSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public TestReceiverModule2.TestReceiverSubcomponent.TestReceiverSubcomponentBuilder createBuilder() {
                return new TestReceiverSubcomponentBuilder();
            }
        };
        appListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AppListenerModule2.AppListenerSubcomponent.AppListenerSubcomponentBuilder createBuilder() {
                return new AppListenerSubcomponentBuilder();
            }
        };
        launchListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public LaunchListenerModule2.LaunchListenerSubcomponent.LaunchListenerSubcomponentBuilder createBuilder() {
                return new LaunchListenerSubcomponentBuilder();
            }
        };
        internalLaunchListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent.InternalLaunchListenerSubcomponentBuilder createBuilder() {
                return new InternalLaunchListenerSubcomponentBuilder();
            }
        };
        // Service builder providers start here, same pattern. The DownloadService builder also
        // fills in its own DownloadStorageModule when built.
        downloadServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public DownloadServiceModule2.DownloadServiceSubcomponent.DownloadServiceSubcomponentBuilder createBuilder() {
                return new DownloadServiceSubcomponentBuilder();
            }
        };
        reportServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public ReportServiceModule2.ReportServiceSubcomponent.ReportServiceSubcomponentBuilder createBuilder() {
                return new ReportServiceSubcomponentBuilder();
            }
        };
        installServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public InstallServiceModule2.InstallServiceSubcomponent.InstallServiceSubcomponentBuilder createBuilder() {
                return new InstallServiceSubcomponentBuilder();
            }
        };
        registrationServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public RegistrationServiceModule2.RegistrationServiceSubcomponent.RegistrationServiceSubcomponentBuilder createBuilder() {
                return new RegistrationServiceSubcomponentBuilder();
            }
        };
        authenticationServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AuthenticationServiceModule2.AuthenticationServiceSubcomponent.AuthenticationServiceSubcomponentBuilder createBuilder() {
                return new AuthenticationServiceSubcomponentBuilder();
            }
        };
        simBroadcastServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent.SimBroadcastServiceSubcomponentBuilder createBuilder() {
                return new SimBroadcastServiceSubcomponentBuilder();
            }
        };
        bootCompleteBroadcastServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent.BootCompleteBroadcastServiceSubcomponentBuilder createBuilder() {
                return new BootCompleteBroadcastServiceSubcomponentBuilder();
            }
        };
        psiSocServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public PsiSocServiceModule2.PsiSocServiceSubcomponent.PsiSocServiceSubcomponentBuilder createBuilder() {
                return new PsiSocServiceSubcomponentBuilder();
            }
        };
        appUsageServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AppUsageServiceModule2.AppUsageServiceSubcomponent.AppUsageServiceSubcomponentBuilder createBuilder() {
                return new AppUsageServiceSubcomponentBuilder();
            }
        };
        // Read right to left: applicationProvider wraps the seeded application, SharedPreferences
        // is built on it and memoised, Preferences is built on that and memoised, and
        // PreferencesRepository is built on Preferences. The local databaseConfig feeds the
        // database factory next.
        PreferencesRepository_Factory databaseConfig = databaseConfigFactory = PreferencesRepository_Factory.create(preferencesProvider = DoubleCheck.provider(Preferences_Factory.create(sharedPreferencesProvider = DoubleCheck.provider(SharedPreferencesFactory.create((Provider) (applicationProvider = InstanceFactory.create(builder.application)))))));
        // MainDatabase is built from the application and the PreferencesRepository factory and
        // memoised, so it is constructed at most once per component. The ContentDao factory is
        // layered on it in the same statement.
        appDaoProvider = ContentDaoFactory.create(mainDatabaseProvider = DoubleCheck.provider(MainDatabaseFactory2.create((Provider) applicationProvider, databaseConfig)));
        // Reuses the memoised database provider just assigned; it must follow the line above.
        packageDaoProvider = StatusDaoFactory.create(mainDatabaseProvider);
        // The local copy is passed to DeviceBrandingChecker below. The field of the same value is reused
        // for DeviceProvisioner, AppController and registration.
        DataFactory applicationHelper = applicationHelperFactory = DataFactory.create((Provider) applicationProvider, preferencesProvider);
        // Takes the local DataFactory copy and the application cast to a raw Provider, in the same
        // order installUseCase() uses.
        DeviceBrandingChecker_Factory installUseCase = installUseCaseFactory = DeviceBrandingChecker_Factory.create(packageDaoProvider, preferencesProvider, applicationHelper, (Provider) applicationProvider);
        // ContentRepository factory on ContentDao, Preferences and the DeviceBrandingChecker
        // factory; it feeds the OttContentUseCase provider.
        syncUseCaseFactory = ContentRepository_Factory.create(appDaoProvider, preferencesProvider, installUseCase);
        // OttUserResponseStatusDaoFactory has no direct helper method in this component; it is used only by
        // OttContentUseCase below.
        ottDaoProvider = OttUserResponseStatusDaoFactory.create(mainDatabaseProvider);
        // MobileIDPreferences factory on application and Preferences; it must exist before
        // HandlerFactory and ScheduledJobs_Factory are created below.
        mobileIDPreferencesFactory = MobileIDPreferences_Factory.create((Provider) applicationProvider, preferencesProvider);
        // JobScheduler memoised; the EventBus provider is built on it further down, so this
        // assignment must come first.
        jobSchedulerProvider = DoubleCheck.provider(ProvideJobSchedulerContextFactory.create((Provider) applicationProvider));
        // The job info factories are not memoised. They are handed to ScheduledJobs_Factory on the
        // AppController line below.
        syncJobInfoFactory = JobModuleDownloadJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        reportJobInfoFactory = JobModuleRegistrationJobBuilderFactory.create((Provider) applicationProvider, preferencesProvider);
        downloadJobInfoFactory = JobModuleInstallationJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        installJobInfoFactory = JobModuleAuthenticationJobBuilderFactory.create((Provider) applicationProvider, preferencesProvider);
        // Only the periodic report job factory takes the JobModuleHelper module object, matching
        // appUsageJobInfo().
        appUsageJobInfoFactory = ProvideReportJobInfoFactory.create(JobModule.JobModuleHelper, (Provider) applicationProvider, preferencesProvider);
        psiJobInfoFactory = JobModulePeriodicUpdateJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        authJobInfoFactory = JobModuleAppUsageJobBuilderFactory.create((Provider) applicationProvider, preferencesProvider);
        registrationJobInfoFactory = JobModuleAppUsagePeriodicJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        simJobInfoFactory = JobModulePeriodicErrorUpdateJobBuilderFactory.create((Provider) applicationProvider, preferencesProvider);
        // Consumers created through factories (AppEventsUseCase, DeviceProvisioner, AppController,
        // AuthenticationUseCase, RegistrationUseCase) obtain KeyStor from this factory. Direct
        // helper calls use keyStor() instead.
        keyStorFactory = KeyStor_Factory.create((Provider) applicationProvider, preferencesProvider, JNIHelper_Factory.create());
        // DAO factories for ReportStore_Factory and AppEventsUseCase_Factory start here; all three
        // read the memoised database.
        userDaoProvider = DeletedAppTrackerDaoFactory.create(mainDatabaseProvider);
        // Uses the same DatabaseModuleHelper module object as installDao(), so both paths reach
        // the ReportDao the same way.
        installDaoProvider = KeyDaoFactory.create(DatabaseModule.DatabaseModuleHelper, mainDatabaseProvider);
        reportDaoProvider = TransitionHistoryDaoFactory.create(mainDatabaseProvider);
        // One EventBus for the component, built by SchedulerFactory over the JobScheduler. The raw
        // local copy is passed to ReportStore_Factory on the next statement.
        Provider eventBus = eventBusProvider = DoubleCheck.provider(SchedulerFactory.create(jobSchedulerProvider));
        // ReportStore is not memoised. AppEventsUseCase below receives this factory, not a
        // shared instance.
        ReportStore_Factory responseHandler = responseHandlerFactory = ReportStore_Factory.create(installDaoProvider, reportDaoProvider, eventBus, preferencesProvider);
        // AppEventsUseCase factory. Its KeyStor comes from keyStorFactory and its ReportStore from
        // the ReportStore factory, never from keyStor() or responseHandler().
        sessionUseCaseFactory = AppEventsUseCase_Factory.create(userDaoProvider, appDaoProvider, responseHandler, preferencesProvider, keyStorFactory);
        HandlerFactory mobileIdManager;
        // DeviceProvisioner factory. The local copy goes to ScheduledJobs_Factory as its last
        // argument, and the field is read by the authentication and registration subcomponents.
        mobileIdManagerFactory = mobileIdManager = HandlerFactory.create((Provider) applicationProvider, keyStorFactory, preferencesProvider, mobileIDPreferencesFactory, applicationHelperFactory);
        // ScheduledJobs_Factory takes the same eighteen dependencies, in the same order, that
        // injectAppController sets one by one. Only OttContentUseCase receives controllers through this
        // factory, while everything else goes through appController(). A member added to or
        // removed from AppController has to be reflected in both places.
        appControllerFactory = ScheduledJobs_Factory.create(preferencesProvider, mobileIDPreferencesFactory, jobSchedulerProvider, syncJobInfoFactory, reportJobInfoFactory, downloadJobInfoFactory, installJobInfoFactory, appUsageJobInfoFactory, psiJobInfoFactory, authJobInfoFactory, registrationJobInfoFactory, simJobInfoFactory, keyStorFactory, (Provider) applicationProvider, sessionUseCaseFactory, applicationHelperFactory, mainDatabaseProvider, mobileIdManager);
        // KeyFactory on the application alone; the OttContentUseCase provider is its only reader.
        networkCheckerFactory = KeyFactory.create((Provider) applicationProvider);
        // FolderDao factory for the OttContentUseCase provider.
        contentDaoProvider = FolderDaoFactory.create(mainDatabaseProvider);
        // The local profileDao copy is passed straight into the OttContentUseCase provider below.
        ProfileDaoProvider profileDao = profileDaoProvider = ProfileDaoProvider.create(mainDatabaseProvider);
        // OttContentUseCase is memoised for the whole component, and every activity subcomponent injects
        // this same instance. Each activity's own AppController comes from appController(), which
        // builds a new controller on every call, so it is a separate object from any controller
        // OttContentUseCase holds.
        ottHandlerProvider = DoubleCheck.provider(ServiceInjectorFactory.create(syncUseCaseFactory, preferencesProvider, ottDaoProvider, appControllerFactory, networkCheckerFactory, appDaoProvider, contentDaoProvider, (Provider) applicationProvider, profileDao, reportDaoProvider));
        // Helper methods read this field, so none of them may run before this assignment. Any
        // helper called during initialize would see null.
        application = builder.application;
        // The settings DAO factory is stored in settingsDaoProvider and wrapped by
        // SettingsDeserializer_Factory in one statement.
        settingsDeserializerFactory = SettingsDeserializer_Factory.create(settingsDaoProvider = ParameterDaoFactory.create(mainDatabaseProvider));
        // Memoised ExclusionStrategy with no inputs; only the Gson provider reads it.
        exclusionStrategyProvider = DoubleCheck.provider(ExclusionStrategyFactory.create());
        // Gson is memoised and takes the settings deserializer, which is built on the settings
        // DAO. Gson therefore depends on the main database, and so do Retrofit and DeviceApi,
        // which are built on Gson.
        gsonProvider = DoubleCheck.provider(GsonProviderFactory.create(settingsDeserializerFactory, ContentDeserializer_Factory.create(), exclusionStrategyProvider));
        // Certificate pinner built from the HttpModule and Preferences and memoised; both the
        // client and Retrofit take this one pinner.
        certificatePinnerProvider = DoubleCheck.provider(CertificatePinnerFactory.create(builder.httpModule, preferencesProvider));
        // HTTP cache from the HttpModule and the application, memoised.
        cacheProvider = DoubleCheck.provider(CacheFactory.create(builder.httpModule, (Provider) applicationProvider));
        // Component-wide OkHttpClient on the cache and pinner. The download subcomponent does not
        // use it.
        okHttpClientProvider = DoubleCheck.provider(CachedOkHttpClientFactory.create(builder.httpModule, cacheProvider, certificatePinnerProvider, (Provider) applicationProvider));
        // Retrofit combines Gson, the pinner, the client and Preferences. Through Gson it depends
        // on the main database.
        retrofitProvider = DoubleCheck.provider(RetrofitWithGsonFactory.create(builder.httpModule, gsonProvider, certificatePinnerProvider, okHttpClientProvider, preferencesProvider));
        // DeviceApi is memoised for the whole component. AppUsage, Report, Authentication and
        // Registration all use this instance, while DownloadService uses the separate one built in
        // its own subcomponent.
        apiServiceProvider = DoubleCheck.provider(RetrofitApiServiceFactory.create(builder.httpModule, retrofitProvider));
    }

    /**
     * Public counterpart of inject; both reach injectMcmApplication.
     */
    public void injectInstance(McmApplication application) {
        injectMcmApplication(application);
    }

    /**
     * The dispatching injector is created here, once per call, and stored on the application.
     */
    private McmApplication injectMcmApplication(McmApplication application) {
        // Each call to androidInjector builds new maps and a new dispatching injector, which
        // replaces whatever injector the application held.
        DaggerApplication_MembersInjector.injectAndroidInjector(application, androidInjector());
        // The application gets the same memoised Preferences as every other consumer in this
        // class.
        McmApplication_MembersInjector.injectPreferences(application, preferencesProvider.get());
        return application;
    }

    /**
     * Sets a JNIHelper built with its constructor. The factory path passes JNIHelper_Factory to
     * KeyStor_Factory instead.
     */
    private KeyStor injectKeyStor(KeyStor stor) {
        // This is the only member set here; the KeyStor comes back otherwise as newKeyStor built
        // it.
        KeyStor_MembersInjector.injectMJNIHelper(stor, new JNIHelper());
        return stor;
    }

    /**
     * Every JobInfo, JobInfo.Builder, KeyStor, AppEventsUseCase, RemoteConfigManager and
     * DeviceProvisioner set here is newly built for this controller. Preferences, JobScheduler and
     * MainDatabase are the shared instances.
     */
    private AppController injectAppController(AppController controller) {
        // Worked count for one call: keyStor() runs three times (directly, inside sessionUseCase
        // and inside mobileIdManager). mobileIDPreferences() and applicationHelper() each run
        // twice, and responseHandler() once.
        ScheduledJobs_MembersInjector.setPreferences(controller, preferencesProvider.get());
        ScheduledJobs_MembersInjector.setMobileIdPreferences(controller, mobileIDPreferences());
        // The shared JobScheduler, the same one the EventBus was built on.
        ScheduledJobs_MembersInjector.setJobScheduler(controller, jobSchedulerProvider.get());
        ScheduledJobs_MembersInjector.setJobInfo(controller, syncJobInfo());
        ScheduledJobs_MembersInjector.setJobInfoBuilder(controller, reportJobInfoBuilder());
        ScheduledJobs_MembersInjector.setRetryJobInfo(controller, downloadJobInfo());
        ScheduledJobs_MembersInjector.setRetryJobInfoBuilder(controller, installJobInfoBuilder());
        ScheduledJobs_MembersInjector.setPeriodicJobInfo(controller, appUsageJobInfo());
        ScheduledJobs_MembersInjector.setPeriodicJobInfoSecond(controller, psiJobInfo());
        ScheduledJobs_MembersInjector.setPeriodicJobInfoBuilder(controller, authJobInfoBuilder());
        ScheduledJobs_MembersInjector.setIdleJobInfo(controller, registrationJobInfo());
        ScheduledJobs_MembersInjector.setIdleJobInfoBuilder(controller, simJobInfoBuilder());
        // KeyStor from keyStor(), with its JNIHelper already set.
        ScheduledJobs_MembersInjector.setKeyStore(controller, keyStor());
        ScheduledJobs_MembersInjector.setContext(controller, application);
        // setInstallUseCase receives an AppEventsUseCase, which brings its own ReportStore and
        // KeyStor.
        ScheduledJobs_MembersInjector.setInstallUseCase(controller, sessionUseCase());
        // setJobConfig receives a RemoteConfigManager distinct from the one inside the
        // DeviceProvisioner set below.
        ScheduledJobs_MembersInjector.setJobConfig(controller, applicationHelper());
        // The shared database, the same instance every DAO in this class comes from.
        ScheduledJobs_MembersInjector.setDatabase(controller, mainDatabaseProvider.get());
        // setInstallWorker receives a DeviceProvisioner with its own KeyStor, MobileIDPreferences
        // and RemoteConfigManager.
        ScheduledJobs_MembersInjector.setInstallWorker(controller, mobileIdManager());
        return controller;
    }

    /**
     * Holds no state of its own; each member comes from the outer component's memoised providers
     * or from its helpers.
     */
    private final class AppUsageServiceSubcomponentImpl implements AppUsageServiceModule2.AppUsageServiceSubcomponent {
        @Override
        public void inject(AppUsageService instance) {
            injectInstance((AppUsageService) instance);
        }

        private AppUsageServiceSubcomponentImpl(AppUsageServiceSubcomponentBuilder builder) {}

        /**
         * This uses the component-wide DeviceApi. KeyStor is set afterwards by member injection.
         */
        private AppUsageUseCase appUsageUseCase() {
            return injectAppUsageUseCase(StorageUseCaseFactory.newInstance(apiServiceProvider.get(), preferencesProvider.get(), application,
                    sessionDao()));
        }

        /**
         * Each call wraps a freshly obtained AppUsageRequestInfoDao.
         */
        private AppUsageRequestSync usageStatsUseCase() {
            return new AppUsageRequestSync(usageDao());
        }

        /**
         * Reached through inject(); member injection is the only step.
         */
        public void injectInstance(AppUsageService service) {
            injectAppUsageService(service);
        }

        /**
         * KeyStor is set after StorageUseCaseFactory.newInstance constructs the use case. A use
         * case taken without this step would lack the KeyStor set here.
         */
        private AppUsageUseCase injectAppUsageUseCase(AppUsageUseCase useCase) {
            StorageUseCaseMembersInjector.setKeyStore(useCase, keyStor());
            return useCase;
        }

        /**
         * The three BaseService members are set the same way in every service subcomponent, with a
         * fresh AppController each time. The service gets its own AppUsageRequestInfoDao and AppUsageDao,
         * separate from those inside its use cases.
         */
        private AppUsageService injectAppUsageService(AppUsageService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            // The AppUsageUseCase built above; it uses the component-wide DeviceApi.
            AppUsageService_MembersInjector.injectSendAppUsage(service, appUsageUseCase());
            // Worked count for one AppUsageService injection: five KeyStor objects, three from
            // appController(), one from appUsageUseCase() and one from this DeviceProvisioner.
            AppUsageService_MembersInjector.injectSmfProperties(service, mobileIdManager());
            AppUsageService_MembersInjector.injectAppUsageDao(service, sessionDao());
            AppUsageService_MembersInjector.injectAppUsageReqDao(service, usageDao());
            // A new AppUsageRequestSync over its own AppUsageRequestInfoDao, separate from the one
            // set on the line above.
            AppUsageService_MembersInjector.injectAppUsageData(service, usageStatsUseCase());
            AppUsageService_MembersInjector.injectContext(service, application);
            return service;
        }
    }

    /**
     * AndroidInjector.Builder.create calls seedInstance and then build, so buildSubcomponent sees
     * a null service only when build is called without seeding.
     */
    private final class AppUsageServiceSubcomponentBuilder extends AppUsageServiceModule2.AppUsageServiceSubcomponent.AppUsageServiceSubcomponentBuilder {
        private AppUsageService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(AppUsageService instance) {
            seed((AppUsageService) instance);
        }

        /**
         * Throws IllegalStateException naming the service class when nothing was seeded; otherwise
         * it returns a new subcomponent each time.
         */
        public AppUsageServiceModule2.AppUsageServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(AppUsageService.class.getCanonicalName() + " must be set");
            }
            return new AppUsageServiceSubcomponentImpl(this);
        }

        public void seed(AppUsageService service) {
            // A null service is rejected here with NullPointerException from checkNotNull, before
            // build can run.
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * Holds no state; PsiSocService members come from the outer component.
     */
    private final class PsiSocServiceSubcomponentImpl implements PsiSocServiceModule2.PsiSocServiceSubcomponent {
        @Override
        public void inject(PsiSocService instance) {
            injectInstance((PsiSocService) instance);
        }

        /**
         * The builder is accepted but nothing from it is stored; the seed check has already passed
         * in buildSubcomponent.
         */
        private PsiSocServiceSubcomponentImpl(PsiSocServiceSubcomponentBuilder builder) {}

        /**
         * Each call builds a PsiSocChecker with a new KeyStor and RemoteConfigManager but the shared
         * Preferences and EventBus.
         */
        private PsiSocChecker getPsiSocList() {
            return new PsiSocChecker(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(PsiSocService service) {
            injectPsiSocService(service);
        }

        /**
         * The DeviceProvisioner and PsiSocChecker here each hold their own KeyStor.
         */
        private PsiSocService injectPsiSocService(PsiSocService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            // The DeviceProvisioner from mobileIdManager(), with its own KeyStor.
            PsiSocServiceInjector.injectPsiClient(service, mobileIdManager());
            // Worked count for one injection: five KeyStor objects, three inside the
            // AppController, one in the DeviceProvisioner and one in this PsiSocChecker.
            PsiSocServiceInjector.injectPsiUseCase(service, getPsiSocList());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the AppUsage builder: null seeds are rejected and building
     * unseeded throws.
     */
    private final class PsiSocServiceSubcomponentBuilder extends PsiSocServiceModule2.PsiSocServiceSubcomponent.PsiSocServiceSubcomponentBuilder {
        private PsiSocService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(PsiSocService instance) {
            seed((PsiSocService) instance);
        }

        public PsiSocServiceModule2.PsiSocServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(PsiSocService.class.getCanonicalName() + " must be set");
            }
            return new PsiSocServiceSubcomponentImpl(this);
        }

        public void seed(PsiSocService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * This subcomponent supplies a BootCompleteBroadcastService with its base members, a
     * DeviceProvisioner and an RemoteConfigManager.
     */
    private final class BootCompleteBroadcastServiceSubcomponentImpl implements BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent {
        @Override
        public void inject(BootCompleteBroadcastService instance) {
            injectInstance((BootCompleteBroadcastService) instance);
        }

        private BootCompleteBroadcastServiceSubcomponentImpl(BootCompleteBroadcastServiceSubcomponentBuilder builder) {}

        public void injectInstance(BootCompleteBroadcastService service) {
            injectBootCompleteBroadcastService(service);
        }

        /**
         * The RemoteConfigManager set here and the one inside the DeviceProvisioner are separate
         * objects.
         */
        private BootCompleteBroadcastService injectBootCompleteBroadcastService(BootCompleteBroadcastService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            // This setter takes the DeviceProvisioner from mobileIdManager().
            BootCompleteBroadcastService_MembersInjector.injectSmfProperties(service, mobileIdManager());
            // This setter takes a RemoteConfigManager from applicationHelper().
            BootCompleteBroadcastService_MembersInjector.injectFirebaseComponents(service, applicationHelper());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the other service builders.
     */
    private final class BootCompleteBroadcastServiceSubcomponentBuilder extends BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent.BootCompleteBroadcastServiceSubcomponentBuilder {
        private BootCompleteBroadcastService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(BootCompleteBroadcastService instance) {
            seed((BootCompleteBroadcastService) instance);
        }

        public BootCompleteBroadcastServiceModule2.BootCompleteBroadcastServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(BootCompleteBroadcastService.class.getCanonicalName() + " must be set");
            }
            return new BootCompleteBroadcastServiceSubcomponentImpl(this);
        }

        public void seed(BootCompleteBroadcastService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * This subcomponent supplies a SimBroadcastService with its base members, a SimSocTask,
     * a DeviceProvisioner and an RemoteConfigManager.
     */
    private final class SimBroadcastServiceSubcomponentImpl implements SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent {
        @Override
        public void inject(SimBroadcastService instance) {
            injectInstance((SimBroadcastService) instance);
        }

        private SimBroadcastServiceSubcomponentImpl(SimBroadcastServiceSubcomponentBuilder builder) {}

        /**
         * SimSocTask receives its own AppController from appController(), not the one set on
         * the service through BaseService.
         */
        private SimSocTask simChangeHandler() {
            // Argument order is application, KeyStor, AppController, RemoteConfigManager,
            // Preferences, EventBus. Each call builds a new KeyStor, controller and
            // RemoteConfigManager.
            return new SimSocTask(application, keyStor(), appController(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(SimBroadcastService service) {
            injectSimBroadcastService(service);
        }

        /**
         * After injection the service references at least two AppController instances: its own and
         * the one held by the SimSocTask.
         */
        private SimBroadcastService injectSimBroadcastService(SimBroadcastService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            // The monitor setter receives the SimSocTask. Worked count for one injection: two
            // AppController objects and eight KeyStor objects (three per controller, one in the
            // task, one in the DeviceProvisioner).
            SimBroadcastServiceInjector.injectSimStateMonitor(service, simChangeHandler());
            SimBroadcastServiceInjector.injectPsiClient(service, mobileIdManager());
            // A RemoteConfigManager separate from those inside SimSocTask and the
            // DeviceProvisioner.
            SimBroadcastServiceInjector.injectSimDataCollector(service, applicationHelper());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the other service builders.
     */
    private final class SimBroadcastServiceSubcomponentBuilder extends SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent.SimBroadcastServiceSubcomponentBuilder {
        private SimBroadcastService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(SimBroadcastService instance) {
            seed((SimBroadcastService) instance);
        }

        public SimBroadcastServiceModule2.SimBroadcastServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(SimBroadcastService.class.getCanonicalName() + " must be set");
            }
            return new SimBroadcastServiceSubcomponentImpl(this);
        }

        public void seed(SimBroadcastService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * This subcomponent keeps one memoised provider, created in its constructor, so the
     * AuthenticationUseCase is fixed for the life of this subcomponent.
     */
    private final class AuthenticationServiceSubcomponentImpl implements AuthenticationServiceModule2.AuthenticationServiceSubcomponent {
        /**
         * Assigned once in initialize and read once per injection.
         */
        private Provider<AuthenticationUseCase> authenticateUseCaseProvider;

        @Override
        public void inject(AuthenticationService instance) {
            injectInstance((AuthenticationService) instance);
        }

        private AuthenticationServiceSubcomponentImpl(AuthenticationServiceSubcomponentBuilder builder) {
            initialize(builder);
        }

        private void initialize(AuthenticationServiceSubcomponentBuilder builder) {
            // DoubleCheck here memoises only within this subcomponent, and a new subcomponent is
            // built for each AuthenticationService injection. That gives one AuthenticationUseCase
            // per service instance. It is built from the component-level mobileIdManagerFactory
            // and keyStorFactory, so its DeviceProvisioner and KeyStor are separate objects from the
            // ones set on the service by mobileIdManager() and keyStor().
            authenticateUseCaseProvider = DoubleCheck.provider(AuthenticationUseCase_Factory.create(apiServiceProvider, mobileIdManagerFactory, keyStorFactory));
        }

        public void injectInstance(AuthenticationService service) {
            injectAuthenticationService(service);
        }

        /**
         * The service's KeyStor and DeviceProvisioner come from the direct helpers. The
         * AuthenticationUseCase holds its own, built through the factories.
         */
        private AuthenticationService injectAuthenticationService(AuthenticationService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            // get() on the memoised provider builds the use case on first call and returns that
            // same object afterwards within this subcomponent.
            AuthenticationService_MembersInjector.injectAuthenticateClient(service, authenticateUseCaseProvider.get());
            // This KeyStor comes from keyStor(); the use case set above holds one built through
            // keyStorFactory.
            AuthenticationService_MembersInjector.injectKeyStore(service, keyStor());
            AuthenticationService_MembersInjector.injectSmfProperties(service, mobileIdManager());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the other service builders.
     */
    private final class AuthenticationServiceSubcomponentBuilder extends AuthenticationServiceModule2.AuthenticationServiceSubcomponent.AuthenticationServiceSubcomponentBuilder {
        private AuthenticationService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(AuthenticationService instance) {
            seed((AuthenticationService) instance);
        }

        public AuthenticationServiceModule2.AuthenticationServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(AuthenticationService.class.getCanonicalName() + " must be set");
            }
            return new AuthenticationServiceSubcomponentImpl(this);
        }

        public void seed(AuthenticationService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * Keeps two memoised providers, created in the constructor, so both registration use cases are
     * fixed for the life of this subcomponent.
     */
    private final class RegistrationServiceSubcomponentImpl implements RegistrationServiceModule2.RegistrationServiceSubcomponent {
        private Provider<RegistrationRequestBuilder> registerUseCaseProvider;
        private Provider<RegistrationUseCase> registrationApiUseCaseProvider;

        @Override
        public void inject(RegistrationService instance) {
            injectInstance((RegistrationService) instance);
        }

        /**
         * Both providers must exist before injection; initialize runs before the constructor
         * returns.
         */
        private RegistrationServiceSubcomponentImpl(RegistrationServiceSubcomponentBuilder builder) {
            initialize(builder);
        }

        /**
         * This is the same construction as in the AppUsage subcomponent: a new AppUsageRequestSync
         * over a fresh AppUsageRequestInfoDao per call.
         */
        private AppUsageRequestSync usageStatsUseCase() {
            return new AppUsageRequestSync(usageDao());
        }

        private void initialize(RegistrationServiceSubcomponentBuilder builder) {
            // RegistrationRequestBuilder is built from the component's DeviceProvisioner and RemoteConfigManager
            // factories, not from the direct helpers.
            registerUseCaseProvider = DoubleCheck.provider(ConfigUseCaseFactory.create(mobileIdManagerFactory, applicationHelperFactory));
            // RegistrationUseCase uses the component-wide DeviceApi and the KeyStor factory.
            registrationApiUseCaseProvider = DoubleCheck.provider(KeyUseCaseFactory.create(apiServiceProvider, keyStorFactory));
        }

        public void injectInstance(RegistrationService service) {
            injectRegistrationService(service);
        }

        /**
         * All the DAOs set here come from the single MainDatabase. The DeviceProvisioner is new,
         * separate from the one inside RegistrationRequestBuilder.
         */
        private RegistrationService injectRegistrationService(RegistrationService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            RegistrationServiceInjector.injectInstallDatabase(service, appDao());
            // The setter names differ from the DAO types: the account store is the ActivationDao,
            // the device store a BookmarkDao, the token store the LayoutImporter and the settings
            // store the FolderDao.
            RegistrationServiceInjector.injectAccountStore(service, cacheDao());
            RegistrationServiceInjector.injectDeviceStore(service, deviceDao());
            RegistrationServiceInjector.injectTokenStore(service, pendingAppDao());
            RegistrationServiceInjector.injectSettingsStore(service, contentDao());
            RegistrationServiceInjector.injectAppUsageData(service, usageStatsUseCase());
            // The call log store is an AppTrayItemDao from profileDao().
            RegistrationServiceInjector.injectCallLogStore(service, profileDao());
            // The contact use case is the memoised RegistrationRequestBuilder and the network use
            // case the memoised RegistrationUseCase. A second get() in this subcomponent would
            // return these same objects.
            RegistrationServiceInjector.injectContactUseCase(service, registerUseCaseProvider.get());
            RegistrationServiceInjector.injectNetworkUseCase(service, registrationApiUseCaseProvider.get());
            RegistrationServiceInjector.injectContext(service, application);
            RegistrationServiceInjector.injectInstallRepository(service, packageDao());
            RegistrationServiceInjector.injectPsiClient(service, mobileIdManager());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the other service builders.
     */
    private final class RegistrationServiceSubcomponentBuilder extends RegistrationServiceModule2.RegistrationServiceSubcomponent.RegistrationServiceSubcomponentBuilder {
        private RegistrationService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(RegistrationService instance) {
            seed((RegistrationService) instance);
        }

        public RegistrationServiceModule2.RegistrationServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(RegistrationService.class.getCanonicalName() + " must be set");
            }
            return new RegistrationServiceSubcomponentImpl(this);
        }

        public void seed(RegistrationService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * Holds no state; every use case is rebuilt from the outer helpers per injection.
     */
    private final class InstallServiceSubcomponentImpl implements InstallServiceModule2.InstallServiceSubcomponent {
        @Override
        public void inject(InstallService instance) {
            injectInstance((InstallService) instance);
        }

        private InstallServiceSubcomponentImpl(InstallServiceSubcomponentBuilder builder) {}

        /**
         * The BookmarkDao and BookmarkStatusDao are obtained fresh. EventBus and Preferences are shared.
         */
        private BookmarkInstaller installPackageUseCase() {
            // Argument order is BookmarkDao, Preferences, EventBus, application,
            // BookmarkStatusDao.
            return new BookmarkInstaller(deviceDao(), preferencesProvider.get(),
                    eventBusProvider.get(), application, configDao());
        }

        /**
         * The LayoutImporter, FolderDao and StatusDao each come from the shared database.
         */
        private LayoutInstaller pendingInstallUseCase() {
            return new LayoutInstaller(pendingAppDao(), preferencesProvider.get(), contentDao(),
                    packageDao(), eventBusProvider.get(), application);
        }

        private KickActivationUseCase kickActivationUseCase() {
            // Builds its own MobileIDPreferences and AppController, separate from the controller
            // set on the service through BaseService.
            return new KickActivationUseCase(cacheDao(), packageDao(), application, eventBusProvider.get(),
                    preferencesProvider.get(), mobileIDPreferences(), appController());
        }

        /**
         * FolderPlacementUseCase gets its own ReportStore, with its own install and report DAOs.
         */
        private FolderPlacementUseCase contentUpdateUseCase() {
            return new FolderPlacementUseCase(contentDao(), appDao(), preferencesProvider.get(),
                    eventBusProvider.get(), responseHandler());
        }

        public void injectInstance(InstallService service) {
            injectInstallService(service);
        }

        /**
         * The ContentDao and StatusDao set directly on the service are separate objects from those
         * inside its use cases.
         */
        private InstallService injectInstallService(InstallService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            // Worked count for one InstallService injection: two AppController objects (this one
            // and the one in KickActivationUseCase), so six KeyStor objects at three per
            // controller.
            BaseService_MembersInjector.injectAppController(service, appController());
            // Setter names and types differ: sync takes BookmarkInstaller, fetch LayoutInstaller,
            // upload KickActivationUseCase and cleanup FolderPlacementUseCase.
            InstallServiceInjector.injectSyncUseCase(service, installPackageUseCase());
            InstallServiceInjector.injectFetchUseCase(service, pendingInstallUseCase());
            InstallServiceInjector.injectUploadUseCase(service, kickActivationUseCase());
            InstallServiceInjector.injectCleanupUseCase(service, contentUpdateUseCase());
            InstallServiceInjector.injectInstallDatabase(service, appDao());
            InstallServiceInjector.injectInstallRepository(service, packageDao());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the other service builders.
     */
    private final class InstallServiceSubcomponentBuilder extends InstallServiceModule2.InstallServiceSubcomponent.InstallServiceSubcomponentBuilder {
        private InstallService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(InstallService instance) {
            seed((InstallService) instance);
        }

        public InstallServiceModule2.InstallServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(InstallService.class.getCanonicalName() + " must be set");
            }
            return new InstallServiceSubcomponentImpl(this);
        }

        public void seed(InstallService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * Holds no state; the ReportUseCase is built per injection over the component-wide DeviceApi.
     */
    private final class ReportServiceSubcomponentImpl implements ReportServiceModule2.ReportServiceSubcomponent {
        @Override
        public void inject(ReportService instance) {
            injectInstance((ReportService) instance);
        }

        private ReportServiceSubcomponentImpl(ReportServiceSubcomponentBuilder builder) {}

        /**
         * This uses the component-wide DeviceApi. KeyStor is added afterwards by member
         * injection.
         */
        private ReportUseCase reportUseCase() {
            // The ReportDao comes from installDao(). The KeyStor is added by injectReportUseCase
            // before the use case is returned.
            return injectReportUseCase(CryptoUseCaseFactory.newInstance(apiServiceProvider.get(), application, installDao()));
        }

        public void injectInstance(ReportService service) {
            injectReportService(service);
        }

        private ReportUseCase injectReportUseCase(ReportUseCase useCase) {
            // Without this setter the use case would not have the KeyStor set by this class.
            CryptoUseCaseMembersInjector.setKeyStore(useCase, keyStor());
            return useCase;
        }

        private ReportService injectReportService(ReportService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            // Worked count for one injection: four KeyStor objects, three from this controller and
            // one in the ReportUseCase.
            BaseService_MembersInjector.injectAppController(service, appController());
            ReportServiceInjector.injectReportUseCase(service, reportUseCase());
            return service;
        }
    }

    /**
     * Same seed-then-build pattern as the other service builders.
     */
    private final class ReportServiceSubcomponentBuilder extends ReportServiceModule2.ReportServiceSubcomponent.ReportServiceSubcomponentBuilder {
        private ReportService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(ReportService instance) {
            seed((ReportService) instance);
        }

        public ReportServiceModule2.ReportServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(ReportService.class.getCanonicalName() + " must be set");
            }
            return new ReportServiceSubcomponentImpl(this);
        }

        public void seed(ReportService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    private final class DownloadServiceSubcomponentImpl implements DownloadServiceModule2.DownloadServiceSubcomponent {
        /**
         * Interceptor factory over the shared EventBus; it is not wrapped in DoubleCheck, and only
         * the memoised client provider reads it.
         */
        private DispatcherFactory downloadInterceptorFactory;
        /**
         * The client, Retrofit and DeviceApi fields are memoised per subcomponent, so one
         * DownloadService injection builds at most one of each.
         */
        private Provider<OkHttpClient> downloadOkHttpClientProvider;
        private Provider<Retrofit> downloadRetrofitProvider;
        private Provider<DeviceApi> downloadApiServiceProvider;
        /**
         * Memoised NotificationManager, read only by the InstallationProgress provider.
         */
        private Provider<NotificationManager> notificationManagerProvider;
        /**
         * Memoised InstallationProgress per subcomponent, built from the NotificationManager and
         * the application.
         */
        private Provider<InstallationProgress> installationProgressProvider;

        @Override
        public void inject(DownloadService instance) {
            injectInstance((DownloadService) instance);
        }

        /**
         * initialize must run before injection because every download provider is assigned there.
         */
        private DownloadServiceSubcomponentImpl(AppComponent2.DownloadServiceSubcomponentBuilder builder) {
            initialize(builder);
        }

        /**
         * ContentDownloader uses the download-specific DeviceApi from initialize, not
         * apiServiceProvider.
         */
        private ContentDownloader downloadUseCase() {
            return injectDownloadUseCase(ContentDownloader_Factory.newContentDownloader(downloadApiServiceProvider.get(), eventBusProvider.get(),
                    preferencesProvider.get(), application));
        }

        /**
         * Each call builds a status use case over a fresh StatusDao.
         */
        private ContentInstallFilter downloadStatusUseCase() {
            return new ContentInstallFilter(packageDao(), preferencesProvider.get(),
                    eventBusProvider.get(), application);
        }

        private ContentInstallUseCase downloadRetryUseCase() {
            // Argument order is StatusDao, EventBus, application, Preferences, which differs from
            // ContentInstallFilter's order.
            return new ContentInstallUseCase(packageDao(), eventBusProvider.get(),
                    application, preferencesProvider.get());
        }

        private InstallStatusUseCase downloadNotifyUseCase() {
            // Brings its own AppController, separate from the one set through BaseService.
            return new InstallStatusUseCase(eventBusProvider.get(),
                    preferencesProvider.get(), appController());
        }

        /**
         * AppTrayInstaller reads through a fresh AppTrayItemDao.
         */
        private AppTrayInstaller profileUseCase() {
            return new AppTrayInstaller(profileDao(), preferencesProvider.get(), application);
        }

        /**
         * This is the download-specific HTTP stack: interceptor, OkHttpClient, Retrofit and
         * DeviceApi, all memoised per subcomponent. Each injected DownloadService therefore gets
         * its own client rather than the component-wide one from HttpModule.
         * builder.downloadModule is never null here because buildSubcomponent fills it in first.
         */
        private void initialize(AppComponent2.DownloadServiceSubcomponentBuilder builder) {
            // Built first because the client provider on the next line takes it.
            downloadInterceptorFactory = DispatcherFactory.create(eventBusProvider);
            downloadOkHttpClientProvider = DoubleCheck.provider(OkHttpClientFactory.create(builder.downloadModule, downloadInterceptorFactory));
            downloadRetrofitProvider = DoubleCheck.provider(RetrofitFactory.create(builder.downloadModule, downloadOkHttpClientProvider, preferencesProvider));
            downloadApiServiceProvider = DoubleCheck.provider(ApiServiceFactory.create(builder.downloadModule, downloadRetrofitProvider));
            // The NotificationManager provider is assigned inline and memoised, then
            // InstallationProgress is built on it and the application.
            installationProgressProvider = DoubleCheck.provider(InstallationProgressFactory2.create(notificationManagerProvider = DoubleCheck.provider(NotificationManagerFactory2.create((Provider) applicationProvider)), (Provider) applicationProvider));
        }

        public void injectInstance(DownloadService service) {
            injectDownloadService(service);
        }

        private ContentDownloader injectDownloadUseCase(ContentDownloader useCase) {
            // Set by direct field assignment rather than a members injector, so this field must be
            // reachable from this package.
            useCase.keyStore = keyStor();
            return useCase;
        }

        /**
         * The ContentRepository and ReportStore here are built by the outer component's helpers.
         * InstallationProgress comes from this subcomponent's memoised provider.
         */
        private DownloadService injectDownloadService(DownloadService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            // Worked count for one injection: two AppController objects (here and inside
            // InstallStatusUseCase), so seven KeyStor objects counting the ContentDownloader's
            // own.
            BaseService_MembersInjector.injectAppController(service, appController());
            // ContentRepository from syncUseCase(), which builds its own DeviceBrandingChecker and
            // RemoteConfigManager.
            DownloadService_MembersInjector.injectContent(service, syncUseCase());
            DownloadService_MembersInjector.injectDownloadContent(service, downloadUseCase());
            DownloadService_MembersInjector.injectFilterContent(service, downloadStatusUseCase());
            DownloadService_MembersInjector.injectProcessContent(service, downloadRetryUseCase());
            // The subcomponent's memoised InstallationProgress; other DownloadService injections
            // get their own.
            DownloadService_MembersInjector.injectProgress(service, installationProgressProvider.get());
            // A new ReportStore from responseHandler(), with its own ReportDao and
            // TransitionHistoryDao.
            DownloadService_MembersInjector.injectStoreReport(service, responseHandler());
            DownloadService_MembersInjector.injectInstallStatus(service, downloadNotifyUseCase());
            DownloadService_MembersInjector.injectInstallAppTrayLayout(service, profileUseCase());
            DownloadService_MembersInjector.injectContext(service, application);
            return service;
        }
    }

    /**
     * No method here sets downloadModule, so buildSubcomponent always creates a new
     * DownloadStorageModule.
     */
    private final class DownloadServiceSubcomponentBuilder extends DownloadServiceModule2.DownloadServiceSubcomponent.DownloadServiceSubcomponentBuilder {
        private DownloadStorageModule downloadModule;
        private DownloadService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(DownloadService instance) {
            seed((DownloadService) instance);
        }

        public DownloadServiceModule2.DownloadServiceSubcomponent buildSubcomponent() {
            // The default module is created before the seed check, so initialize never sees a null
            // module.
            if (downloadModule == null) {
                downloadModule = new DownloadStorageModule();
            }
            // Throws IllegalStateException naming DownloadService when nothing was seeded.
            if (service == null) {
                throw new IllegalStateException(DownloadService.class.getCanonicalName() + " must be set");
            }
            return new DownloadServiceSubcomponentImpl(this);
        }

        public void seed(DownloadService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * The internal launch listener receives only a new AppController.
     */
    private final class InternalLaunchListenerSubcomponentImpl implements InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent {
        @Override
        public void inject(InternalLaunchListener instance) {
            injectInstance((InternalLaunchListener) instance);
        }

        private InternalLaunchListenerSubcomponentImpl(InternalLaunchListenerSubcomponentBuilder builder) {}

        public void injectInstance(InternalLaunchListener listener) {
            injectInternalLaunchListener(listener);
        }

        private InternalLaunchListener injectInternalLaunchListener(InternalLaunchListener listener) {
            InternalLaunchListener_MembersInjector.injectAppController(listener, appController());
            return listener;
        }
    }

    /**
     * Same seed-then-build pattern: a null listener is rejected on seed, and building unseeded
     * throws.
     */
    private final class InternalLaunchListenerSubcomponentBuilder extends InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent.InternalLaunchListenerSubcomponentBuilder {
        private InternalLaunchListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(InternalLaunchListener instance) {
            seed((InternalLaunchListener) instance);
        }

        public InternalLaunchListenerModule2.InternalLaunchListenerSubcomponent buildSubcomponent() {
            if (listener == null) {
                throw new IllegalStateException(InternalLaunchListener.class.getCanonicalName() + " must be set");
            }
            return new InternalLaunchListenerSubcomponentImpl(this);
        }

        public void seed(InternalLaunchListener listener) {
            this.listener = Preconditions.checkNotNull(listener);
        }
    }

    /**
     * LaunchListener receives only a new AppController per injection.
     */
    private final class LaunchListenerSubcomponentImpl implements LaunchListenerModule2.LaunchListenerSubcomponent {
        @Override
        public void inject(LaunchListener instance) {
            injectInstance((LaunchListener) instance);
        }

        private LaunchListenerSubcomponentImpl(LaunchListenerSubcomponentBuilder builder) {}

        public void injectInstance(LaunchListener listener) {
            injectLaunchListener(listener);
        }

        private LaunchListener injectLaunchListener(LaunchListener listener) {
            LaunchListener_MembersInjector.injectAppController(listener, appController());
            return listener;
        }
    }

    /**
     * Same seed-then-build pattern as the other listener builders.
     */
    private final class LaunchListenerSubcomponentBuilder extends LaunchListenerModule2.LaunchListenerSubcomponent.LaunchListenerSubcomponentBuilder {
        private LaunchListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(LaunchListener instance) {
            seed((LaunchListener) instance);
        }

        public LaunchListenerModule2.LaunchListenerSubcomponent buildSubcomponent() {
            if (listener == null) {
                throw new IllegalStateException(LaunchListener.class.getCanonicalName() + " must be set");
            }
            return new LaunchListenerSubcomponentImpl(this);
        }

        public void seed(LaunchListener listener) {
            this.listener = Preconditions.checkNotNull(listener);
        }
    }

    /**
     * AppListener receives only a new AppController per injection.
     */
    private final class AppListenerSubcomponentImpl implements AppListenerModule2.AppListenerSubcomponent {
        @Override
        public void inject(AppListener instance) {
            injectInstance((AppListener) instance);
        }

        private AppListenerSubcomponentImpl(AppListenerSubcomponentBuilder builder) {}

        public void injectInstance(AppListener listener) {
            injectAppListener(listener);
        }

        private AppListener injectAppListener(AppListener listener) {
            AppListener_MembersInjector.injectAppController(listener, appController());
            return listener;
        }
    }

    /**
     * Same seed-then-build pattern as the other listener builders.
     */
    private final class AppListenerSubcomponentBuilder extends AppListenerModule2.AppListenerSubcomponent.AppListenerSubcomponentBuilder {
        private AppListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(AppListener instance) {
            seed((AppListener) instance);
        }

        public AppListenerModule2.AppListenerSubcomponent buildSubcomponent() {
            if (listener == null) {
                throw new IllegalStateException(AppListener.class.getCanonicalName() + " must be set");
            }
            return new AppListenerSubcomponentImpl(this);
        }

        public void seed(AppListener listener) {
            this.listener = Preconditions.checkNotNull(listener);
        }
    }

    /**
     * TestReceiver receives a controller, Preferences, a KeyStor and two install use cases.
     */
    private final class TestReceiverSubcomponentImpl implements TestReceiverModule2.TestReceiverSubcomponent {
        @Override
        public void inject(TestReceiver instance) {
            injectInstance((TestReceiver) instance);
        }

        private TestReceiverSubcomponentImpl(TestReceiverSubcomponentBuilder builder) {}

        /**
         * This is the same construction as in the Install subcomponent: a new
         * LayoutInstaller per call.
         */
        private LayoutInstaller pendingInstallUseCase() {
            return new LayoutInstaller(pendingAppDao(), preferencesProvider.get(), contentDao(),
                    packageDao(), eventBusProvider.get(), application);
        }

        private KickActivationUseCase kickActivationUseCase() {
            // Same construction as in the Install subcomponent, with its own AppController and
            // MobileIDPreferences.
            return new KickActivationUseCase(cacheDao(), packageDao(), application, eventBusProvider.get(),
                    preferencesProvider.get(), mobileIDPreferences(), appController());
        }

        public void injectInstance(TestReceiver receiver) {
            injectTestReceiver(receiver);
        }

        private TestReceiver injectTestReceiver(TestReceiver receiver) {
            // Worked count for one injection: two AppController objects (this one and the one in
            // KickActivationUseCase), so seven KeyStor objects counting the one set directly.
            TestReceiver_MembersInjector.injectAppController(receiver, appController());
            TestReceiver_MembersInjector.injectPreferences(receiver, preferencesProvider.get());
            TestReceiver_MembersInjector.injectKeyStor(receiver, keyStor());
            TestReceiver_MembersInjector.injectLayoutInstaller(receiver, pendingInstallUseCase());
            TestReceiver_MembersInjector.injectKickActivationUseCase(receiver, kickActivationUseCase());
            return receiver;
        }
    }

    /**
     * Same seed-then-build pattern as the listener builders.
     */
    private final class TestReceiverSubcomponentBuilder extends TestReceiverModule2.TestReceiverSubcomponent.TestReceiverSubcomponentBuilder {
        private TestReceiver receiver;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(TestReceiver instance) {
            seed((TestReceiver) instance);
        }

        public TestReceiverModule2.TestReceiverSubcomponent buildSubcomponent() {
            if (receiver == null) {
                throw new IllegalStateException(TestReceiver.class.getCanonicalName() + " must be set");
            }
            return new TestReceiverSubcomponentImpl(this);
        }

        public void seed(TestReceiver receiver) {
            this.receiver = Preconditions.checkNotNull(receiver);
        }
    }

    /**
     * OttListener receives only a new AppController per injection.
     */
    private final class OttListenerSubcomponentImpl implements OttListenerModule2.OttListenerSubcomponent {
        @Override
        public void inject(OttListener instance) {
            injectInstance((OttListener) instance);
        }

        private OttListenerSubcomponentImpl(OttListenerSubcomponentBuilder builder) {}

        public void injectInstance(OttListener listener) {
            injectOttListener(listener);
        }

        private OttListener injectOttListener(OttListener listener) {
            OttListener_MembersInjector.injectAppController(listener, appController());
            return listener;
        }
    }

    /**
     * Same seed-then-build pattern as the other listener builders.
     */
    private final class OttListenerSubcomponentBuilder extends OttListenerModule2.OttListenerSubcomponent.OttListenerSubcomponentBuilder {
        private OttListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(OttListener instance) {
            seed((OttListener) instance);
        }

        public OttListenerModule2.OttListenerSubcomponent buildSubcomponent() {
            if (listener == null) {
                throw new IllegalStateException(OttListener.class.getCanonicalName() + " must be set");
            }
            return new OttListenerSubcomponentImpl(this);
        }

        public void seed(OttListener listener) {
            this.listener = Preconditions.checkNotNull(listener);
        }
    }

    /**
     * StartListener receives only a new AppController per injection.
     */
    private final class StartListenerSubcomponentImpl implements StartListenerModule2.StartListenerSubcomponent {
        @Override
        public void inject(StartListener instance) {
            injectInstance((StartListener) instance);
        }

        private StartListenerSubcomponentImpl(StartListenerSubcomponentBuilder builder) {}

        public void injectInstance(StartListener listener) {
            injectStartListener(listener);
        }

        private StartListener injectStartListener(StartListener listener) {
            StartListener_MembersInjector.injectAppController(listener, appController());
            return listener;
        }
    }

    /**
     * Same seed-then-build pattern as the other listener builders.
     */
    private final class StartListenerSubcomponentBuilder extends StartListenerModule2.StartListenerSubcomponent.StartListenerSubcomponentBuilder {
        private StartListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(StartListener instance) {
            seed((StartListener) instance);
        }

        public StartListenerModule2.StartListenerSubcomponent buildSubcomponent() {
            if (listener == null) {
                throw new IllegalStateException(StartListener.class.getCanonicalName() + " must be set");
            }
            return new StartListenerSubcomponentImpl(this);
        }

        public void seed(StartListener listener) {
            this.listener = Preconditions.checkNotNull(listener);
        }
    }

    /**
     * The four other activity subcomponents below follow the same pattern. Each injection gets
     * an empty fragment injector, the shared OttContentUseCase, EventBus and Preferences, and new
     * AppController, ImageLoader and PsiSocChecker objects.
     */
    private final class TransitionHistoryActivitySubcomponentImpl implements TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent {
        @Override
        public void inject(TransitionHistoryActivity instance) {
            injectInstance((TransitionHistoryActivity) instance);
        }

        /**
         * Holds no state; members come from the outer component.
         */
        private TransitionHistoryActivitySubcomponentImpl(TransitionHistoryActivitySubcomponentBuilder builder) {}

        /**
         * Both maps are empty, so this injector has no factory for any fragment class.
         */
        private DispatchingAndroidInjector<Object> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newInstance(Collections.emptyMap(), Collections.emptyMap());
        }

        /**
         * Each ImageLoader gets its own KeyStor.
         */
        private ImageLoader glideBuilder() {
            return new ImageLoader(application, keyStor());
        }

        /**
         * Same construction as in the PsiSoc subcomponent: a new KeyStor and RemoteConfigManager
         * per call.
         */
        private PsiSocChecker getPsiSocList() {
            return new PsiSocChecker(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(TransitionHistoryActivity activity) {
            injectTransitionHistoryActivity(activity);
        }

        /**
         * The DaggerAppCompatActivity injector is set first, then the BaseActivity
         * members.
         */
        private TransitionHistoryActivity injectTransitionHistoryActivity(TransitionHistoryActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, supportFragmentInjector());
            // The first activity injection triggers creation of the memoised OttContentUseCase;
            // later activities reuse it.
            BaseActivity_MembersInjector.injectMOttHandler(activity, ottHandlerProvider.get());
            // A distinct controller from any held inside OttContentUseCase.
            BaseActivity_MembersInjector.injectMAppController(activity, appController());
            BaseActivity_MembersInjector.injectMEventBus(activity, eventBusProvider.get());
            // Worked count for one activity injection: five KeyStor objects, three in the
            // AppController, one in the ImageLoader and one in the PsiSocChecker.
            BaseActivity_MembersInjector.injectMGlideBuilder(activity, glideBuilder());
            BaseActivity_MembersInjector.injectMGetPsiSocList(activity, getPsiSocList());
            BaseActivity_MembersInjector.injectMPreferences(activity, preferencesProvider.get());
            return activity;
        }
    }

    /**
     * Same seed-then-build pattern: a null activity is rejected on seed, and building unseeded
     * throws.
     */
    private final class TransitionHistoryActivitySubcomponentBuilder extends TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent.TransitionHistoryActivitySubcomponentBuilder {
        private TransitionHistoryActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(TransitionHistoryActivity instance) {
            seed((TransitionHistoryActivity) instance);
        }

        public TransitionHistoryActivityModule2.TransitionHistoryActivitySubcomponent buildSubcomponent() {
            if (activity == null) {
                throw new IllegalStateException(TransitionHistoryActivity.class.getCanonicalName() + " must be set");
            }
            return new TransitionHistoryActivitySubcomponentImpl(this);
        }

        public void seed(TransitionHistoryActivity activity) {
            this.activity = Preconditions.checkNotNull(activity);
        }
    }

    /**
     * Same shape as the transition history subcomponent; it holds no state.
     */
    private final class MMNTCompletionActivitySubcomponentImpl implements MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent {
        @Override
        public void inject(MMNTCompletionActivity instance) {
            injectInstance((MMNTCompletionActivity) instance);
        }

        private MMNTCompletionActivitySubcomponentImpl(MMNTCompletionActivitySubcomponentBuilder builder) {}

        /**
         * Empty maps, so no fragment injector factories are available to this activity.
         */
        private DispatchingAndroidInjector<Object> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newInstance(Collections.emptyMap(), Collections.emptyMap());
        }

        /**
         * Each ImageLoader gets its own KeyStor.
         */
        private ImageLoader glideBuilder() {
            return new ImageLoader(application, keyStor());
        }

        /**
         * A new KeyStor and RemoteConfigManager per call, with the shared Preferences and
         * EventBus.
         */
        private PsiSocChecker getPsiSocList() {
            return new PsiSocChecker(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(MMNTCompletionActivity activity) {
            injectMMNTCompletionActivity(activity);
        }

        /**
         * The OttContentUseCase is the component-wide instance. The AppController, ImageLoader and
         * PsiSocChecker are new for this activity.
         */
        private MMNTCompletionActivity injectMMNTCompletionActivity(MMNTCompletionActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, supportFragmentInjector());
            BaseActivity_MembersInjector.injectMOttHandler(activity, ottHandlerProvider.get());
            // A new AppController with its own three KeyStor objects.
            BaseActivity_MembersInjector.injectMAppController(activity, appController());
            BaseActivity_MembersInjector.injectMEventBus(activity, eventBusProvider.get());
            BaseActivity_MembersInjector.injectMGlideBuilder(activity, glideBuilder());
            BaseActivity_MembersInjector.injectMGetPsiSocList(activity, getPsiSocList());
            BaseActivity_MembersInjector.injectMPreferences(activity, preferencesProvider.get());
            return activity;
        }
    }

    /**
     * Same seed-then-build pattern as the other activity builders.
     */
    private final class MMNTCompletionActivitySubcomponentBuilder extends MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent.MMNTCompletionActivitySubcomponentBuilder {
        private MMNTCompletionActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(MMNTCompletionActivity instance) {
            seed((MMNTCompletionActivity) instance);
        }

        public MMNTCompletionActivityModule2.MMNTCompletionActivitySubcomponent buildSubcomponent() {
            if (activity == null) {
                throw new IllegalStateException(MMNTCompletionActivity.class.getCanonicalName() + " must be set");
            }
            return new MMNTCompletionActivitySubcomponentImpl(this);
        }

        public void seed(MMNTCompletionActivity activity) {
            this.activity = Preconditions.checkNotNull(activity);
        }
    }

    /**
     * Same shape as the other activity subcomponents; it holds no state.
     */
    private final class AppConfirmationActivitySubcomponentImpl implements AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent {
        @Override
        public void inject(AppConfirmationActivity instance) {
            injectInstance((AppConfirmationActivity) instance);
        }

        private AppConfirmationActivitySubcomponentImpl(AppConfirmationActivitySubcomponentBuilder builder) {}

        /**
         * Empty maps, so this activity's fragment injector finds no factories.
         */
        private DispatchingAndroidInjector<Object> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newInstance(Collections.emptyMap(), Collections.emptyMap());
        }

        private ImageLoader glideBuilder() {
            return new ImageLoader(application, keyStor());
        }

        private PsiSocChecker getPsiSocList() {
            return new PsiSocChecker(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(AppConfirmationActivity activity) {
            injectAppConfirmationActivity(activity);
        }

        /**
         * Only OttContentUseCase, EventBus and Preferences are shared with other activities; the rest is
         * built per injection.
         */
        private AppConfirmationActivity injectAppConfirmationActivity(AppConfirmationActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, supportFragmentInjector());
            // The memoised OttContentUseCase shared by all activities.
            BaseActivity_MembersInjector.injectMOttHandler(activity, ottHandlerProvider.get());
            BaseActivity_MembersInjector.injectMAppController(activity, appController());
            BaseActivity_MembersInjector.injectMEventBus(activity, eventBusProvider.get());
            BaseActivity_MembersInjector.injectMGlideBuilder(activity, glideBuilder());
            BaseActivity_MembersInjector.injectMGetPsiSocList(activity, getPsiSocList());
            BaseActivity_MembersInjector.injectMPreferences(activity, preferencesProvider.get());
            return activity;
        }
    }

    /**
     * Same seed-then-build pattern as the other activity builders.
     */
    private final class AppConfirmationActivitySubcomponentBuilder extends AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent.AppConfirmationActivitySubcomponentBuilder {
        private AppConfirmationActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(AppConfirmationActivity instance) {
            seed((AppConfirmationActivity) instance);
        }

        public AppConfirmationActivityModule2.AppConfirmationActivitySubcomponent buildSubcomponent() {
            if (activity == null) {
                throw new IllegalStateException(AppConfirmationActivity.class.getCanonicalName() + " must be set");
            }
            return new AppConfirmationActivitySubcomponentImpl(this);
        }

        public void seed(AppConfirmationActivity activity) {
            this.activity = Preconditions.checkNotNull(activity);
        }
    }

    /**
     * Same shape as the other activity subcomponents; it holds no state.
     */
    private final class UserResponseActivitySubcomponentImpl implements UserResponseActivityModule2.UserResponseActivitySubcomponent {
        @Override
        public void inject(UserResponseActivity instance) {
            injectInstance((UserResponseActivity) instance);
        }

        private UserResponseActivitySubcomponentImpl(UserResponseActivitySubcomponentBuilder builder) {}

        /**
         * Empty maps, so no fragment factories are registered.
         */
        private DispatchingAndroidInjector<Object> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newInstance(Collections.emptyMap(), Collections.emptyMap());
        }

        private ImageLoader glideBuilder() {
            return new ImageLoader(application, keyStor());
        }

        private PsiSocChecker getPsiSocList() {
            return new PsiSocChecker(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(UserResponseActivity activity) {
            injectUserResponseActivity(activity);
        }

        /**
         * Each injection builds a new AppController, ImageLoader and PsiSocChecker, each with its
         * own KeyStor.
         */
        private UserResponseActivity injectUserResponseActivity(UserResponseActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, supportFragmentInjector());
            BaseActivity_MembersInjector.injectMOttHandler(activity, ottHandlerProvider.get());
            // A new controller per injection, separate from any other activity's.
            BaseActivity_MembersInjector.injectMAppController(activity, appController());
            BaseActivity_MembersInjector.injectMEventBus(activity, eventBusProvider.get());
            BaseActivity_MembersInjector.injectMGlideBuilder(activity, glideBuilder());
            BaseActivity_MembersInjector.injectMGetPsiSocList(activity, getPsiSocList());
            BaseActivity_MembersInjector.injectMPreferences(activity, preferencesProvider.get());
            return activity;
        }
    }

    /**
     * Same seed-then-build pattern as the other activity builders.
     */
    private final class UserResponseActivitySubcomponentBuilder extends UserResponseActivityModule2.UserResponseActivitySubcomponent.UserResponseActivitySubcomponentBuilder {
        private UserResponseActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(UserResponseActivity instance) {
            seed((UserResponseActivity) instance);
        }

        public UserResponseActivityModule2.UserResponseActivitySubcomponent buildSubcomponent() {
            if (activity == null) {
                throw new IllegalStateException(UserResponseActivity.class.getCanonicalName() + " must be set");
            }
            return new UserResponseActivitySubcomponentImpl(this);
        }

        public void seed(UserResponseActivity activity) {
            this.activity = Preconditions.checkNotNull(activity);
        }
    }

    /**
     * Same shape as the other activity subcomponents; it holds no state.
     */
    private final class MandatoryRemoveAppsActivitySubcomponentImpl implements MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent {
        @Override
        public void inject(MandatoryRemoveAppsActivity instance) {
            injectInstance((MandatoryRemoveAppsActivity) instance);
        }

        private MandatoryRemoveAppsActivitySubcomponentImpl(MandatoryRemoveAppsActivitySubcomponentBuilder builder) {}

        /**
         * Empty maps, so no fragment factories are registered.
         */
        private DispatchingAndroidInjector<Object> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newInstance(Collections.emptyMap(), Collections.emptyMap());
        }

        private ImageLoader glideBuilder() {
            return new ImageLoader(application, keyStor());
        }

        private PsiSocChecker getPsiSocList() {
            return new PsiSocChecker(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(MandatoryRemoveAppsActivity activity) {
            injectMandatoryRemoveAppsActivity(activity);
        }

        /**
         * The shared OttContentUseCase is injected alongside per-activity helpers.
         */
        private MandatoryRemoveAppsActivity injectMandatoryRemoveAppsActivity(MandatoryRemoveAppsActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectAndroidInjector(activity, supportFragmentInjector());
            BaseActivity_MembersInjector.injectMOttHandler(activity, ottHandlerProvider.get());
            // A new AppController per injection, with its own KeyStor, JobInfo and DAO-backed use
            // case objects.
            BaseActivity_MembersInjector.injectMAppController(activity, appController());
            BaseActivity_MembersInjector.injectMEventBus(activity, eventBusProvider.get());
            BaseActivity_MembersInjector.injectMGlideBuilder(activity, glideBuilder());
            BaseActivity_MembersInjector.injectMGetPsiSocList(activity, getPsiSocList());
            BaseActivity_MembersInjector.injectMPreferences(activity, preferencesProvider.get());
            return activity;
        }
    }

    /**
     * Same seed-then-build pattern as the other activity builders.
     */
    private final class MandatoryRemoveAppsActivitySubcomponentBuilder extends MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent.MandatoryRemoveAppsActivitySubcomponentBuilder {
        private MandatoryRemoveAppsActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(MandatoryRemoveAppsActivity instance) {
            seed((MandatoryRemoveAppsActivity) instance);
        }

        public MandatoryRemoveAppsActivityModule2.MandatoryRemoveAppsActivitySubcomponent buildSubcomponent() {
            if (activity == null) {
                throw new IllegalStateException(MandatoryRemoveAppsActivity.class.getCanonicalName() + " must be set");
            }
            return new MandatoryRemoveAppsActivitySubcomponentImpl(this);
        }

        public void seed(MandatoryRemoveAppsActivity activity) {
            this.activity = Preconditions.checkNotNull(activity);
        }
    }

    /**
     * Static, so it holds no component reference. buildComponent passes the builder to the
     * constructor, which reads application and httpModule during initialize.
     */
    private static final class Builder extends AppComponent.AppComponentBuilder {
        /**
         * No method here sets this field, so buildComponent always fills it with a new HttpModule.
         */
        private HttpModule httpModule;
        /**
         * Required; it becomes both applicationProvider and the raw application field.
         */
        private McmApplication application;

        @Override
        public AndroidInjector build() {
            return buildComponent();
        }

        @Override
        public void seedInstance(McmApplication instance) {
            seed((McmApplication) instance);
        }

        /**
         * The HttpModule default comes first and the application check second, so a missing
         * application throws only after the default module is in place.
         */
        public AppComponent buildComponent() {
            if (httpModule == null) {
                httpModule = new HttpModule();
            }
            // Throws IllegalStateException naming McmApplication when seedInstance was never
            // called.
            if (application == null) {
                throw new IllegalStateException(McmApplication.class.getCanonicalName() + " must be set");
            }
            // The constructor runs initialize, so the returned component is fully wired.
            return new AppComponent2(this);
        }

        public void seed(McmApplication application) {
            // A null application is rejected with NullPointerException from checkNotNull.
            this.application = Preconditions.checkNotNull(application);
        }
    }
}
