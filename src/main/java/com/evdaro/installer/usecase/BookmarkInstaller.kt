package com.evdaro.installer.usecase

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import com.evdaro.installer.database.BookmarkDao
import com.evdaro.installer.database.BookmarkStatusDao
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.BookmarkError
import com.evdaro.w.installer.ChromeDisabled
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.db.Bookmark
import com.evdaro.w.installer.model.db.BookmarkStatus
import com.evdaro.w.installer.model.db.Report
import com.evdaro.w.installer.reactive.DefaultTransformer
import com.evdaro.w.installer.reactive.Transformer
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ReportEvent
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import javax.inject.Inject

/**
 * Pushes bookmarks from the local database into Chrome's bookmark provider. Each cycle works out
 * adds, updates and deletes, applies them one by one, and posts every outcome on the event bus.
 */
class BookmarkInstaller @Inject
internal constructor(private val bookmarkDao: BookmarkDao,
                     private val preferences: Preferences,
                     private val eventBus: EventBus,
                     private val context: Context,
                     private val bookmarkStatusDao: BookmarkStatusDao) {

  private val disposables = CompositeDisposable()
  private lateinit var mExistingDeviceBookmarks: HashSet<String>
  private val chromeBookmarksUri: Uri = Uri.parse("content://com.android.chrome.ChromeBrowserProvider/bookmarks")
  private val chromeBrowserBookmarksUri: Uri = Uri.parse("content://com.android.chrome.browser/bookmarks")
  private val partnerBookmarksUri: Uri = Uri.parse("content://com.android.partnerbookmarks/bookmarks")
  private val reportId = 1001L
  private val chromePackage = "com.android.chrome"
  private var oobiFlowExecuted = false

  fun install(transformer: Transformer<List<Bookmark>>) {
    // Read when install is called: the install job marks the OOBE flow executed as soon as this returns.
    oobiFlowExecuted = preferences.isOobiFlowExecuted
    // The Chrome check runs once, when install is called, because Single.just takes an already
    // computed value.
    Single.just(PackageUtils.isInstalledAndEnabled(context, chromePackage))
            .compose(DefaultTransformer<Boolean>())
            .subscribe({ available ->
              if (available) {
                try {
                  bookmarkDao.getBookmarks()
                          .compose(transformer)
                          .map {
                            // The partner URL set is read before the changes are computed, so it
                            // is filled before any bookmark reaches processBookmark's add check.
                            mExistingDeviceBookmarks = readExistingUrls()
                            computeChanges(it)
                          }
                          .flattenAsFlowable(BookmarkListPassThrough)
                          .flatMapCompletable { bookmark -> Completable.fromAction { processBookmark(bookmark) } }
                          .doOnError { logError(it) }
                          .doOnTerminate { disposables.clear() }
                          .subscribe(NoOpAction, Consumer<Throwable> { logError(it) }).let {
                            disposables.add(it)
                          }
                } catch (e: Exception) {
                  // This catches only exceptions thrown while building and subscribing. Later
                  // stream errors go to the error consumer.
                  logError(e)
                }
              } else {
                logError(ChromeDisabled("Chrome not available for Operation"))
              }
            }, { logError(it) })

  }

  private fun logError(e: Throwable) {
    Logger.logError(InstallBookmarkConstants.TAG, "Error in installing Bookmarks : " + e.message)
    // Errors posted here always carry the fixed reportId, not a bookmark contentId.
    eventBus.postEvent(ReportEvent(error = (e), type = Report.ReportType.BOOKMARK, id = reportId))
  }

  // Operation codes: 0 no change, 1 add, 2 update, 3 delete
  private fun computeChanges(list: List<Bookmark>): MutableList<Bookmark> {
    // If two statuses share a contentID, the last one read wins.
    val contentIdMap = HashMap<Int, BookmarkStatus>()
    val changes = mutableListOf<Bookmark>()
    for (bookmarkStatus in bookmarkStatusDao.getBookmarkStatuses()) {
      contentIdMap[bookmarkStatus.contentID] = bookmarkStatus
    }
    for (bookmark in list) {
      if (contentIdMap.containsKey(bookmark.contentId)) {
        val bookmarkStatus = contentIdMap[bookmark.contentId]
        // Only a strictly higher version counts as an update. Equal or lower versions are left out
        // of the change list entirely.
        if (bookmark.version > bookmarkStatus!!.version) {
          bookmark.operation = 2
          changes.add(bookmark)
        }
      } else {
        bookmark.operation = 1
        changes.add(bookmark)
      }
    }
    // Deletes are appended after all adds and updates, so they are processed last. A bookmark can
    // appear twice if it is also in the input list.
    val bookmarkList = bookmarkDao.getBookmarksByParent(preferences.latestUpdateCycleTimeStamp)
    for (bookmark in bookmarkList) {
      bookmark.operation = 3
      changes.add(bookmark)
    }
    Logger.logDebug(InstallBookmarkConstants.TAG, "Total Bookmark Changes this cycle: " + changes.size)
    return changes
  }

  private fun processBookmark(bookmark: Bookmark): Boolean {
    var reportResult: Boolean = false
    Logger.logInfo(InstallBookmarkConstants.TAG, "Inside Process Bookmark: $bookmark")
    // After branding completes, statuses are recorded without touching Chrome. Later cycles then
    // treat these bookmarks as current and never add them.
    if (this.preferences.isMCMBrandingCompleted) {
      saveStatus(bookmark)
      Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK Processing Skipped : " + bookmark.title)
      return true
    }
    when (bookmark.operation) {
      0 -> {
        reportResult = false
        Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_SKIP::NO CHANGE: " + bookmark.title)
      }
      1 -> {
        if (oobiFlowExecuted) {
          saveStatus(bookmark)
          Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK Processing Skipped : " + bookmark.title)
          return true
        }

        Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_ADD: " + bookmark.title)

        var result: Boolean

        // A bookmark already known by partner URL, or matched in Chrome by title or URL, is not
        // inserted and is reported as a failure with a message.
        if (this.mExistingDeviceBookmarks.contains(bookmark.url) || existsInChrome(bookmark)) {
          Logger.logDebug(InstallBookmarkConstants.TAG, "Bookmark with Title:" + bookmark.url + ".title is Already available in Chrome")
          result = false
          reportResult(result, bookmark.contentId, bookmark.operation, bookmark.version, "Bookmark Already Available in Chrome")
        } else {
          result = insertBookmark(bookmark)
          if (result) {
            Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_ADD_SUCCESSFUL for : " + bookmark.title)
          }
          reportResult = result
          reportResult(result, bookmark.contentId, bookmark.operation, bookmark.version)
        }
        // The status is saved whether or not the insert worked, so a failed add is retried only
        // when its version rises.
        this.saveStatus(bookmark)
        reportResult = result
      }

      2 -> {
        Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_UPDATE: " + bookmark.title)
        // The stored status supplies the old title and URL to match. The status is saved only if
        // at least one row changed.
        bookmarkStatusDao.getBookmarkStatus(bookmark.contentId)
                .subscribe({ bookmarkStatus ->
                  val isUpdated = updateBookmark(bookmarkStatus.title, bookmarkStatus.url, bookmark)
                  if (isUpdated) {
                    saveStatus(bookmark)
                    Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_UPDATE_SUCCESSFUL for : " + bookmark.title)
                  }
                  reportResult = isUpdated
                  reportResult(reportResult, bookmark.contentId, bookmark.operation, bookmark.version)
                }, {
                  Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_UPDATE_EXCEPTION for : " + bookmark.title)
                  Logger.logDebug(InstallBookmarkConstants.TAG, "Dude I am Going for Bookmark Addition")
                  // If the status lookup fails, the bookmark falls back to an add. The add path
                  // saves its status.
                  bookmark.operation = 1
                  processBookmark(bookmark)
                })
                .let {
                  disposables.add(it)
                }
      }

      3 -> {
        Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_DELETE: " + bookmark.title)
        deleteBookmark(bookmark.title, bookmark.url)
        val exists = readExistingUrls().contains(bookmark.url) && existsInChrome(bookmark)
        if (!exists) {
          bookmarkDao.countBookmarks(bookmark.contentId)
          bookmarkStatusDao.getBookmarkStatusCount(bookmark.contentId)
          Logger.logDebug(InstallBookmarkConstants.TAG, "BOOKMARK_DELETE_SUCCESSFUL for : " + bookmark.title)
          reportResult = true
        }
        reportResult(reportResult, bookmark.contentId, bookmark.operation, bookmark.version)
      }
    }
    return reportResult
  }

  /**
   * Insert Bookmark to Chrome Db
   *
   * @param bookmark : Bookmark to be added in the Bookmark Database

   * @return true if the insert returned a content URI
   */
  private fun insertBookmark(bookmark: Bookmark): Boolean {
    val contentValues = buildContentValues(bookmark)
    val resultUri = context.contentResolver.insert(
            chromeBookmarksUri, contentValues)
    Logger.logDebug(InstallBookmarkConstants.TAG, "addBookmark():: Add content URI:" + resultUri)
    // Success means only that the provider returned a URI for the new row.
    return resultUri != null
  }

  /**
   * Update a Bookmark in Chrome database
   *
   * @param oldTitle       old title of the Bookmark
   * @param oldUrl         old URL of the Bookmark
   * @param newBookmark Bookmark holding the new values
   *
   * @return true if at least one row was updated
   */
  private fun updateBookmark(oldTitle: String, oldUrl: String, newBookmark: Bookmark): Boolean {
    val values = buildContentValues(newBookmark)
    // Matching on title OR URL can rewrite several rows. For example, two bookmarks sharing the
    // old title both get the new values.
    val updatedRows = context.contentResolver.update(
            chromeBrowserBookmarksUri, values,
            (titleColumn + " = ?"
                    + " OR " + urlColumn + " = ?"), arrayOf(oldTitle, oldUrl))
    Logger.logDebug(InstallBookmarkConstants.TAG, "updateBookmark():: Row Count:" + updatedRows)
    return updatedRows > 0
  }

  /**
   * @param title : title of the Bookmark to be Deleted
   * @param url   : url of the Bookmark to be Deleted
   *
   * @return deleteReturn : true if delete operation is success
   */
  private fun deleteBookmark(title: String, url: String): Boolean {
    // Every row matching either the title or the URL is removed.
    val deleteReturn = context.contentResolver.delete(
            chromeBrowserBookmarksUri,
            (titleColumn + " = ?" + " OR " + urlColumn + " = ?"), arrayOf(title, url))
    Logger.logDebug(InstallBookmarkConstants.TAG, "deleteBookmark():: Row Count:" + deleteReturn)
    return deleteReturn > 0
  }

  /**
   * @param bookmark : Bookmark to check in Chrome
   *
   * @return exist : true is bookmark is available in Chrome Data Base
   */
  private fun existsInChrome(bookmark: Bookmark): Boolean {
    var exist = false
    // A null cursor leaves the result false.
    val cursor = context.contentResolver.query(chromeBrowserBookmarksUri, null, (titleColumn + " = ?" + " OR " + urlColumn + " = ?"), arrayOf(bookmark.title, bookmark.url), null)
    cursor?.use { c ->
      if (c.count > 0) {
        Logger.logDebug(InstallBookmarkConstants.TAG, "Bookmark with Title:  " + bookmark.title + " is Available in Chrome")
        exist = true
      }else{
        Logger.logDebug(InstallBookmarkConstants.TAG, "Bookmark with Title: " + bookmark.title + " is unavailable in Chrome")
      }
    }

    return exist
  }

  private fun readExistingUrls(): HashSet<String> {
    val urls = HashSet<String>()
    try {
      val projection = arrayOf(urlColumn)
      // Any failure, including a missing provider, is logged and leaves the set empty or only
      // partly filled.
      val cursor = context.contentResolver.query(partnerBookmarksUri, projection, null, null, null)
      cursor.use { c ->
        if (c != null && c.moveToFirst()) {
          val column = c.getColumnIndex(urlColumn)
          do {
            urls.add(c.getString(column))
            Logger.logDebug(InstallBookmarkConstants.TAG, "existed URL:" + c.getString(column))
          } while (c.moveToNext())
        }
        c!!.close()
      }
    } catch (e: Exception) {
      Logger.logError(InstallBookmarkConstants.TAG, "parseAndAddBookMarks() ", e)
    }

    return urls
  }

  // Both time columns get the current time, so an update also resets the created time. The type
  // and parent values are always the same fixed numbers.
  private fun buildContentValues(bookmark: Bookmark): ContentValues {
    val currentTime = System.currentTimeMillis()
    val values = ContentValues()
    values.put(titleColumn, bookmark.title)
    values.put(urlColumn, bookmark.url)
    values.put(typeColumn, 1)
    values.put(createdColumn, currentTime)
    values.put(dateColumn, currentTime)
    values.put(parentIdColumn, 3)
    return values
  }

  private fun saveStatus(bookmark: Bookmark) {
    // The title and URL stored here are what a later update uses to find the old Chrome row.
    val bookmarkStatus = BookmarkStatus(bookmark.contentId, bookmark.version, bookmark.title, bookmark.url)
    bookmarkStatusDao.saveBookmarkStatus(bookmarkStatus)
  }

  // These column names are shared by every query, update, delete and ContentValues built here.
  private var typeColumn = "bookmark"

  private var titleColumn = "title"

  private var urlColumn = "url"

  private var createdColumn = "created"

  private var parentIdColumn = "parentId"

  private var dateColumn = "date"

  /**
   * @param result  : Operation Result
   * @param id      : Report Id
   * @param opType  : Operation Type
   * @param version : Version
   */
  private fun reportResult(result: Boolean, id: Int, opType: Int, version: Int) {
    reportResult(result, id, opType, version, "")
  }

  /**
   * @param result  : Operation Result
   * @param id      : Report Id
   * @param opType  : Operation Type
   * @param version : Version
   * @param message : Failure Message
   */
  private fun reportResult(result: Boolean, id: Int, opType: Int,
                           version: Int, message: String) {

    // A success report carries the id and version with no error attached.
    if (result) {
      eventBus.postEvent(ReportEvent(
              type = Report.ReportType.BOOKMARK,
              id = id.toLong(),
              version = version.toLong()
      ))
    } else {
      var operation = ""

      when (opType) {
        1 -> operation = "BOOKMARK_ADD"
        3 ->
          operation = "BOOKMARK_DELETE"
        2 ->
          operation = "BOOKMARK_UPDATE"
      }

      // An explicit message always wins. Otherwise an opType other than 1, 2 or 3 leaves the
      // operation name empty in the message.
      val errorMessage = if (message.length > 0) message else ("Error while trying " + operation
              + " operation")
      eventBus.postEvent(ReportEvent(
              error = (BookmarkError(errorMessage)),
              type = Report.ReportType.BOOKMARK,
              id = id.toLong(),
              version = version.toLong()
      ))
    }

  }
}
