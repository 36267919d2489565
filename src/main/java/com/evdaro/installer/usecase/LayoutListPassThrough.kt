package com.evdaro.installer.usecase

import com.evdaro.w.installer.model.db.Layout
import io.reactivex.functions.Function

/**
 * Identity function that returns the same list instance, used to flatten a layout list into items.
 */
object LayoutListPassThrough : Function<List<Layout>, List<Layout>> {

  fun passThrough(list: List<Layout>): List<Layout> = list

  override fun apply(t: List<Layout>) = passThrough(t)
}
