/*
 * Shows the apps a user must remove in the installer wizard, first as a progress screen while
 * registration runs and then as a list of pending items. On creation it subscribes to registration
 * completion events and starts registration. A completion with flowCode 0 and success runs
 * mGetPsiSocList, and one with flowCode 2 logs the stored subscription map and switches the layout
 * to the list. Switching builds the RecyclerView adapter over removeAppsList before pending view
 * models are appended to that same list and announced with a data-set notification. The footer
 * button saves the list as application responses and moves on to UserResponseActivity.
 */
package com.evdaro.w.installer.ui.ott

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.evdaro.internal.id.model.ItemType
import com.evdaro.w.installer.R
import com.evdaro.installer.config.AppConfig.WizardStep
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.w.installer.ui.viewadapter.ListAdapter
import com.evdaro.w.installer.ui.viewiterface.IRegisterCompletion
import io.reactivex.android.schedulers.AndroidSchedulers
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

private const val TAG = "MandatoryRemoveAppsActivity"

class MandatoryRemoveAppsActivity : BaseActivity() {
    /**
     * Each view property calls findViewById on every access, so it returns a view only after
     * setContentView has run.
     */
    private val layoutHeaderPanel: View get() = findViewById(R.id.layoutHeaderPanel)
    private val rvRemoveApps: RecyclerView get() = findViewById(R.id.rvRemoveApps)
    private val btn_footer_Positive: Button get() = findViewById(R.id.btn_footer_Positive)
    private val actionBarTitle: TextView get() = findViewById(R.id.actionBarTitle)
    private val tv_desc1: TextView get() = findViewById(R.id.tv_desc1)
    private val rl_progress: View get() = findViewById(R.id.rl_progress)
    private val page_progress: View get() = findViewById(R.id.page_progress)
    private val rlRemove: View get() = findViewById(R.id.rlRemove)
    private val progress_s1: ImageView get() = findViewById(R.id.progress_s1)

    /**
     * Shared with the ListAdapter built in setupRecyclerView; loadRemoveList appends to it without
     * clearing, so the adapter shows whatever this list holds.
     */
    private var removeAppsList = ArrayList<OTTViewModel>()
    /**
     * Defaults to the action of the launch branch in updateViewsForAction; onCreate replaces it
     * with the intent's action.
     */
    var mAction = "com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mmnt_mandatory_remove_apps)

        initViews()

        intent.getSerializableExtra("response")

        if (intent != null) {
            mAction = intent.action!!
        }

        updateViewsForAction(mAction)
    }


    /**
     * Any action other than the two handled leaves the layout as inflated. The launch branch hides
     * the list, button and header behind the progress view, and the list branch reverses that and
     * loads data.
     */
    private fun updateViewsForAction(action: String?) {
        if (action != null) {
            when (action) {
                "com.evdaro.w.installer.action.LAUNCH_REMOVE_APPS" -> {
                    rl_progress.visibility = View.VISIBLE
                    layoutHeaderPanel.visibility = View.INVISIBLE
                    rvRemoveApps.visibility = View.GONE
                    btn_footer_Positive.visibility = View.GONE
                    page_progress.visibility = View.INVISIBLE
                    actionBarTitle.visibility = View.INVISIBLE
                }

                "ACTION_ACTIVITY_SHOWLIST" -> {
                    rlRemove.background = getDrawable(R.color.tmo_gray_light)
                    rl_progress.visibility = View.GONE
                    layoutHeaderPanel.visibility = View.VISIBLE
                    btn_footer_Positive.visibility = View.VISIBLE
                    page_progress.visibility = View.VISIBLE
                    actionBarTitle.visibility = View.VISIBLE

                    // The adapter must exist before loadRemoveList runs, because its result
                    // handler calls notifyDataSetChanged on it with a non-null assertion.
                    setupRecyclerView()
                    loadRemoveList()
                }
            }
        }
    }

    private fun initViews() {
        super.init(getString(R.string.titleRemoveApps), false)
        tv_desc1.text = getText(R.string.desc_remove_mandatory)
        progress_s1.visibility = View.VISIBLE
        progress_s1.setImageResource(R.drawable.ic_current_page)

        // The subscription is made before startRegistration, so a completion event published once
        // registration begins already has a subscriber; it is disposed through
        // compositeDisposable.
        mEventBus.observeOttEvents(IRegisterCompletion::class.java)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread()).subscribe {
                handleRegistrationCompletion(it)
            }.also(compositeDisposable::add)

        btn_footer_Positive.setOnClickListener(::onPositiveClick)

        mOttHandler.startRegistration()
    }

    private fun setupRecyclerView() {
        rvRemoveApps.visibility = View.VISIBLE
        with(rvRemoveApps) {
            layoutManager = LinearLayoutManager(context)
            adapter = ListAdapter(
                mGlideBuilder,
                removeAppsList,
                WizardStep.MANDATORY_REMOVE
            ) { model, viewType ->
                // view type 3 is the snack bar action
                if (viewType == 3) handleSnackBarClick(model)
            }
            setHasFixedSize(true)
        }
    }

    private fun onPositiveClick(view: View?) {
        when (view?.id) {
            R.id.btn_footer_Positive -> {
                // Responses are saved only for a non-empty list, but UserResponseActivity is
                // started in both cases and this activity is not finished here.
                if (removeAppsList.size > 0) {
                    removeApps()
                }
                startActivity(
                    Intent(this, UserResponseActivity::class.java).putExtra(
                        "isToProcess",
                        true
                    )
                )
            }
        }
    }

    private fun loadRemoveList() {
        mOttHandler.getPendingViewModels()
            .map {
                // Marks every pending model checked, so all of them are later saved as responses;
                // map is used here only for this side effect.
                it.map { ottViewModel -> ottViewModel.isChecked = true }
                removeAppsList.addAll(it)
                removeAppsList
            }
            .subscribe({
                // A non-empty list refreshes the adapter created in setupRecyclerView, which
                // already holds removeAppsList.
                if (it.size > 0) rvRemoveApps.adapter!!.notifyDataSetChanged()
                else {
                    // nothing to remove: continue in a fresh task
                    val intent = Intent(this, UserResponseActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                }
            }, { it.message }).also(compositeDisposable::add)
    }

    private fun removeApps() {
        // Hands the whole list, each item checked by loadRemoveList, to the handler as APPLICATION
        // responses.
        mOttHandler.saveItemResponses(removeAppsList, ItemType.APPLICATION)
    }

    private fun handleRegistrationCompletion(result: IRegisterCompletion) {
        Logger.logDebug(
            this.localClassName,
            "onAppRegisteredForOTT responseReceived $result"
        )

        // Codes other than 0 and 2 are ignored, and a code 0 result without successful
        // registration does nothing further.
        when (result.flowCode) {
            // registration finished
            0 -> {
                if (result.isregistrationSuccessful) {
                    mGetPsiSocList.execute()
                }
            }
            // activation finished: log the subscriptions and show the list
            2 -> {
                val subscribedMap = PackageUtils.deserializeBooleanMap(mPreferences.listPsiSocValues)
                // i numbers the log lines from 1; a stored map of two packages, one subscribed,
                // logs entries 1 and 2 with true and false.
                var i = 0
                for ((packageName, isSubscribed) in subscribedMap) {
                    i++
                    Logger.logDebug(TAG, "$i PackageName: $packageName isSubscribed: $isSubscribed")
                }
                updateViewsForAction("ACTION_ACTIVITY_SHOWLIST")
            }
        }
    }
}
