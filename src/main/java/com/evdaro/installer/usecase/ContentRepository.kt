/*
 * Supplies Content lists from the local database to the installer flow. loadContents starts from
 * the last API call timestamp, applies the caller's transformer and runs the branding check. It
 * then emits either OTT content filtered against the stored OTT install map or every stored
 * content, dropping repeated ids. The remaining methods return DAO queries directly, two of them
 * with schedulers applied.
 */
package com.evdaro.installer.usecase

import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.database.ContentDao
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.api.Content
import com.evdaro.w.installer.reactive.NewThreadTransformer
import com.evdaro.w.installer.reactive.Transformer
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.Date
import javax.inject.Inject

class ContentRepository @Inject constructor(
    private val contentDao: ContentDao,
    private val preferences: Preferences,
    private val deviceBrandingStatus: DeviceBrandingChecker
) {

    private val now: Long by lazy { Date().time }

    /**
     * @return `Content` instances which can be processed
     */
    fun loadContents(transformer: Transformer<Long>): Flowable<Content> {
        return Single.just(preferences.lastApiCallMs)
                .compose(transformer)
                .filter {
                    deviceBrandingStatus.checkBranding()
                    true
                }
                .flatMapPublisher {
                    if (preferences.isOTTFlow) {
                            val contentSingle =
                            contentDao.getOttContent(AppConfig.statusCodes)
                        val ottInstallMap =
                            PackageUtils.deserializeIntegerMap(preferences.ottResponse)
                        contentSingle.flattenAsFlowable { data -> data }
                            .filter { content ->
                                if (ottInstallMap.containsKey(content._package) || content._package == "com.evdaro.w.installer" || content.installContentState == 200 || content.installContentState == 300) {
                                    true
                                } else false
                            }
                    } else contentDao.getContents().flattenAsFlowable { data -> data }
                }
                .distinct { it.id }
    }

    fun findContent(contentId: String): Content {
        return contentDao.getContentByPackage(contentId)
    }

    fun loadOttContents(): Single<List<Content>> {
        return contentDao.getOttContent(AppConfig.statusCodes)
                .compose(NewThreadTransformer())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun loadAllContents(): Single<List<Content>> {
        // No observeOn is applied here, so results arrive on whichever thread the upstream emits
        // on unless the caller adds one.
        return contentDao.getOttContentForProcessingUI()
                .compose(NewThreadTransformer())
                .subscribeOn(Schedulers.io())
    }
}
