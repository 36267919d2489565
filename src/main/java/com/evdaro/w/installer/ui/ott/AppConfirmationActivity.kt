/*
 * Shows the apps and content groups offered by mOttHandler in an expandable list, then lets the
 * user confirm and follows the install progress. subscribeToItems fills the shared mContentGroup
 * list and hands it to an ExpandableViewAdapter. The confirm click and each progress event then
 * change the state of those same items in place and redraw the list with notifyDataSetChanged. The
 * footer button serves two steps, told apart by its label. Confirm starts processing and switches
 * the screen to progress mode. Done is enabled only once every item is PROCESS_DONE, and it closes
 * the flow.
 */
package com.evdaro.w.installer.ui.ott

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdaro.w.installer.R
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.scheduling.ProgressReceiverEvent
import com.evdaro.w.installer.model.ui.ViewModelConstant
import com.evdaro.w.installer.ui.ExpandableMain
import com.evdaro.w.installer.ui.viewadapter.ExpandableViewAdapter

/**
 * Confirmation screen that shows the list of apps and their content to the customer.
 * **/
class AppConfirmationActivity : BaseActivity() {
    /**
     * Looked up on every access, so it can only be used after setContentView in onCreate.
     */
    private val rvConfirmationList: RecyclerView get() = findViewById(R.id.rvConfirmationList)

    /**
     * Set by the confirm click and not cleared in this class, so from then on onBackPressed
     * ignores the back key.
     */
    private var isProcessing: Boolean = false

    /**
     * The adapter is built on this same list object, so content state changes made here show up
     * after a notifyDataSetChanged.
     */
    private var mContentGroup :ArrayList<ExpandableMain> = ArrayList()

