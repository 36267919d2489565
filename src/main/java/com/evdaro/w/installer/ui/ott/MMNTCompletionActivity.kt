/*
 * Final wizard screen. Its done button makes the OTT content use case finish the flow with true
 * and then closes every activity in the task. It does not call init.
 */
package com.evdaro.w.installer.ui.ott

import android.os.Bundle
import android.view.View
import android.widget.Button
import com.evdaro.w.installer.R

class MMNTCompletionActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mmnt_completion)

        initListeners()
    }

    private fun initListeners() {
        findViewById<Button>(R.id.btnDoneCompletion).setOnClickListener {
            onDoneClicked(it)
        }
    }

    /**
     * Only the done button's id acts. A null view or any other id is ignored.
     */
    private fun onDoneClicked(view: View?) {
        when (view?.id) {
            R.id.btnDoneCompletion -> {
                mOttHandler.finishOttFlow(true)
                finishAffinity()
            }
        }
    }
}
