package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.db.Bookmark
import io.reactivex.functions.Function

/**
 * Identity function, so flattenAsFlowable emits the list's bookmarks one by one.
 */
object BookmarkListPassThrough : Function<List<Bookmark>, List<Bookmark>> {

  fun passThrough(list: List<Bookmark>): List<Bookmark> = list

  override fun apply(t: List<Bookmark>) = passThrough(t)
}
