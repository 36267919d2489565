/*
 * Base type for installers of downloaded content: subclasses install a file and may supply an
 * Intent, and this class wraps both steps in Completables. install resolves the content's file
 * location and hands it to installFile, while installThen passes createIntent's result to the
 * given lambda.
 */
package com.evdaro.w.installer.install

import android.content.Context
import android.content.Intent
import com.evdaro.installer.database.StatusDao
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.scheduling.EventBus
import io.reactivex.Completable
import java.io.File

abstract class Installer2 {
    companion object {
        const val TAG = "InstallBase"

        /**
         * Fills the three lateinit properties right after the factory builds the installer; their
         * setters are private, so an instance made any other way throws on first access to them.
         */
        fun create(context: Context, content: Content, preferences: Preferences): Installer2 {
            val installer = InstallerFactory.create(content)
            installer.content = content
            installer.context = context
            installer.preferences = preferences
            return installer
        }
    }

    protected lateinit var context: Context
        private set

    protected lateinit var content: Content
        private set

    protected lateinit var preferences: Preferences
        private set

    abstract fun supportsMimeType(mimeType: MimeType): Boolean

    fun install(eventBus:EventBus, statusDao: StatusDao) : Completable {
        // Nothing runs until the Completable is subscribed, and any exception thrown by
        // installFile becomes the Completable's error.
        return Completable.fromAction {
            val file = content.getFileLocation(context)

            installFile(file,eventBus,statusDao)
        }
    }

    internal fun installThen(lambda: (intent: Intent?) -> Unit) : Completable {
        return Completable.fromAction {
            lambda.invoke(createIntent())
        }
    }

    internal abstract fun installFile(file: File, eventBus: EventBus, statusDao: StatusDao)

    abstract fun createIntent(): Intent?
}
