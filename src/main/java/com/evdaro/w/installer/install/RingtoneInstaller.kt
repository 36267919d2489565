/*
 * Installs downloaded audio as a ringtone through MediaStore and records the outcome. installFile
 * adds the media row, stores a completed Status row and posts a report. On any failure it deletes
 * the file and instead posts a report carrying a RingtoneErrorUnknown. Either way it then posts
 * InstallStatusEvent(true) and InstallProgress for the content id, so listeners move on whether or
 * not the install succeeded.
 */
package com.evdaro.w.installer.install

import android.content.ContentValues
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import com.evdaro.installer.database.StatusDao
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.RingtoneErrorUnknown
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Status
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.InstallStatusEvent
import com.evdaro.w.installer.scheduling.ReportEvent
import java.io.File

class RingtoneInstaller : Installer2() {
    var file: File? = null

    override fun supportsMimeType(mimeType: MimeType): Boolean {
        return true
    }

    public override fun installFile(rawFile: File, eventBus: EventBus, statusDao: StatusDao) {
        try {
            Logger.logInfo(TAG, "Installing Ringtone: ${rawFile.absolutePath}.")
            insertRingtone(rawFile)

            // content.filename and content.ver must be non-null, and ver must parse as a Long;
            // otherwise the exception takes the failure path below.
            statusDao.insertAndGetRowId(Status(externalId = content.id, tag = content.filename!!, version = content.ver!!.toLong(), isCompleted = true))

            // send events for statuses
            eventBus.postEvent(ReportEvent(content = content, type = Report.ReportType.CONTENT, msg = "-Ringtone"))
        } catch (e: Exception) {
            Logger.logError(TAG, "Installing Ringtone Failed: $content.", e, true)
            rawFile.delete()

            val error: Throwable = RingtoneErrorUnknown(e.message ?: e.toString())
            eventBus.postEvent(ReportEvent(content = content, type = Report.ReportType.CONTENT, error = error))
        }
        eventBus.postEvent(InstallStatusEvent(true))
        eventBus.postEvent(InstallProgress(content.id))
    }

    override fun createIntent(): Intent {
        TODO("not implemented")
    }

    fun insertRingtone(rawFile: File) {
        // MIME type is looked up from the path's extension; when no type is found, audio/mp3 is
        // used.
        val mimeType: String = MimeTypeMap.getFileExtensionFromUrl(rawFile.path)?.let { extension ->
            return@let MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(extension)
        } ?: "audio/mp3"

        val values: ContentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, rawFile.absolutePath)
            put(MediaStore.MediaColumns.TITLE, rawFile.nameWithoutExtension)
            put(MediaStore.MediaColumns.SIZE, rawFile.length())
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.Audio.Media.IS_RINGTONE, true)
            put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
            put(MediaStore.Audio.Media.IS_ALARM, false)
            put(MediaStore.Audio.Media.IS_MUSIC, false)
        }

        // Above Android 9 the row goes to external audio storage, and any row with the same title
        // is removed first. On 9 and below it goes to internal storage, and the old row is matched
        // by file path. In both cases a re-install replaces the old row rather than adding a
        // duplicate.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

            context.contentResolver.delete(uri, "title=?", arrayOf(rawFile.nameWithoutExtension))

            // A null URI from insert is turned into an exception so that installFile reports a
            // failure.
            val newInstalledRingtoneUri = context.contentResolver.insert(uri, values) ?: throw Exception("Install Ringtone Failed returned URI Null")

            val ringtoneType = RingtoneManager.TYPE_RINGTONE

            // The current default is read first and written back right after the new URI is set,
            // so the default ringtone ends as it was before.
            val oldDefaultUrl = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType)

            /*set ringtone*/
            RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, newInstalledRingtoneUri)

            RingtoneManager.setActualDefaultRingtoneUri(context, ringtoneType, oldDefaultUrl)

        } else {
            val uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI

            context.contentResolver.delete(uri, MediaStore.MediaColumns.DATA + "=?", arrayOf(rawFile.absolutePath))

            context.contentResolver.insert(uri, values) ?: throw Exception("Install Ringtone Failed returned URI Null")

        }
    }
}
