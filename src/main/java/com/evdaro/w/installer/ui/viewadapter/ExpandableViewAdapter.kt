/*
 * Adapts a list of ExpandableGroup objects to a RecyclerView with collapsible sections. Each group
 * gets an inflated title row and each child gets an application row. Title rows receive their
 * group and its current expansion state. Child rows receive their OTTViewModel, the group title
 * and the shared ImageLoader.
 */
package com.evdaro.w.installer.ui.viewadapter

import android.view.LayoutInflater
import android.view.ViewGroup
import com.evdaro.w.installer.R
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.installer.module.ImageLoader
import com.evdaro.w.installer.ui.viewholder.expandableView.ChildItemsViewHolder
import com.evdaro.w.installer.ui.viewholder.expandableView.TitleViewHolder
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class ExpandableViewAdapter(group: List<ExpandableGroup<*>>,
                            val loader: ImageLoader)
    : ExpandableRecyclerViewAdapter<TitleViewHolder, ChildItemsViewHolder>(group) {

    override fun onCreateGroupViewHolder(parent: ViewGroup?, viewType: Int): TitleViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.expandable_group, parent, false)
        return TitleViewHolder(view)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup?, viewType: Int): ChildItemsViewHolder {
        val view = LayoutInflater.from(parent!!.context).inflate(R.layout.ott_app_list_item, parent, false)
        return ChildItemsViewHolder(view)
    }

    override fun onBindChildViewHolder(holder: ChildItemsViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?, childIndex: Int) {
        // Children are cast to OTTViewModel, so every group passed in must hold only that type or
        // binding throws ClassCastException.
        val model = group!!.items[childIndex] as OTTViewModel
        val title = group.title
        holder!!.setItemContent(model, title, loader)
    }

    override fun onBindGroupViewHolder(holder: TitleViewHolder?, flatPosition: Int, group: ExpandableGroup<*>?) {
        // Expansion state is looked up by flat position so the title holder can show whether its
        // group is open.
        holder!!.setGroupTitle(group, isGroupExpanded(flatPosition))
    }
}
