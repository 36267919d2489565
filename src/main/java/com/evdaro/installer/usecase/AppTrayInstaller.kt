/*
 * Reads stored app tray items from the DAO and writes one launcher position row per item into a
 * content provider's PositionInfo table. installAll applies the caller's transformer to the DAO
 * stream, flattens the list, and inserts each item inside its own Completable. Before each insert,
 * rows matching the item's flattened component name are deleted, so repeated runs replace entries
 * instead of duplicating them. The subscription lives in a CompositeDisposable that is cleared
 * when the stream terminates.
 */
package com.evdaro.installer.usecase

import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.RemoteException
import com.evdaro.installer.database.AppTrayItemDao
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.AppTrayItem
import com.evdaro.w.installer.reactive.Transformer
import io.reactivex.Completable
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject

class AppTrayInstaller @Inject constructor(
        private val appTrayDao: AppTrayItemDao,
        private val preferences: Preferences,
        private val context: Context
) {

    /**
     * Holds the installAll subscription so it can be released once the stream completes or fails.
     */
    private val disposables = CompositeDisposable()

    private val providerAuthority: String = "com.sec.android.launcher.provider.PostPosition"

    fun installAll(transformer: Transformer<List<AppTrayItem>>) {
        try {
            // Installation runs when the OOBI flow has not yet executed, or whenever the OTT flow
            // flag is set; for example, executed OOBI without OTT skips everything.
            if (!preferences.isOobiFlowExecuted || preferences.isOTTFlow) {
                // Each item becomes a Completable whose provider calls run when it is subscribed,
                // on whatever thread the transformer selects.
                appTrayDao.appTrayItems
                        .compose(transformer)
                        .flattenAsFlowable(IdentityListFunction())
                        .flatMapCompletable { appTrayItem: AppTrayItem? -> Completable.fromAction { installAppTrayItem(appTrayItem!!) } }
                        .doOnError(InstallErrorLogger())
                        .doOnTerminate { disposables.clear() }
                        .subscribe(EmptyAction(), ThrowingErrorConsumer())
                        .apply { disposables.add(this) }
            }
        } catch (e: Exception) {
            // This only catches failures while building or subscribing to the chain; errors
            // emitted later go through the Rx error consumers instead.
            Logger.logError(AppTrayLogTags.TAG, "Error in installing appTrayItem : ${e.message}")
        }

    }

    private fun installAppTrayItem(appTrayItem: AppTrayItem) {
        Logger.logDebug(AppTrayLogTags.TAG, "installAppTrayItem: $appTrayItem")
        addItemToDb(appTrayItem)
    }

    /**
     * Property initializers run in declaration order, so providerAuthority must stay declared
     * above this line or the template would read null.
     */
    private val positionInfoUri: Uri = Uri.parse("content://${providerAuthority}/PositionInfo")

    private fun addItemToDb(appTrayItem: AppTrayItem) {
        // For example, package com.example.app with class com.example.app.Main flattens to
        // com.example.app/.Main, the value matched by the query and delete.
        val componentString: String = ComponentName(appTrayItem.packageName, appTrayItem.className).flattenToShortString()
        try {
            // Replace any existing launcher entry for this component
            if (isComponentExist(componentString)) {
                deleteComponent(componentString)
            }
            // A null client means no provider answers this authority, and the row is then skipped
            // without an error.
            val providerClient = context.contentResolver.acquireContentProviderClient(positionInfoUri)
            if (providerClient != null) {
                val addValues = ContentValues()
                // Id, page and type are fixed at 0, minLabel1 at 1, minLabel2 encodes the
                // preloaded-folder flag as 1 or 0, and maxLabel1 carries the title.
                addValues.put(AppTrayColumns().idColumn(), 0)
                addValues.put(AppTrayColumns().componentColumn(), componentString)
                addValues.put(AppTrayColumns().pageIdColumn(), 0)
                addValues.put(AppTrayColumns().typeColumn(), 0)
                addValues.put(AppTrayColumns().minLabel1Column(), 1)
                addValues.put(AppTrayColumns().minLabel2Column(), if(appTrayItem.isAppsPreloadedFolder) 1 else 0)
                addValues.put(AppTrayColumns().maxLabel1Column(), appTrayItem.title)
                addValues.put(AppTrayColumns().maxLabel2Column(), 0)
                providerClient.insert(positionInfoUri, addValues)
                providerClient.close()
                Logger.logDebug(AppTrayLogTags.TAG, "addAppsTrayItemToDb() componentString:" + componentString + " folderName:" + appTrayItem.isAppsPreloadedFolder)
            }
            providerClient?.close()

        } catch (e: RemoteException) {
            // Only RemoteException is caught here; other exceptions fail the item's Completable.
            Logger.logError(AppTrayLogTags.TAG, "addAppsTrayItemToDb", e)
        }
    }

    /**
     * Returns true when the query yields at least one row; any query failure returns false, so the
     * delete is skipped and the insert still runs.
     */
    private fun isComponentExist(componentName: String): Boolean {
        val contentResolver: ContentResolver = context.getContentResolver()
        var isExist = true
        val projection: Array<String> = arrayOf(AppTrayColumns().componentColumn())
        val mQuery: String? = AppTrayColumns().componentColumn() + "=?"
        val mArgs: Array<String> = arrayOf(componentName)
        val positionInfo: Cursor
        val hasFirstRow: Boolean
        try {
            positionInfo = contentResolver.query(positionInfoUri, projection, mQuery, mArgs, null)!!
            hasFirstRow = positionInfo.moveToFirst()
        } catch (ex: java.lang.Exception) {
            Logger.logError(AppTrayLogTags.TAG, "isComponentExist()", ex)
            return false
        }
        try {
            if (hasFirstRow) {
                positionInfo.close()
            } else {
                isExist = false
            }
            positionInfo.close()
        } catch (ex: java.lang.Exception) {
            Logger.logError(AppTrayLogTags.TAG, "isComponentExist()", ex)
        }
        return isExist
    }

    /**
     * Deletes every row whose component column matches, and logs how many rows were removed.
     */
    private fun deleteComponent(componentName: String) {
        val contentResolver: ContentResolver = context.getContentResolver()
        val delQuery: String = AppTrayColumns().componentColumn() + "=?"
        val mArgs: Array<String> = arrayOf(componentName)
        val rows: Int = contentResolver.delete(positionInfoUri, delQuery, mArgs)
        Logger.logDebug(AppTrayLogTags.TAG, "deleteComponent() count:$rows")
    }
}
