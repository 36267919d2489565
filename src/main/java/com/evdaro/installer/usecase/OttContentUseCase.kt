/*
 * Loads OTT content records through ContentRepository and groups them by numeric install-state
 * code into view-model lists for the selection screens. It also records the user's choices and the
 * confirmed operations in DAOs, reading them back as transition-history groups.
 * getPendingViewModels and getCategorizedViewModels first reload psiSocShowMap from preferences
 * and keep only content whose package is a key in it. getCategorizedViewModels fills the
 * contentById cache so a content's correlationId can be resolved to the content that replaces it.
 * Writes run fire-and-forget on a new thread, and the OTT stage outcome is passed to AppController
 * as a job event.
 */
package com.evdaro.installer.usecase

import android.content.Context
import com.evdaro.internal.id.model.ItemType
import com.evdaro.w.installer.R
import com.evdaro.installer.config.AppConfig
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.installer.database.AppTrayItemDao
import com.evdaro.installer.database.ContentDao
import com.evdaro.installer.database.FolderDao
import com.evdaro.installer.database.OttUserResponseStatusDao
import com.evdaro.installer.database.TransitionHistoryDao
import com.evdaro.installer.di.ApplicationScope
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Operation
import com.evdaro.w.installer.model.db.OttUserResponseStatus
import com.evdaro.w.installer.model.db.TransitionHistory
import com.evdaro.w.installer.model.ui.OTTSuggestionPageViewModel
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.w.installer.scheduling.ExecutionStatus
import com.evdaro.w.installer.scheduling.JobStatusEvent
import com.evdaro.w.installer.ui.ExpandableMain
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

/**
 * Only the repository comes through the constructor; every other dependency is field-injected, so
 * injection must be complete before any method runs, or reading a lateinit field throws
 * UninitializedPropertyAccessException.
 */
