/*
 * Turns report events into Report rows and inserts them through ReportDao. storeReport drops
 * UNKNOWN events and maps the type to its OTT counterpart when the content is OTT data or an OTT
 * flow is running. It takes the code and message from the event's error, or from a success result,
 * and takes id and version from the content when there is one, else from the event. OTT content
 * reports are also posted to the event bus and recorded in transition history before the insert.
 * storeUninstallReport writes a code-201 CONTENT report and returns its row id.
 */
package com.evdaro.installer.usecase

import com.google.gson.JsonParseException
import com.evdaro.w.installer.ApkInstallError
import com.evdaro.w.installer.ApkUnInstallError
import com.evdaro.w.installer.BookmarkError
import com.evdaro.w.installer.IDToMCM
import com.evdaro.w.installer.KickError
import com.evdaro.w.installer.KickSuccess
import com.evdaro.w.installer.LayoutFolderEmptyError
import com.evdaro.w.installer.LayoutFolderSingleItemError
import com.evdaro.w.installer.LayoutInstallError
import com.evdaro.w.installer.LayoutItemPositionError
import com.evdaro.w.installer.LayoutItemSizeError
import com.evdaro.w.installer.LayoutItemValueError
import com.evdaro.w.installer.LayoutPackageMissingError
import com.evdaro.w.installer.RingtoneErrorUnknown
import com.evdaro.w.installer.WallpaperErrorUnknown
import com.evdaro.installer.database.ReportDao
import com.evdaro.installer.database.TransitionHistoryDao
import com.evdaro.w.installer.install.MtsMimeValidationFailed
import com.evdaro.installer.logging.Logger.Companion.logDebug
import com.evdaro.installer.logging.Logger.Companion.logInfo
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.DeletedAppTracker
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.model.db.Report.ReportType
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ProgressReceiverEvent
import com.evdaro.w.installer.scheduling.ReportEvent
import java.io.IOException
import java.net.UnknownHostException
import javax.inject.Inject
import retrofit2.HttpException

private const val StoreReportTag: String = "StoreReport"

class ReportStore @Inject constructor(
    private val reportDao: ReportDao,
    private val transitionHistoryDao: TransitionHistoryDao,
    val eventBus: EventBus,
    private val preferences: Preferences,
) {

    fun storeReport(event: ReportEvent) {
        logInfo("$StoreReportTag", "Adding the event $event")

        // UNKNOWN events are neither logged as reports nor inserted.
        if (event.type == ReportType.UNKNOWN) {
            return
        }

        val correctType = run {
            if (event.content?.isOttData == true || preferences.isOTTFlow) {
                event.type.toOttReportType()
            } else {
                event.type
            }
        }

        val mtsError = event.error?.resultFromError() ?: event.buildSuccessResult()
        // The event's own msg is always appended. With no error, no statusCode and msg "extra",
        // the code is 100 and the message is "Install Successfulextra".
        val report = Report(correctType, mtsError.code, event.timestamp, message = mtsError.message + event.msg)

        val content = event.content
        if (content != null) {
            report.externalId = content.id
            // When content is set its ver must be non-null; a null ver throws here, before
            // anything is posted or inserted.
            report.version = content.ver!!.toLong()
        } else {
            report.externalId = event.id
            report.version = event.version
        }
        // The package name is set only when the event carries one.
        event.packageName?.let { report.packageName = it }

        // OTT content reports also go to the screens' OTT stream and are recorded as a transition
        if (content != null && report.type == ReportType.OTT_CONTENT) {
            eventBus.postOttEvent(ProgressReceiverEvent(content))
            transitionHistoryDao.recordTransition(event.error == null, content.id, content._package)
        }

        logDebug("$StoreReportTag", report.toString())
        reportDao.insert(report)
    }

    /**
     * Defaults to code 100; FIRSTLAUNCH events get a launch message instead. When msg is non-blank
     * and statusCode is set, the base message is cleared so only msg remains after concatenation.
     * For example, statusCode 205 with msg "X" gives code 205 and message "X".
     */
    private fun ReportEvent.buildSuccessResult(): MtsError {
        var result = MtsError(100, "Install Successful")

        if (type == ReportType.FIRSTLAUNCH) {
            result = MtsError(100, "Application with package " + packageName + " is launched for first time")
        }
        if (msg.isNotBlank() && statusCode != null) {
            result.message = ""
        }
        statusCode?.let { result.code = it }
        return result
    }

    /**
     * The first matching branch wins, so the order matters. UnknownHostException is an IOException
     * and would get 320 if it were checked after IOException. Unmatched throwables fall back to
     * 180 with their toString text.
     */
    private fun Throwable.resultFromError(): MtsError {
        return when (this) {
            is HttpException -> {
                // The message is the raw HTTP error body, if the response has one.
                MtsError(170, response()?.errorBody()?.string())
            }
            is UnknownHostException -> MtsError(170, "DNS error")
            is IllegalArgumentException -> MtsError(170, "Invalid URL   $message")
            is JsonParseException -> MtsError(170, "Invalid JSON response from server")
            is MtsChecksumError -> MtsError(170, "Incorrect checksum")
            is MtsMimeValidationFailed -> MtsError(170, "Incorrect file type")
            is IOException -> MtsError(320, message)
            is WallpaperErrorUnknown -> MtsError(330, "Unknown Error with Installing Wallpaper")
            is RingtoneErrorUnknown -> MtsError(340, message)
            is LayoutInstallError -> MtsError(400, message)
            is ApkInstallError -> MtsError(180, message)
            is LayoutPackageMissingError -> MtsError(402, message)
            is LayoutFolderEmptyError -> MtsError(403, message)
            is LayoutFolderSingleItemError -> MtsError(404, message)
            is LayoutItemSizeError -> MtsError(405, message)
            is LayoutItemValueError -> MtsError(407, message)
            is LayoutItemPositionError -> MtsError(406, message)
            is KickError -> MtsError(357, message)
            is KickSuccess -> MtsError(100, message)
            is BookmarkError -> MtsError(350, message)
            is IDToMCM -> MtsError(100, message)
            is ApkUnInstallError -> MtsError(203, message)
            else -> MtsError(180, toString())
        }
    }

    /**
     * Only these four types have OTT counterparts; every other type, including ones that are
     * already OTT types, is returned unchanged.
     */
    private fun ReportType.toOttReportType(): ReportType {
        return when (this) {
            ReportType.CONTENT -> ReportType.OTT_CONTENT
            ReportType.BOOKMARK -> ReportType.OTT_BOOKMARK
            ReportType.KICK -> ReportType.OTT_KICK
            ReportType.LAYOUT -> ReportType.OTT_LAYOUT
            else -> this
        }
    }

    /**
     * Uninstalls are always stored as CONTENT with code 201, whatever type the content had.
     * Returns the row id of the inserted report.
     */
    fun storeUninstallReport(deletedStatus: DeletedAppTracker): Long {

        logInfo("$StoreReportTag", "Adding the event $deletedStatus")

        val mtsError = MtsError(201, "App Uninstalled by User")
        // The timestamp, content id and package name all come from the tracker, not from any
        // earlier report.
        val report = Report(ReportType.CONTENT, mtsError.code, deletedStatus.timeStamp, deletedStatus.contentId, deletedStatus.packageName, message = mtsError.message.toString())
        logDebug("$StoreReportTag", "Delete Report::$report")
        return reportDao.insertAndGetRowId(report)
    }
}
