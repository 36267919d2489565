/*
 * Runs a paged quick-start walkthrough in one reused layout: the same icon, title, summary and two
 * buttons are rewritten for each slide instead of swapping views. onCreate records once whether
 * the device supports Calling Plus, and that choice picks a five-slide or a four-slide sequence.
 * The page field is the cursor shared by onClick, onBackPressed and showPage: next pre-increments
 * it, back pre-decrements it, and showPage paints the matching slide. Going one past the last
 * slide, or tapping skip on an earlier slide, hands control to the host activity through
 * QuickStartListener.
 */
package com.evdaro.ms.smf.activities

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.evdaro.ms.smf.R
import com.evdaro.ms.smf.device.doesDeviceSupportCallingPlus

class CallingPlusQuickStartFragment : Fragment(), View.OnClickListener {
    /**
     * Set only in onCreate, so it stays fixed for the fragment's lifetime and picks which slide
     * table showPage uses.
     */
    private var callingPlusSupported = false
    /**
     * Zero-based index of the slide on screen. Valid slides run 0–4 with Calling Plus and 0–3
     * without, and one past the end triggers onDoneClicked.
     */
    private var page = 0
    /**
     * These views are bound in onCreateView. showPage must not run before then, or reading them
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var icon: ImageView
    private lateinit var title: TextView
    private lateinit var summary: TextView
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The check runs before any view exists, so the first showPage call in onCreateView
        // already knows which sequence to paint.
        callingPlusSupported = doesDeviceSupportCallingPlus(activity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_sprint_smf_qs_content, container, false)

        icon = view.findViewById(R.id.sprint_smf_qs_content_icon)
        title = view.findViewById(R.id.sprint_smf_qs_content_title)
        summary = view.findViewById(R.id.sprint_smf_qs_content_desc)
        skipButton = view.findViewById(R.id.sprint_smf_qs_content_skip)
        // Both buttons use this fragment as their listener, and onClick tells them apart by view
        // id.
        skipButton.setOnClickListener(this)

        nextButton = view.findViewById(R.id.sprint_smf_qs_primary_action)
        nextButton.setOnClickListener(this)
        // Paints slide 0 so the layout opens on the first slide.
        showPage(0)

        return view
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The cast throws ClassCastException if the host activity does not implement
            // QuickStartListener.
            R.id.sprint_smf_qs_content_skip ->
                (activity as QuickStartListener).onSkipClicked()

            // The pre-increment moves the cursor before painting. For example, on slide 4 of the
            // Calling Plus sequence, page becomes 5, and showPage reports completion instead of
            // painting.
            R.id.sprint_smf_qs_primary_action -> showPage(++page)
        }
    }

    /**
     * Returns true when it stepped back one slide, so the caller should consume the back press. On
     * slide 0 it changes nothing and returns false, leaving back handling to the caller.
     */
    internal fun onBackPressed(): Boolean {
        if (page > 0) {
            showPage(--page)
            return true
        }
        return false
    }

