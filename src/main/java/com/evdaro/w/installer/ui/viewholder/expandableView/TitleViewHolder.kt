/*
 * Shows an expandable group's header and animates its arrow and divider. setGroupTitle sets the
 * end state directly when binding, while expand and collapse, invoked by the expandable list
 * library on a toggle, fade both views out or in over 300 ms. The fade-out hides the views when
 * its animation ends, and the fade-in clears that listener, so either path finishes in a
 * consistent state.
 */
package com.evdaro.w.installer.ui.viewholder.expandableView

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evdaro.w.installer.R
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

class TitleViewHolder(itemView: View): GroupViewHolder(itemView) {
    private val headerTitle: TextView = itemView.findViewById(R.id.header_title)
    private val arrow: ImageView = itemView.findViewById(R.id.img_arrow)
    private val divider: View = itemView.findViewById(R.id.divider)
    fun setGroupTitle(group: ExpandableGroup<*>?, isExpanded:Boolean = false) {
        // group must not be null; a null group throws NullPointerException here.
        headerTitle.text = group!!.title
        if(isExpanded){
            arrow.visibility = View.GONE
            divider.visibility = View.GONE
        } else {
            arrow.visibility = View.VISIBLE
            // Alpha is reset to 1 because an earlier fade-out may have left it at 0.
            arrow.alpha = 1f
            divider.visibility = View.VISIBLE
            divider.alpha = 1f
        }
    }

    override fun expand() {
        fadeOut()
    }

    override fun collapse() {
        fadeIn()
    }

    private fun fadeOut() {
        arrow
            .animate()
            .setDuration(300)
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    arrow.visibility = View.GONE
                }
            })

        divider
            .animate()
            .setDuration(300)
            .alpha(0f)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator?) {
                    divider.visibility = View.GONE
                }
            })
    }

    private fun fadeIn() {
        arrow.visibility = View.VISIBLE
        // setListener(null) drops the fade-out listener, so an interrupted fade-out cannot set the
        // view GONE after this fade-in has started.
        arrow
            .animate()
            .alpha(1f)
            .setDuration(300)
            .setListener(null)
        divider.visibility = View.VISIBLE
        divider
            .animate()
            .alpha(1f)
            .setDuration(300)
            .setListener(null)
    }
}
