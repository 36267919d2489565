/*
 * Saves content lists from API packs and runs the selection queries that pick content to install
 * or process. Most queries join content to status on contentId = status.id and filter by status
 * code, OTT flag and installationCode. The code lists default to AppConfig values.
 */
package com.evdaro.installer.database

import androidx.room.Dao
import androidx.room.Query
import com.evdaro.installer.config.AppConfig
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.model.api.Pack
import io.reactivex.Single

@Dao
abstract class ContentDao : BaseDao<Content> {

    /**
     * Only the first pack is used. An empty pack list throws on get(0).
     */
    fun savePackContents(pack: List<Pack>, ottData: Boolean) {
        // Content without a priority gets the item count. For example, with five items, a missing
        // priority becomes "5".
        val priorities: Long = pack.get(0).content.size.toLong()
        pack.get(0).content.map { content ->

            if (content.priority == null) {
                content.priority = priorities.toString()
            }
            content.isOttData = ottData
            // Only non-OTT content has its state checked. Values outside 0..3, such as -1 or 4,
            // become 0.
            if (!ottData && (content.installContentState < 0 || content.installContentState > 3)) {
                content.installContentState = 0
            }
        }

        updateAll(pack.get(0).content)

    }

    /**
     * Content ids must be 1..398. Non-OTT content needs installationCode 1 or 101; OTT content
     * needs 1. The highest priority wins, compared as an integer, and only one row is returned.
     */
    @Query("SELECT * FROM content LEFT JOIN status ON content.contentId = status.id WHERE packageName = :packageName AND contentId < 399 and contentId > 0 and ((ottData = 0 and installationCode in(1, 101)) OR (ottData = 1 and installationCode = 1)) ORDER BY CAST(priority AS INTEGER) DESC LIMIT 1")
    abstract fun findContentByPackage(packageName: String): Single<Content>

    @Query("SELECT * FROM content WHERE packageName = :packageName LIMIT 1")
    abstract fun getContentByPackage(packageName: String): Content

    @Query("SELECT contentId FROM content WHERE packageName = :packageName LIMIT 1")
    abstract fun getContentId(packageName: String): Single<Long>

    /**
     * status.code IN fails for content without a status row, so those rows drop out despite the
     * LEFT JOIN.
     */
    @Query("SELECT * FROM content LEFT JOIN status ON content.contentId = status.id WHERE status.code IN (:codes) AND contentId < 399 and contentId > 0 and ((ottData = 0 and installationCode in(1, 101)) OR (ottData = 1 and installationCode = 1)) ORDER BY priority DESC")
    abstract fun getContents(codes: List<Int> = AppConfig.statusCodes): Single<List<Content>>

    /**
     * OTT content of type CONTENT with installationCode 1 or 2. The default package is excluded.
     * Lower installationCode comes first, then higher priority.
     */
    @Query("SELECT * FROM content LEFT JOIN status ON content.contentId = status.id WHERE status.code IN (:codes) AND status.type = 'CONTENT' AND contentId > 0 and ottData = 1 and installationCode in(1,2) and contentShell = 0 and packageName != :packageName ORDER BY installationCode, priority DESC")
    abstract fun getOttContent(codes: List<Int> = AppConfig.statusCodes, packageName: String = "com.evdaro.w.installer"): Single<List<Content>>

    /**
     * Same filter without the type and package checks, ordered by ascending priority.
     */
    @Query("SELECT * FROM content LEFT JOIN status ON content.contentId = status.id WHERE status.code IN (:codes) AND contentId > 0 and ottData = 1 and installationCode in(1,2) and contentShell = 0 ORDER BY installationCode, priority ASC")
    abstract fun getOttContentForProcessing(codes: List<Int> = AppConfig.statusCodes): Single<List<Content>>

    /**
     * Same as above, but INNER JOIN requires a matching status row outright.
     */
    @Query("SELECT * FROM content INNER JOIN status ON content.contentId = status.id WHERE status.code IN (:codes) AND contentId > 0 and ottData = 1 and installationCode in(1,2) and contentShell = 0 ORDER BY installationCode, priority ASC")
    abstract fun getOttContentForProcessingUI(codes: List<Int> = AppConfig.statusCodes): Single<List<Content>>

    /**
     * A row qualifies if its statusId matches or its code is in the list. ottData picks the flag,
     * and the call runs synchronously.
     */
    @Query("SELECT * FROM content INNER JOIN status ON content.contentId = status.id WHERE (status.statusId = :statusId OR status.code IN (:codes) ) AND contentId > 0 and ottData = (:ottData) and installationCode in(1,2) and contentShell = 0 ORDER BY installationCode, priority DESC")
    abstract fun getOttContentForKeepProcessingUI(codes: List<Int> = arrayListOf(402, 301), ottData: Boolean = false, statusId: Int = 400): List<Content>

    /**
     * Returns the ids of matching OTT content with installationCode 1, as strings.
     */
    @Query("SELECT contentId FROM content LEFT JOIN status ON content.contentId = status.id WHERE status.code IN (:codes) AND contentId > 0 and ottData = 1 and installationCode in(1)")
    abstract fun getOTTData(codes: List<Int> = AppConfig.installCodes): List<String>

    /**
     * Only OTT rows go, and only those whose id has a status with one of the codes.
     */
    @Query("DELETE FROM content WHERE ottData = 1 AND contentId IN (SELECT id FROM status WHERE status.code IN (:codes))")
    abstract fun deleteOTTData(codes: List<Int> = AppConfig.statusCodes)

}
