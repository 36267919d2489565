/*
 * Shows the Calling Plus quick start fragment and finishes with RESULT_OK when the fragment
 * reports skip or done. Back presses go to the fragment first, and the activity handles them only
 * if the fragment declines.
 */
package com.evdaro.ms.smf.activities

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.FragmentActivity

import com.evdaro.ms.smf.R

/**
 * Hosts the Calling Plus quick start fragment.
 */
class CallingPlusQuickStartActivity : FragmentActivity(), CallingPlusQuickStartFragment.QuickStartListener {

  private lateinit var mFragment:CallingPlusQuickStartFragment

  override fun onCreate(savedInstanceState:Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_sprint_smf_content)
    // A new fragment is made on every onCreate, and replace removes any restored one from the
    // container.
    mFragment = CallingPlusQuickStartFragment()
    supportFragmentManager
        .beginTransaction()
        .replace(R.id.sprint_smf_main_content, mFragment)
        .commit()
  }

  override fun onBackPressed() {
    // True means the fragment consumed the press.
    if (mFragment.onBackPressed()) {
      return
    }
    super.onBackPressed()
  }

  override fun onSkipClicked() {
    setResult(Activity.RESULT_OK)
    finish()
  }

  override fun onDoneClicked() {
    setResult(Activity.RESULT_OK)
    finish()
  }
}
