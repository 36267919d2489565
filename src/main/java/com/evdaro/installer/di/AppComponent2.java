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
import com.evdaro.w.installer.api.ApiService;
import com.evdaro.core.installer.scheduling.AppController;
import com.evdaro.w.installer.controller.AppController_Factory;
import com.evdaro.w.installer.controller.AppController_MembersInjector;
import com.evdaro.installer.database.AppDao;
import com.evdaro.installer.database.CacheDao;
import com.evdaro.installer.database.ConfigDao;
import com.evdaro.installer.database.ContentDao;
import com.evdaro.installer.database.DatabaseConfig_Factory;
import com.evdaro.installer.database.DeviceDao;
import com.evdaro.installer.database.InstallDao;
import com.evdaro.installer.database.MainDatabase;
import com.evdaro.installer.database.PackageDao;
import com.evdaro.installer.database.PendingAppDao;
import com.evdaro.installer.database.ProfileDao;
import com.evdaro.installer.database.ReportDao;
import com.evdaro.installer.database.SessionDao;
import com.evdaro.installer.database.UsageDao;
import com.evdaro.installer.database.UserDao;
import com.evdaro.w.installer.deserializer.ContentDeserializer_Factory;
import com.evdaro.w.installer.deserializer.SettingsDeserializer_Factory;
import com.evdaro.w.installer.scheduling.EventBus;
import com.evdaro.w.installer.event.EventBus_Factory;
import com.evdaro.w.installer.helper.MobileIdManager;
import com.evdaro.w.installer.helper.MobileIdManager_Factory;
import com.evdaro.w.installer.helper.NetworkChecker_Factory;
import com.evdaro.w.installer.helper.SimChangeHandler;
import com.evdaro.w.installer.model.MobileIDPreferences;
import com.evdaro.w.installer.model.MobileIDPreferences_Factory;
import com.evdaro.w.installer.model.Preferences;
import com.evdaro.w.installer.model.Preferences_Factory;
import com.evdaro.installer.module.AppConfirmationActivityModule;
import com.evdaro.installer.module.AppListenerModule;
import com.evdaro.installer.module.AppUsageJobInfoFactory;
import com.evdaro.installer.module.AppUsageServiceModule;
import com.evdaro.installer.module.AuthJobInfoFactory;
import com.evdaro.installer.module.AuthenticationServiceModule;
import com.evdaro.installer.module.BootCompleteBroadcastServiceModule;
import com.evdaro.installer.module.DownloadJobInfoFactory;
import com.evdaro.installer.module.DownloadModule;
import com.evdaro.installer.module.DownloadModule_ProvideApiServiceFactory;
import com.evdaro.installer.module.DownloadModule_ProvideOkHttpClientFactory;
import com.evdaro.installer.module.DownloadModule_ProvideRetrofitFactory;
import com.evdaro.installer.module.DownloadServiceModule;
import com.evdaro.installer.module.GlideBuilder;
import com.evdaro.installer.module.HttpModule;
import com.evdaro.installer.module.HttpModule_ProvideApiServiceFactory;
import com.evdaro.installer.module.HttpModule_ProvideCacheFactory;
import com.evdaro.installer.module.HttpModule_ProvideCertificatePinnerFactory;
import com.evdaro.installer.module.HttpModule_ProvideOkHttpClientFactory;
import com.evdaro.installer.module.HttpModule_ProvideRetrofitFactory;
import com.evdaro.installer.module.InstallJobInfoFactory;
import com.evdaro.installer.module.InstallServiceModule;
import com.evdaro.installer.module.InternalLaunchListenerModule;
import com.evdaro.installer.module.LaunchListenerModule;
import com.evdaro.installer.module.MMNTCompletionActivityModule;
import com.evdaro.installer.module.MandatoryRemoveAppsActivityModule;
import com.evdaro.installer.module.OttListenerModule;
import com.evdaro.installer.module.ProvideAppDaoFactory;
import com.evdaro.installer.module.ProvideCacheDaoFactory;
import com.evdaro.installer.module.ProvideConfigDaoFactory;
import com.evdaro.installer.module.ProvideContentDaoFactory;
import com.evdaro.installer.module.ProvideDeviceDaoFactory;
import com.evdaro.installer.module.ProvideExclusionStrategyFactory;
import com.evdaro.installer.module.ProvideGsonFactory;
import com.evdaro.installer.module.ProvideInstallDaoFactory;
import com.evdaro.installer.module.ProvideInstallationProgressFactory;
import com.evdaro.installer.module.ProvideJobSchedulerFactory;
import com.evdaro.installer.module.ProvideMainDatabaseFactory;
import com.evdaro.installer.module.ProvideNotificationManagerFactory;
import com.evdaro.installer.module.ProvideOttDaoFactory;
import com.evdaro.installer.module.ProvidePackageDaoFactory;
import com.evdaro.installer.module.ProvidePendingAppDaoFactory;
import com.evdaro.installer.module.ProvideProfileDaoFactory;
import com.evdaro.installer.module.ProvideReportDaoFactory;
import com.evdaro.installer.module.ProvideSessionDaoFactory;
import com.evdaro.installer.module.ProvideSettingsDaoFactory;
import com.evdaro.installer.module.ProvideSharedPreferencesFactory;
import com.evdaro.installer.module.ProvideUsageDaoFactory;
import com.evdaro.installer.module.ProvideUserDaoFactory;
import com.evdaro.installer.module.PsiJobInfoFactory;
import com.evdaro.installer.module.PsiSocServiceModule;
import com.evdaro.installer.module.RegistrationJobInfoFactory;
import com.evdaro.installer.module.RegistrationServiceModule;
import com.evdaro.installer.module.ReportJobInfoFactory;
import com.evdaro.installer.module.ReportServiceModule;
import com.evdaro.installer.module.SimBroadcastServiceModule;
import com.evdaro.installer.module.SimJobInfoFactory;
import com.evdaro.installer.module.StartListenerModule;
import com.evdaro.installer.module.SyncJobInfoFactory;
import com.evdaro.installer.module.TestReceiverModule;
import com.evdaro.installer.module.TransitionHistoryActivityModule;
import com.evdaro.installer.module.UserResponseActivityModule;
import com.evdaro.w.installer.network.DownloadInterceptor_Factory;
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
import com.evdaro.installer.service.InstallService_MembersInjector;
import com.evdaro.installer.service.PsiSocService;
import com.evdaro.installer.service.PsiSocService_MembersInjector;
import com.evdaro.installer.service.RegistrationService;
import com.evdaro.installer.service.RegistrationService_MembersInjector;
import com.evdaro.installer.service.ReportService;
import com.evdaro.installer.service.ReportService_MembersInjector;
import com.evdaro.installer.service.SimBroadcastService;
import com.evdaro.installer.service.SimBroadcastService_MembersInjector;
import com.evdaro.w.installer.ui.InstallationProgress;
import com.evdaro.w.installer.ui.ott.AppConfirmationActivity;
import com.evdaro.w.installer.ui.ott.BaseActivity_MembersInjector;
import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity;
import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity;
import com.evdaro.w.installer.ui.ott.TransitionHistoryActivity;
import com.evdaro.w.installer.ui.ott.UserResponseActivity;
import com.evdaro.installer.usecase.AppUsageUseCase;
import com.evdaro.installer.usecase.AppUsageUseCase_Factory;
import com.evdaro.installer.usecase.AppUsageUseCase_MembersInjector;
import com.evdaro.installer.usecase.AuthenticateUseCase;
import com.evdaro.installer.usecase.AuthenticateUseCase_Factory;
import com.evdaro.installer.usecase.ContentUpdateUseCase;
import com.evdaro.installer.usecase.DownloadNotifyUseCase;
import com.evdaro.installer.usecase.DownloadRetryUseCase;
import com.evdaro.installer.usecase.DownloadStatusUseCase;
import com.evdaro.installer.usecase.DownloadUseCase;
import com.evdaro.installer.usecase.DownloadUseCase_Factory;
import com.evdaro.installer.usecase.DownloadUseCase_MembersInjector;
import com.evdaro.installer.usecase.GetPsiSocList;
import com.evdaro.installer.usecase.InstallPackageUseCase;
import com.evdaro.installer.usecase.InstallUseCase;
import com.evdaro.installer.usecase.InstallUseCase_Factory;
import com.evdaro.installer.usecase.KickActivationUseCase;
import com.evdaro.installer.usecase.OttHandler;
import com.evdaro.installer.usecase.OttHandler_Factory;
import com.evdaro.installer.usecase.PendingInstallUseCase;
import com.evdaro.installer.usecase.ProfileUseCase;
import com.evdaro.installer.usecase.RegisterUseCase;
import com.evdaro.installer.usecase.RegisterUseCase_Factory;
import com.evdaro.installer.usecase.RegistrationApiUseCase;
import com.evdaro.installer.usecase.RegistrationApiUseCase_Factory;
import com.evdaro.installer.usecase.ReportUseCase;
import com.evdaro.installer.usecase.ReportUseCase_Factory;
import com.evdaro.installer.usecase.ReportUseCase_MembersInjector;
import com.evdaro.installer.usecase.ResponseHandler;
import com.evdaro.installer.usecase.ResponseHandler_Factory;
import com.evdaro.installer.usecase.SessionUseCase;
import com.evdaro.installer.usecase.SessionUseCase_Factory;
import com.evdaro.installer.usecase.SyncUseCase;
import com.evdaro.installer.usecase.SyncUseCase_Factory;
import com.evdaro.installer.usecase.UsageStatsUseCase;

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
    private ProvideAppDaoFactory appDaoProvider;
    private ProvidePackageDaoFactory packageDaoProvider;
    private ApplicationHelper_Factory applicationHelperFactory;
    private InstallUseCase_Factory installUseCaseFactory;
    private SyncUseCase_Factory syncUseCaseFactory;
    private ProvideOttDaoFactory ottDaoProvider;
    private MobileIDPreferences_Factory mobileIDPreferencesFactory;
    /**
     * Provider fields that initialize wraps in DoubleCheck hold one instance for the component's
     * lifetime. The plain factory fields are not wrapped.
     */
    private Provider<JobScheduler> jobSchedulerProvider;
    private SyncJobInfoFactory syncJobInfoFactory;
    private ReportJobInfoFactory reportJobInfoFactory;
    private DownloadJobInfoFactory downloadJobInfoFactory;
    private InstallJobInfoFactory installJobInfoFactory;
    private AppUsageJobInfoFactory appUsageJobInfoFactory;
    private PsiJobInfoFactory psiJobInfoFactory;
    private AuthJobInfoFactory authJobInfoFactory;
    private RegistrationJobInfoFactory registrationJobInfoFactory;
    private SimJobInfoFactory simJobInfoFactory;
    private KeyStor_Factory keyStorFactory;
    private ProvideUserDaoFactory userDaoProvider;
    private ProvideInstallDaoFactory installDaoProvider;
    private ProvideReportDaoFactory reportDaoProvider;
    private Provider<EventBus> eventBusProvider;
    private ResponseHandler_Factory responseHandlerFactory;
    private SessionUseCase_Factory sessionUseCaseFactory;
    private MobileIdManager_Factory mobileIdManagerFactory;
    private AppController_Factory appControllerFactory;
    /**
     * This is the same McmApplication that applicationProvider returns. It is set late in
     * initialize; see the note there.
     */
    private McmApplication application;
    private NetworkChecker_Factory networkCheckerFactory;
    private ProvideContentDaoFactory contentDaoProvider;
    private ProvideProfileDaoFactory profileDaoProvider;
    private Provider<OttHandler> ottHandlerProvider;
    private ProvideSettingsDaoFactory settingsDaoProvider;
    private SettingsDeserializer_Factory settingsDeserializerFactory;
    private Provider<ExclusionStrategy> exclusionStrategyProvider;
    private Provider<Gson> gsonProvider;
    private Provider<CertificatePinner> certificatePinnerProvider;
    private Provider<Cache> cacheProvider;
    private Provider<OkHttpClient> okHttpClientProvider;
    private Provider<Retrofit> retrofitProvider;
    private Provider<ApiService> apiServiceProvider;
    private Provider<MandatoryRemoveAppsActivityModule.MandatoryRemoveAppsActivitySubcomponent.Builder> mandatoryRemoveAppsActivitySubcomponentBuilderProvider;
    private Provider<UserResponseActivityModule.UserResponseActivitySubcomponent.Builder> userResponseActivitySubcomponentBuilderProvider;
    private Provider<AppConfirmationActivityModule.AppConfirmationActivitySubcomponent.Builder> appConfirmationActivitySubcomponentBuilderProvider;
    private Provider<MMNTCompletionActivityModule.MMNTCompletionActivitySubcomponent.Builder> mMNTCompletionActivitySubcomponentBuilderProvider;
    private Provider<TransitionHistoryActivityModule.TransitionHistoryActivitySubcomponent.Builder> transitionHistoryActivitySubcomponentBuilderProvider;
    private Provider<StartListenerModule.StartListenerSubcomponent.Builder> startListenerSubcomponentBuilderProvider;
    private Provider<OttListenerModule.OttListenerSubcomponent.Builder> ottListenerSubcomponentBuilderProvider;
    private Provider<TestReceiverModule.TestReceiverSubcomponent.Builder> testReceiverSubcomponentBuilderProvider;
    private Provider<AppListenerModule.AppListenerSubcomponent.Builder> appListenerSubcomponentBuilderProvider;
    private Provider<LaunchListenerModule.LaunchListenerSubcomponent.Builder> launchListenerSubcomponentBuilderProvider;
    private Provider<InternalLaunchListenerModule.InternalLaunchListenerSubcomponent.Builder> internalLaunchListenerSubcomponentBuilderProvider;
    private Provider<DownloadServiceModule.DownloadServiceSubcomponent.Builder> downloadServiceSubcomponentBuilderProvider;
    private Provider<ReportServiceModule.ReportServiceSubcomponent.Builder> reportServiceSubcomponentBuilderProvider;
    private Provider<InstallServiceModule.InstallServiceSubcomponent.Builder> installServiceSubcomponentBuilderProvider;
    private Provider<RegistrationServiceModule.RegistrationServiceSubcomponent.Builder> registrationServiceSubcomponentBuilderProvider;
    private Provider<AuthenticationServiceModule.AuthenticationServiceSubcomponent.Builder> authenticationServiceSubcomponentBuilderProvider;
    private Provider<SimBroadcastServiceModule.SimBroadcastServiceSubcomponent.Builder> simBroadcastServiceSubcomponentBuilderProvider;
    private Provider<BootCompleteBroadcastServiceModule.BootCompleteBroadcastServiceSubcomponent.Builder> bootCompleteBroadcastServiceSubcomponentBuilderProvider;
    private Provider<PsiSocServiceModule.PsiSocServiceSubcomponent.Builder> psiSocServiceSubcomponentBuilderProvider;
    private Provider<AppUsageServiceModule.AppUsageServiceSubcomponent.Builder> appUsageServiceSubcomponentBuilderProvider;
    /**
     * InstanceFactory wraps the seeded application, so get() always returns that one object.
     */
    private Provider<McmApplication> applicationProvider;
    private Provider<SharedPreferences> sharedPreferencesProvider;
    private Provider<Preferences> preferencesProvider;
    private DatabaseConfig_Factory databaseConfigFactory;
    private Provider<MainDatabase> mainDatabaseProvider;

    /**
     * The Android injector contract passes Object. Any argument that is not an McmApplication
     * throws ClassCastException here.
     */
    @Override
    public void inject(Object instance) {
        injectInstance((McmApplication) instance);
    }

    /**
     * initialize has to finish before any injection. Every injector and helper reads the provider
     * fields it sets.
     */
    private AppComponent2(Builder builder) {
        initialize(builder);
    }

    /**
     * Each call returns a fresh Builder. The caller must seed an McmApplication before build, or
     * buildComponent throws IllegalStateException.
     */
    public static AppComponent.Builder builder() {
        return new Builder();
    }

    /**
     * This maps each injectable activity class to the provider of its subcomponent builder, and a
     * new map is made on every call. An activity class with no entry here cannot be injected by
     * the dispatching injector, which throws when asked.
     */
    private Map<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>> activityInjectorMap() {
        // The argument is the expected entry count and matches the five put calls. Keep the two in
        // step when adding or removing an activity.
        return MapBuilder.<Class<? extends Activity>, Provider<AndroidInjector.Factory<? extends Activity>>>newMapBuilder(5)
                .put(MandatoryRemoveAppsActivity.class, mandatoryRemoveAppsActivitySubcomponentBuilderProvider)
                .put(UserResponseActivity.class, userResponseActivitySubcomponentBuilderProvider)
                .put(AppConfirmationActivity.class, appConfirmationActivitySubcomponentBuilderProvider)
                .put(MMNTCompletionActivity.class, mMNTCompletionActivitySubcomponentBuilderProvider)
                .put(TransitionHistoryActivity.class, transitionHistoryActivitySubcomponentBuilderProvider).build();
    }

    /**
     * This builds a new dispatching injector over a new map. It is called once, from
     * injectMcmApplication.
     */
    private DispatchingAndroidInjector<Activity> activityInjector() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(activityInjectorMap());
    }

    /**
     * This maps each injectable BroadcastReceiver class to its subcomponent builder provider. A
     * receiver class not listed here cannot be injected.
     */
    private Map<Class<? extends BroadcastReceiver>, Provider<AndroidInjector.Factory<? extends BroadcastReceiver>>> receiverInjectorMap() {
        // The expected size of 6 matches the six receivers below.
        return MapBuilder.<Class<? extends BroadcastReceiver>, Provider<AndroidInjector.Factory<? extends BroadcastReceiver>>>newMapBuilder(6)
                .put(StartListener.class, startListenerSubcomponentBuilderProvider)
                .put(OttListener.class, ottListenerSubcomponentBuilderProvider)
                .put(TestReceiver.class, testReceiverSubcomponentBuilderProvider)
                .put(AppListener.class, appListenerSubcomponentBuilderProvider)
                .put(LaunchListener.class, launchListenerSubcomponentBuilderProvider)
                .put(InternalLaunchListener.class, internalLaunchListenerSubcomponentBuilderProvider)
                .build();
    }

    /**
     * This wraps the receiver map in a dispatching injector for DaggerApplication.
     */
    private DispatchingAndroidInjector<BroadcastReceiver> receiverInjector() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(receiverInjectorMap());
    }

    /**
     * The map is empty, so no framework Fragment can be injected; the injector throws for any
     * fragment passed to it. The activity subcomponents pass this same empty injector as their
     * framework fragment injector.
     */
    private DispatchingAndroidInjector<Fragment> fragmentInjector() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    /**
     * This maps each injectable Service class to its subcomponent builder provider. A service
     * missing from this map cannot be injected.
     */
    private Map<Class<? extends Service>, Provider<AndroidInjector.Factory<? extends Service>>> serviceInjectorMap() {
        // The expected size of 9 matches the nine services below.
        return MapBuilder.<Class<? extends Service>, Provider<AndroidInjector.Factory<? extends Service>>>newMapBuilder(9)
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
     * This wraps the service map in a dispatching injector for DaggerApplication.
     */
    private DispatchingAndroidInjector<Service> serviceInjector() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(serviceInjectorMap());
    }

    /**
     * The map is empty, so no ContentProvider can be injected through this injector.
     */
    private DispatchingAndroidInjector<ContentProvider> contentProviderInjector() {
        return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
    }

    /**
     * Each call builds a new MobileIDPreferences that wraps the shared Preferences.
     */
    private MobileIDPreferences mobileIDPreferences() {
        return new MobileIDPreferences(application, preferencesProvider.get());
    }

    /**
     * Each job helper asks its factory for a fresh JobInfo, built from the application and the
     * shared Preferences. AppController takes these finished JobInfo objects for sync, download,
     * app usage, psi and registration.
     */
    private JobInfo syncJobInfo() {
        return SyncJobInfoFactory.provideJobInfo(application, preferencesProvider.get());
    }

    /**
     * Report, install, auth and sim are supplied as JobInfo.Builder, not as a finished JobInfo.
     * AppController's setters take them in that form, so the two kinds are not interchangeable.
     */
    private JobInfo.Builder reportJobInfoBuilder() {
        return ReportJobInfoFactory.provideJobInfoBuilder(application, preferencesProvider.get());
    }

    private JobInfo downloadJobInfo() {
        return DownloadJobInfoFactory.provideJobInfo(application, preferencesProvider.get());
    }

    private JobInfo.Builder installJobInfoBuilder() {
        return InstallJobInfoFactory.provideJobInfoBuilder(application, preferencesProvider.get());
    }

    private JobInfo appUsageJobInfo() {
        return AppUsageJobInfoFactory.provideJobInfo(application, preferencesProvider.get());
    }

    private JobInfo psiJobInfo() {
        return PsiJobInfoFactory.provideJobInfo(application, preferencesProvider.get());
    }

    private JobInfo.Builder authJobInfoBuilder() {
        return AuthJobInfoFactory.provideJobInfoBuilder(application, preferencesProvider.get());
    }

    private JobInfo registrationJobInfo() {
        return RegistrationJobInfoFactory.provideJobInfo(application, preferencesProvider.get());
    }

    private JobInfo.Builder simJobInfoBuilder() {
        return SimJobInfoFactory.provideJobInfoBuilder(application, preferencesProvider.get());
    }

    /**
     * Each call constructs a KeyStor and then sets a new JNIHelper on it. Nothing here caches the
     * result, so every consumer holds its own KeyStor.
     */
    private KeyStor keyStor() {
        return injectKeyStor(KeyStor_Factory.newKeyStor(application, preferencesProvider.get()));
    }

    /**
     * Every DAO helper reads from the memoised MainDatabase, so calling these repeatedly never
     * creates a second database.
     */
    private UserDao userDao() {
        return ProvideUserDaoFactory.provideUserDao(mainDatabaseProvider.get());
    }

    private AppDao appDao() {
        return ProvideAppDaoFactory.provideAppDao(mainDatabaseProvider.get());
    }

    private InstallDao installDao() {
        return ProvideInstallDaoFactory.provideInstallDao(mainDatabaseProvider.get());
    }

    private ReportDao reportDao() {
        return ProvideReportDaoFactory.provideReportDao(mainDatabaseProvider.get());
    }

    /**
     * A new ResponseHandler is made per call, with fresh install and report DAOs but the shared
     * EventBus and Preferences.
     */
    private ResponseHandler responseHandler() {
        return new ResponseHandler(installDao(), reportDao(), eventBusProvider.get(), preferencesProvider.get());
    }

    /**
     * Each call builds its own ResponseHandler and KeyStor for the new SessionUseCase.
     */
    private SessionUseCase sessionUseCase() {
        return new SessionUseCase(userDao(), appDao(), responseHandler(), preferencesProvider.get(), keyStor());
    }

    /**
     * Each call builds a new ApplicationHelper over the application and the shared Preferences.
     */
    private ApplicationHelper applicationHelper() {
        return new ApplicationHelper(application, preferencesProvider.get());
    }

    /**
     * Each MobileIdManager gets its own KeyStor, MobileIDPreferences and ApplicationHelper, built
     * on the spot.
     */
    private MobileIdManager mobileIdManager() {
        return new MobileIdManager(application, keyStor(), preferencesProvider.get(), mobileIDPreferences(), applicationHelper());
    }

    /**
     * Each call builds a new AppController and fills it by member injection rather than through
     * its constructor. Services, listeners and activities each get their own controller, sharing
     * only the memoised JobScheduler, Preferences and database.
     */
    private AppController appController() {
        return injectAppController(AppController_Factory.newAppController());
    }

    private PendingAppDao pendingAppDao() {
        return ProvidePendingAppDaoFactory.providePendingAppDao(mainDatabaseProvider.get());
    }

    private ContentDao contentDao() {
        return ProvideContentDaoFactory.provideContentDao(mainDatabaseProvider.get());
    }

    private PackageDao packageDao() {
        return ProvidePackageDaoFactory.providePackageDao(mainDatabaseProvider.get());
    }

    private CacheDao cacheDao() {
        return ProvideCacheDaoFactory.provideCacheDao(mainDatabaseProvider.get());
    }

    /**
     * Each call builds its own ApplicationHelper and PackageDao.
     */
    private InstallUseCase installUseCase() {
        return new InstallUseCase(packageDao(), preferencesProvider.get(), applicationHelper(), application);
    }

    /**
     * Each SyncUseCase carries its own InstallUseCase, built by the helper above.
     */
    private SyncUseCase syncUseCase() {
        return new SyncUseCase(appDao(), preferencesProvider.get(), installUseCase());
    }

    private ProfileDao profileDao() {
        return ProvideProfileDaoFactory.provideProfileDao(mainDatabaseProvider.get());
    }

    private DeviceDao deviceDao() {
        return ProvideDeviceDaoFactory.provideDeviceDao(mainDatabaseProvider.get());
    }

    private ConfigDao configDao() {
        return ProvideConfigDaoFactory.provideConfigDao(mainDatabaseProvider.get());
    }

    private UsageDao usageDao() {
        return ProvideUsageDaoFactory.provideUsageDao(mainDatabaseProvider.get());
    }

    private SessionDao sessionDao() {
        return ProvideSessionDaoFactory.provideSessionDao(mainDatabaseProvider.get());
    }

    /**
     * This creates every provider the component holds. The builder providers come first because
     * they capture only this component. The rest follow dependency order, so each provider is
     * created after the providers it is given.
     */
    private void initialize(Builder builder) {
        // Each builder provider returns a brand-new subcomponent builder on every get(). That
        // matters because a builder holds the instance seeded into it, so builders must not be
        // reused across injections. createBuilder carries the typed return, since get() on the raw
        // Provider returns Object.
        mandatoryRemoveAppsActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public MandatoryRemoveAppsActivityModule.MandatoryRemoveAppsActivitySubcomponent.Builder createBuilder() {
                return new MandatoryRemoveAppsActivitySubcomponentBuilder();
            }
        };
        userResponseActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public UserResponseActivityModule.UserResponseActivitySubcomponent.Builder createBuilder() {
                return new UserResponseActivitySubcomponentBuilder();
            }
        };
        appConfirmationActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AppConfirmationActivityModule.AppConfirmationActivitySubcomponent.Builder createBuilder() {
                return new AppConfirmationActivitySubcomponentBuilder();
            }
        };
        mMNTCompletionActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public MMNTCompletionActivityModule.MMNTCompletionActivitySubcomponent.Builder createBuilder() {
                return new MMNTCompletionActivitySubcomponentBuilder();
            }
        };
        transitionHistoryActivitySubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public TransitionHistoryActivityModule.TransitionHistoryActivitySubcomponent.Builder createBuilder() {
                return new TransitionHistoryActivitySubcomponentBuilder();
            }
        };
        startListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public StartListenerModule.StartListenerSubcomponent.Builder createBuilder() {
                return new StartListenerSubcomponentBuilder();
            }
        };
        ottListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public OttListenerModule.OttListenerSubcomponent.Builder createBuilder() {
                return new OttListenerSubcomponentBuilder();
            }
        };
        testReceiverSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public TestReceiverModule.TestReceiverSubcomponent.Builder createBuilder() {
                return new TestReceiverSubcomponentBuilder();
            }
        };
        appListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AppListenerModule.AppListenerSubcomponent.Builder createBuilder() {
                return new AppListenerSubcomponentBuilder();
            }
        };
        launchListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public LaunchListenerModule.LaunchListenerSubcomponent.Builder createBuilder() {
                return new LaunchListenerSubcomponentBuilder();
            }
        };
        internalLaunchListenerSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public InternalLaunchListenerModule.InternalLaunchListenerSubcomponent.Builder createBuilder() {
                return new InternalLaunchListenerSubcomponentBuilder();
            }
        };
        downloadServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public DownloadServiceModule.DownloadServiceSubcomponent.Builder createBuilder() {
                return new DownloadServiceSubcomponentBuilder();
            }
        };
        reportServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public ReportServiceModule.ReportServiceSubcomponent.Builder createBuilder() {
                return new ReportServiceSubcomponentBuilder();
            }
        };
        installServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public InstallServiceModule.InstallServiceSubcomponent.Builder createBuilder() {
                return new InstallServiceSubcomponentBuilder();
            }
        };
        registrationServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public RegistrationServiceModule.RegistrationServiceSubcomponent.Builder createBuilder() {
                return new RegistrationServiceSubcomponentBuilder();
            }
        };
        authenticationServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AuthenticationServiceModule.AuthenticationServiceSubcomponent.Builder createBuilder() {
                return new AuthenticationServiceSubcomponentBuilder();
            }
        };
        simBroadcastServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public SimBroadcastServiceModule.SimBroadcastServiceSubcomponent.Builder createBuilder() {
                return new SimBroadcastServiceSubcomponentBuilder();
            }
        };
        bootCompleteBroadcastServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public BootCompleteBroadcastServiceModule.BootCompleteBroadcastServiceSubcomponent.Builder createBuilder() {
                return new BootCompleteBroadcastServiceSubcomponentBuilder();
            }
        };
        psiSocServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public PsiSocServiceModule.PsiSocServiceSubcomponent.Builder createBuilder() {
                return new PsiSocServiceSubcomponentBuilder();
            }
        };
        appUsageServiceSubcomponentBuilderProvider = new Provider() {
            @Override
            public Object get() {
                return createBuilder();
            }

            public AppUsageServiceModule.AppUsageServiceSubcomponent.Builder createBuilder() {
                return new AppUsageServiceSubcomponentBuilder();
            }
        };
        // This one statement builds the application, SharedPreferences, Preferences and
        // DatabaseConfig providers, innermost first. Every later create call in initialize reads
        // preferencesProvider or applicationProvider, so moving any of those lines above this one
        // would hand a null provider to that factory.
        DatabaseConfig_Factory databaseConfig = databaseConfigFactory = DatabaseConfig_Factory.create(preferencesProvider = DoubleCheck.provider(Preferences_Factory.create(sharedPreferencesProvider = DoubleCheck.provider(ProvideSharedPreferencesFactory.create(applicationProvider = InstanceFactory.create(builder.application))))));
        // MainDatabase is wrapped in DoubleCheck, so there is one database for the whole
        // component. Every DAO provider and DAO helper below asks this same instance for its DAO.
        // The database needs the DatabaseConfig factory from the line above.
        appDaoProvider = ProvideAppDaoFactory.create(mainDatabaseProvider = DoubleCheck.provider(ProvideMainDatabaseFactory.create((Provider) applicationProvider, databaseConfig)));
        packageDaoProvider = ProvidePackageDaoFactory.create(mainDatabaseProvider);
        // The local copy is passed to InstallUseCase below. The field of the same value is reused
        // for MobileIdManager, AppController and registration.
        ApplicationHelper_Factory applicationHelper = applicationHelperFactory = ApplicationHelper_Factory.create((Provider) applicationProvider, preferencesProvider);
        InstallUseCase_Factory installUseCase = installUseCaseFactory = InstallUseCase_Factory.create(packageDaoProvider, preferencesProvider, applicationHelper, (Provider) applicationProvider);
        syncUseCaseFactory = SyncUseCase_Factory.create(appDaoProvider, preferencesProvider, installUseCase);
        // ProvideOttDaoFactory has no direct helper method in this component; it is used only by
        // OttHandler below.
        ottDaoProvider = ProvideOttDaoFactory.create(mainDatabaseProvider);
        mobileIDPreferencesFactory = MobileIDPreferences_Factory.create((Provider) applicationProvider, preferencesProvider);
        // JobScheduler is memoised. EventBus and every AppController built anywhere in this
        // component share this one instance.
        jobSchedulerProvider = DoubleCheck.provider(ProvideJobSchedulerFactory.create((Provider) applicationProvider));
        // The job info factories are not memoised. They are handed to AppController_Factory on the
        // AppController line below.
        syncJobInfoFactory = SyncJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        reportJobInfoFactory = ReportJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        downloadJobInfoFactory = DownloadJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        installJobInfoFactory = InstallJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        appUsageJobInfoFactory = AppUsageJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        psiJobInfoFactory = PsiJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        authJobInfoFactory = AuthJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        registrationJobInfoFactory = RegistrationJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        simJobInfoFactory = SimJobInfoFactory.create((Provider) applicationProvider, preferencesProvider);
        // Consumers created through factories (SessionUseCase, MobileIdManager, AppController,
        // AuthenticateUseCase, RegistrationApiUseCase) obtain KeyStor from this factory. Direct
        // helper calls use keyStor() instead.
        keyStorFactory = KeyStor_Factory.create((Provider) applicationProvider, preferencesProvider, JNIHelper_Factory.create());
        userDaoProvider = ProvideUserDaoFactory.create(mainDatabaseProvider);
        installDaoProvider = ProvideInstallDaoFactory.create(mainDatabaseProvider);
        reportDaoProvider = ProvideReportDaoFactory.create(mainDatabaseProvider);
        // EventBus is memoised and built on the shared JobScheduler. Every service, activity,
        // interceptor and use case that calls eventBusProvider.get() therefore talks to the same
        // bus.
        Provider eventBus = eventBusProvider = DoubleCheck.provider(EventBus_Factory.create(jobSchedulerProvider));
        // ResponseHandler is not memoised. SessionUseCase below receives this factory, not a
        // shared instance.
        ResponseHandler_Factory responseHandler = responseHandlerFactory = ResponseHandler_Factory.create(installDaoProvider, reportDaoProvider, eventBus, preferencesProvider);
        sessionUseCaseFactory = SessionUseCase_Factory.create(userDaoProvider, appDaoProvider, responseHandler, preferencesProvider, keyStorFactory);
        MobileIdManager_Factory mobileIdManager;
        // The field is also read by the Authentication and Registration subcomponents when they
        // build their use cases.
        mobileIdManagerFactory = mobileIdManager = MobileIdManager_Factory.create((Provider) applicationProvider, keyStorFactory, preferencesProvider, mobileIDPreferencesFactory, applicationHelperFactory);
        // AppController_Factory takes the same eighteen dependencies, in the same order, that
        // injectAppController sets one by one. Only OttHandler receives controllers through this
        // factory, while everything else goes through appController(). A member added to or
        // removed from AppController has to be reflected in both places.
        appControllerFactory = AppController_Factory.create(preferencesProvider, mobileIDPreferencesFactory, jobSchedulerProvider, syncJobInfoFactory, reportJobInfoFactory, downloadJobInfoFactory, installJobInfoFactory, appUsageJobInfoFactory, psiJobInfoFactory, authJobInfoFactory, registrationJobInfoFactory, simJobInfoFactory, keyStorFactory, (Provider) applicationProvider, sessionUseCaseFactory, applicationHelperFactory, mainDatabaseProvider, mobileIdManager);
        networkCheckerFactory = NetworkChecker_Factory.create((Provider) applicationProvider);
        contentDaoProvider = ProvideContentDaoFactory.create(mainDatabaseProvider);
        ProvideProfileDaoFactory profileDao = profileDaoProvider = ProvideProfileDaoFactory.create(mainDatabaseProvider);
        // OttHandler is memoised for the whole component, and every activity subcomponent injects
        // this same instance. Each activity's own AppController comes from appController(), which
        // builds a new controller on every call, so it is a separate object from any controller
        // OttHandler holds.
        ottHandlerProvider = DoubleCheck.provider(OttHandler_Factory.create(syncUseCaseFactory, preferencesProvider, ottDaoProvider, appControllerFactory, networkCheckerFactory, appDaoProvider, contentDaoProvider, (Provider) applicationProvider, profileDao, reportDaoProvider));
        // The plain application field is assigned only here, near the end of initialize, although
        // applicationProvider already wraps the same object. Helpers such as mobileIDPreferences,
        // keyStor, applicationHelper and appController read this field, so none of them may be
        // called from initialize before this line, or they would receive null.
        application = builder.application;
        // The settings DAO provider is assigned inline because the deserializer needs it at
        // construction.
        settingsDeserializerFactory = SettingsDeserializer_Factory.create(settingsDaoProvider = ProvideSettingsDaoFactory.create(mainDatabaseProvider));
        // There is one ExclusionStrategy for the component, shared by Gson.
        exclusionStrategyProvider = DoubleCheck.provider(ProvideExclusionStrategyFactory.create());
        // Gson is memoised and takes the settings deserializer, which is built on the settings
        // DAO. Gson therefore depends on the main database, and so do Retrofit and ApiService,
        // which are built on Gson.
        gsonProvider = DoubleCheck.provider(ProvideGsonFactory.create(settingsDeserializerFactory, ContentDeserializer_Factory.create(), exclusionStrategyProvider));
        // builder.httpModule is never null here because buildComponent defaults it. The pinner
        // reads Preferences, and OkHttpClient and Retrofit receive this same memoised pinner.
        certificatePinnerProvider = DoubleCheck.provider(HttpModule_ProvideCertificatePinnerFactory.create(builder.httpModule, preferencesProvider));
        // There is one OkHttp Cache for the whole component, created from the application.
        cacheProvider = DoubleCheck.provider(HttpModule_ProvideCacheFactory.create(builder.httpModule, (Provider) applicationProvider));
        // There is one OkHttpClient for the component, built on the shared cache and pinner.
        okHttpClientProvider = DoubleCheck.provider(HttpModule_ProvideOkHttpClientFactory.create(builder.httpModule, cacheProvider, certificatePinnerProvider, (Provider) applicationProvider));
        // Retrofit is memoised and combines the shared Gson, pinner, client and Preferences.
        retrofitProvider = DoubleCheck.provider(HttpModule_ProvideRetrofitFactory.create(builder.httpModule, gsonProvider, certificatePinnerProvider, okHttpClientProvider, preferencesProvider));
        // ApiService is memoised for the whole component. AppUsage, Report, Authentication and
        // Registration all use this instance, while DownloadService uses the separate one built in
        // its own subcomponent.
        apiServiceProvider = DoubleCheck.provider(HttpModule_ProvideApiServiceFactory.create(builder.httpModule, retrofitProvider));
    }

    /**
     * This is the public entry used by inject. It sets the application's injectors and
     * Preferences.
     */
    public void injectInstance(McmApplication application) {
        injectMcmApplication(application);
    }

    /**
     * The five dispatching injectors are created here, once per call, and stored on the
     * application.
     */
    private McmApplication injectMcmApplication(McmApplication application) {
        DaggerApplication_MembersInjector.injectActivityInjector(application, activityInjector());
        DaggerApplication_MembersInjector.injectBroadcastReceiverInjector(application, receiverInjector());
        DaggerApplication_MembersInjector.injectFragmentInjector(application, fragmentInjector());
        DaggerApplication_MembersInjector.injectServiceInjector(application, serviceInjector());
        DaggerApplication_MembersInjector.injectContentProviderInjector(application, contentProviderInjector());
        // This marks the application as injected, so it has to come after the five injector
        // assignments above. The application's Preferences are set after it.
        DaggerApplication_MembersInjector.injectSetInjected(application);
        McmApplication_MembersInjector.injectPreferences(application, preferencesProvider.get());
        return application;
    }

    /**
     * The JNIHelper is set after construction, so a KeyStor made by newKeyStor is only complete
     * once it has passed through here.
     */
    private KeyStor injectKeyStor(KeyStor stor) {
        KeyStor_MembersInjector.injectMJNIHelper(stor, new JNIHelper());
        return stor;
    }

    /**
     * Every JobInfo, JobInfo.Builder, KeyStor, SessionUseCase, ApplicationHelper and
     * MobileIdManager set here is newly built for this controller. Preferences, JobScheduler and
     * MainDatabase are the shared instances.
     */
    private AppController injectAppController(AppController controller) {
        AppController_MembersInjector.injectPreferences(controller, preferencesProvider.get());
        AppController_MembersInjector.injectMobileIDPreferences(controller, mobileIDPreferences());
        AppController_MembersInjector.injectJobScheduler(controller, jobSchedulerProvider.get());
        AppController_MembersInjector.injectSyncJobInfo(controller, syncJobInfo());
        AppController_MembersInjector.injectReportJobInfoBuilder(controller, reportJobInfoBuilder());
        AppController_MembersInjector.injectDownloadJobInfo(controller, downloadJobInfo());
        AppController_MembersInjector.injectInstallJobInfoBuilder(controller, installJobInfoBuilder());
        AppController_MembersInjector.injectAppUsageJobInfo(controller, appUsageJobInfo());
        AppController_MembersInjector.injectPsiJobInfo(controller, psiJobInfo());
        AppController_MembersInjector.injectAuthJobInfoBuilder(controller, authJobInfoBuilder());
        AppController_MembersInjector.injectRegistrationJobInfo(controller, registrationJobInfo());
        AppController_MembersInjector.injectSimJobInfoBuilder(controller, simJobInfoBuilder());
        AppController_MembersInjector.injectKeyStor(controller, keyStor());
        AppController_MembersInjector.injectApplication(controller, application);
        AppController_MembersInjector.injectSessionUseCase(controller, sessionUseCase());
        AppController_MembersInjector.injectApplicationHelper(controller, applicationHelper());
        AppController_MembersInjector.injectMainDatabase(controller, mainDatabaseProvider.get());
        AppController_MembersInjector.injectMobileIdManager(controller, mobileIdManager());
        return controller;
    }

    /**
     * One of these is created for each AppUsageService injection. It keeps no state of its own and
     * resolves everything through the enclosing component.
     */
    private final class AppUsageServiceSubcomponentImpl implements AppUsageServiceModule.AppUsageServiceSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((AppUsageService) instance);
        }

        /**
         * The builder is not read. The seeded service only had to pass the builder's null check.
         */
        private AppUsageServiceSubcomponentImpl(AppUsageServiceSubcomponentBuilder builder) {}

        /**
         * This uses the component-wide ApiService. KeyStor is set afterwards by member injection.
         */
        private AppUsageUseCase appUsageUseCase() {
            return injectAppUsageUseCase(AppUsageUseCase_Factory.newAppUsageUseCase(apiServiceProvider.get(), preferencesProvider.get(), application,
                    sessionDao()));
        }

        /**
         * Each call wraps a freshly obtained UsageDao.
         */
        private UsageStatsUseCase usageStatsUseCase() {
            return new UsageStatsUseCase(usageDao());
        }

        public void injectInstance(AppUsageService service) {
            injectAppUsageService(service);
        }

        /**
         * KeyStor is set here rather than through the constructor. The use case is incomplete
         * until this returns.
         */
        private AppUsageUseCase injectAppUsageUseCase(AppUsageUseCase useCase) {
            AppUsageUseCase_MembersInjector.injectKeyStor(useCase, keyStor());
            return useCase;
        }

        /**
         * The three BaseService members are set the same way in every service subcomponent, with a
         * fresh AppController each time. The service gets its own UsageDao and SessionDao,
         * separate from those inside its use cases.
         */
        private AppUsageService injectAppUsageService(AppUsageService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            AppUsageService_MembersInjector.injectAppUsageUseCase(service, appUsageUseCase());
            AppUsageService_MembersInjector.injectMobileIdManager(service, mobileIdManager());
            AppUsageService_MembersInjector.injectSessionDao(service, sessionDao());
            AppUsageService_MembersInjector.injectUsageDao(service, usageDao());
            AppUsageService_MembersInjector.injectUsageStatsUseCase(service, usageStatsUseCase());
            AppUsageService_MembersInjector.injectApplication(service, application);
            return service;
        }
    }

    /**
     * seedInstance has to be called before build. build throws IllegalStateException naming
     * AppUsageService when nothing was seeded, and seed rejects null with NullPointerException.
     */
    private final class AppUsageServiceSubcomponentBuilder extends AppUsageServiceModule.AppUsageServiceSubcomponent.Builder {
        private AppUsageService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((AppUsageService) instance);
        }

        /**
         * This is reached through build(). It is the only place the subcomponent is constructed.
         */
        public AppUsageServiceModule.AppUsageServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(AppUsageService.class.getCanonicalName() + " must be set");
            }
            return new AppUsageServiceSubcomponentImpl(this);
        }

        public void seed(AppUsageService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * Each PsiSocService injection gets its own subcomponent, with no fields of its own.
     */
    private final class PsiSocServiceSubcomponentImpl implements PsiSocServiceModule.PsiSocServiceSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((PsiSocService) instance);
        }

        private PsiSocServiceSubcomponentImpl(PsiSocServiceSubcomponentBuilder builder) {}

        /**
         * Each call builds a GetPsiSocList with a new KeyStor and ApplicationHelper but the shared
         * Preferences and EventBus.
         */
        private GetPsiSocList getPsiSocList() {
            return new GetPsiSocList(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(PsiSocService service) {
            injectPsiSocService(service);
        }

        /**
         * The MobileIdManager and GetPsiSocList here each hold their own KeyStor.
         */
        private PsiSocService injectPsiSocService(PsiSocService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            PsiSocService_MembersInjector.injectMobileIdManager(service, mobileIdManager());
            PsiSocService_MembersInjector.injectGetPsiSocList(service, getPsiSocList());
            return service;
        }
    }

    /**
     * The PsiSocService must be seeded and non-null before build, or an exception is thrown.
     */
    private final class PsiSocServiceSubcomponentBuilder extends PsiSocServiceModule.PsiSocServiceSubcomponent.Builder {
        private PsiSocService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((PsiSocService) instance);
        }

        public PsiSocServiceModule.PsiSocServiceSubcomponent buildSubcomponent() {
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
     * MobileIdManager and an ApplicationHelper.
     */
    private final class BootCompleteBroadcastServiceSubcomponentImpl implements BootCompleteBroadcastServiceModule.BootCompleteBroadcastServiceSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((BootCompleteBroadcastService) instance);
        }

        private BootCompleteBroadcastServiceSubcomponentImpl(BootCompleteBroadcastServiceSubcomponentBuilder builder) {}

        public void injectInstance(BootCompleteBroadcastService service) {
            injectBootCompleteBroadcastService(service);
        }

        /**
         * The ApplicationHelper set here and the one inside the MobileIdManager are separate
         * objects.
         */
        private BootCompleteBroadcastService injectBootCompleteBroadcastService(BootCompleteBroadcastService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            BootCompleteBroadcastService_MembersInjector.injectMobileIdManager(service, mobileIdManager());
            BootCompleteBroadcastService_MembersInjector.injectApplicationHelper(service, applicationHelper());
            return service;
        }
    }

    /**
     * Building without a seeded BootCompleteBroadcastService throws IllegalStateException.
     */
    private final class BootCompleteBroadcastServiceSubcomponentBuilder extends BootCompleteBroadcastServiceModule.BootCompleteBroadcastServiceSubcomponent.Builder {
        private BootCompleteBroadcastService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((BootCompleteBroadcastService) instance);
        }

        public BootCompleteBroadcastServiceModule.BootCompleteBroadcastServiceSubcomponent buildSubcomponent() {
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
     * This subcomponent supplies a SimBroadcastService with its base members, a SimChangeHandler,
     * a MobileIdManager and an ApplicationHelper.
     */
    private final class SimBroadcastServiceSubcomponentImpl implements SimBroadcastServiceModule.SimBroadcastServiceSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((SimBroadcastService) instance);
        }

        private SimBroadcastServiceSubcomponentImpl(SimBroadcastServiceSubcomponentBuilder builder) {}

        /**
         * SimChangeHandler receives its own AppController from appController(), not the one set on
         * the service through BaseService.
         */
        private SimChangeHandler simChangeHandler() {
            return new SimChangeHandler(application, keyStor(), appController(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(SimBroadcastService service) {
            injectSimBroadcastService(service);
        }

        /**
         * After injection the service references at least two AppController instances: its own and
         * the one held by the SimChangeHandler.
         */
        private SimBroadcastService injectSimBroadcastService(SimBroadcastService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            SimBroadcastService_MembersInjector.injectSimChangeHandler(service, simChangeHandler());
            SimBroadcastService_MembersInjector.injectMobileIdManager(service, mobileIdManager());
            SimBroadcastService_MembersInjector.injectApplicationHelper(service, applicationHelper());
            return service;
        }
    }

    /**
     * The SimBroadcastService must be seeded, and must be non-null, before build.
     */
    private final class SimBroadcastServiceSubcomponentBuilder extends SimBroadcastServiceModule.SimBroadcastServiceSubcomponent.Builder {
        private SimBroadcastService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((SimBroadcastService) instance);
        }

        public SimBroadcastServiceModule.SimBroadcastServiceSubcomponent buildSubcomponent() {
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
     * AuthenticateUseCase is fixed for the life of this subcomponent.
     */
    private final class AuthenticationServiceSubcomponentImpl implements AuthenticationServiceModule.AuthenticationServiceSubcomponent {
        private Provider<AuthenticateUseCase> authenticateUseCaseProvider;

        @Override
        public void inject(Object instance) {
            injectInstance((AuthenticationService) instance);
        }

        private AuthenticationServiceSubcomponentImpl(AuthenticationServiceSubcomponentBuilder builder) {
            initialize(builder);
        }

        private void initialize(AuthenticationServiceSubcomponentBuilder builder) {
            // DoubleCheck here memoises only within this subcomponent, and a new subcomponent is
            // built for each AuthenticationService injection. That gives one AuthenticateUseCase
            // per service instance. It is built from the component-level mobileIdManagerFactory
            // and keyStorFactory, so its MobileIdManager and KeyStor are separate objects from the
            // ones set on the service by mobileIdManager() and keyStor().
            authenticateUseCaseProvider = DoubleCheck.provider(AuthenticateUseCase_Factory.create(apiServiceProvider, mobileIdManagerFactory, keyStorFactory));
        }

        public void injectInstance(AuthenticationService service) {
            injectAuthenticationService(service);
        }

        /**
         * The service's KeyStor and MobileIdManager come from the direct helpers. The
         * AuthenticateUseCase holds its own, built through the factories.
         */
        private AuthenticationService injectAuthenticationService(AuthenticationService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            AuthenticationService_MembersInjector.injectAuthenticateUseCase(service, authenticateUseCaseProvider.get());
            AuthenticationService_MembersInjector.injectKeyStor(service, keyStor());
            AuthenticationService_MembersInjector.injectMobileIdManager(service, mobileIdManager());
            return service;
        }
    }

    /**
     * build throws IllegalStateException if no AuthenticationService was seeded.
     */
    private final class AuthenticationServiceSubcomponentBuilder extends AuthenticationServiceModule.AuthenticationServiceSubcomponent.Builder {
        private AuthenticationService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((AuthenticationService) instance);
        }

        public AuthenticationServiceModule.AuthenticationServiceSubcomponent buildSubcomponent() {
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
     * The two use case providers are memoised per subcomponent, which means per
     * RegistrationService injection.
     */
    private final class RegistrationServiceSubcomponentImpl implements RegistrationServiceModule.RegistrationServiceSubcomponent {
        private Provider<RegisterUseCase> registerUseCaseProvider;
        private Provider<RegistrationApiUseCase> registrationApiUseCaseProvider;

        @Override
        public void inject(Object instance) {
            injectInstance((RegistrationService) instance);
        }

        private RegistrationServiceSubcomponentImpl(RegistrationServiceSubcomponentBuilder builder) {
            initialize(builder);
        }

        /**
         * This is the same construction as in the AppUsage subcomponent: a new UsageStatsUseCase
         * over a fresh UsageDao per call.
         */
        private UsageStatsUseCase usageStatsUseCase() {
            return new UsageStatsUseCase(usageDao());
        }

        private void initialize(RegistrationServiceSubcomponentBuilder builder) {
            // RegisterUseCase is built from the component's MobileIdManager and ApplicationHelper
            // factories, not from the direct helpers.
            registerUseCaseProvider = DoubleCheck.provider(RegisterUseCase_Factory.create(mobileIdManagerFactory, applicationHelperFactory));
            // RegistrationApiUseCase uses the component-wide ApiService and the KeyStor factory.
            registrationApiUseCaseProvider = DoubleCheck.provider(RegistrationApiUseCase_Factory.create(apiServiceProvider, keyStorFactory));
        }

        public void injectInstance(RegistrationService service) {
            injectRegistrationService(service);
        }

        /**
         * All the DAOs set here come from the single MainDatabase. The MobileIdManager is new,
         * separate from the one inside RegisterUseCase.
         */
        private RegistrationService injectRegistrationService(RegistrationService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            RegistrationService_MembersInjector.injectAppDao(service, appDao());
            RegistrationService_MembersInjector.injectCacheDao(service, cacheDao());
            RegistrationService_MembersInjector.injectDeviceDao(service, deviceDao());
            RegistrationService_MembersInjector.injectPendingAppDao(service, pendingAppDao());
            RegistrationService_MembersInjector.injectContentDao(service, contentDao());
            RegistrationService_MembersInjector.injectUsageStatsUseCase(service, usageStatsUseCase());
            RegistrationService_MembersInjector.injectProfileDao(service, profileDao());
            RegistrationService_MembersInjector.injectRegisterUseCase(service, registerUseCaseProvider.get());
            RegistrationService_MembersInjector.injectRegistrationApiUseCase(service, registrationApiUseCaseProvider.get());
            RegistrationService_MembersInjector.injectApplication(service, application);
            RegistrationService_MembersInjector.injectPackageDao(service, packageDao());
            RegistrationService_MembersInjector.injectMobileIdManager(service, mobileIdManager());
            return service;
        }
    }

    /**
     * The RegistrationService must be seeded before build, and seed refuses null.
     */
    private final class RegistrationServiceSubcomponentBuilder extends RegistrationServiceModule.RegistrationServiceSubcomponent.Builder {
        private RegistrationService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((RegistrationService) instance);
        }

        public RegistrationServiceModule.RegistrationServiceSubcomponent buildSubcomponent() {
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
     * This subcomponent builds four use cases for each InstallService injection.
     */
    private final class InstallServiceSubcomponentImpl implements InstallServiceModule.InstallServiceSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((InstallService) instance);
        }

        private InstallServiceSubcomponentImpl(InstallServiceSubcomponentBuilder builder) {}

        /**
         * The DeviceDao and ConfigDao are obtained fresh. EventBus and Preferences are shared.
         */
        private InstallPackageUseCase installPackageUseCase() {
            return new InstallPackageUseCase(deviceDao(), preferencesProvider.get(),
                    eventBusProvider.get(), application, configDao());
        }

        /**
         * The PendingAppDao, ContentDao and PackageDao each come from the shared database.
         */
        private PendingInstallUseCase pendingInstallUseCase() {
            return new PendingInstallUseCase(pendingAppDao(), preferencesProvider.get(), contentDao(),
                    packageDao(), eventBusProvider.get(), application);
        }

        /**
         * KickActivationUseCase gets its own AppController and MobileIDPreferences, separate from
         * the service's.
         */
        private KickActivationUseCase kickActivationUseCase() {
            return new KickActivationUseCase(cacheDao(), packageDao(), application, eventBusProvider.get(),
                    preferencesProvider.get(), mobileIDPreferences(), appController());
        }

        /**
         * ContentUpdateUseCase gets its own ResponseHandler, with its own install and report DAOs.
         */
        private ContentUpdateUseCase contentUpdateUseCase() {
            return new ContentUpdateUseCase(contentDao(), appDao(), preferencesProvider.get(),
                    eventBusProvider.get(), responseHandler());
        }

        public void injectInstance(InstallService service) {
            injectInstallService(service);
        }

        /**
         * The AppDao and PackageDao set directly on the service are separate objects from those
         * inside its use cases.
         */
        private InstallService injectInstallService(InstallService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            InstallService_MembersInjector.injectInstallPackageUseCase(service, installPackageUseCase());
            InstallService_MembersInjector.injectPendingInstallUseCase(service, pendingInstallUseCase());
            InstallService_MembersInjector.injectKickActivationUseCase(service, kickActivationUseCase());
            InstallService_MembersInjector.injectContentUpdateUseCase(service, contentUpdateUseCase());
            InstallService_MembersInjector.injectAppDao(service, appDao());
            InstallService_MembersInjector.injectPackageDao(service, packageDao());
            return service;
        }
    }

    /**
     * Building without a seeded InstallService throws IllegalStateException.
     */
    private final class InstallServiceSubcomponentBuilder extends InstallServiceModule.InstallServiceSubcomponent.Builder {
        private InstallService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((InstallService) instance);
        }

        public InstallServiceModule.InstallServiceSubcomponent buildSubcomponent() {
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
     * This subcomponent supplies a ReportService with its base members and a ReportUseCase.
     */
    private final class ReportServiceSubcomponentImpl implements ReportServiceModule.ReportServiceSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((ReportService) instance);
        }

        private ReportServiceSubcomponentImpl(ReportServiceSubcomponentBuilder builder) {}

        /**
         * This uses the component-wide ApiService. KeyStor is added afterwards by member
         * injection.
         */
        private ReportUseCase reportUseCase() {
            return injectReportUseCase(ReportUseCase_Factory.newReportUseCase(apiServiceProvider.get(), application, installDao()));
        }

        public void injectInstance(ReportService service) {
            injectReportService(service);
        }

        /**
         * The use case is not complete until its KeyStor is set here.
         */
        private ReportUseCase injectReportUseCase(ReportUseCase useCase) {
            ReportUseCase_MembersInjector.injectKeyStor(useCase, keyStor());
            return useCase;
        }

        private ReportService injectReportService(ReportService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            ReportService_MembersInjector.injectReportUseCase(service, reportUseCase());
            return service;
        }
    }

    /**
     * The ReportService must be seeded and non-null before build.
     */
    private final class ReportServiceSubcomponentBuilder extends ReportServiceModule.ReportServiceSubcomponent.Builder {
        private ReportService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((ReportService) instance);
        }

        public ReportServiceModule.ReportServiceSubcomponent buildSubcomponent() {
            if (service == null) {
                throw new IllegalStateException(ReportService.class.getCanonicalName() + " must be set");
            }
            return new ReportServiceSubcomponentImpl(this);
        }

        public void seed(ReportService service) {
            this.service = Preconditions.checkNotNull(service);
        }
    }

    /**
     * The providers below are created per subcomponent, so this subcomponent's HTTP client and
     * InstallationProgress live only as long as it does.
     */
    private final class DownloadServiceSubcomponentImpl implements DownloadServiceModule.DownloadServiceSubcomponent {
        private DownloadInterceptor_Factory downloadInterceptorFactory;
        private Provider<OkHttpClient> downloadOkHttpClientProvider;
        private Provider<Retrofit> downloadRetrofitProvider;
        private Provider<ApiService> downloadApiServiceProvider;
        private Provider<NotificationManager> notificationManagerProvider;
        private Provider<InstallationProgress> installationProgressProvider;

        @Override
        public void inject(Object instance) {
            injectInstance((DownloadService) instance);
        }

        private DownloadServiceSubcomponentImpl(DownloadServiceSubcomponentBuilder builder) {
            initialize(builder);
        }

        /**
         * DownloadUseCase uses the download-specific ApiService from initialize, not
         * apiServiceProvider.
         */
        private DownloadUseCase downloadUseCase() {
            return injectDownloadUseCase(DownloadUseCase_Factory.newDownloadUseCase(downloadApiServiceProvider.get(), eventBusProvider.get(),
                    preferencesProvider.get(), application));
        }

        /**
         * Each call builds a status use case over a fresh PackageDao.
         */
        private DownloadStatusUseCase downloadStatusUseCase() {
            return new DownloadStatusUseCase(packageDao(), preferencesProvider.get(),
                    eventBusProvider.get(), application);
        }

        /**
         * The retry use case is given the same kinds of dependencies as the status use case, in a
         * different constructor order.
         */
        private DownloadRetryUseCase downloadRetryUseCase() {
            return new DownloadRetryUseCase(packageDao(), eventBusProvider.get(),
                    application, preferencesProvider.get());
        }

        /**
         * The notify use case holds its own AppController.
         */
        private DownloadNotifyUseCase downloadNotifyUseCase() {
            return new DownloadNotifyUseCase(eventBusProvider.get(),
                    preferencesProvider.get(), appController());
        }

        /**
         * ProfileUseCase reads through a fresh ProfileDao.
         */
        private ProfileUseCase profileUseCase() {
            return new ProfileUseCase(profileDao(), preferencesProvider.get(), application);
        }

        /**
         * This is the download-specific HTTP stack: interceptor, OkHttpClient, Retrofit and
         * ApiService, all memoised per subcomponent. Each injected DownloadService therefore gets
         * its own client rather than the component-wide one from HttpModule.
         * builder.downloadModule is never null here because buildSubcomponent fills it in first.
         */
        private void initialize(DownloadServiceSubcomponentBuilder builder) {
            downloadInterceptorFactory = DownloadInterceptor_Factory.create(eventBusProvider);
            downloadOkHttpClientProvider = DoubleCheck.provider(DownloadModule_ProvideOkHttpClientFactory.create(builder.downloadModule, downloadInterceptorFactory));
            downloadRetrofitProvider = DoubleCheck.provider(DownloadModule_ProvideRetrofitFactory.create(builder.downloadModule, downloadOkHttpClientProvider, preferencesProvider));
            downloadApiServiceProvider = DoubleCheck.provider(DownloadModule_ProvideApiServiceFactory.create(builder.downloadModule, downloadRetrofitProvider));
            // notificationManagerProvider is assigned inside the argument list because
            // InstallationProgress needs it. Both are memoised only for this subcomponent, so each
            // DownloadService has its own InstallationProgress.
            installationProgressProvider = DoubleCheck.provider(ProvideInstallationProgressFactory.create(notificationManagerProvider = DoubleCheck.provider(ProvideNotificationManagerFactory.create(applicationProvider)), applicationProvider));
        }

        public void injectInstance(DownloadService service) {
            injectDownloadService(service);
        }

        /**
         * The KeyStor is added after construction, as with the other API use cases.
         */
        private DownloadUseCase injectDownloadUseCase(DownloadUseCase useCase) {
            DownloadUseCase_MembersInjector.injectKeyStor(useCase, keyStor());
            return useCase;
        }

        /**
         * The SyncUseCase and ResponseHandler here are built by the outer component's helpers.
         * InstallationProgress comes from this subcomponent's memoised provider.
         */
        private DownloadService injectDownloadService(DownloadService service) {
            BaseService_MembersInjector.injectPreferences(service, preferencesProvider.get());
            BaseService_MembersInjector.injectEventBus(service, eventBusProvider.get());
            BaseService_MembersInjector.injectAppController(service, appController());
            DownloadService_MembersInjector.injectSyncUseCase(service, syncUseCase());
            DownloadService_MembersInjector.injectDownloadUseCase(service, downloadUseCase());
            DownloadService_MembersInjector.injectDownloadStatusUseCase(service, downloadStatusUseCase());
            DownloadService_MembersInjector.injectDownloadRetryUseCase(service, downloadRetryUseCase());
            DownloadService_MembersInjector.injectInstallationProgress(service, installationProgressProvider.get());
            DownloadService_MembersInjector.injectResponseHandler(service, responseHandler());
            DownloadService_MembersInjector.injectDownloadNotifyUseCase(service, downloadNotifyUseCase());
            DownloadService_MembersInjector.injectProfileUseCase(service, profileUseCase());
            DownloadService_MembersInjector.injectApplication(service, application);
            return service;
        }
    }

    /**
     * No method here sets downloadModule, so buildSubcomponent always creates a new
     * DownloadModule.
     */
    private final class DownloadServiceSubcomponentBuilder extends DownloadServiceModule.DownloadServiceSubcomponent.Builder {
        private DownloadModule downloadModule;
        private DownloadService service;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((DownloadService) instance);
        }

        /**
         * The module default is applied before the service check, but a missing service still
         * aborts the build.
         */
        public DownloadServiceModule.DownloadServiceSubcomponent buildSubcomponent() {
            if (downloadModule == null) {
                downloadModule = new DownloadModule();
            }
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
     * This subcomponent supplies an InternalLaunchListener with an AppController.
     */
    private final class InternalLaunchListenerSubcomponentImpl implements InternalLaunchListenerModule.InternalLaunchListenerSubcomponent {
        @Override
        public void inject(Object instance) {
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
     * Building without a seeded InternalLaunchListener throws IllegalStateException.
     */
    private final class InternalLaunchListenerSubcomponentBuilder extends InternalLaunchListenerModule.InternalLaunchListenerSubcomponent.Builder {
        private InternalLaunchListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((InternalLaunchListener) instance);
        }

        public InternalLaunchListenerModule.InternalLaunchListenerSubcomponent buildSubcomponent() {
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
     * LaunchListener receives only a fresh AppController.
     */
    private final class LaunchListenerSubcomponentImpl implements LaunchListenerModule.LaunchListenerSubcomponent {
        @Override
        public void inject(Object instance) {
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
     * The LaunchListener must be seeded, and must be non-null, before build.
     */
    private final class LaunchListenerSubcomponentBuilder extends LaunchListenerModule.LaunchListenerSubcomponent.Builder {
        private LaunchListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((LaunchListener) instance);
        }

        public LaunchListenerModule.LaunchListenerSubcomponent buildSubcomponent() {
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
     * AppListener receives only a fresh AppController.
     */
    private final class AppListenerSubcomponentImpl implements AppListenerModule.AppListenerSubcomponent {
        @Override
        public void inject(Object instance) {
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
     * Building without a seeded AppListener throws IllegalStateException.
     */
    private final class AppListenerSubcomponentBuilder extends AppListenerModule.AppListenerSubcomponent.Builder {
        private AppListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((AppListener) instance);
        }

        public AppListenerModule.AppListenerSubcomponent buildSubcomponent() {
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
     * This subcomponent supplies TestReceiver with an AppController, Preferences, a KeyStor and
     * two use cases.
     */
    private final class TestReceiverSubcomponentImpl implements TestReceiverModule.TestReceiverSubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((TestReceiver) instance);
        }

        private TestReceiverSubcomponentImpl(TestReceiverSubcomponentBuilder builder) {}

        /**
         * This is the same construction as in the Install subcomponent: a new
         * PendingInstallUseCase per call.
         */
        private PendingInstallUseCase pendingInstallUseCase() {
            return new PendingInstallUseCase(pendingAppDao(), preferencesProvider.get(), contentDao(),
                    packageDao(), eventBusProvider.get(), application);
        }

        /**
         * The KickActivationUseCase carries its own AppController, separate from the receiver's.
         */
        private KickActivationUseCase kickActivationUseCase() {
            return new KickActivationUseCase(cacheDao(), packageDao(), application, eventBusProvider.get(),
                    preferencesProvider.get(), mobileIDPreferences(), appController());
        }

        public void injectInstance(TestReceiver receiver) {
            injectTestReceiver(receiver);
        }

        /**
         * Five members are set; the AppController and KeyStor are fresh, and Preferences is
         * shared.
         */
        private TestReceiver injectTestReceiver(TestReceiver receiver) {
            TestReceiver_MembersInjector.injectAppController(receiver, appController());
            TestReceiver_MembersInjector.injectPreferences(receiver, preferencesProvider.get());
            TestReceiver_MembersInjector.injectKeyStor(receiver, keyStor());
            TestReceiver_MembersInjector.injectPendingInstallUseCase(receiver, pendingInstallUseCase());
            TestReceiver_MembersInjector.injectKickActivationUseCase(receiver, kickActivationUseCase());
            return receiver;
        }
    }

    /**
     * The TestReceiver must be seeded before build.
     */
    private final class TestReceiverSubcomponentBuilder extends TestReceiverModule.TestReceiverSubcomponent.Builder {
        private TestReceiver receiver;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((TestReceiver) instance);
        }

        public TestReceiverModule.TestReceiverSubcomponent buildSubcomponent() {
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
     * OttListener receives only a fresh AppController.
     */
    private final class OttListenerSubcomponentImpl implements OttListenerModule.OttListenerSubcomponent {
        @Override
        public void inject(Object instance) {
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
     * Building without a seeded OttListener throws IllegalStateException.
     */
    private final class OttListenerSubcomponentBuilder extends OttListenerModule.OttListenerSubcomponent.Builder {
        private OttListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((OttListener) instance);
        }

        public OttListenerModule.OttListenerSubcomponent buildSubcomponent() {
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
     * StartListener receives only a fresh AppController.
     */
    private final class StartListenerSubcomponentImpl implements StartListenerModule.StartListenerSubcomponent {
        @Override
        public void inject(Object instance) {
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
     * The StartListener must be seeded, and must be non-null, before build.
     */
    private final class StartListenerSubcomponentBuilder extends StartListenerModule.StartListenerSubcomponent.Builder {
        private StartListener listener;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((StartListener) instance);
        }

        public StartListenerModule.StartListenerSubcomponent buildSubcomponent() {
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
     * empty fragment injectors, the shared OttHandler, EventBus and Preferences, and new
     * AppController, GlideBuilder and GetPsiSocList objects.
     */
    private final class TransitionHistoryActivitySubcomponentImpl implements TransitionHistoryActivityModule.TransitionHistoryActivitySubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((TransitionHistoryActivity) instance);
        }

        private TransitionHistoryActivitySubcomponentImpl(TransitionHistoryActivitySubcomponentBuilder builder) {}

        /**
         * The map is empty, so no support-library fragment hosted by this activity can be
         * injected.
         */
        private DispatchingAndroidInjector<androidx.fragment.app.Fragment> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
        }

        /**
         * Each GlideBuilder gets its own KeyStor.
         */
        private GlideBuilder glideBuilder() {
            return new GlideBuilder(application, keyStor());
        }

        private GetPsiSocList getPsiSocList() {
            return new GetPsiSocList(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(TransitionHistoryActivity activity) {
            injectTransitionHistoryActivity(activity);
        }

        /**
         * The DaggerAppCompatActivity fragment injectors are set first, then the BaseActivity
         * members. The framework injector is the component's empty one.
         */
        private TransitionHistoryActivity injectTransitionHistoryActivity(TransitionHistoryActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(activity, supportFragmentInjector());
            DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(activity, fragmentInjector());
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
     * Building without a seeded TransitionHistoryActivity throws IllegalStateException.
     */
    private final class TransitionHistoryActivitySubcomponentBuilder extends TransitionHistoryActivityModule.TransitionHistoryActivitySubcomponent.Builder {
        private TransitionHistoryActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((TransitionHistoryActivity) instance);
        }

        public TransitionHistoryActivityModule.TransitionHistoryActivitySubcomponent buildSubcomponent() {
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
     * MMNTCompletionActivity is injected exactly like the other BaseActivity subclasses here.
     */
    private final class MMNTCompletionActivitySubcomponentImpl implements MMNTCompletionActivityModule.MMNTCompletionActivitySubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((MMNTCompletionActivity) instance);
        }

        private MMNTCompletionActivitySubcomponentImpl(MMNTCompletionActivitySubcomponentBuilder builder) {}

        /**
         * This support fragment injector is empty, so this activity has no injectable support
         * fragments.
         */
        private DispatchingAndroidInjector<androidx.fragment.app.Fragment> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
        }

        private GlideBuilder glideBuilder() {
            return new GlideBuilder(application, keyStor());
        }

        private GetPsiSocList getPsiSocList() {
            return new GetPsiSocList(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(MMNTCompletionActivity activity) {
            injectMMNTCompletionActivity(activity);
        }

        /**
         * The OttHandler is the component-wide instance. The AppController, GlideBuilder and
         * GetPsiSocList are new for this activity.
         */
        private MMNTCompletionActivity injectMMNTCompletionActivity(MMNTCompletionActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(activity, supportFragmentInjector());
            DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(activity, fragmentInjector());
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
     * The MMNTCompletionActivity must be seeded before build.
     */
    private final class MMNTCompletionActivitySubcomponentBuilder extends MMNTCompletionActivityModule.MMNTCompletionActivitySubcomponent.Builder {
        private MMNTCompletionActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((MMNTCompletionActivity) instance);
        }

        public MMNTCompletionActivityModule.MMNTCompletionActivitySubcomponent buildSubcomponent() {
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
     * This subcomponent gives AppConfirmationActivity the same member set as the other
     * BaseActivity subclasses.
     */
    private final class AppConfirmationActivitySubcomponentImpl implements AppConfirmationActivityModule.AppConfirmationActivitySubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((AppConfirmationActivity) instance);
        }

        private AppConfirmationActivitySubcomponentImpl(AppConfirmationActivitySubcomponentBuilder builder) {}

        /**
         * Empty map: no support fragments can be injected here.
         */
        private DispatchingAndroidInjector<androidx.fragment.app.Fragment> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
        }

        private GlideBuilder glideBuilder() {
            return new GlideBuilder(application, keyStor());
        }

        private GetPsiSocList getPsiSocList() {
            return new GetPsiSocList(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(AppConfirmationActivity activity) {
            injectAppConfirmationActivity(activity);
        }

        /**
         * Only OttHandler, EventBus and Preferences are shared with other activities; the rest is
         * built per injection.
         */
        private AppConfirmationActivity injectAppConfirmationActivity(AppConfirmationActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(activity, supportFragmentInjector());
            DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(activity, fragmentInjector());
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
     * Building without a seeded AppConfirmationActivity throws IllegalStateException.
     */
    private final class AppConfirmationActivitySubcomponentBuilder extends AppConfirmationActivityModule.AppConfirmationActivitySubcomponent.Builder {
        private AppConfirmationActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((AppConfirmationActivity) instance);
        }

        public AppConfirmationActivityModule.AppConfirmationActivitySubcomponent buildSubcomponent() {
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
     * UserResponseActivity is injected with the shared BaseActivity member set.
     */
    private final class UserResponseActivitySubcomponentImpl implements UserResponseActivityModule.UserResponseActivitySubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((UserResponseActivity) instance);
        }

        private UserResponseActivitySubcomponentImpl(UserResponseActivitySubcomponentBuilder builder) {}

        /**
         * No support fragment bindings exist for this activity.
         */
        private DispatchingAndroidInjector<androidx.fragment.app.Fragment> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
        }

        private GlideBuilder glideBuilder() {
            return new GlideBuilder(application, keyStor());
        }

        private GetPsiSocList getPsiSocList() {
            return new GetPsiSocList(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(UserResponseActivity activity) {
            injectUserResponseActivity(activity);
        }

        /**
         * Each injection builds a new AppController, GlideBuilder and GetPsiSocList, each with its
         * own KeyStor.
         */
        private UserResponseActivity injectUserResponseActivity(UserResponseActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(activity, supportFragmentInjector());
            DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(activity, fragmentInjector());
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
     * The UserResponseActivity must be seeded and non-null before build.
     */
    private final class UserResponseActivitySubcomponentBuilder extends UserResponseActivityModule.UserResponseActivitySubcomponent.Builder {
        private UserResponseActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((UserResponseActivity) instance);
        }

        public UserResponseActivityModule.UserResponseActivitySubcomponent buildSubcomponent() {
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
     * MandatoryRemoveAppsActivity follows the same injection pattern as the other activities here.
     */
    private final class MandatoryRemoveAppsActivitySubcomponentImpl implements MandatoryRemoveAppsActivityModule.MandatoryRemoveAppsActivitySubcomponent {
        @Override
        public void inject(Object instance) {
            injectInstance((MandatoryRemoveAppsActivity) instance);
        }

        private MandatoryRemoveAppsActivitySubcomponentImpl(MandatoryRemoveAppsActivitySubcomponentBuilder builder) {}

        /**
         * This injector is empty, so no support fragments can be injected.
         */
        private DispatchingAndroidInjector<androidx.fragment.app.Fragment> supportFragmentInjector() {
            return DispatchingAndroidInjector_Factory.newDispatchingAndroidInjector(Collections.emptyMap());
        }

        private GlideBuilder glideBuilder() {
            return new GlideBuilder(application, keyStor());
        }

        private GetPsiSocList getPsiSocList() {
            return new GetPsiSocList(application, keyStor(), applicationHelper(),
                    preferencesProvider.get(), eventBusProvider.get());
        }

        public void injectInstance(MandatoryRemoveAppsActivity activity) {
            injectMandatoryRemoveAppsActivity(activity);
        }

        /**
         * The shared OttHandler is injected alongside per-activity helpers.
         */
        private MandatoryRemoveAppsActivity injectMandatoryRemoveAppsActivity(MandatoryRemoveAppsActivity activity) {
            DaggerAppCompatActivity_MembersInjector.injectSupportFragmentInjector(activity, supportFragmentInjector());
            DaggerAppCompatActivity_MembersInjector.injectFrameworkFragmentInjector(activity, fragmentInjector());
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
     * Building without a seeded MandatoryRemoveAppsActivity throws IllegalStateException.
     */
    private final class MandatoryRemoveAppsActivitySubcomponentBuilder extends MandatoryRemoveAppsActivityModule.MandatoryRemoveAppsActivitySubcomponent.Builder {
        private MandatoryRemoveAppsActivity activity;

        @Override
        public AndroidInjector build() {
            return buildSubcomponent();
        }

        @Override
        public void seedInstance(Object instance) {
            seed((MandatoryRemoveAppsActivity) instance);
        }

        public MandatoryRemoveAppsActivityModule.MandatoryRemoveAppsActivitySubcomponent buildSubcomponent() {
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
     * The class is static because it needs no component instance; it only collects inputs before
     * the component exists. There is no setter for httpModule, so the default is always used.
     */
    private static final class Builder extends AppComponent.Builder {
        private HttpModule httpModule;
        private McmApplication application;

        @Override
        public AndroidInjector build() {
            return buildComponent();
        }

        /**
         * The cast means seeding anything other than an McmApplication throws ClassCastException.
         */
        @Override
        public void seedInstance(Object instance) {
            seed((McmApplication) instance);
        }

        /**
         * httpModule is defaulted before the application check. A missing application still throws
         * IllegalStateException with the class's canonical name, and no component is built.
         */
        public AppComponent buildComponent() {
            if (httpModule == null) {
                httpModule = new HttpModule();
            }
            if (application == null) {
                throw new IllegalStateException(McmApplication.class.getCanonicalName() + " must be set");
            }
            return new AppComponent2(this);
        }

        /**
         * Null is rejected with NullPointerException, so a build after a successful seed always
         * has an application.
         */
        public void seed(McmApplication application) {
            this.application = Preconditions.checkNotNull(application);
        }
    }
}
