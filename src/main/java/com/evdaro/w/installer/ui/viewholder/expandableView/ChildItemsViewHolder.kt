/*
 * Binds one child row of an expandable list to an OTTViewModel. The label comes from
 * PackageUtils.buildActionLabel, the icon is loaded through the given ImageLoader, and the content
 * state decides whether a done check or a progress bar shows. setItemContent is the only entry
 * point and sets the text and both status views on each bind, so a recycled row does not keep the
 * previous item's label or status.
 */
package com.evdaro.w.installer.ui.viewholder.expandableView

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.evdaro.w.installer.R
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.w.installer.model.ui.ViewModelConstant
import com.evdaro.installer.module.ImageLoader
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

import de.hdodenhof.circleimageview.CircleImageView

class ChildItemsViewHolder(itemView: View) : ChildViewHolder(itemView) {
    private val title: TextView = itemView.findViewById(R.id.list_title)
    private val icon: CircleImageView = itemView.findViewById(R.id.iv_icon)
    private val processDoneCheck: ImageView = itemView.findViewById(R.id.iv_processDoneChecked)
    private val contentProgress: ProgressBar = itemView.findViewById(R.id.pb_contentProgress)
    fun setItemContent(childItem: OTTViewModel, title:String, loader: ImageLoader) {
        this.title.text = PackageUtils.buildActionLabel(childItem, title, itemView)
        loadIcon(icon, childItem, loader)
        updateStatusVisibility(childItem)
    }

    private fun loadIcon(view:CircleImageView, model: OTTViewModel, loader: ImageLoader){
        loader.loadImage(model.iconUrl, view)
    }

    /**
     * IN_PROGRESS shows only the progress bar and PROCESS_DONE shows only the check. Any other
     * state hides both, with the bar left INVISIBLE rather than GONE so it keeps its layout space.
     */
    private fun updateStatusVisibility(model: OTTViewModel){
        val viewVisibility: Int
        val progressVisibility: Int
        if(model.contentState == ViewModelConstant.ContentViewState.IN_PROGRESS) {
            viewVisibility= View.GONE
            progressVisibility= View.VISIBLE
        } else {
            viewVisibility = if(model.contentState == ViewModelConstant.ContentViewState.PROCESS_DONE) {
                View.VISIBLE
            } else {
                View.GONE
            }
            progressVisibility = View.INVISIBLE
        }
        processDoneCheck.visibility = viewVisibility
        contentProgress.visibility = progressVisibility
    }

}
