/*
 * Binds one row of an app-list wizard to an OTTViewModel, picking one of three layouts inside the
 * same inflated item: a description header when contentID is -1, a footer button when it is -2,
 * and an app card otherwise. The init block looks up each child view once and caches three button
 * labels and the main checkbox's original tint. App cards go from bind through bindScreenTitle,
 * which for USER_RESPONSE goes on to bindInstallState and, when a suggestion exists, to
 * bindSuggestion. User actions reach the caller through one listener lambda, whose Int is either a
 * row position or a fixed code.
 */
package com.evdaro.w.installer.ui.viewholder

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.module.ImageLoader
import com.evdaro.w.installer.R
import com.evdaro.w.installer.model.ui.OTTViewModel

import de.hdodenhof.circleimageview.CircleImageView

/**
 * The item layout is inflated without attaching it to parent, so the RecyclerView adds it itself;
 * each later bind reuses the views found in init.
 */
class ListItemViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
    RecyclerView.ViewHolder(inflater.inflate(R.layout.ott_app_list_item, parent, false)) {
    private var mainLayout: RelativeLayout? = null
    private var title: TextView? = null
    private var checkBox: CheckBox? = null
    private val icon: CircleImageView?
    private var infoIcon: ImageView? = null
    private var appLabelView: RelativeLayout? = null
    private var header: TextView? = null
    private var cardHeaderInfo: ImageView? = null
    private var appType: TextView? = null
    private var divider: LinearLayout? = null
    private var suggestedAppLayout: RelativeLayout? = null
    private val suggestedIcon: CircleImageView?
    private var suggestedTitle: TextView? = null
    private var suggestedCheckBox: CheckBox? = null
    private var repackageAppType: TextView? = null
    private var contentPlaceholder: View? = null
    private var footerButtonPanel: View? = null
    private var footerButton: Button? = null
    private var descriptionView: TextView? = null
    /**
     * Captured before any bind so that non-mandatory rows can get the original tint back after a
     * mandatory row grayed the box; the suggested checkbox is also given this main-box tint.
     */
    private var defaultCheckBoxTint: ColorStateList? = null

    /**
     * Resolved once per holder and used only as header text in bindInstallState, for
     * installContentState 200, 201 and 301.
     */
    private var keepLabel: String
    private var installLabel: String
    private var installingLabel: String

    init {
        mainLayout = itemView.findViewById(R.id.rl_mainLayout)
        title = itemView.findViewById(R.id.list_title)
        icon = itemView.findViewById(R.id.iv_icon)
        infoIcon = itemView.findViewById(R.id.iv_info)
        appLabelView = itemView.findViewById(R.id.appLableView)
        header = itemView.findViewById(R.id.tv_header1)
        cardHeaderInfo = itemView.findViewById(R.id.iv_cardHeaderInfo)
        checkBox = itemView.findViewById(R.id.cb_isChecked1)
        appType = itemView.findViewById(R.id.list_appType1)
        divider = itemView.findViewById(R.id.ll_divider)
        suggestedAppLayout = itemView.findViewById(R.id.rl_suggestedApp)
        suggestedIcon = itemView.findViewById(R.id.iv_icon2)
        suggestedTitle = itemView.findViewById<View>(R.id.list_title2) as TextView?
        suggestedCheckBox = itemView.findViewById<View>(R.id.cb_isChecked2) as CheckBox?
        repackageAppType = itemView.findViewById<TextView>(R.id.list_appTypeRepacement)
        contentPlaceholder = itemView.findViewById(R.id.content_placeholder)
        title = itemView.findViewById<View>(R.id.list_title) as TextView?
        descriptionView = itemView.findViewById<View>(R.id.tv_desc) as TextView?
        footerButtonPanel = itemView.findViewById<View>(R.id.layoutFooterButtonPanel)
        footerButton = itemView.findViewById(R.id.button)
        keepLabel = itemView.resources.getString(R.string.lblKeepApp)
        installLabel = itemView.resources.getString(R.string.lblInstallApp)
        installingLabel = itemView.resources.getString(R.string.lblInstallingApp)
        // Stays null when the layout has no cb_isChecked1, in which case restoring the tint clears
        // it.
        defaultCheckBoxTint = checkBox?.buttonTintList
    }

    /**
     * The row kind comes from model.contentID alone; position is only passed on to the check
     * listeners, and loader is only used for app cards. For example, contentID -2 with
     * MANDATORY_REMOVE shows the footer labelled Remove, while any other step keeps the layout's
     * own button text.
     */
    fun bind(
        model: OTTViewModel,
        screenType: AppConfig.WizardStep,
        position: Int,
        listener: (OTTViewModel, Int) -> Unit,
        loader: ImageLoader
    ) {
        if (model.contentID == -1L) {
            // Description header row
            val cardView =
                itemView.findViewById<View>(R.id.mainCardView) as CardView
            // Square corners and a zero top margin make the header card sit flush; the margin is
            // changed on the existing params object, so requestLayout is needed for it to take
            // effect.
            cardView.radius = 0f
            contentPlaceholder!!.visibility = View.VISIBLE
            mainLayout!!.visibility = View.GONE
            // Only MANDATORY_REMOVE and USER_RESPONSE set a description; other steps leave
            // whatever text the view already holds.
            if (screenType == AppConfig.WizardStep.MANDATORY_REMOVE) {
                descriptionView!!.text =
                    itemView.resources.getString(R.string.desc_remove_mandatory)
            } else if (screenType == AppConfig.WizardStep.USER_RESPONSE) {
                descriptionView!!.text = itemView.resources.getString(R.string.desc_suggestion)
            }
            val params = cardView.layoutParams as ViewGroup.MarginLayoutParams
            params.topMargin = 0
            cardView.requestLayout()
        } else if (model.contentID == -2L) {
            // Footer row with the action button
            mainLayout!!.visibility = View.GONE
            footerButtonPanel!!.visibility = View.VISIBLE
            // A click sends code 1 together with the footer's own model, not a row position.
            footerButton!!.setOnClickListener(ActionClickListener(listener, model))
            if (screenType == AppConfig.WizardStep.MANDATORY_REMOVE) {
                footerButton!!.text = "Remove"
            }
        } else {
            mainLayout!!.visibility = View.VISIBLE
            // The app-card branch shows mainLayout and hides the header and footer containers that
            // an earlier -1 or -2 row may have shown in this recycled holder.
            contentPlaceholder?.visibility = View.GONE
            footerButtonPanel?.visibility = View.GONE
            loadIcon(icon, model, loader)
            // Info listeners are wired only when a description exists; the info icons are made
            // visible on the same condition later on.
            if (model.description != null) {
                bindInfoClicks(model, listener)
            }
            if (checkBox != null) {
                // Detaching first keeps the assignment below from calling the old listener, which
                // still holds whichever model this holder showed before.
                checkBox!!.setOnCheckedChangeListener(null)
                checkBox!!.isChecked = model.isChecked
            }
            if (checkBox != null) {
                // Attached after the state is set, so a later user toggle writes to this model and
                // reports this position.
                checkBox!!.setOnCheckedChangeListener(MainCheckListener(model, listener, position))
            }
            // Runs last, so the per-step text and visibility override what was set above.
            bindScreenTitle(screenType, model, position, listener, loader)
        }
    }


    private fun bindInfoClicks(model: OTTViewModel, listener: (OTTViewModel, Int) -> Unit) {
        infoIcon!!.setOnClickListener(InfoClickListener(listener, model))
        cardHeaderInfo!!.setOnClickListener(CardInfoClickListener(listener, model))
    }

    /**
     * The listener's Int is a code, not a row index: 1 for the footer action, 3 for the row info
     * icon, 406 for the card header info icon. Check changes pass the row position instead.
     */
    private class ActionClickListener(
        private val listener: (OTTViewModel, Int) -> Unit,
        private val model: OTTViewModel
    ) :
        View.OnClickListener {
        override fun onClick(v: View) {
            listener(model, 1)
        }
    }

    private class MainCheckListener(
        private val model: OTTViewModel,
        private val listener: (OTTViewModel, Int) -> Unit,
        private val position: Int
    ) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // The model is updated before the listener runs, so the caller reads the new
            // isChecked.
            model.isChecked = isChecked
            listener(model, position)
        }
    }

    private class SuggestionCheckListener(
        private val model: OTTViewModel,
        private val listener: (OTTViewModel, Int) -> Unit,
        private val position: Int
    ) :
        CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // Writes to the suggested content but reports the parent model and the parent's
            // position, so the caller has to inspect suggestedContent to see what changed.
            model.suggestedContent!!.isChecked = isChecked
            listener(model, position)
        }
    }

    private class InfoClickListener(
        private val listener: (OTTViewModel, Int) -> Unit,
        private val model: OTTViewModel
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            listener.invoke(model, 3)
        }
    }

    private class CardInfoClickListener(
        private val listener: (OTTViewModel, Int) -> Unit,
        private val model: OTTViewModel
    ) : View.OnClickListener {
        override fun onClick(v: View) {
            listener.invoke(model, 406)
        }
    }

    /**
     * Hands the model's iconUrl to the ImageLoader; used for both the main and the suggested icon.
     */
    private fun loadIcon(icon: CircleImageView?, model: OTTViewModel, loader: ImageLoader) {
        loader.loadImage(model.iconUrl, icon)
    }

    private fun bindScreenTitle(
        screenType: AppConfig.WizardStep,
        model: OTTViewModel,
        position: Int,
        listener: (OTTViewModel, Int) -> Unit,
        loader: ImageLoader
    ) {
        // MANDATORY_REMOVE and CONFIRMATION_SCREEN hide the checkbox, USER_RESPONSE hands
        // everything to bindInstallState, and any other step only sets the title. filename must be
        // non-null on the !! paths or they throw.
        when (screenType) {
            AppConfig.WizardStep.MANDATORY_REMOVE -> {
                if (model.description != null && infoIcon != null) {
                    infoIcon!!.visibility = View.VISIBLE
                }
                title?.text = model.filename!!
                checkBox?.visibility = View.GONE
            }

            AppConfig.WizardStep.USER_RESPONSE -> bindInstallState(model, position, listener, loader)
            AppConfig.WizardStep.CONFIRMATION_SCREEN -> {
                // For example, installContentState 201 with filename Foo gives the title "Foo will
                // be installed."
                title?.text = getStatusLabel(model)
                checkBox?.visibility = View.GONE
            }

            else -> title?.text = model.filename!!
        }
    }

    private fun bindInstallState(
        model: OTTViewModel,
        position: Int,
        listener: (OTTViewModel, Int) -> Unit,
        loader: ImageLoader
    ) {
        appLabelView!!.visibility = View.VISIBLE
        if (null != title) {
            title!!.text = model.filename!!
        }
        // The box shows checked when either the user's choice or the default is set, for example
        // isChecked false with isDefaultChecked true.
        checkBox!!.isChecked = (model.isChecked || model.isDefaultChecked)
        checkBox!!.visibility = View.VISIBLE
        // Mandatory rows lock the box and tint it with the dark gray resource; other rows
        // re-enable it and restore the cached tint, since a recycled holder may still carry the
        // gray.
        if (model.isMandatory) {
            checkBox!!.isEnabled = false
            checkBox!!.buttonTintList =
                ColorStateList.valueOf(itemView.resources.getColor(R.color.tmo_gray_dark))
        } else {
            checkBox!!.isEnabled = true
            checkBox!!.buttonTintList = defaultCheckBoxTint
        }

        // Only these states change the card, and any other value leaves header, appType and
        // checkbox as they were. 401 and 402 both show appType and, when there is a description,
        // the header info icon, but only 401 also hides the checkbox.
        when (model.installContentState) {
            200 -> header!!.text = installingLabel
            201 -> header!!.text = installLabel
            301 -> header!!.text = keepLabel
            401 -> {
                appType!!.visibility = View.VISIBLE
                if (model.description != null) cardHeaderInfo!!.visibility =
                    View.VISIBLE
                checkBox!!.visibility = View.GONE
            }

            402 -> {
                appType!!.visibility = View.VISIBLE
                if (model.description != null) cardHeaderInfo!!.visibility =
                    View.VISIBLE
            }
        }

        // Without a suggestion the divider and the suggestion block are hidden, so a recycled
        // holder does not keep showing an earlier row's suggestion.
        if (model.isAppSuggestionAvailable) {
            bindSuggestion(model, position, listener, loader)
        } else {
            divider!!.visibility = View.GONE
            suggestedAppLayout!!.visibility = View.GONE
        }
    }

    private fun bindSuggestion(
        model: OTTViewModel,
        position: Int,
        listener: (OTTViewModel, Int) -> Unit,
        loader: ImageLoader
    ) {

        // Uses the same detach, set, reattach order as the main checkbox. suggestedContent must be
        // non-null from here on, and its checked state combines isChecked and isDefaultChecked.
        suggestedCheckBox?.setOnCheckedChangeListener(null)
        suggestedCheckBox?.isChecked =
            model.suggestedContent!!.isChecked || model.suggestedContent!!.isDefaultChecked
        // Mandatory suggestions use the light gray tint, not the dark one used for the main
        // checkbox.
        if (model.suggestedContent!!.isMandatory) {
            suggestedCheckBox?.isEnabled = false
            suggestedCheckBox?.buttonTintList = ColorStateList.valueOf(
                itemView.resources.getColor(
                    R.color.tmo_gray_light
                )
            )
        } else {
            suggestedCheckBox?.isEnabled = true
            suggestedCheckBox?.buttonTintList = defaultCheckBoxTint
        }

        suggestedCheckBox?.setOnCheckedChangeListener(SuggestionCheckListener(model, listener, position))
        divider!!.visibility = View.VISIBLE
        suggestedAppLayout!!.visibility = View.VISIBLE

        suggestedTitle!!.text = model.suggestedContent!!.filename
        loadIcon(suggestedIcon, model.suggestedContent!!, loader)
    }

    private fun getStatusLabel(item: OTTViewModel): String {
        // States 200 and 201 read as an install and 300 and 301 as a removal; any other state
        // yields just the filename, and a null filename becomes the text null both here and in the
        // concatenations.
        if (item.installContentState == 200 || item.installContentState == 201) {
            return item.filename + " will be installed."
        } else if (item.installContentState == 300 || item.installContentState == 301) {
            return item.filename + " will be removed."
        }
        return item.filename.toString()
    }

    fun slideUp(view: View) {
        // The view is made visible before animating so the slide is seen; it starts offset
        // downward by its current height and moves to its laid-out position.
        view.setVisibility(View.VISIBLE)
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            view.getHeight().toFloat(),  // fromYDelta
            0f
        ) // toYDelta
        animate.setDuration(500)
        // fillAfter keeps the final transform applied after the 500 ms animation ends.
        animate.setFillAfter(true)
        view.startAnimation(animate)
    }

    fun slideDown(view: View) {
        // Moves the view down by its own height and, with fillAfter, leaves it drawn there;
        // visibility is not changed, so the view stays VISIBLE and its layout bounds do not move.
        val animate = TranslateAnimation(
            0f,  // fromXDelta
            0f,  // toXDelta
            0f,  // fromYDelta
            view.getHeight().toFloat()
        ) // toYDelta
        animate.setDuration(500)
        animate.setFillAfter(true)
        view.startAnimation(animate)
    }


}