    /**
     * Sets up the confirmation screen.
     * **/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mmnt_app_suggestion_confirmation)
        initViews()
    }

    private fun initViews() {
        super.init(getString(R.string.titleConfirm), true)
        findViewById<TextView>(R.id.tv_desc1).text = getText(R.string.desc_Confirm_Choice)
        findViewById<ImageView>(R.id.progress_s3).setImageResource(R.drawable.ic_current_page)
        findViewById<Button>(R.id.btn_footer_Positive).text=getString(R.string.lblConfirm)
        findViewById<Button>(R.id.btn_footer_Positive).setOnClickListener{ v -> onFooterButtonClick(v) }

        //get handle to the Recycler view
        val rvConfirmationList = findViewById<RecyclerView>(R.id.rvConfirmationList)

        //set the layout manager
        val layoutManager = LinearLayoutManager(rvConfirmationList.context)
        rvConfirmationList.layoutManager = layoutManager;
        rvConfirmationList.setHasFixedSize(true)

        subscribeToItems()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The adapter is set only once content arrives, so before that as? gives null and no
        // expansion state is saved.
        val adapter = rvConfirmationList.adapter as? ExpandableViewAdapter
        adapter?.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)

        // As when saving, nothing is restored while the adapter is not yet set.
        val adapter = rvConfirmationList.adapter as? ExpandableViewAdapter
        adapter?.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Subscribe to the content groups and show them on the list.
     * **/
    private fun subscribeToItems() {

        // Each emitted batch is appended to mContentGroup, and the list itself is passed on. A
        // non-empty list gets an adapter with all groups expanded, while an empty one ends the
        // flow with finishOttFlow(true) and closes the screen.
        mOttHandler.getExpandableContent().map{ x ->
            mContentGroup.addAll(x);mContentGroup }
                .subscribe({ it ->

                            if (it.size > 0) {
                                rvConfirmationList.adapter = ExpandableViewAdapter(mContentGroup,mGlideBuilder);
                                expandAllGroups()

                            } else {
                                mOttHandler.finishOttFlow(true)
                                finish()
                            }

                        }, ErrorConsumer.instance).also(compositeDisposable::add)

    }

    /**
     * Opens every group the adapter reports as collapsed, from the last index down to the first.
     * Groups already open are skipped, because toggleGroup on them would close them.
     */
    private fun expandAllGroups() {
        val adapter = rvConfirmationList.adapter as ExpandableViewAdapter
        for (i in mContentGroup.size - 1 downTo 0) {
            if (!adapter.isGroupExpanded(i)) {
                adapter.toggleGroup(i)
            }
        }
    }

    /**
     * Handles triggering process on clicking positive button.
     * **/
    private fun onFooterButtonClick(view: View?) {

        if (view?.id == R.id.btn_footer_Positive) {

            // The label decides the step. While it reads Confirm, processing starts. After the
            // first click it reads Done, so a later click finishes the activity's task and the
            // flow.
            if (findViewById<Button>(R.id.btn_footer_Positive).text == getString(R.string.lblConfirm)) {

                mOttHandler.startProcessing(this, mContentGroup)
                findViewById<ImageView>(R.id.actionbar_back).visibility=View.GONE
                isProcessing = true
                expandAllGroups();
                // Items are set to IN_PROGRESS before the progress subscription, so each event
                // handled afterwards moves one item from IN_PROGRESS to PROCESS_DONE.
                putAllContentsInProgress()
                subscribeReceiverEvent(::progressReceiver)
                findViewById<View>(R.id.layoutHeaderPanel).visibility = View.GONE
                findViewById<View>(R.id.progress_bar).visibility = View.VISIBLE
                mOttHandler.setProcessStarted(true)
                findViewById<TextView>(R.id.actionBarTitle).text= getString(R.string.titleMakingChanges)
                findViewById<Button>(R.id.btn_footer_Positive).text=getText(R.string.lblDone)
                // Stays disabled until updateProgress finds every item done.
                findViewById<Button>(R.id.btn_footer_Positive).isEnabled=false
                findViewById<Button>(R.id.btn_footer_negative).visibility = View.GONE

            } else {

                finishAffinity()
                mOttHandler.finishOttFlow(true)
            }
        }
    }

    override fun onBackPressed() {
        if (!isProcessing) {
            super.onBackPressed()
        }
    }


    /**
     * Iterate through all the models and its content on the list and set them to initial ViewState-IN_PROGRESS.
     * **/
    fun putAllContentsInProgress() {
        for (model in mContentGroup) {
            model.items.map { x ->
                x.contentState = ViewModelConstant.ContentViewState.IN_PROGRESS
            }
        }
        rvConfirmationList.adapter!!.notifyDataSetChanged()
    }

    /**
     * Handles a received progress event and marks its content on the list.
     * **/
    private fun progressReceiver(receiverEvent: ProgressReceiverEvent) {
        Logger.logDebug(localClassName,"responseReceived "+receiverEvent.content.appName)
        markContentDone(receiverEvent.content.id)
    }

    /**
     * Mark status done alone for the received response and let other processes be in IN_PROGRESS State.
     * **/
    private fun markContentDone(contentId: Long) {
        // Only the first item whose contentID matches is marked, followed by a progress recount.
        // An id with no match only refreshes the list.
        mContentGroup.forEach { x ->
            x.items.forEach { y ->
                if(y.contentID==contentId){
                    y.contentState=ViewModelConstant.ContentViewState.PROCESS_DONE
                    rvConfirmationList.adapter!!.notifyDataSetChanged()
                    updateProgress(mContentGroup)
                    return
                }
            }
        }
        rvConfirmationList.adapter!!.notifyDataSetChanged()
    }

    /**
     * Iterate through the list. If Response State is done , increment the process count.
     * **/
    private fun updateProgress(contentGroups: ArrayList<ExpandableMain>) {
        // Counts every item across all groups. For example, groups of 3 and 2 items with 4 done
        // give max 5 and progress 4. When the fifth is marked, 5 equals 5, so the finished title
        // shows and Done is enabled. It is only called after a match, so totalCount is at least 1.
        var totalCount = 0
        var processCount = 0
        for (group in contentGroups) {
            group.items.forEach { x ->
                if(x.contentState == ViewModelConstant.ContentViewState.PROCESS_DONE){
                    processCount++
                }
                totalCount++
            }
        }
        findViewById<ProgressBar>(R.id.processProgressBar).max = totalCount
        findViewById<ProgressBar>(R.id.processProgressBar).progress=processCount
        if (totalCount == processCount) {
            findViewById<TextView>(R.id.progressTitle).text = getText(R.string.progress_finished_title)
            findViewById<Button>(R.id.btn_footer_Positive).isEnabled = true
        }
        Logger.logDebug(localClassName,"Progress updated TotalCount: "+totalCount+" ProcessCount: "+processCount)
    }

}
