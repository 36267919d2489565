/*
 * Reads layout entries from a database stream, checks each one against the installed packages and
 * the current home screen, and writes a merged desktop back through LauncherFacade. installLayout
 * drives the flow: its filter step checks the launcher and takes a snapshot of the app-tray
 * intents, placeLayout and placeFolder accept entries into the layouts list, and on completion
 * applyNewDesktop removes conflicting old items, places every entry on a grid of free cells and
 * pushes the result. Many steps share mutable fields: errorMessage carries reason text from the
 * validators to their callers, layoutValid turns false on the first reported problem, and
 * removePackages and removeItems collect packages and old items to delete. Problems are posted to
 * the EventBus as LAYOUT reports under one id, and a report with no error is posted only when the
 * whole run stayed valid.
 */
package com.evdaro.installer.usecase

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.ArraySet
import com.evdaro.internal.id.LauncherFacade
import com.evdaro.internal.id.model.Desktop
import com.evdaro.internal.id.model.DesktopFolder
import com.evdaro.internal.id.model.DesktopItem
import com.evdaro.internal.id.model.ItemType
import com.evdaro.w.installer.LayoutFolderEmptyError
import com.evdaro.w.installer.LayoutInstallError
import com.evdaro.w.installer.LayoutItemPositionError
import com.evdaro.w.installer.LayoutItemSizeError
import com.evdaro.w.installer.LayoutItemValueError
import com.evdaro.w.installer.LayoutPackageMissingError
import com.evdaro.installer.database.FolderDao
import com.evdaro.installer.database.LayoutImporter
import com.evdaro.installer.database.StatusDao
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ReportEvent
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Application_
import com.evdaro.w.installer.model.db.Layout
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.logging.PackageUtils
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList
import java.util.LinkedHashSet
import java.util.Locale
import javax.inject.Inject

/**
 * Receives the DAOs, preferences and event bus by injection and builds its own LauncherFacade from
 * the context. All grid and conflict work reads the live launcher through that facade.
 */