@ApplicationScope
class OttContentUseCase @Inject constructor(
    private val mContent: ContentRepository,
) {

    @Inject
    lateinit var mPreferences: Preferences

    @Inject
    lateinit var mOTTUserResponseStatusDao: OttUserResponseStatusDao

    @Inject
    lateinit var mAppController: AppController

    @Inject
    lateinit var utils: PackageUtils

    @Inject
    lateinit var contentDao: ContentDao

    @Inject
    lateinit var folderDao: FolderDao

    @Inject
    lateinit var mContext: Context

    @Inject
    lateinit var mAppTrayDao: AppTrayItemDao

    @Inject
    lateinit var mTransitionHistoryDao: TransitionHistoryDao

    /**
     * Cache of loaded content keyed by id, filled only in getCategorizedViewModels and never
     * cleared, so entries from earlier loads stay until overwritten by the same id.
     */
    private val contentById: HashMap<Long, Content> = hashMapOf()
    /**
     * Package name to show flag; whether a key is present decides the PSI/SOC filtering, while the
     * value only sets isChecked for pending items in getCategorizedViewModels.
     */
    private var psiSocShowMap : MutableMap<String,Boolean> = mutableMapOf()

    /**
     * Keeps content in state 200 or 201 whose package is not installed and enabled on the device;
     * for example state 200 with the app absent is listed, while state 201 with the app enabled is
     * skipped.
     */
    fun getInstallableViewModels(): Single<List<OTTViewModel>> {
        val installable = mutableListOf<OTTViewModel>()
        return mContent.loadOttContents()
            .map { contents ->
                for (content in contents) {
                    if(content.installContentState == 200 ||
                        content.installContentState == 201) {
                        // A content with a null package makes this !! throw inside map, so the
                        // returned Single ends with an error rather than a list.
                        if(!PackageUtils.isInstalledAndEnabled(mContext, content._package!!)) {
                            installable.add(
                                toViewModel(content)
                            )
                        }
                    }
                }
                installable
            }
    }

    /**
     * Keeps only state 301 content whose package is installed and enabled; unlike the pending and
     * categorized lists, no PSI/SOC filtering is applied.
     */
    fun getInstalledViewModels(): Single<List<OTTViewModel>> {
        val installed = mutableListOf<OTTViewModel>()
        return mContent.loadOttContents()
            .map { contents ->
                for (content in contents) {
                    if(content.installContentState == 301) {
                        if(PackageUtils.isInstalledAndEnabled(mContext, content._package!!)) {
                            installed.add(toViewModel(content))
                        }
                    }
                }
                installed
            }
    }

    /**
     * The map is reloaded when this method is called, not when the returned Single is subscribed,
     * so preference changes made in between are not seen.
     */
    fun getPendingViewModels(): Single<List<OTTViewModel>> {
        psiSocShowMap = PackageUtils.deserializeBooleanMap(mPreferences.listPsiSocValues).toMutableMap()
        val pending = mutableListOf<OTTViewModel>()
        return mContent.loadOttContents()
            .map { contents ->
                //Filter PSI/SOC list
                val psiSocFilteredList = mutableListOf<Content>()
                // First pass drops every content whose package is not a key in psiSocShowMap; only
                // the survivors are checked for state 300.
                for (content in contents) {
                    if (checkPsiSocList(content)) {
                        psiSocFilteredList.add(content)
                    }
                }

                for (content in psiSocFilteredList) {
                    if (content.installContentState == 300) {
                        // Only content that is also installed and enabled in the hub is listed.
                        if (PackageUtils.isInstalledAndEnabled(mContext, content._package!!)) {
                            pending.add(
                                toViewModel(content)
                            )
                        }
                    }
                }
                pending
            }
    }

    /**
     * Builds one flat list in three sections: content being replaced, installed content, then
     * pending installs, after applying the PSI/SOC filter.
     */
    fun getCategorizedViewModels(): Single<List<OTTViewModel>> {
        val list = mutableListOf<OTTViewModel>()
        val replaceList = mutableListOf<OTTViewModel>()
        val pendingList = mutableListOf<OTTViewModel>()
        val installedList = mutableListOf<OTTViewModel>()

        psiSocShowMap = PackageUtils.deserializeBooleanMap(mPreferences.listPsiSocValues).toMutableMap()

        return mContent.loadOttContents()
            .map { contents ->
                for (content in contents) {
                    // The cache is filled in a separate map step before categorizing, so a
                    // correlationId can resolve to any content of this load, whichever order the
                    // list has.
                    contentById[content.id] = content
                }
                contents
            }
            .map { contents ->

                //Filter PSI/SOC list
                val psiSocFilteredList = mutableListOf<Content>()
                for (content in contents) {
                    if (checkPsiSocList(content)) {
                        psiSocFilteredList.add(content)
                    }
                }

                for (content in psiSocFilteredList) {
                    // Every filtered content has a key here, but the stored value can be false;
                    // the fallback only covers a missing key.
                    val show = psiSocShowMap[content._package] ?: false
                    val isEnabledInHub = PackageUtils.isInstalledAndEnabled(
                        mContext,
                        content._package!!
                    )

                    // State 301 content that is not enabled on the device matches no branch and is
                    // left out of all three sections.
                    if (content.installContentState == 301) {
                        if (isEnabledInHub) {
                            installedList.add(
                                toViewModel(content)
                            )
                            continue
                        }
                    } else if (content.installContentState == 200 ||
                        content.installContentState == 201) {
                        // For 200/201 content not yet enabled, the map value becomes isChecked,
                        // which also appends " - Subscription" to the shown name; a package mapped
                        // to true shows "App - Subscription".
                        if (!isEnabledInHub) {
                            pendingList.add(
                                toViewModel(
                                    content,
                                    isChecked = show
                                )
                            )
                            continue
                        }
                    } else if (content.installContentState == 202 ||
                        content.installContentState == 203) {
                        // States 202 and 203 mark content to be replaced by another one; content
                        // already enabled on the device is left out.
                        if (!isEnabledInHub) {
                            // A correlationId above zero names the replacing content's id, which
                            // must be in contentById or the !! throws and the Single fails.
                            if (content.correlationId > 0) {
                                val replacedByContent = contentById[content.correlationId]!!
                                if (replacedByContent.id > 0) {
                                    val enabled = PackageUtils.isInstalledAndEnabled(
                                        mContext,
                                        replacedByContent._package!!
                                    )
                                    // When the replacing app is enabled, the entry shows the
                                    // replacing content and carries the original as its
                                    // suggestedContent.
                                    if (enabled) {
                                        replaceList.add(
                                            toViewModel(
                                                replacedByContent,
                                                toViewModel(content)
                                            )
                                        )
                                    } else {
                                        // Otherwise the loaded Content object itself is rewritten
                                        // to state 201 and listed as pending, without the
                                        // subscription flag used in the 200/201 branch.
                                        content.installContentState = 201
                                        pendingList.add(
                                            toViewModel(content)
                                        )
                                    }
                                } else {
                                    // A resolved content with id zero or below falls back to
                                    // pending in the same way, with the shared object set to state
                                    // 201.
                                    content.installContentState = 201
                                    pendingList.add(
                                        toViewModel(content)
                                    )
                                }
                            } else {
                                // Content with no positive correlationId has nothing to replace it
                                // with, so it is also rewritten to 201 and listed as pending.
                                content.installContentState = 201
                                pendingList.add(
                                    toViewModel(content)
                                )
                            }
                        }
                    }
                }

                //Order of list: replace, installed, pending
                list.addAll(replaceList)
                list.addAll(installedList)
                list.addAll(pendingList)

                list
            }
    }

    /**
     * Observable.just evaluates toUserResponseStatuses immediately on the caller's thread; only
     * the DAO save runs on a new thread, and the method returns before it finishes.
     */
    fun saveItemResponses(list: ArrayList<OTTViewModel>, itemType: ItemType) {
        //DB Operation
        Observable.just(toUserResponseStatuses(list, itemType))
            .map {
                mOTTUserResponseStatusDao.saveStatuses(it)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Same pattern as saveItemResponses: the conversion runs on the caller's thread, the save on a
     * new thread, and the save result is discarded.
     */
    fun saveSuggestionResponses(list: ArrayList<OTTSuggestionPageViewModel>) {
        //DB Operation
        Observable.just(suggestionToResponseStatuses(list))
            .map {
                mOTTUserResponseStatusDao.saveStatuses(it)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Builds the confirmation groups from all contents plus the keep-processing query, emitting
     * only non-empty groups in the order remove, replace, install, keep, move.
     */
    fun getExpandableContent(): Single<ArrayList<ExpandableMain>> {
        val replaceContent = mutableListOf<OTTViewModel>()
        val removeContent = mutableListOf<OTTViewModel>()
        val installContent = mutableListOf<OTTViewModel>()
        var keepContent = mutableListOf<OTTViewModel>()
        var folderContent = mutableListOf<OTTViewModel>()
        val list = arrayListOf<ExpandableMain>()

        return mContent.loadAllContents()
            .map { contents ->
                for (content in contents) {
                    // States 200 to 203 go to install, 400 to move-to-folder, and 300, 301, 401
                    // and 402 to remove; any other state is not shown here.
                    when (content.installContentState) {
                        200,
                        201,
                        202,
                        203 -> {
                            installContent.add(toViewModel(content))
                        }

                        400 -> {
                            folderContent.add(toViewModel(content))
                        }
                        300,
                        301,
                        401,
                        402 -> {
                            removeContent.add(toViewModel(content))
                        }
                    }
                }
                // These DAO queries run inside map, on whichever thread delivers loadAllContents,
                // since no subscribeOn is applied in this method.
                val folderApplicationPackages : HashSet<String?> = HashSet(folderDao.getApplicationPackages())
                val appTrayPackages : HashSet<String?> = HashSet(mAppTrayDao.getPackageNames())
                val keepInAllContent = contentDao.getOttContentForKeepProcessingUI()
                // Keep candidates whose package already appears in a folder or in the app tray are
                // shown under move; for example a package found only in the tray goes to
                // folderContent, an unknown one to keepContent.
                for (content in keepInAllContent) {
                    if(folderApplicationPackages.contains(content._package) || appTrayPackages.contains(content._package)){
                        folderContent.add(toViewModel(content))
                    }else{
                        keepContent.add(toViewModel(content))
                    }
                }
                //Order of list
                if (removeContent.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.removeLabel),
                            removeContent
                        )
                    )
                }

                if (replaceContent.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.replaceLabel),
                            replaceContent
                        )
                    )
                }

                if (installContent.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.installLabel),
                            installContent
                        )
                    )
                }

                if (keepContent.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.keepLabel),
                            keepContent
                        )
                    )
                }

                if (folderContent.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.moveLabel),
                            folderContent
                        )
                    )
                }
                list
            }.observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The shown name is appName unless it is null or blank, then filename; with appName "" and
     * filename "a.apk", isChecked true gives "a.apk - Subscription", and if both are null the text
     * is "null - Subscription".
     */
    private fun toViewModel(content: Content, delContent:OTTViewModel? = null, isChecked:Boolean = false): OTTViewModel {
        val appName: String? = if (content.appName?.isNotBlank() == true) {
            content.appName
        } else {
            content.filename
        }

        val filename: String? = if (isChecked) appName + " - Subscription" else appName
        return OTTViewModel(
            contentID = content.id,
            filename = filename,
            installContentState = content.installContentState,
            iconUrl = content.appIconUrl,
            packageName = content._package,
            isChecked = isChecked,
            isDefaultChecked = content.isAppUsed,
            suggestedContent = delContent,
            description = content.description,
            descriptionTitle = content.descriptionTitle
        )
    }


    /**
     * History rows keep their operation value in the installContentState field, and fields not
     * passed keep the OTTViewModel defaults.
     */
    private fun historyToViewModel(content: TransitionHistory): OTTViewModel {
        return OTTViewModel(
            contentID = content.contentID,
            filename = content.appName,
            installContentState = content.operation,
            iconUrl = content.appIconUrl,
            packageName = content.packageName
        )
    }

    /**
     * Items with contentID zero or below are skipped; each remaining item yields one status, plus
     * one for its suggested content when a suggestion is available.
     */
    private fun toUserResponseStatuses(
        list: ArrayList<OTTViewModel>,
        type: ItemType
    ): List<OttUserResponseStatus> {
        val ottUserResponseStatusList: MutableList<OttUserResponseStatus> = mutableListOf()
        for (item in list) {
            if (item.contentID > 0) {
                // for states 301 and 402 the stored response is the reverse of the checked value
                var userResponse = item.isChecked
                // For example a checked item in state 301 is stored with response false, while a
                // checked item in state 300 is stored as true.
                if (item.installContentState == 301 ||
                    item.installContentState == 402) {
                    userResponse = !item.isChecked
                }

                ottUserResponseStatusList.add(
                    OttUserResponseStatus(
                        item.contentID,
                        userResponse,
                        item.packageName!!,
                        type.type
                    )
                )

                // The suggestion keeps its own isChecked without inversion, and the !! throws if
                // the flag is set while suggestedContent is null.
                if (item.isAppSuggestionAvailable) {
                    item.suggestedContent!!.let {
                        ottUserResponseStatusList.add(
                            OttUserResponseStatus(
                                it.contentID,
                                it.isChecked,
                                it.packageName!!,
                                type.type,
                            )
                        )
                    }
                }
            }
        }
        return ottUserResponseStatusList
    }

    /**
     * Every item always adds two statuses, with no contentID check: the existing content typed
     * FOLDER when its state is 400 and APPLICATION otherwise, and the suggested content always
     * typed APPLICATION.
     */
    private fun suggestionToResponseStatuses(list: ArrayList<OTTSuggestionPageViewModel>): List<OttUserResponseStatus> {
        val userResponses: MutableList<OttUserResponseStatus> = mutableListOf()
        for (item in list) {
            val type: ItemType =
                if (item.existingContent.installContentState == 400) {
                    ItemType.FOLDER
                } else {
                    ItemType.APPLICATION
                }
            userResponses.add(
                OttUserResponseStatus(
                    item.existingContent.contentID,
                    item.existingContent.isChecked,
                    item.existingContent.packageName!!,
                    type.type,
                )
            )
            userResponses.add(
                OttUserResponseStatus(
                    item.suggestedContent.contentID,
                    item.suggestedContent.isChecked,
                    item.suggestedContent.packageName!!,
                    ItemType.APPLICATION.type,
                )
            )
        }

        return userResponses
    }

    /**
     * Maps the flag to a success or failure status and passes it to the controller as an event for
     * the OTT stage.
     */
    fun reportExecutionResult(isExecutionSuccessful: Boolean) {
        var executionStatus = ExecutionStatus.EXECUTION_SUCCESSFUL
        if (!isExecutionSuccessful)
            executionStatus = ExecutionStatus.EXECUTION_FAILED
        val event = JobStatusEvent(AppConfig.ProcessStage.OTT, executionStatus)
        mAppController.handleJobEvent(event)
    }

    /**
     * Both preference flags are cleared before the controller is notified, so anything it starts
     * already sees the OTT flow as ended.
     */
    fun finishOttFlow(success: Boolean) {
        mPreferences.isOTTFlow = false
        mPreferences.isDeviceRevert = false
        mAppController.notifyOtt(success)
    }

    /**
     * Queries the status row count on a new thread; the count is not used once the query returns.
     */
    private fun loadRecordCount() {
        Observable.just(true)
            .map {
                mOTTUserResponseStatusDao.getCount()
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /** Records the confirmed groups in the history and ends the OTT stage, which starts the download. */
    fun startProcessing(context: Context, groups: List<ExpandableMain>) {
        // saveTransitionHistory only schedules its write, so the stage result is reported without
        // waiting for the history to be stored.
        saveTransitionHistory(context, groups)
        reportExecutionResult(true)
    }

    /**
     * Stores whether the client process is running in preferences.
     */
    fun setProcessStarted(started: Boolean) {
        mPreferences.isClientProcessRunning = started
    }

    fun startRegistration() = mAppController.runRegistrationJob()

    /**
     * Schedules the record-count query and has the controller log its pending jobs; neither step
     * waits for the other.
     */
    fun finishExecution() {
        loadRecordCount()
        mAppController.logPendingJobs()
    }

    /**
     * A group's operation is chosen by comparing its title with the localized labels from the
     * given context, so titles must be the same resource strings used by getExpandableContent;
     * install and replace both become INSTALL_REPLACE, and an unmatched title gives NONE.
     */
    fun saveTransitionHistory(context: Context, mContentGroup: List<ExpandableMain>) {
        val list: ArrayList<TransitionHistory> = arrayListOf()
        for (expandableMain in mContentGroup) {
            var operation = Operation.ContentOperation.NONE
            if (expandableMain.title == context.getString(R.string.installLabel) ||
                expandableMain.title == context.getString(R.string.replaceLabel)
            ) {
                operation = Operation.ContentOperation.INSTALL_REPLACE
            } else if (expandableMain.title == context.getString(R.string.moveLabel)) {
                operation = Operation.ContentOperation.MOVE_TO_FOLDER
            } else if (expandableMain.title == context.getString(R.string.keepLabel)) {
                operation = Operation.ContentOperation.KEEP
            } else if (expandableMain.title == context.getString(R.string.removeLabel)) {
                operation = Operation.ContentOperation.UNINSTALL
            }

            // Each item becomes one history row whose last argument is false; an item with a null
            // packageName makes the !! throw before any row is written.
            for (item in expandableMain.items) {
                list.add(
                    TransitionHistory(
                        item.contentID,
                        item.filename,
                        item.packageName!!,
                        item.iconUrl,
                        operation.value,
                        false
                    )
                )
            }
        }
        //DB Operation
        Observable.just(list)
            .map {
                // The captured list is the same object as the emitted value, so the whole batch
                // goes to updateAll in one call on a new thread.
                mTransitionHistoryDao.updateAll(list)
            }
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe()
    }

    /**
     * Reads the stored history on an io thread and regroups it by operation into non-empty groups
     * ordered removed, installed, unchanged, moved, then error, delivered on the main thread.
     */
    fun getTransitionHistoryGroups(): Single<ArrayList<ExpandableMain>> {
        val removeList = mutableListOf<OTTViewModel>()
        val installedList = mutableListOf<OTTViewModel>()
        val unchangedList = mutableListOf<OTTViewModel>()
        val moveList = mutableListOf<OTTViewModel>()
        val errorList = mutableListOf<OTTViewModel>()
        val list = arrayListOf<ExpandableMain>()

        return mTransitionHistoryDao.getTransitionHistory()
            .map { content ->
                for (t in content) {
                    // Rows whose operation matches none of the four checks, such as NONE, are not
                    // placed in any group.
                    if (t.operation == Operation.ContentOperation.INSTALL_REPLACE.value) {
                        installedList.add(
                            historyToViewModel(t)
                        )
                    } else if (t.operation == Operation.ContentOperation.UNINSTALL.value) {
                        removeList.add(
                            historyToViewModel(t)
                        )
                    } else if (t.operation == Operation.ContentOperation.MOVE_TO_FOLDER.value) {
                        moveList.add(
                            historyToViewModel(t)
                        )
                    } else if (t.operation == Operation.ContentOperation.KEEP.value) {
                        unchangedList.add(
                            historyToViewModel(t)
                        )
                    }
                }
                if (removeList.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.remove_Uninstalled),
                            removeList
                        )
                    )
                }

                if (installedList.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.installed_App),
                            installedList
                        )
                    )
                }

                if (unchangedList.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.unchanged),
                            unchangedList
                        )
                    )
                }

                if (moveList.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.move_to_folder),
                            moveList
                        )
                    )
                }

                if (errorList.size > 0) {
                    list.add(
                        ExpandableMain(
                            mContext.resources.getString(R.string.error),
                            errorList
                        )
                    )
                }

                list
            }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    //Check if content is present in the PSI / SOC list. If yes, return true else false
    private fun checkPsiSocList(content: Content) : Boolean {
        // Only key presence counts; a package mapped to false still passes, and a null package
        // passes only if the map holds a null key.
        val isPresent = psiSocShowMap.containsKey(content._package)
        if(isPresent) {
            Logger.logDebug("RoomDatabase", "Present in the PSI/SOC show list: ${content.appName}")
        } else {
            Logger.logDebug("RoomDatabase", "Missing in the PSI/SOC show list: Ignored - ${content.appName}")
        }
        return isPresent
    }

    private fun ignoreContent(content: Content) {
    }
}
