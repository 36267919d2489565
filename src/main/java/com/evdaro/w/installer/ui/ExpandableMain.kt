/*
 * Groups OTTViewModel items under one title as a single collapsible group for the expandable
 * RecyclerView library.
 */
package com.evdaro.w.installer.ui

import com.evdaro.w.installer.model.ui.OTTViewModel
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class ExpandableMain(title: String, items: List<OTTViewModel>) : ExpandableGroup<OTTViewModel>(title, items)