class LayoutInstaller @Inject constructor(
    private val layoutDao: LayoutImporter,
    private val preferences: Preferences,
    private val foldersDao: FolderDao,
    private val statusDao: StatusDao,
    private val eventBus: EventBus,
    private val context: Context
) {
    /**
     * Holds the layout subscription. doOnTerminate clears it when the stream ends.
     */
    private val disposables = CompositeDisposable()
    /**
     * Fixed id put on every ReportEvent posted here, for successes and errors alike.
     */
    private val reportId: Long = 1002L
    /**
     * Entries accepted by placeLayout and placeFolder, in stream order. removeConflictingItems
     * later drops and repositions entries in this same list, and applyNewDesktop turns what
     * remains into desktop items.
     */
    private var layouts: MutableList<Layout> = mutableListOf()
    /**
     * Scratch text shared between methods. isValidComponent and isValidClass leave a reason suffix
     * here, such as " is Disabled", and the callers put the package in front of it and report it.
     */
    private var errorMessage: String? = null
    private val launcher = LauncherFacade(context)
    /**
     * Set when the layout stream delivers an empty list. The completion callback then skips
     * applying a desktop.
     */
    private var layoutDbEmpty = false
    /**
     * Default value only. It is replaced by the launcher's active screen count when a non-empty
     * list arrives, and verifyDesktopStatic can raise it.
     */
    private var screenCount = 5
    /**
     * Snapshot of the launcher desktop taken in applyNewDesktop. Conflicting old items are removed
     * from this snapshot before its items are copied into the new desktop.
     */
    private var currentDesktop: Desktop = Desktop()
    /**
     * Turned false only by reportError. While it is false, no success report is posted.
     */
    private var layoutValid: Boolean = true
    /**
     * Holds the intent strings of apps on the home screen, in its folders or in the app tray, not
     * bare package names. isPackageOnHomeScreen searches these strings for a component prefix.
     */
    private var installedPackages: MutableList<String> = mutableListOf()
    /**
     * Queued removals. An entry whose folderChildItem is null removes the whole old item;
     * otherwise only the listed children of that folder are removed.
     */
    private val removeItems: MutableList<RemoveDesktopItemList> = mutableListOf()
    /**
     * Lower-cased packages of the new layout, each flagged by whether it sits in a layout folder.
     * The flag is part of equality, so lookups test both true and false wherever membership in
     * either form counts.
     */
    private var removePackages: MutableList<RemovePackage> = mutableListOf()

    data class DesktopRequiredPlaces(
        val scrrenPriority: Int,
        val row: Int,
        val column: Int
    )

    /**
     * One cell of the home-screen grid; isEmpty is set to false as items claim the cell.
     * getAvailablePlaces also uses an instance only to hold the screen, row and column limits.
     */
    data class DesktopAvailablePlaces(
        val scrrenPriority: Int,
        val row: Int,
        val column: Int,
        var isEmpty: Boolean = true
    )

    /**
     * Candidate top-left cell (row, column) at which a widget of several cells fits inside the
     * grid.
     */
    data class WidgetPositionList(
        val row: Int,
        val column: Int
    )

    /**
     * Package and class read out of a component string.
     */
    data class ApplicationPackageClassName(
        var packageName: String,
        var className: String
    )

    data class RemoveDesktopItemList(
        var desktopItem: DesktopItem,
        var folderChildItem: MutableList<DesktopItem>?
    )

    /**
     * Equality covers both fields, so the same package inside a folder and outside one gives two
     * different entries.
     */
    data class RemovePackage(
        var packageName: String,
        var isInsideFolder: Boolean = false
    )

    /**
     * Returns the same list instance. installLayout replaces this list with a fresh app-tray scan
     * whenever a non-empty layout list arrives, so a value set through setInstalledPackages is
     * overwritten at that point.
     */
    fun getInstalledPackages(): MutableList<String> {
        return installedPackages
    }

    fun setInstalledPackages(packages: MutableList<String>) {
        this.installedPackages = packages
    }

    /**
     * Runs only while isOobiFlowExecuted is false, after a failed setup (layoutSetupIsError), or
     * in the OTT flow. The pipeline checks the launcher and takes its snapshots, places each
     * layout entry one at a time, then applies the desktop on completion. An error inside the
     * stream is reported and then turned into completion, so the completion callback still runs.
     * Because doOnError has already set layoutSetupIsError, that callback skips applyNewDesktop.
     */
    fun installLayout(transformer: Transformer<List<Layout>>) {
        try {
            if (!preferences.isOobiFlowExecuted || preferences.layoutSetupIsError || preferences.isOTTFlow) {
                Logger.logVerbose(TAG, "Launcher Facade started")
                // Triggers notifyFavoritesChanges before the stream starts. A failure there is
                // only logged.
                notifyLauncherFavorites()

                val disposable = layoutDao.layouts
                    .compose(transformer)
                    .filter { list ->
                        preferences.layoutSetupIsError = false
                        // The error flag is cleared just above, so within this step only
                        // verifyDesktop can fail the list. A desktop with no items sets the flag
                        // again, and the list is filtered out, so nothing is placed.
                        if (list.isNotEmpty()) {
                            verifyDesktop()
                            // screenCount and the app-tray snapshot are taken once per list,
                            // before any entry is placed, because placeLayout and placeFolder read
                            // installedPackages.
                            screenCount = launcher.launcherInfo!!.activeHomeScreens
                            installedPackages = getAppTrayPackageList()
                            return@filter !preferences.layoutSetupIsError
                        } else {
                            Logger.logVerbose(TAG, "Layout DB is empty")
                            // Marks the run as empty. The filtered-out list still lets the chain
                            // complete, and the completion callback checks this flag.
                            layoutDbEmpty = true
                            return@filter false
                        }
                    }
                    .flattenAsFlowable { list -> list }
                    .flatMapCompletable { layout -> Completable.fromAction { placeLayout(layout) } }
                    .doOnError { e ->
                        preferences.layoutSetupIsError = true
                        // A failure in any placeLayout call ends the whole stream: the error flag
                        // is set, the retry counter grows and an error report is posted.
                        preferences.layoutSetupIsRetry++
                        Logger.logError(TAG, "Error in layout installation: ${e.message}", e, true)
                        eventBus.postEvent(
                            ReportEvent(
                                error = e,
                                type = Report.ReportType.LAYOUT,
                                id = reportId
                            )
                        )
                    }
                    .doOnTerminate { disposables.clear() }
                    .onErrorComplete { e ->
                        eventBus.postEvent(
                            ReportEvent(
                                error = e,
                                type = Report.ReportType.LAYOUT,
                                id = reportId
                            )
                        )
                        // Returning true turns every stream error into normal completion. The
                        // empty error handler in subscribe is therefore not reached by stream
                        // errors, and the success callback runs instead.
                        true
                    }
                    .subscribe({
                        // After an error, layoutSetupIsError is true and nothing is applied. After
                        // an empty list, layoutDbEmpty is true and nothing is applied. Otherwise
                        // the desktop is written even if some entries were rejected, but the
                        // success report follows only when no problem was reported and at least
                        // one entry remains.
                        if (!layoutDbEmpty && !preferences.layoutSetupIsError) {
                            applyNewDesktop()
                            if (layoutValid && layouts.size > 0) {
                                eventBus.postEvent(
                                    ReportEvent(
                                        type = Report.ReportType.LAYOUT,
                                        id = reportId
                                    )
                                )
                            }
                        }
                    }, { })
                // Kept so the subscription can be cleared; doOnTerminate clears the set when the
                // stream ends.
                disposables.add(disposable)
            }
        } catch (e: Exception) {
            // A failure thrown while the chain is set up or subscribed marks the setup as failed
            // and adds one to the retry counter.
            preferences.layoutSetupIsError = true
            Logger.logError(TAG, "Error in installing Layout : " + e.message, e, true)
            preferences.layoutSetupIsRetry++
            if (preferences.layoutSetupIsRetry <= 1) {
                // Only the first failure, with the counter at most 1, is reported; later retries
                // are only logged. Example: a counter going from 0 to 1 is reported, and one going
                // from 1 to 2 is not.
                val throwable = e.message?.let { LayoutInstallError("Launcher Facade Not Working : $it") }
                    ?: LayoutInstallError("Launcher Facade Not Working : ")
                eventBus.postEvent(
                    ReportEvent(
                        error = throwable,
                        type = Report.ReportType.LAYOUT,
                        id = reportId
                    )
                )
            }
        }
    }

    /**
     * Wraps notifyFavoritesChanges so that a failure is logged and never stops the caller. It is
     * called before layouts are read and again after the new desktop is set.
     */
    private fun notifyLauncherFavorites() {
        try {
            Logger.logVerbose(TAG, "trigger notifyFavoritesChanges()")
            launcher.notifyFavoritesChanges()
        } catch (ex: Exception) {
            Logger.logError(TAG, "Error with Layout Setup", ex, true)
        }
    }

    /**
     * Treats a desktop with no items as a launcher that is not responding. It sets the error flag
     * and counts a retry, which makes the stream filter drop the list. No report is posted from
     * here.
     */
    private fun verifyDesktop() {
        val desktop = launcher.desktop
        if (desktop.desktopItems.size == 0) {
            preferences.layoutSetupIsError = true
            preferences.layoutSetupIsRetry++
            Logger.logVerbose(TAG, "Launcher Facade is not working")
        }
    }

    /**
     * Collects the launcher intents of applications already placed: items in container -100 or
     * -101, items whose container is a folder id, and the children of folder items. It returns an
     * empty list when the app tray is unsupported or in the OTT flow, and isPackageOnHomeScreen
     * then finds nothing.
     */
    private fun getAppTrayPackageList(): MutableList<String> {
        val appTrayApps: MutableList<String> = mutableListOf()

        if (preferences.isAppTraySupported && !preferences.isOTTFlow) {
            val folderIdList: MutableList<Long?> = mutableListOf()
            // The folder ids must be known before the second loop, because an application inside a
            // folder is recognised by its container matching one of them.
            val launcherItemList = launcher.desktop.desktopItems ?: return appTrayApps
            val homeScreenItemList = launcher.desktop.desktopItems
            for (item in homeScreenItemList) {
                if (item.itemType == ItemType.FOLDER) folderIdList.add(item.id)
            }
            for (item in launcherItemList) {
                // Items with no type are skipped.
                when (item.itemType ?: continue) {
                    ItemType.APPLICATION -> {
                        if (item.container == -100L ||
                            item.container == -101L ||
                            folderIdList.contains(item.container)
                        ) appTrayApps.add(item.intent)
                    }

                    ItemType.FOLDER -> {
                        try {
                            // A folder item that is not a DesktopFolder, or whose children cannot
                            // be read, is logged and skipped without failing the scan.
                            val child = (item as DesktopFolder).children
                            for (childItem in child) {
                                appTrayApps.add(childItem.intent)
                            }
                        } catch (ex: Exception) {
                            Logger.logVerbose(TAG, "Error in reading folder ChildItems : " + ex.message)
                        }
                    }

                    else -> {}
                }
            }
        }
        return appTrayApps
    }

    /**
     * Checks one entry and either adds it to layouts or reports why it was dropped. Folders are
     * checked child by child in placeFolder. Any other entry must name an installed, enabled
     * package and, when a class is given, an existing activity or widget provider. An application
     * already on the home screen is reported and skipped. Other types are added even if already
     * present, and the later overlap check deals with them.
     */
    private fun placeLayout(layout: Layout) {
        when (layout.itemType) {
            ItemType.FOLDER -> placeFolder(layout)
            else -> {
                if (isValidComponent(layout._package, layout._class, layout.itemType)) {
                    Logger.logVerbose(TAG, "Adding to Layout: $layout")
                    when (layout.itemType) {
                        ItemType.APPLICATION -> {
                            if (isPackageOnHomeScreen(layout._package)) {
                                errorMessage = " " + layout._package +
                                        " is skipped on layout placement as it is already present on Home Screen"
                                reportError(LayoutItemPositionError(errorMessage!!))
                                Logger.logVerbose(TAG, errorMessage!!)
                            } else layouts.add(layout)
                        }

                        else -> layouts.add(layout)
                    }
                } else {
                    // The reason text is the suffix last set by isValidComponent or isValidClass.
                    // "Not Installed" is used while errorMessage is null.
                    errorMessage = "Package : " +
                            layout._package +
                            " " +
                            (errorMessage ?: "Not Installed")
                    reportError(LayoutPackageMissingError(errorMessage!!))
                    Logger.logError(TAG, errorMessage!!)
                }
            }
        }
    }

    /**
     * Returns false without searching when the app tray is unsupported. Example: for "p.q", an
     * intent containing "component=p.q/.Main" matches, while one containing "component=p.qr/.Main"
     * does not, because the slash must follow the package name.
     */
    private fun isPackageOnHomeScreen(packageName: String?): Boolean {
        if (preferences.isAppTraySupported) {
            // The match is a case-insensitive test for the package's component in the intent, so
            // another package whose name contains this one does not match.
            for (s in installedPackages) {
                if (s.contains("component=" + packageName.toString() + "/", ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Validation and placement problems go through here. Besides posting the report, this clears
     * layoutValid, which stops the final success report for the run.
     */
    private fun reportError(e: Exception) {
        layoutValid = false
        eventBus.postEvent(
            ReportEvent(
                error = e,
                type = Report.ReportType.LAYOUT,
                id = reportId
            )
        )
    }

    /**
     * Reads the folder's apps from the folder table by title. It keeps only the apps that pass
     * isValidComponent and, outside the OTT flow, are not already on the home screen. The kept
     * apps replace layout.application, and a folder left with no apps is reported as empty and not
     * added. Each rejected child is reported separately, so one folder can post several errors.
     */
    private fun placeFolder(layout: Layout) {
        val newApp = ArrayList<Application_>()
        // title must be non-null for folder entries. A null title throws inside fromAction and
        // ends the stream through doOnError.
        val applications: List<Application_> = getFolderApplications(layout.title!!)
        for (application in applications) {
            if (isValidComponent(
                    application.applicationpackage,
                    application.applicationclass,
                    ItemType.APPLICATION
                )
            ) {
                Logger.logVerbose(TAG, "Adding to Folder: $application")
                if (isPackageOnHomeScreen(application.applicationpackage) && !preferences.isOTTFlow) {
                    errorMessage = "Folder " + application.folderTitle + " Child Item Package : " +
                            application.applicationpackage +
                            " is skipped on layout placement as it is already present on Home Screen"

                    reportError(LayoutItemPositionError(errorMessage!!))
                    Logger.logVerbose(TAG, errorMessage!!)
                } else newApp.add(application)
            } else {
                // The suffix set by isValidComponent, for example " not installed", is appended
                // after the child's package.
                errorMessage = "Folder " + application.folderTitle + " Child Item Package : " +
                        application.applicationpackage + " " +
                        errorMessage
                reportError(LayoutPackageMissingError(errorMessage!!))
                Logger.logError(TAG, errorMessage!!)
            }
        }
        if (newApp.size > 0) {
            // Only the checked subset is stored back, so later steps see just these children.
            layout.application = newApp
            layouts.add(layout)
            Logger.logVerbose(TAG, "Adding to Layout: $layout \n " + layout.application)
        } else {
            errorMessage = "Folder " + layout.title + " is empty"
            reportError(LayoutFolderEmptyError(errorMessage!!))
            Logger.logError(TAG, errorMessage!!)
        }
    }

    private fun getFolderApplications(title: String): List<Application_> {
        return foldersDao.getApplicationsByFolder(title)
    }

    /**
     * Checks in order that the package is installed, that it is enabled, and then that the class
     * exists when one is given. The first check that fails writes its suffix to errorMessage and
     * returns false. Any exception, including a null package name, clears errorMessage, is
     * reported on its own and gives false. On success errorMessage is left as it was.
     */
    private fun isValidComponent(packageName: String?, className: String?, type: ItemType): Boolean {
        var isValid = false
        try {
            if (PackageUtils.isPackageInstalled(context, packageName!!)) {
                if (PackageUtils.isPackageEnabled(context, packageName)) {
                    if (className != null) isValid = isValidClass(packageName, className, type) else isValid = true
                } else errorMessage = " is Disabled"
            } else errorMessage = " not installed"
        } catch (e: Exception) {
            errorMessage = null
            reportError(e)
        }
        return isValid
    }

    /**
     * Applications need a matching activity and widgets a matching widget provider. Any other type
     * returns true at once without touching errorMessage. Only a failed lookup writes the "
     * Invalid Class Name" suffix.
     */
    private fun isValidClass(packageName: String, className: String, type: ItemType): Boolean {
        val isValid: Boolean
        isValid = when (type) {
            ItemType.APPLICATION -> PackageUtils.hasActivity(context, packageName, className)
            ItemType.APPWIDGET -> PackageUtils.hasWidgetProvider(context, packageName, className)
            else -> return true
        }
        if (!isValid) errorMessage = " Invalid Class Name : $className"
        return isValid
    }

    /**
     * Returns whether the status table holds an entry for the package. A null name throws.
     */
    fun isPackageInstalledByMcm(packageName: String?): Boolean {
        if (!statusDao.hasStatus(packageName!!)) {
            Logger.logVerbose(TAG, "Package $packageName is not installed by MCM Client")
            return false
        }
        return true
    }

    /**
     * Builds the final desktop in a fixed order: take the launcher desktop snapshot, raise
     * screenCount, let removeConflictingItems prune both the snapshot and layouts and move entries
     * onto free cells, copy the remaining old items, then append the layout entries. Pruning must
     * come before the copy, or removed items would be carried over. When the launcher reports no
     * item list, the entries are appended at their positions without any checks.
     */
    private fun applyNewDesktop() {

        Logger.logVerbose(TAG, "installLayout: $layouts ")

        val newDesktop = Desktop()
        if (launcher.desktop.desktopItems != null) {
            currentDesktop = launcher.desktop
            val desktopItems = currentDesktop.desktopItems
            verifyDesktopStatic(desktopItems)
            removeConflictingItems(layouts)
            for (item in currentDesktop.desktopItems) newDesktop.addDesktopItem(item)
        }
        for (layout in layouts) {
            // Only these four item types are converted; any other type in layouts is ignored here.
            if (layout.itemType == ItemType.FOLDER || layout.itemType == ItemType.APPWIDGET ||
                layout.itemType == ItemType.APPLICATION || layout.itemType == ItemType.SHORTCUT
            ) newDesktop.addDesktopItem(layout.toDesktopItem())
        }

        Logger.logVerbose(TAG, "new Desktop Contains $newDesktop")
        // The whole desktop is replaced in one call, and then the launcher is asked to refresh.
        launcher.setNewDesktop(newDesktop)
        notifyLauncherFavorites()
    }
    /**
    Raises the screen count above the highest screen priority among the existing desktop items.
     **/

    private fun verifyDesktopStatic(desktopItems: MutableList<DesktopItem>?) {
        for (item in desktopItems!!) {
            // Example: with screenCount 5, an item at priority 6 raises it to 7. An item at
            // priority 5 leaves it at 5 because the test is strict.
            if (screenCount < item.screenPriority) screenCount = item.screenPriority + 1
        }
    }

    /**
    Removes existing desktop items that duplicate the packages of the new layout,
    drops layout items that overlap existing ones or do not fit the grid,
    then places the remaining layout items.
     **/

    private fun removeConflictingItems(layoutNewItems: MutableList<Layout>): ArraySet<Long> {
        val duplicates: MutableList<RemovePackage> = ArrayList()
        val idsToBeRemoved = ArraySet<Long>()
        val oldItems: List<DesktopItem> = currentDesktop.desktopItems
        val removeLayout: MutableList<Layout> = mutableListOf()
        // This first step records every package of the new layout before anything is merged. That
        // way getFolderPackages, called from isOverlappingFolder below, can tell which old folder
        // children belong elsewhere in the new layout.
        for (item in layoutNewItems) {
            if (item.itemType == ItemType.APPLICATION) {
                removePackages.add(RemovePackage(item._package!!.lowercase(Locale.getDefault()), false))
            } else if (item.itemType == ItemType.FOLDER) {
                for (app in item.application!!) {
                    removePackages.add(RemovePackage(app.applicationpackage!!.lowercase(Locale.getDefault()), true))
                }
            }
        }

        // Three kinds of entry are dropped here and never placed: entries identical to an existing
        // item, entries whose span exceeds the grid, and folders whose merge failed. Same-title
        // folders that merge without error stay, now carrying the old folder's position and its
        // extra children.
        for (item in layoutNewItems) {
            if (isOverlappingFolder(item, oldItems) || isSpanOutOfBounds(item)) removeLayout.add(item)
        }

        layoutNewItems.removeAll(removeLayout)

        // The first step added the package of every remaining entry, so each application and each
        // original folder child left in the list becomes a duplicate, meaning its old copies are
        // to be removed. Children appended by mergeIntoFolder are not in removePackages, so they
        // are not duplicates.
        for (item in layoutNewItems) {
            if (item.itemType == ItemType.APPLICATION) {
                if (removePackages.contains(RemovePackage(item._package!!.lowercase(Locale.getDefault()), false))) {
                    duplicates.add(RemovePackage(item._package!!.lowercase(Locale.getDefault()), false))
                }
            } else if (item.itemType == ItemType.FOLDER) {
                for (application in item.application!!) {
                    if (removePackages.contains(
                            RemovePackage(application.applicationpackage.lowercase(Locale.getDefault()), true)
                        )
                    ) {
                        duplicates.add(
                            RemovePackage(application.applicationpackage!!.lowercase(Locale.getDefault()), true)
                        )
                    }
                }
            }
        }

        // For each duplicate, an old application whose intent names that package is removed whole.
        // An old folder not already queued for whole removal loses only the matching children.
        // Example: for duplicate "p.q" and an old folder holding "component=p.q/.Main" and
        // "component=r.s/.Main", only the first child is queued.
        for (duplicate in duplicates) {
            for (desktopItem in oldItems) { // Iterating through the old Launcher application
                if (desktopItem.intent != null && desktopItem.itemType == ItemType.APPLICATION) {
                    if (desktopItem.intent.toString().lowercase(Locale.getDefault()).contains("component=" + duplicate.packageName + "/")) {
                        removeItems.add(RemoveDesktopItemList(desktopItem, null))
                    }
                } else if (desktopItem.itemType == ItemType.FOLDER) {
                    // The probe equals only a whole-item entry, such as one mergeIntoFolder added
                    // for a folder it replaces.
                    if (!removeItems.contains(RemoveDesktopItemList(desktopItem, null))) {
                        val removeFolderChild: MutableList<DesktopItem> = ArrayList()
                        try {
                            val oldChildren = (desktopItem as DesktopFolder).children
                            for (oldSingleChild in oldChildren) {
                                if (oldSingleChild.intent.toString().lowercase(Locale.getDefault())
                                        .contains("component=" + duplicate.packageName + "/")
                                ) removeFolderChild.add(oldSingleChild)
                            }
                            if (removeFolderChild.isNotEmpty()) {
                                removeItems.add(RemoveDesktopItemList(desktopItem, removeFolderChild))
                            }
                        } catch (ex: Exception) {
                            Logger.logVerbose(TAG, "Error in reading folder ChildItems : " + ex.message)
                        }
                    }
                }
            }
        }

        // Removals change only the snapshot. Folder children are removed from the folder looked up
        // by id in the snapshot. A folder that is missing there or is not a DesktopFolder is
        // logged and skipped.
        for (removeItem in removeItems) {
            if (removeItem.folderChildItem == null) {
                Logger.logVerbose(TAG, "Removing Desktop Item " + removeItem.desktopItem)
                currentDesktop.removeDesktopItem(removeItem.desktopItem)
            } else {
                try {
                    val desktopFolder =
                        currentDesktop.findDesktopItemById(removeItem.desktopItem.id) as DesktopFolder

                    for (item1 in removeItem.folderChildItem!!) {
                        Logger.logVerbose(TAG, "Removing Desktop Item Folder Child " + removeItem.desktopItem)
                        desktopFolder.removeChild(item1)
                    }
                } catch (e: Exception) {
                    Logger.logVerbose(TAG, "Error in reading folder ChildItems : " + e.message)
                }
            }
        }
        // Placement runs after the removals, so the cells of removed items count as free.
        placeAllLayouts(layoutNewItems)
        return idsToBeRemoved
    }

    /**
     * Claims cells for each entry at its requested position, in list order. An entry is queued if
     * its cell lies outside the grid or if any of its cells is already taken. Queued entries are
     * reported and then moved to a free cell by placeLayoutItem, so earlier entries keep their
     * cells and later conflicting ones move.
     */
    private fun placeAllLayouts(layoutNewItems: MutableList<Layout>) {
        val availablePlaces: List<DesktopAvailablePlaces> = getAvailablePlaces(layoutNewItems)

        // Holds list indexes of entries to move. An entry may be added once per occupied cell,
        // hence the distinct() below.
        val idsToBeRemoved = ArrayList<Int>()
        for (layout in layoutNewItems) {
            if (isCellOutOfBounds(layout)) {
                idsToBeRemoved.add(layoutNewItems.indexOf(layout))
            } else {
                val occupiedScreenPriorities = findOccupiedIndexes(
                    layout.screenPriority,
                    layout.cellX,
                    layout.cellY,
                    layout.spanX!!,
                    layout.spanY!!,
                    availablePlaces
                )

                // Entries covering several cells are all-or-nothing: if any covered cell is taken,
                // none is claimed and the entry is queued; otherwise every covered cell is marked.
                // A 1x1 entry covers at most one cell.
                if (layout.spanX!! > 1 || layout.spanY!! > 1) {
                    if (hasUnavailablePlaces(occupiedScreenPriorities, availablePlaces)) {
                        for (i in occupiedScreenPriorities) {
                            if (!availablePlaces[i].isEmpty) {
                                idsToBeRemoved.add(layoutNewItems.indexOf(layout))
                            }
                        }
                    } else {
                        for (i in occupiedScreenPriorities) {
                            if (!availablePlaces[i].isEmpty) {
                                idsToBeRemoved.add(layoutNewItems.indexOf(layout))
                            } else {
                                availablePlaces[i].isEmpty = false
                            }
                        }
                    }
                } else {
                    for (i in occupiedScreenPriorities) {
                        if (!availablePlaces[i].isEmpty) {
                            idsToBeRemoved.add(layoutNewItems.indexOf(layout))
                        } else {
                            availablePlaces[i].isEmpty = false
                        }
                    }
                }
            }
        }
        Logger.logVerbose(
            TAG,
            "Position needed the change of Location : ${idsToBeRemoved.size}" +
                    "\nList of LayoutItems Need Change"
        )
        // distinct keeps the order in which entries were first queued, so entries are moved in
        // list order. indexOf finds the first entry equal to the layout.
        for (idsToRemove in idsToBeRemoved.distinct()) {
            Logger.logVerbose(TAG, layoutNewItems[idsToRemove].toString())
            reportError(LayoutItemPositionError("Postion is not available for ${layoutNewItems[idsToRemove]}"))
            placeLayoutItem(availablePlaces, layoutNewItems[idsToRemove])
        }
    }

    /**
     * True when any of the listed cells is already taken.
     */
    private fun hasUnavailablePlaces(
        occupiedScreenPriorities: List<Int>,
        availablePlaces: List<DesktopAvailablePlaces>
    ): Boolean {
        var hasUnavailablePlaces = false
        for (i in occupiedScreenPriorities) {
            if (!availablePlaces[i].isEmpty)
                hasUnavailablePlaces = true
        }
        return hasUnavailablePlaces
    }

    /**
     * Sends a queued entry to the mover for its type: applications and shortcuts take one cell,
     * widgets use their span, and folders also update their children's screen. Entries of any
     * other type keep their original position.
     */
    private fun placeLayoutItem(
        availablePlaces: List<DesktopAvailablePlaces>,
        layout: Layout
    ) {

        launcher.launcherInfo.activeHomeScreens
        for (it in availablePlaces) {
            if (!it.isEmpty)
                availablePlaces.indexOf(it)
        }
        when (layout.itemType) {
            ItemType.APPLICATION -> {
                Logger.logVerbose(TAG, "Application Before change $layout")
                placeApplication(layout, availablePlaces)
            }

            ItemType.APPWIDGET -> {
                Logger.logVerbose(TAG, "Widget Before change $layout")
                placeWidget(layout, availablePlaces)
            }

            ItemType.FOLDER -> {
                Logger.logVerbose(TAG, "Folder Before change $layout")
                placeFolderItem(layout, availablePlaces)
            }

            ItemType.SHORTCUT -> {
                Logger.logVerbose(TAG, "Shortcut Before change $layout")
                placeApplication(layout, availablePlaces)
            }

            else -> {}
        }

        Logger.logVerbose(TAG, "After change $layout")
    }

    private fun placeFolderItem(
        layout: Layout,
        availablePlaces: List<DesktopAvailablePlaces>
    ) {
        // Picks the place right after the last occupied one in grid order, not the first gap.
        // Example: with places 0, 1 and 5 taken, the folder goes to index 6 even though places 2
        // to 4 are free.
        var finalIndex = 0

        for (it in availablePlaces) {
            if (!it.isEmpty)
                finalIndex = availablePlaces.indexOf(it) + 1
        }

        availablePlaces[finalIndex].isEmpty = false
        layout.screenPriority = availablePlaces[finalIndex].scrrenPriority
        layout.cellY = availablePlaces[finalIndex].row
        layout.cellX = availablePlaces[finalIndex].column
        // Folder children store their screen as a string and must follow the folder to its new
        // screen.
        layout.application?.forEach { it.screenpriority = availablePlaces[finalIndex].scrrenPriority.toString() }
    }

    /**
     * Starts from the place after the last occupied one. A 1x1 widget takes that place. A larger
     * widget takes the first empty place from there onward whose row and column can hold its whole
     * span inside the grid, and only that top-left cell is tested for being free. All cells under
     * the span on the chosen screen are then marked taken. If no such place is found, the widget
     * keeps its previous position and those cells are marked.
     */
    private fun placeWidget(
        layout: Layout,
        availablePlaces: List<DesktopAvailablePlaces>
    ) {
        var index = 0

        for (it in availablePlaces) {
            if (!it.isEmpty)
                index = availablePlaces.indexOf(it) + 1
        }

        if (layout.spanX != null && layout.spanX == 1 && layout.spanY != null && layout.spanY == 1) {
            layout.screenPriority = availablePlaces[index].scrrenPriority
            layout.cellY = availablePlaces[index].row
            layout.cellX = availablePlaces[index].column
            availablePlaces[index].isEmpty = false
        } else if (layout.spanY!! > 1 || layout.spanX!! > 1) {
            val desktopInfo = launcher.launcherInfo
            val rows = desktopInfo.homescreenRows
            val columns = desktopInfo.homescreenColumns
            val totalPossiblePlaces = buildGridPlaces(layout.spanY!!, layout.spanX!!, rows, columns)
            for (item in availablePlaces) {
                if (availablePlaces.indexOf(item) >= index) {
                    if (item.isEmpty) {
                        if (totalPossiblePlaces.contains(WidgetPositionList(item.row, item.column))) {
                            layout.screenPriority = item.scrrenPriority
                            layout.cellY = item.row
                            layout.cellX = item.column
                            break
                        }
                    }
                }
            }

            // The ranges are half-open, so a span of 2 starting at row 1 covers rows 1 and 2.
            for (i in layout.cellY..<layout.cellY + layout.spanY!!) {
                for (j in layout.cellX..<layout.cellX + layout.spanX!!) {
                    for (availablePlace in availablePlaces) {
                        if (availablePlace.scrrenPriority == layout.screenPriority && availablePlace.row == i && availablePlace.column == j) {
                            availablePlace.isEmpty = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Lists every (row, column) at which a spanY by spanX block stays inside a rows by columns
     * grid. Example: 5 rows, 4 columns and a 2 by 2 span give rows 0 to 3 and columns 0 to 2,
     * which is 12 anchors.
     */
    private fun buildGridPlaces(
        spanY: Int,
        spanX: Int,
        rows: Int,
        columns: Int
    ): MutableList<WidgetPositionList> {
        val positions: MutableList<WidgetPositionList> = mutableListOf()

        for (r in 0..<rows) {
            for (c in 0..<columns) {
                if (r + spanY > rows || c + spanX > columns) continue
                positions.add(WidgetPositionList(r, c))
            }
        }
        return positions
    }

    private fun placeApplication(
        layout: Layout,
        availablePlaces: List<DesktopAvailablePlaces>
    ) {
        // Picks the place right after the last occupied one, in the same way placeFolderItem does,
        // so free gaps earlier in the grid are not reused.
        var index = 0

        for (it in availablePlaces) {
            if (!it.isEmpty)
                index = availablePlaces.indexOf(it) + 1
        }

        availablePlaces[index].isEmpty = false
        layout.screenPriority = availablePlaces[index].scrrenPriority
        layout.cellY = availablePlaces[index].row
        layout.cellX = availablePlaces[index].column
    }

    /**
     * Builds the grid for screens 0 through the highest screen priority, inclusive, taken from the
     * launcher's active and max counts, the layout entries and the old items. Places are ordered
     * by screen, then row, then column, so an index equals screen times rows times columns, plus
     * row times columns, plus column. Example: 5 rows, 4 columns and top priority 2 give 60
     * places, and screen 1, row 2, column 3 is index 31.
     */
    private fun getAvailablePlaces(layoutNewItems: MutableList<Layout>): MutableList<DesktopAvailablePlaces> {

        val desktopItems = currentDesktop.desktopItems
        val requiredDesktopInfo = launcher.launcherInfo
        val rows = requiredDesktopInfo.homescreenRows
        val columns = requiredDesktopInfo.homescreenColumns

        var maxScreenPriority = maxOf(launcher.launcherInfo.activeHomeScreens, launcher.launcherInfo.maxHomeScreens)
        for (index in layoutNewItems) {
            if (maxScreenPriority < index.screenPriority) maxScreenPriority = index.screenPriority
        }

        for (index in desktopItems) {
            if (maxScreenPriority < index.screenPriority) maxScreenPriority = index.screenPriority
        }

        Logger.logVerbose(TAG, "Max Columns: $columns Max Rows: $rows Max Screens: $maxScreenPriority")

        val futurePlaces: MutableList<DesktopAvailablePlaces> = mutableListOf()
        val totalRequiredPlace = DesktopAvailablePlaces(
            maxScreenPriority,
            rows,
            columns
        )

        val screens = totalRequiredPlace.scrrenPriority
        if (screens > -1) {
            var i = 0
            // The loop runs inclusively up to screens, so a top priority of 2 builds screens 0, 1
            // and 2.
            while (true) {
                for (j in 0..<totalRequiredPlace.row) {
                    var k = 0
                    while (k < totalRequiredPlace.column) {
                        futurePlaces.add(DesktopAvailablePlaces(i, j, k))
                        ++k
                    }
                }
                if (i == screens) break
                ++i
            }
        }
        for (item in desktopItems) {
            // Only old items in container -100 take cells here; items in any other container are
            // skipped.
            if (item.container == -100L) markOccupied(item, futurePlaces)
        }

        return futurePlaces
    }

    /**
     * Marks every grid cell covered by an existing item. Covered cells that fall outside the grid
     * are skipped by findOccupiedIndexes.
     */
    private fun markOccupied(layout: DesktopItem, availablePlaces: List<DesktopAvailablePlaces>) {
        val occupied: MutableList<Int> = findOccupiedIndexes(
            layout.screenPriority,
            layout.cellX,
            layout.cellY,
            layout.spanX,
            layout.spanY,
            availablePlaces
        )
        for (itemIndex in occupied) {
            availablePlaces[itemIndex].isEmpty = false
        }
    }

    // Indexes of the grid places covered by an item; places missing from the grid are dropped.
    private fun findOccupiedIndexes(
        screenPriority: Int,
        cellX: Int,
        cellY: Int,
        spanX: Int,
        spanY: Int,
        availablePlaces: List<DesktopAvailablePlaces>
    ): MutableList<Int> {
        // A LinkedHashSet keeps first-seen order and merges the repeated -1 that each off-grid
        // cell produces, so at most one -1 is removed below.
        val occupiedIndexes = LinkedHashSet<Int>()
        val negativeOne = arrayListOf<Int>()
        // Example: screen 0, cellX 3, cellY 0, spanX 2, spanY 1 on a 4-column grid probes columns
        // 3 and 4. Column 4 is not in the grid, so only the index of column 3 is returned and an
        // error is logged.
        for (r in cellY..<cellY + spanY) {
            for (c in cellX..<cellX + spanX) {
                occupiedIndexes.add(
                    indexOfPlace(
                        availablePlaces,
                        DesktopAvailablePlaces(screenPriority, r, c)
                    )
                )
            }
        }

        for (index in occupiedIndexes) {
            if (index == -1) negativeOne.add(index)
        }
        if (negativeOne.size > 0) Logger.logError(
            TAG,
            "Error in Reading the Desktop values ScreenPriority : $screenPriority CellX: $cellX " +
                    "CellY : $cellY SpanX : $spanX SpanY : $spanY"
        )

        for (negative in negativeOne) occupiedIndexes.remove(negative)

        return occupiedIndexes.toMutableList()
    }

    /**
     * Linear search matching screen, column and row, ignoring isEmpty. Returns -1 when no place
     * matches.
     */
    private fun indexOfPlace(
        availablePlaces: List<DesktopAvailablePlaces>,
        activeItem: DesktopAvailablePlaces
    ): Int {
        for (place in availablePlaces) {
            if (place.scrrenPriority == activeItem.scrrenPriority) {
                if (place.column == activeItem.column) {
                    if (place.row == activeItem.row) {
                        return availablePlaces.indexOf(place)
                    }
                }
            }
        }
        return -1
    }

    /**
     * Tests only the upper limits: cellX must be below the column count and cellY below the row
     * count. An entry that fails is reported as a value error and queued to be moved, not dropped.
     */
    private fun isCellOutOfBounds(layout: Layout): Boolean {
        val desktopInfo = launcher.launcherInfo
        val rows = desktopInfo.homescreenRows
        val columns = desktopInfo.homescreenColumns

        if (layout.cellX < columns && layout.cellY < rows) {
            return false
        }

        reportError(LayoutItemValueError("Layout Item Size Has Error $layout"))

        return true
    }

    /**
     * A span larger than the grid in either direction is reported as a size error, and the caller
     * then drops the entry entirely.
     */
    private fun isSpanOutOfBounds(layout: Layout): Boolean {
        val desktopInfo = launcher.launcherInfo
        val rows = desktopInfo.homescreenRows
        val columns = desktopInfo.homescreenColumns

        if (layout.spanY!! > rows || layout.spanX!! > columns) {
            reportError(LayoutItemSizeError("Layout Item Size Has Error $layout"))
            return true
        }
        return false
    }

    /**
     * Checks the entry against every old item. A folder entry with the same title as an old folder
     * is merged into it, and the merge's result stands in for overlap. Otherwise the entry
     * overlaps only when an old item has the same screen, cell, span, container and type, and
     * names the same app, widget provider, folder title or shortcut intent.
     */
    private fun isOverlappingFolder(layout: Layout, oldItems: List<DesktopItem>): Boolean {
        var overlapping = false
        for (oldItem in oldItems) {
            if (oldItem.itemType == ItemType.FOLDER && layout.itemType == ItemType.FOLDER &&
                oldItem.title == layout.title
            ) {
                overlapping = mergeIntoFolder(oldItem, layout)
                continue
            }

            if (oldItem.screenPriority == layout.screenPriority && oldItem.cellX == layout.cellX && oldItem.cellY == layout.cellY) {
                if (oldItem.spanX == layout.spanX) {
                    if (oldItem.spanY == layout.spanY && oldItem.container == layout.container && oldItem.itemType == layout.itemType) {
                        val isEquals = when (layout.itemType) {
                            ItemType.APPLICATION -> {
                                oldItem.intent.toString().lowercase(Locale.getDefault()).contains(layout._package!!)
                            }

                            ItemType.APPWIDGET -> {
                                val provider = oldItem.appWidgetProvider
                                provider.packageName.toString()
                                    .lowercase(Locale.getDefault()) == layout._package!!.lowercase(Locale.getDefault()) &&
                                        provider.className.toString()
                                            .lowercase(Locale.getDefault()) == layout._class!!.lowercase(Locale.getDefault())
                            }

                            ItemType.FOLDER -> {
                                oldItem.title == layout.title
                            }

                            ItemType.SHORTCUT -> {
                                oldItem.intent.contains(layout.intent.toString())
                            }

                            else -> false
                        }
                        if (isEquals) {
                            overlapping = true
                        }
                    }
                }
            }
        }
        return overlapping
    }

    /**
     * Replaces an old folder with the layout folder of the same title. The old folder is queued
     * for whole removal, the layout takes its screen and cell, and old children that are neither
     * in the layout folder nor used elsewhere in the new layout are appended as extra apps.
     * Returns false on success. An exception returns true, which makes the caller drop the layout
     * folder.
     */
    private fun mergeIntoFolder(oldItem: DesktopItem, layout: Layout): Boolean {
        var overlapping = false
        try {
            val layoutPackages: MutableList<ApplicationPackageClassName> = ArrayList()
            val oldChildrenPackages = getFolderPackages(oldItem, layout)
            val availableApps: MutableList<ApplicationPackageClassName> = ArrayList()
            layout.application?.forEach { application ->
                layoutPackages.add(
                    ApplicationPackageClassName(application.applicationpackage, application.applicationclass)
                )
            }

            // An old child counts as already present when its package equals a layout app's
            // package and the layout class contains its class. Such children are removed from the
            // list to append.
            for (oldChildrenPackage in layoutPackages) {
                for (newChildrenPackage in oldChildrenPackages) {
                    if (newChildrenPackage.packageName == oldChildrenPackage.packageName &&
                        oldChildrenPackage.className.contains(newChildrenPackage.className)
                    ) {
                        availableApps.add(newChildrenPackage)
                    }
                }
            }

            oldChildrenPackages.removeAll(availableApps)
            removeItems.add(RemoveDesktopItemList(oldItem, null))

            val newApps: MutableList<Application_>? = layout.application?.toMutableList()
            if (layout.screenPriority != oldItem.screenPriority) {
                layout.screenPriority = oldItem.screenPriority
                // The children move with the folder to the old folder's screen.
                newApps?.forEach { it.screenpriority = oldItem.screenPriority.toString() }
            }

            layout.cellX = oldItem.cellX
            layout.cellY = oldItem.cellY
            for (packages in oldChildrenPackages) {
                // Appended apps get the folder's screen priority, two "0" values, and the old
                // child's package and class.
                newApps?.add(
                    Application_(layout.screenPriority.toString(), "0", "0", packages.packageName, packages.className)
                )
            }
            layout.application = newApps
        } catch (ex: Exception) {
            Logger.logVerbose(TAG, "Error in reading folder ChildItems : " + ex.message)
            overlapping = true
        }
        return overlapping
    }

    /**
     * Returns the old folder children to carry into the merged folder. A child whose package the
     * layout folder also lists is kept, and mergeIntoFolder filters it out later. A child whose
     * package appears elsewhere in the new layout is queued for removal, and all other children
     * are kept. If the item cannot be read as a DesktopFolder, the children are looked up by
     * container id instead.
     */
    private fun getFolderPackages(oldItem: DesktopItem, layout: Layout): MutableList<ApplicationPackageClassName> {
        var packageNames: MutableList<ApplicationPackageClassName> = ArrayList()
        try {
            val desktopFolder = oldItem as DesktopFolder
            val removeFolderChild: MutableList<DesktopItem> = ArrayList()
            for (item in desktopFolder.children) {
                val packageData = parseComponentIntent(item.intent)
                if (layout.application?.any { it.applicationpackage == packageData.packageName } == true)
                    packageNames.add(packageData)
                else {
                    if (!removePackages.contains(RemovePackage(packageData.packageName.lowercase(Locale.getDefault()), false)) &&
                        !removePackages.contains(RemovePackage(packageData.packageName.lowercase(Locale.getDefault()), true))
                    ) packageNames.add(packageData)
                    else removeFolderChild.add(item)
                }
            }
            if (removeFolderChild.isNotEmpty()) removeItems.add(RemoveDesktopItemList(oldItem, removeFolderChild))
        } catch (ex: Exception) {
            Logger.logVerbose(TAG, "Error in reading folder ChildItems : " + ex.message)
            packageNames = getFolderPackagesById(oldItem.id, layout)
        }
        return packageNames
    }

    /**
     * Splits an intent URI on ';' and reads the segment that starts with "component". Example:
     * "#Intent;action=x;component=p.q/.Main;end" gives package "p.q" and class ".Main". Without
     * such a segment, both fields stay blank.
     */
    private fun parseComponentIntent(intent: String): ApplicationPackageClassName {

        var appPackage = ""
        var appClassName = ""
        for (s in intent.split(";")) {
            if (s.startsWith("component")) {
                val packageInfo = s.split("=")[1].split("/")
                appPackage = packageInfo[0]
                appClassName = packageInfo[1]
            }
        }
        return ApplicationPackageClassName(appPackage, appClassName)
    }

    /**
     * Fallback for getFolderPackages. It treats each snapshot item whose container equals the
     * folder id as a child and applies the same rules for keeping it, but queues a dropped child
     * as a whole-item removal.
     */
    private fun getFolderPackagesById(
        oldFolderId: Long,
        layout: Layout
    ): MutableList<ApplicationPackageClassName> {
        val packageNames: MutableList<ApplicationPackageClassName> = ArrayList()
        for (oldItem in currentDesktop.desktopItems) {
            if (oldItem.container != oldFolderId) continue

            val packageData = parseComponentIntent(oldItem.intent)
            if (layout.application?.any { it.applicationpackage == packageData.packageName } == true)
                packageNames.add(packageData)
            else {
                if (!removePackages.contains(RemovePackage(packageData.packageName.lowercase(Locale.getDefault()), false)) &&
                    !removePackages.contains(RemovePackage(packageData.packageName.lowercase(Locale.getDefault()), true))
                ) packageNames.add(packageData)
                else removeItems.add(RemoveDesktopItemList(oldItem, null))
            }
        }
        return packageNames
    }

    /**
     * Converts an accepted entry into a launcher item. Applications become a launcher intent URI
     * whose component segment has the form package/class, which is the form the string searches in
     * this class look for. Widgets get their provider component, folders get their title and
     * children on the folder's screen, and shortcuts keep their own intent and icon data.
     * container, spanX and spanY must be set, or the conversion throws.
     */
    private fun Layout.toDesktopItem(): DesktopItem {
        val layout = this
        val out: DesktopItem = when (layout.itemType) {
            ItemType.APPLICATION -> DesktopItem().apply {
                intent = Intent(Intent.ACTION_MAIN)
                    .setComponent(ComponentName(layout._package!!, layout._class!!))
                    .addCategory(Intent.CATEGORY_LAUNCHER)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                    .toUri(0)
            }

            ItemType.APPWIDGET -> DesktopItem().apply {
                appWidgetProvider = ComponentName(layout._package!!, layout._class!!)
            }

            ItemType.FOLDER -> DesktopFolder().apply {
                title = layout.title
                for (app in layout.application!!) addChild(app.toDesktopItem(layout.screenPriority))
            }

            ItemType.SHORTCUT -> DesktopItem().apply {
                title = layout.title
                intent = layout.intent
                setShortcut(true)
                setIconPackage(layout._package)
                setIconResource(layout.iconPath)
            }

            else -> {
                // An unknown type still produces an empty item with the shared geometry, but
                // applyNewDesktop calls this only for the four types above.
                Logger.logError(TAG, "Unknown DesktopItem")
                DesktopItem()
            }
        }
        out.container = layout.container!!
        out.cellX = layout.cellX
        out.cellY = layout.cellY
        out.itemType = layout.itemType
        out.spanX = layout.spanX!!
        out.spanY = layout.spanY!!
        out.screenPriority = layout.screenPriority
        return out
    }

    /**
     * Folder children become 1x1 launcher intents on the folder's screen. Their cell strings are
     * parsed with toInt, which throws on text that is not numeric.
     */
    private fun Application_.toDesktopItem(screenPriority: Int): DesktopItem {
        val `in` = this
        val out = DesktopItem()
        out.cellX = `in`.cellX.toInt()
        out.cellY = `in`.cellY.toInt()
        out.itemType = ItemType.APPLICATION
        out.spanX = 1
        out.spanY = 1
        out.intent = Intent(Intent.ACTION_MAIN)
            .setComponent(ComponentName(`in`.applicationpackage, `in`.applicationclass))
            .addCategory(Intent.CATEGORY_LAUNCHER)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            .toUri(0)
        out.screenPriority = screenPriority
        return out
    }

    companion object {
        private const val TAG = "InstallLayout"
    }
}
