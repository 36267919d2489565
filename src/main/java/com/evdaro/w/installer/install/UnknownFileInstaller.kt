/*
 * Handles content of an unrecognized type by logging a warning, recording a completed Status row
 * and posting InstallStatusEvent(true) and InstallProgress for the content id, so the item counts
 * as done. The file itself is left untouched, and createIntent yields no Intent.
 */
package com.evdaro.w.installer.install

import android.content.Intent
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import java.io.File

class UnknownFileInstaller : Installer2() {

    override fun supportsMimeType(mimeType: MimeType): Boolean {
        return true
    }

    override fun installFile(rawFile: File, eventBus: EventBus, statusDao: StatusDao) {
        Logger.logWarning(TAG, "Skipping unknown file: ${rawFile.absolutePath}.")

        statusDao.insertAndGetRowId(Status(externalId = content.id, tag = content.filename!!, version = content.ver!!.toLong(), isCompleted = true))

        // send events for statuses
        eventBus.postEvent(InstallStatusEvent(true))
        eventBus.postEvent(InstallProgress(content.id))
    }

    override fun createIntent(): Intent? {
        return null
    }
}
