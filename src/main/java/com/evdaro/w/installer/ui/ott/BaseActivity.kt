/*
 * Base screen for the installer wizard. Dagger injects the shared collaborators that subclasses
 * use, and the class also sets up the custom action bar and footer, holds the progress-event
 * subscription, and slides an info card in and out. Call init only after setContentView, because
 * it looks up views by id. handleSnackBarClick fills the card and shows it through infoViewChanges
 * and animate. Tapping the overlay view hides the card again. Every subscription is tracked in
 * compositeDisposable, which onDestroy clears.
 */
package com.evdaro.w.installer.ui.ott

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.evdaro.w.installer.R
import com.evdaro.core.installer.scheduling.AppController
import com.evdaro.w.installer.logging.PackageUtils
import com.evdaro.installer.logging.Logger
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.installer.module.ImageLoader
import com.evdaro.w.installer.scheduling.EventBus
import com.evdaro.w.installer.scheduling.ProgressReceiverEvent
import com.evdaro.installer.usecase.OttContentUseCase
import com.evdaro.installer.usecase.PsiSocChecker
import dagger.android.support.DaggerAppCompatActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import kotlin.reflect.KFunction
import kotlin.system.exitProcess

open class BaseActivity : DaggerAppCompatActivity()  {

    @Inject
    lateinit var mPreferences: Preferences
    @Inject
    lateinit var mGlideBuilder: ImageLoader
    @Inject
    lateinit var mEventBus: EventBus
    @Inject
    lateinit var mOttHandler: OttContentUseCase

    @Inject
    lateinit var mAppController: AppController
    @Inject
    lateinit var mGetPsiSocList: PsiSocChecker

    /**
     * Receives every disposable made here. onDestroy clears it rather than disposing it, so the
     * container itself stays usable.
     */
    val compositeDisposable = CompositeDisposable()

    /**
     * A non-null value means subscribeReceiverEvent has subscribed and unSubscribeReceiverEvent has
     * not run since.
     */
    var eventBusObservable: Disposable? = null

    /**
     * The !! throws if the theme provides no support action bar. The back icon is shown only when
     * isBackButtonSupported is true, but its click listener is attached in every case.
     */
    fun init(screenTitle: String, isBackButtonSupported: Boolean) {

        PackageUtils.setupActionBar(supportActionBar!!, resources.getColor(R.color.wizard_background, theme))
        findViewById<TextView>(R.id.actionBarTitle).text = screenTitle
        findViewById<ImageView>(R.id.actionbar_back).visibility = if (isBackButtonSupported) View.VISIBLE else View.GONE

        findViewById<ImageView>(R.id.actionbar_back).setOnClickListener {
            onBackPressed()
        }

        // The negative footer button closes every activity in the task and then ends the whole
        // process with status 0, so no code after exitProcess runs.
        findViewById<Button>(R.id.btn_footer_negative).setOnClickListener {
            finishAffinity()
            exitProcess(0)
        }

        // A layout may lack view_trans. findViewById then returns null and no listener is set.
        // When present, a tap on this overlay slides the info card out.
        findViewById<View>(R.id.view_trans)?.setOnClickListener {
            infoViewChanges(false)
        }

    }

    /**
     * Treats the system home/up item the same as the custom back icon.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    /**
     * Registers once until unSubscribeReceiverEvent; calls in between just log and keep the first
     * handler. Events are delivered on the main thread, from the transition screens' stream, which
     * a job's release does not clear.
     */
    fun subscribeReceiverEvent(handler: KFunction<Unit>) {
        // The handler is cast to a function that takes one ProgressReceiverEvent, so the function
        // passed in must have exactly that shape.
        if (eventBusObservable == null) {
            val disposable = mEventBus.observeOttEvents(ProgressReceiverEvent::class.java)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(handler as (ProgressReceiverEvent) -> Unit)
            // The disposable is kept in two places: eventBusObservable marks the registration, and
            // compositeDisposable lets onDestroy release it.
            compositeDisposable.add(disposable)
            eventBusObservable = disposable
            Logger.logDebug("MCM", "Event is registered")
        } else {
            Logger.logDebug("MCM", "Error : Event is already registered")

        }
    }

