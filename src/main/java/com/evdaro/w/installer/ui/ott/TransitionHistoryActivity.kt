/*
 * Shows a transition history report dated today, loading groups from the OTT handler into an
 * expandable list that starts fully expanded. When no groups arrive or loading fails, handleNoList
 * takes over with the confirm layout and button. The adapter's expansion state is saved and
 * restored with the activity's instance state, and the OK button closes the screen.
 */
package com.evdaro.w.installer.ui.ott

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdaro.w.installer.R
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.ui.ExpandableMain
import com.evdaro.w.installer.ui.viewadapter.ExpandableViewAdapter
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TransitionHistoryActivity : BaseActivity() {
    private val btn_footer_negative: Button get() = findViewById(R.id.btn_footer_negative)
    private val btn_footer_Positive: Button get() = findViewById(R.id.btn_footer_Positive)
    private val rvItemList: RecyclerView get() = findViewById(R.id.rvItemList)
    private val report_desc: TextView get() = findViewById(R.id.report_desc)
    private val rlConfirmLayout: RelativeLayout get() = findViewById(R.id.rlConfirmLayout)
    private val btnConfirm: Button get() = findViewById(R.id.btnConfirm)

    private var contentGroups = ArrayList<ExpandableMain>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transition_report)

        initViews()
    }

    private fun initViews() {
        val formattedDate = PackageUtils.formatDateShort(System.currentTimeMillis())
        // The short date of the current time fills the placeholder in the report description
        // string.
        report_desc.text = getString(R.string.report_description, formattedDate)

        btn_footer_negative.visibility = View.GONE
        btn_footer_Positive.text = getText(R.string.ok)

        btn_footer_Positive.setOnClickListener(::onPositiveClick)

        with(rvItemList) {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            // Nested scrolling is disabled so the list does not dispatch nested scroll events to a
            // scrolling parent.
            ViewCompat.setNestedScrollingEnabled(rvItemList, false)
        }

        loadHistory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The adapter is only present once loadHistory has set an ExpandableViewAdapter.
        val adapter = rvItemList.adapter as? ExpandableViewAdapter
        adapter?.onSaveInstanceState(outState)

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore applies only if loadHistory has already set the adapter; otherwise the cast
        // yields null and the saved expansion state is not applied.
        val adapter = rvItemList.adapter as? ExpandableViewAdapter
        adapter?.onRestoreInstanceState(savedInstanceState)
    }

    private fun loadHistory() {

        mOttHandler.getTransitionHistoryGroups()
            .map {
                // Appends to contentGroups without clearing; the adapter is built over this same
                // list.
                contentGroups.addAll(it)
                contentGroups
            }
            .subscribe({
                if (it.size > 0) {
                    rvItemList.adapter = ExpandableViewAdapter(contentGroups, mGlideBuilder)
                    // Expanding follows adapter creation because expandAllGroups casts the current
                    // adapter without a null check.
                    expandAllGroups()
                } else handleNoList(rlConfirmLayout, btnConfirm)
            }, {
                Logger.logError("TransitionHistory", "${it.message}", it)
                handleNoList(rlConfirmLayout, btnConfirm)
            }).also(compositeDisposable::add)
    }

    private fun expandAllGroups() {
        val expandableViewAdapter = rvItemList.adapter as ExpandableViewAdapter
        // Works from the last group down: with three groups it checks 2, then 1, then 0, toggling
        // only those not yet expanded.
        for (i in contentGroups.indices.reversed()) {
            if (!expandableViewAdapter.isGroupExpanded(i)) expandableViewAdapter.toggleGroup(i)
        }
    }

    private fun onPositiveClick(view: View?) {
        when (view?.id) {
            R.id.btn_footer_Positive -> finish()

        }
    }
}
