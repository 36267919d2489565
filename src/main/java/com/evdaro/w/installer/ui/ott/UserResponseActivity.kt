/*
 * Shows a wizard step that lists suggested applications, sorts them and lets the user record a
 * choice for each. The activity and its ListAdapter share one ArrayList. loadSuggestions adds to
 * that list and then only tells the adapter to refresh. The footer button, or a matching list
 * callback, saves the responses and opens AppConfirmationActivity. When nothing loads, the screen
 * either skips ahead to confirmation or starts the download job and closes.
 */
package com.evdaro.w.installer.ui.ott

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdaro.internal.id.model.ItemType
import com.evdaro.w.installer.R
import com.evdaro.installer.config.AppConfig
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.w.installer.ui.viewadapter.ListAdapter
import io.reactivex.functions.Consumer

class UserResponseActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mmnt_app_suggestion)
        // The default is true when the extra is absent. With true, an empty result opens
        // AppConfirmationActivity in a fresh task instead of running the download job.
        removeListFilled = intent.getBooleanExtra("isToProcess", true)
        initViews()
    }

    private fun initViews() {
        super.init(getString(R.string.titleChooseApps), true)
        (findViewById<ImageView>(R.id.progress_s2)).setImageResource(R.drawable.ic_current_page)
        val txt_desc: TextView = findViewById(R.id.tv_desc1)
        txt_desc.text = this@UserResponseActivity.getText(R.string.title_list_user_choice)
        val btn_footer_Positive = findViewById<Button>(R.id.btn_footer_Positive)
        btn_footer_Positive.setOnClickListener { v -> this.handlePositiveClick(v.id) }
        val listAppSuggestion: RecyclerView = findViewById(R.id.listAppSuggestion)
        listAppSuggestion!!.layoutManager = LinearLayoutManager(listAppSuggestion.context)
        // The adapter keeps the same items reference, so loadSuggestions can fill the list later
        // and only needs to call notifyDataSetChanged.
        listAppSuggestion.adapter = ListAdapter(mGlideBuilder, items, AppConfig.WizardStep.USER_RESPONSE) { model, idx ->
            if (model.contentID == (-2).toLong() && idx == 1) {
                this@UserResponseActivity.handlePositiveClick(R.id.btn_footer_Positive)
            }
            // Code 406 from the adapter callback sends the tapped model to handleSnackBarClick.
            if (idx == 406) {
                handleSnackBarClick(model)
            }
        }
        listAppSuggestion.setHasFixedSize(true)
        loadSuggestions()
    }

    @SuppressLint("CheckResult")
    private fun handlePositiveClick(id: Int) {
        if (id == R.id.btn_footer_Positive) {
            // Responses are saved only when the list is not empty, but the confirmation screen
            // opens in either case.
            if (items!!.isNotEmpty()) {
                mOttHandler.saveItemResponses(items, ItemType.APPLICATION)
            }
            val intent = Intent(this@UserResponseActivity, AppConfirmationActivity::class.java)
            startActivity(intent)
        }
    }

    @SuppressLint("CheckResult")
    private fun loadSuggestions() {
        mOttHandler.getCategorizedViewModels()
                .map { appListSuggestionMap ->
                    if (appListSuggestionMap.isNotEmpty()) {
                        // This appends rather than replaces, so a second load would add duplicate
                        // entries; initViews starts the load once.
                        items.addAll(sortList(appListSuggestionMap))
                    }
                    // The activity's own list is emitted, so the subscriber's size check counts
                    // everything added so far, not just this batch.
                    items!!
                }
                .subscribe({ list ->
                    if (list.size > 0) {
                        val recyclerView = findViewById<RecyclerView>(R.id.listAppSuggestion)
                        recyclerView.adapter!!.notifyDataSetChanged()
                    } else if (removeListFilled) {
                        val intent = Intent(this@UserResponseActivity, AppConfirmationActivity::class.java)
                        // Clearing the task removes this activity and the earlier wizard steps
                        // from the back stack before finish runs.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        finish()
                    } else {
                        mAppController.runDownloadJob()
                        finish()
                    }
                }, ErrorHandler).also(compositeDisposable::add)
    }

    private val items = ArrayList<OTTViewModel>()

    /**
     * Serves as the error consumer for the subscription in loadSuggestions, so failures in the
     * stream are passed here.
     */
    private object ErrorHandler : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            logError(e)
        }

        fun logError(e: Throwable) {
            e.message
        }
    }

    private var removeListFilled: Boolean = false

    private fun sortList(models: List<OTTViewModel>): List<OTTViewModel> {
        // Sorts by installContentState ascending, then checked items first, because !isChecked
        // puts false before true, then by filename. For example, two items with equal state, b.apk
        // checked and a.apk unchecked, sort as b.apk then a.apk.
        val comparator: Comparator<OTTViewModel> = compareBy({ model -> model.installContentState }, { model -> !model.isChecked }, { model -> model.filename })
        return models.sortedWith(comparator)
    }

}