    /**
     * Call only after subscribeReceiverEvent has registered, because the !! throws when nothing is
     * registered. Resetting to null lets a later call register again.
     */
    fun unSubscribeReceiverEvent() {
        eventBusObservable!!.dispose()
        eventBusObservable = null
    }

    override fun onDestroy() {
        super.onDestroy()

        disposeSubscriptions()
    }

    /**
     * Disposes the tracked subscription only if it is still live. clear() then disposes and
     * removes everything in the composite.
     */
    private fun disposeSubscriptions() {
        if (eventBusObservable?.isDisposed == false) {
            eventBusObservable?.dispose()
        }
        compositeDisposable.clear()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Each call adds another centred message view to parentLayout. The button is relabelled only
     * when one is passed.
     */
    fun handleNoList(parentLayout: RelativeLayout, btnNavigate: Button?) {
        val noContentTextView = TextView(this)
        noContentTextView.text = "Currently Noting to add/remove. Press Next to continue"
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        parentLayout.addView(noContentTextView, params)
        btnNavigate?.text = "Next"
    }

    fun handleSnackBarClick(model: OTTViewModel) {
        // The title falls back to the model's filename when descriptionTitle is null, empty or
        // blank. For example, a title of "  " shows the filename instead.
        findViewById<TextView>(R.id.infoViewTitle).text = model.descriptionTitle.isNullOrBlank().let {res->
            if (res) model.filename else model.descriptionTitle }
        findViewById<TextView>(R.id.infoView).text =model.description
        infoViewChanges(true)
    }

    fun infoViewChanges(isVisible: Boolean) {
        if (isVisible){
            animate(findViewById<CardView>(R.id.info_body), View.VISIBLE)
        }else{
            animate(findViewById<CardView>(R.id.info_body), View.GONE)
        }
    }


    /**
     * The slide distance is (info_view_height + info_body_bottom_pad) * density. For example, 100
     * + 20 at density 2.0 gives 240. Any visibility value other than GONE or VISIBLE does nothing.
     */
    fun animate(view: View, visibility: Int) {
        val duration = resources.getInteger(R.integer.delay_duration)
        val height: Float =
            resources.getDimension(R.dimen.info_view_height) + resources.getDimension(R.dimen.info_body_bottom_pad)
        val pixelsInDp: Float =
            resources.displayMetrics.density * height

        when (visibility) {
            View.GONE -> {

                // When hiding, the footer reappears and the overlay goes at once. The card and its
                // container become GONE only after the slide down ends.
                findViewById<View>(R.id.layoutFooterButtonPanelMan).visibility = View.VISIBLE

                findViewById<View>(R.id.view_trans).visibility = visibility

                view.animate()
                        .translationY(pixelsInDp)
                        .setDuration(duration.toLong())
                        .setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                view.visibility = visibility
                                findViewById<View>(R.id.info_layout).visibility = visibility
                            }
                        })

            }
            View.VISIBLE -> {

                // The container must be visible before the card animates inside it.
                findViewById<View>(R.id.info_layout).visibility = visibility

                // Slide the card out of view first, then animate it back into place
                view.animate()
                    .translationY(pixelsInDp)
                    .setDuration(duration.toLong())
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            view.visibility = View.VISIBLE
                            // Once the card reaches the offset, it becomes visible and slides back
                            // to 0. setListener replaces the earlier listener on this animator.
                            view.animate().setDuration(duration.toLong()).translationY(0f)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        // The footer is hidden and the overlay enabled only after
                                        // the slide-in finishes, so the overlay's close tap is not
                                        // available mid-animation.
                                        findViewById<View>(R.id.layoutFooterButtonPanelMan).visibility = View.GONE
                                        findViewById<View>(R.id.view_trans).visibility = visibility
                                    }
                                })
                        }
                    })
            }

        }
    }


}
