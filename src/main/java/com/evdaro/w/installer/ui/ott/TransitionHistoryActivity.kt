package com.evdaro.w.installer.ui.ott

import android.os.Bundle
import android.view.View
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdaro.w.installer.R
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.w.installer.ui.ExpandableMain
import com.evdaro.w.installer.ui.viewadapter.ExpandableViewAdapter
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class TransitionHistoryActivity : BaseActivity() {

    private var contentGroups = ArrayList<ExpandableMain>()
    private val report_desc by lazy { findViewById<TextView>(R.id.report_desc) }
    private val btn_footer_negative by lazy { findViewById<View>(R.id.btn_footer_negative) }
    private val btn_footer_Positive by lazy { findViewById<Button>(R.id.btn_footer_Positive) }
    private val rvItemList by lazy { findViewById<RecyclerView>(R.id.rvItemList) }
    private val rlConfirmLayout by lazy { findViewById<RelativeLayout>(R.id.rlConfirmLayout) }
    private val btnConfirm by lazy { findViewById<Button>(R.id.btnConfirm) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_transition_report)

        initViews()
    }

    private fun initViews() {
        val getdescion = PackageUtils.formatDateShort(System.currentTimeMillis())
        val fomattedDescription = getString(R.string.report_description, getdescion)
        report_desc.text = fomattedDescription

        btn_footer_negative.visibility = View.GONE
        btn_footer_Positive.text = getText(R.string.ok)

        btn_footer_Positive.setOnClickListener(::onPositiveClick)

        with(rvItemList) {
            layoutManager = LinearLayoutManager(context)
            setHasFixedSize(true)
            ViewCompat.setNestedScrollingEnabled(rvItemList, false)
        }

        loadHistory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This assumes loadHistory has already set an ExpandableViewAdapter.
        val adapter = rvItemList.adapter as ExpandableViewAdapter
        adapter.onSaveInstanceState(outState)

    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        val adapter = rvItemList.adapter as ExpandableViewAdapter
        adapter.onRestoreInstanceState(savedInstanceState)
    }

    private fun loadHistory() {

        mOttHandler.fetchTransitionHistory()
            .map {
                // Items are appended to contentGroups, the same list that is later handed to the
                // adapter.
                contentGroups.addAll(it)
                contentGroups
            }
            .subscribe({
                // The adapter is created only when there is history; an empty result shows the
                // no-list layout instead.
                if (it.size > 0) {
                    rvItemList.adapter = ExpandableViewAdapter(contentGroups, mGlideBuilder)
                    expandAllGroups()
                } else handleNoList(rlConfirmLayout, btnConfirm)
            }, { it.message })
    }

    private fun expandAllGroups() {
        val expandableViewAdapter = rvItemList.adapter as ExpandableViewAdapter
        // Groups are visited from last to first. Only collapsed groups are toggled, because
        // toggling an expanded group would close it.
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
