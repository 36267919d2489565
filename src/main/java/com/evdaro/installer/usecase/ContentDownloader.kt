/*
 * Downloads a content item to its local file and checks its MD5 before emitting it. fetch chooses
 * one of three paths: skip the network when the file already has the expected length, download in
 * full, or resume with a byte range from the current length. The request passes through the
 * caller's transformer and the timeout and retry policy, and the body is appended to the file. A
 * verified item is emitted, and every error, including a checksum failure, ends the stream empty
 * after preference flags are updated and progress and report events are posted.
 */
package com.evdaro.installer.usecase

import android.content.Context
import com.evdaro.installer.api.DeviceApi
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.InstallProgress
import com.evdaro.w.installer.scheduling.ReportEvent
import com.evdaro.w.installer.security.KeyStor
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.BiPredicate
import okhttp3.ResponseBody
import okio.appendingSink
import okio.buffer
import retrofit2.Response
import java.io.File
import java.util.HashMap
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named

private const val DOWNLOAD_TAG = "DownloadContent"
private const val TIMEOUT_SECONDS = 5 * 60L
/**
 * The retry predicate lets an attempt repeat while its retry count is at most 5, so a request is
 * subscribed at most six times.
 */
private const val MAX_RETRIES = 5L
private const val INITIAL_OFFSET = 0L
private const val HEX_DIGITS = "0123456789abcdef"

class ContentDownloader @Inject constructor(
        @param:Named("CLIENT_LARGE") private val mtsApi: DeviceApi,
        private val eventBus: EventBus,
        private val preferences: Preferences,
        private val context: Context) {

    @Inject
    lateinit var keyStore: KeyStor

    /**
     * content.size and content.url are dereferenced with !! before the Rx chain is built, so a
     * null throws straight from fetch and is not swallowed by onErrorComplete.
     */
    fun fetch(content: Content, transformer: Transformer<Response<ResponseBody>>): Maybe<Content> {
        var contentFile = content.getFileLocation(context)
        Logger.logDebug(DOWNLOAD_TAG, "fetch(): ${content.url}, size: ${content.size}, offset: ${contentFile.length()}")

        if (contentFile.length() > 0) {
            Logger.logDebug(DOWNLOAD_TAG, "Content : ${content.id} size : ${contentFile.length()} present on device ${content.size?.minus(contentFile.length())}")
        }

        // A file longer than the expected size cannot be a valid partial download. For example,
        // with size 1000 and a 1200-byte file, the file is deleted and the length drops to 0, so a
        // full download follows.
        if (contentFile.length() > content.size!!) {
            Logger.logDebug(DOWNLOAD_TAG, "Content : ${content.id} is deleted")
            contentFile.delete()
            contentFile = content.getFileLocation(context)
        }

        // A file of exactly the expected length skips the network but still goes through checksum
        // verification below.
        val downloader: Single<Any> = if (contentFile.length() == content.size!!.toLong()) {
            Single.just(true)
        } else if (contentFile.length() == 0L) {
            applyDownloadPolicy(mtsApi.downloadFile(content.url!!, buildHeaders(null, content.id)), transformer)
                    .map { writeToFile(it, contentFile) }
        } else {
            // Resume a partial download from the current file length
            applyDownloadPolicy(mtsApi.downloadFile(content.url!!, buildHeaders("bytes=${contentFile.length()}-", content.id)), transformer)
                    .map { writeToFile(it, contentFile) }
        }

        // Zipping swaps the download result for the content itself so filter sees it;
        // verifyChecksum throws instead of returning false, so a mismatch reaches onErrorComplete.
        return downloader
                .zipWith(Single.just(content), BiFunction { _: Any, item: Content -> item })
                .filter { verifyChecksum(it) }
                .onErrorComplete { throwable ->
                    preferences.downloadCount--
                    preferences.isContentFailedToDownload = true
                    preferences.dataSpeedSlow=true
                    Logger.logError(DOWNLOAD_TAG, "Download failed for ${content.id}, error", throwable)
                    clearMcmUpdate(content)//Updating Preferences if MCM update fails
                    eventBus.postEvent(InstallProgress(content.id))
                    eventBus.postEvent(ReportEvent(content, throwable, type = Report.ReportType.CONTENT))
                    // Returning true for every throwable turns any failure into an empty
                    // completion.
                    true
                }
    }

    /**
     * retry resubscribes the chain from the transformed request, so each attempt gets its own
     * 300-second timeout.
     */
    private fun <T> applyDownloadPolicy(downloader: Single<T>, transformer: Transformer<T>): Single<T> =
            downloader.compose(transformer)
                    .timeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .retry(BiPredicate { retryCount: Int, error: Throwable ->
                        Logger.logDebug(DOWNLOAD_TAG, "Retry: #$retryCount ($error)")
                        retryCount <= MAX_RETRIES
                    })

    /**
     * The update flag is cleared only when one is pending and the failed content's package is this
     * app's own.
     */
    private fun clearMcmUpdate(content: Content) {
        if (preferences.updateAvailable == true && content._package.equals(context.packageName)) {
            Logger.logError(DOWNLOAD_TAG, "MCM Update Failed")
            preferences.updateAvailable = false
        }
    }


    /**
     * The body is appended, so a resumed download adds its bytes after the existing ones. A null
     * body writes nothing and leaves the length unchanged.
     */
    private fun writeToFile(response: Response<ResponseBody>, file: File) {
        Logger.logDebug(DOWNLOAD_TAG, "Downloading ${file.absolutePath}")
        val source = response.body()?.source()

        if (source != null) {
            source.use {
                file.appendingSink().buffer().use { sink -> sink.writeAll(source) }
            }
        }

        Logger.logDebug(DOWNLOAD_TAG, "File downloaded to ${file.absolutePath}")
    }

    /**
     * On a missing or mismatched checksum the file is deleted, so the next fetch starts from zero,
     * and MtsChecksumError is thrown.
     */
    private fun verifyChecksum(content: Content): Boolean {
        val file = content.getFileLocation(context)
        val value = content.checksum
        if (value == null) {
            Logger.logError(DOWNLOAD_TAG, "Missing checksum for the content $content")
            file.delete()
            throw MtsChecksumError()
        }

        val regex = value.lowercase()
        val checksumVerifier = ChecksumVerifier.Md5Verifier
        if (!checksumVerifier.verifyChecksum(file, regex)) {
            Logger.logError(DOWNLOAD_TAG, "Content: ${content.id} Checksum failed!")
            file.delete()
            throw MtsChecksumError()
        }
        return true
    }


    /**
     * Range is added only when non-empty; a 500-byte partial file gives "bytes=500-", asking for
     * byte 500 onward. A null id is sent as the text "null".
     */
    private fun buildHeaders(range: String?, id: Long?): HashMap<String, String> {
        return hashMapOf<String, String>().apply {
            if (!range.isNullOrEmpty()) {
                put("Range", range!!)
            }
            put("Authorization", "Basic ${keyStore.getBasicAuth()}")
            put("Accept", "application/json")
            put("x-content-id", "$id")
        }
    }
}
