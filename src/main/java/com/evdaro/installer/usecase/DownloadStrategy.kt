package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.api.Grouped
import io.reactivex.Flowable
import io.reactivex.Maybe

const val GROUPS_SIMULTANEOUSLY = 1 // How many groups are processed at the same time

fun <T : Grouped> Flowable<T>.getStrategy(state: DownloadState, downloader: (T) -> Maybe<T>): Flowable<T> = when (state) {
    is ConcurrentState -> this.flatMapMaybe { downloader(it) }
    is PriorityState -> this.groupBy { it.priority }.concatMapEager { it.toList().toFlowable() }
            .flatMap({ list -> Flowable.fromIterable(list).flatMapMaybe { downloader(it) } }, GROUPS_SIMULTANEOUSLY)
    is SerialState -> this.flatMapMaybe({ downloader(it) }, false, GROUPS_SIMULTANEOUSLY)
}

// How getStrategy runs the downloads: all at once, one priority group at a time, or one by one.
sealed class DownloadState
object ConcurrentState : DownloadState()
object PriorityState : DownloadState()
object SerialState : DownloadState()
