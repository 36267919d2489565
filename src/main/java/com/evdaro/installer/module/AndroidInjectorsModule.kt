/*
 * Registers the installer's services, broadcast receivers and activities with dagger.android. For
 * each @ContributesAndroidInjector method, Dagger generates a subcomponent for the returned type,
 * installs the listed modules in it, and builds the injector for it; the method itself is never
 * called. A scope annotation on a method applies to that generated subcomponent. It must match the
 * scope of any scoped binding in the listed modules. Scoped objects then live once per
 * subcomponent instance, not once per application.
 */
package com.evdaro.installer.module

import com.evdaro.installer.receiver.AppListener
import com.evdaro.installer.receiver.InternalLaunchListener
import com.evdaro.installer.receiver.LaunchListener
import com.evdaro.installer.receiver.OttListener
import com.evdaro.installer.receiver.StartListener
import com.evdaro.installer.receiver.TestReceiver
import com.evdaro.installer.service.AppUsageService
import com.evdaro.installer.service.AuthenticationService
import com.evdaro.installer.service.BootCompleteBroadcastService
import com.evdaro.installer.service.DownloadService
import com.evdaro.installer.service.InstallService
import com.evdaro.installer.service.PsiSocService
import com.evdaro.installer.service.RegistrationService
import com.evdaro.installer.service.ReportService
import com.evdaro.installer.service.SimBroadcastService
import com.evdaro.w.installer.ui.ott.AppConfirmationActivity
import com.evdaro.w.installer.ui.ott.MMNTCompletionActivity
import com.evdaro.w.installer.ui.ott.MandatoryRemoveAppsActivity
import com.evdaro.w.installer.ui.ott.TransitionHistoryActivity
import com.evdaro.w.installer.ui.ott.UserResponseActivity
import dagger.Module
import dagger.android.ContributesAndroidInjector

@Module
@Suppress("unused")
interface AndroidInjectorsModule {
    /**
     * The DownloadService subcomponent gets NotificationModule, so its DatabaseScope
     * NotificationManager and InstallationProgress are created once per subcomponent and shared by
     * everything injected into it.
     */
    @ContributesAndroidInjector(
        modules = [DownloadServiceModule::class
            , NotificationModule::class
            , DownloadStorageModule::class])
    @DatabaseScope
    fun contributeDownloadServiceInjector(): DownloadService

    /**
     * ReportScope here matches the scoped binding in ReportServiceModule.
     */
    @ContributesAndroidInjector(
        modules = [ReportServiceModule::class])
    @ReportScope
    fun contributeReportServiceInjector(): ReportService

    /**
     * This uses the same DatabaseScope as the download injector, but it is a separate
     * subcomponent, so the two services do not share scoped objects.
     */
    @ContributesAndroidInjector(
        modules = [InstallServiceModule::class])
    @DatabaseScope
    fun contributeInstallServiceInjector(): InstallService

    /**
     * ServiceScope2 matches the scope on RegistrationServiceModule's binding.
     */
    @ContributesAndroidInjector(
        modules = [RegistrationServiceModule::class])
    @ServiceScope2
    fun contributeRegistrationServiceInjector(): RegistrationService

    /**
     * This injector has no scope, so modules installed here may hold only unscoped bindings.
     */
    @ContributesAndroidInjector(
        modules = [StartListenerModule::class])
    fun contributeStartListenerInjector(): StartListener

    @ContributesAndroidInjector(
        modules = [OttListenerModule::class])
    fun contributeOttListenerInjector(): OttListener

    @ContributesAndroidInjector(
        modules = [TestReceiverModule::class])
    fun contributeTestReceiverInjector(): TestReceiver

    @ContributesAndroidInjector(
        modules = [AppListenerModule::class])
    fun contributeAppListenerInjector(): AppListener

    @ContributesAndroidInjector(
        modules = [LaunchListenerModule::class])
    fun contributeLaunchListenerInjector(): LaunchListener

    @ContributesAndroidInjector(
        modules = [AuthenticationServiceModule::class])
    @ServiceScope
    fun contributeAuthenticationServiceInjector(): AuthenticationService

    @ContributesAndroidInjector(
        modules = [SimBroadcastServiceModule::class])
    /**
     * SimBroadcastService and BootCompleteBroadcastService each get their own ReceiverScope
     * subcomponent; sharing the annotation does not share instances.
     */
    @ReceiverScope
    fun contributeSimBroadcastServiceInjector(): SimBroadcastService

    @ContributesAndroidInjector(
        modules = [BootCompleteBroadcastServiceModule::class])
    @ReceiverScope
    fun contributeBootCompleteBroadcastServiceInjector(): BootCompleteBroadcastService

    /**
     * ReceiverScope matches the scoped Service binding in PsiSocServiceModule.
     */
    @ContributesAndroidInjector(modules = [PsiSocServiceModule::class])
    @ReceiverScope
    fun contributePsiSocServiceInjector(): PsiSocService

    @ContributesAndroidInjector(modules = [AppUsageServiceModule::class])
    fun contributeAppUsageServiceInjector(): AppUsageService

    @ContributesAndroidInjector(modules = [InternalLaunchListenerModule::class])
    fun contributeInternalLaunchListenerInjector(): InternalLaunchListener

    /**
     * The activity injectors from here on are unscoped, as are the bindings in their modules.
     */
    @ContributesAndroidInjector(modules = [MandatoryRemoveAppsActivityModule::class])
    fun contributeMandatoryRemoveAppsActivityInjector(): MandatoryRemoveAppsActivity

    @ContributesAndroidInjector(modules = [UserResponseActivityModule::class])
    fun contributeUserResponseActivityInjector(): UserResponseActivity

    @ContributesAndroidInjector(modules = [AppConfirmationActivityModule::class])
    fun contributeAppConfirmationActivityInjector(): AppConfirmationActivity

    @ContributesAndroidInjector(modules = [MMNTCompletionActivityModule::class])
    fun contributeMMNTCompletionActivityInjector(): MMNTCompletionActivity

    @ContributesAndroidInjector(modules = [TransitionHistoryActivityModule::class])
    fun contributeTransitionHistoryActivityInjector(): TransitionHistoryActivity
}
