/*
 * Application-wide publish/subscribe hub built on two separate RxJava PublishSubjects, one for
 * general events and one for OTT events. Posting pushes an event only to current subscribers, and
 * nothing is replayed to later ones. Observers choose events by class through ofType. Clearing
 * swaps in a new subject, so existing observers stop getting events and must call observe again.
 */
package com.evdaro.w.installer.scheduling

import android.app.job.JobInfo
import android.app.job.JobScheduler
import com.evdaro.installer.di.ApplicationScope
import com.evdaro.installer.logging.Logger
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

@ApplicationScope
class EventBus @Inject constructor(
        var jobScheduler: JobScheduler
) {

    private var eventSubject: PublishSubject<Any>? = PublishSubject.create()
    private var ottEventSubject: PublishSubject<Any>? = PublishSubject.create()

    fun postEvent(event: Any) {
        if (event !is DownloadProgress) {
            Logger.logDebug("RoomDatabase", "Event :" + event)
            Logger.logDebug("RoomDatabase", "Event : Thread : " + Thread.currentThread().name)
            // Debug logging: lists the service class of each pending scheduled job for every event
            // that is not a download progress event.
            for(jobInfo : JobInfo in jobScheduler.allPendingJobs){
                Logger.logDebug("RoomDatabase", "Event : List "+jobInfo.service.className)
            }

        }
        eventSubject!!.onNext(event)
    }

    fun postOttEvent(event: Any) {
        if (event !is DownloadProgress) {
            Logger.logDebug("RoomDatabase", "Ott Event :" + event)
        }
        ottEventSubject!!.onNext(event)
    }

    fun <T> observeEvents(eventType: Class<T>): Observable<T> {
        return eventSubject!!.ofType(eventType)
    }

    fun <T> observeOttEvents(eventType: Class<T>): Observable<T> {
        return ottEventSubject!!.ofType(eventType)
    }

    fun clearEvents() {
        Logger.logDebug("RoomDatabase", "Events are cleared")
        // Old subscriptions stay attached to the discarded subject and receive no further events.
        eventSubject = PublishSubject.create()
    }
    fun clearOttEvents() {
        Logger.logDebug("RoomDatabase", "Events are cleared")
        ottEventSubject = PublishSubject.create()
    }
}