    /**
     * Converts density-independent pixels to pixels for the current screen and drops the fraction.
     * At density 2.0, 252 dp becomes 504 px; at 1.5, 215 dp gives 322.5, which becomes 322.
     */
    private fun dpToPx(dp: Int): Int =
            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), resources.displayMetrics).toInt()

    private fun showPage(pageToShow: Int) {
        // These casts require title and summary to sit directly in a RelativeLayout. The params
        // objects are edited in place and then reapplied in each branch.
        val titleParams = title.layoutParams as RelativeLayout.LayoutParams
        val textParams = summary.layoutParams as RelativeLayout.LayoutParams

        // If the device supports Calling Plus, show the Calling Plus slides
        // along with the WiFi Calling slides
        if (callingPlusSupported) {
            // Five slides, 0 to 4. Index 5 reports completion to the host, and larger indices
            // match no branch and leave the views as they were.
            when (pageToShow) {
                0 -> {
                    // Calling Plus intro
                    icon.setImageResource(R.drawable.ic_qs_calling_plus_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_cp_desc_logo)

                    title.setText(R.string.sprint_smf_cp_more_ways_title)
                    summary.setText(R.string.sprint_smf_cp_more_ways_summary)
                    // Each slide sets its own fixed title and summary widths in dp, converted for
                    // the current screen.
                    titleParams.width = dpToPx(252)
                    textParams.width = dpToPx(215)

                    // setLayoutParams asks the view to lay out again so the new widths take
                    // effect; changing the fields alone would not request a layout.
                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)

                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                1 -> {
                    icon.setImageResource(R.drawable.ic_qs_enjoy_browsing_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_cp_desc_browsing)

                    title.setText(R.string.sprint_smf_cp_browse_title)
                    summary.setText(R.string.sprint_smf_cp_browse_summary)
                    titleParams.width = dpToPx(252)
                    textParams.width = dpToPx(215)

                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)

                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                2 -> {
                    icon.setImageResource(R.drawable.ic_qs_stay_connected_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_cp_desc_stay_connected)

                    title.setText(R.string.sprint_smf_cp_stay_connected_title)
                    summary.setText(R.string.sprint_smf_cp_stay_connected_summary)
                    titleParams.width = dpToPx(210)
                    textParams.width = dpToPx(221)

                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)

                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                3 -> {
                    icon.setImageResource(R.drawable.ic_qs_intl_calls_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_wfc_desc_intl)

                    title.setText(R.string.sprint_smf_cp_intl_calls_title)
                    summary.setText(R.string.sprint_smf_cp_intl_calls_summary)
                    titleParams.width = dpToPx(270)
                    textParams.width = dpToPx(222)

                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)

                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                4 -> {
                    icon.setImageResource(R.drawable.ic_qs_start_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_wfc_desc_started)

                    title.setText(R.string.sprint_smf_cp_get_started_title)
                    summary.setText(R.string.sprint_smf_cp_get_started_summary)
                    titleParams.width = dpToPx(252)
                    textParams.width = dpToPx(225)
                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)
                    // The last slide relabels next as done and hides skip. INVISIBLE keeps the
                    // button's space, so the rest of the layout does not shift.
                    nextButton.setText(R.string.sprint_smf_done)
                    skipButton.visibility = View.INVISIBLE
                }

                // Reached by pressing done on slide 4. No views change here, and the host decides
                // what happens next.
                5 -> {
                    (activity as QuickStartListener).onDoneClicked()
                }
            }
        }

        // If the device does not support Calling Plus, hide the slides about
        // Calling Plus
        else {
            // Four slides, 0 to 3, with index 4 reporting completion. Slide 0 reuses the Calling
            // Plus title but pairs it with the WiFi summary and a different icon.
            when (page) {
                0 -> {
                    icon.setImageResource(R.drawable.ic_qs_more_ways_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_wfc_desc_smartphone)

                    title.setText(R.string.sprint_smf_cp_more_ways_title)
                    summary.setText(R.string.sprint_smf_wfc_more_ways_summary)
                    titleParams.width = dpToPx(252)
                    textParams.width = dpToPx(237)

                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)

                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                1 -> {
                    icon.setImageResource(R.drawable.ic_qs_wifi_calling_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_wfc_desc_wifi)

                    title.setText(R.string.sprint_smf_wfc_free_wifi_title)
                    summary.setText(R.string.sprint_smf_wfc_free_wifi_summary)
                    titleParams.width = dpToPx(252)
                    textParams.width = dpToPx(227)
                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)
                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                2 -> {
                    icon.setImageResource(R.drawable.ic_qs_intl_calls_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_wfc_desc_intl)

                    title.setText(R.string.sprint_smf_cp_intl_calls_title)
                    summary.setText(R.string.sprint_smf_cp_intl_calls_summary)
                    titleParams.width = dpToPx(273)
                    textParams.width = dpToPx(220)
                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)
                    nextButton.setText(R.string.sprint_smf_next)
                    skipButton.visibility = View.VISIBLE
                }

                3 -> {
                    icon.setImageResource(R.drawable.ic_qs_start_icon)
                    icon.contentDescription = getString(R.string.sprint_smf_wfc_desc_started)

                    title.setText(R.string.sprint_smf_cp_get_started_title)
                    summary.setText(R.string.sprint_smf_wfc_get_started_summary)
                    titleParams.width = dpToPx(180)
                    textParams.width = dpToPx(215)
                    title.setLayoutParams(titleParams)
                    summary.setLayoutParams(textParams)
                    // As in the other sequence, the final slide swaps next for done and hides skip
                    // without collapsing its space.
                    nextButton.setText(R.string.sprint_smf_done)
                    skipButton.visibility = View.INVISIBLE
                }

                // Reached by pressing done on slide 3, and it changes no views.
                4 -> {
                    (activity as QuickStartListener).onDoneClicked()
                }
            }
        }
    }

    /**
     * Must be implemented by the activity hosting this fragment, because onClick and showPage cast
     * the activity to it without checking.
     */
    interface QuickStartListener {
        fun onSkipClicked()
        fun onDoneClicked()
    }
}
