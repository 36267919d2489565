package com.evdaro.w.installer.ui.viewadapter

import android.content.Context
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdaro.installer.config.AppConfig
import com.evdaro.installer.module.ImageLoader
import com.evdaro.w.installer.R
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.w.installer.security.KeyStor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app-suggestion list: each row shows its app with the header of its install state, the
 * suggested replacement keeps its default check, and the footer row's button reports code 1.
 */
@RunWith(RobolectricTestRunner::class)
class ListAdapterTest {

    @Test
    fun suggestionRowsShowTheirAppsAndTheFooterReportsItsAction() {
        val app = RuntimeEnvironment.getApplication()
        val suggested = OTTViewModel(11, "Music+", installContentState = 201, isChecked = false, isDefaultChecked = true)
        val items = listOf(
            OTTViewModel(10, "Music", installContentState = 301, isChecked = false, suggestedContent = suggested),
            OTTViewModel(-2)
        )
        val clicks = mutableListOf<Pair<Long, Int>>()
        val loader = ImageLoader(app, KeyStor(app, Preferences(app.getSharedPreferences("t", Context.MODE_PRIVATE))))
        val list = RecyclerView(app).apply {
            layoutManager = LinearLayoutManager(app)
            adapter = ListAdapter(loader, items, AppConfig.WizardStep.USER_RESPONSE) { m, code -> clicks += m.contentID to code }
            measure(1080, 5000); layout(0, 0, 1080, 5000)
        }
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Music", row.findViewById<TextView>(R.id.list_title).text.toString())
        assertEquals(app.getString(R.string.lblKeepApp), row.findViewById<TextView>(R.id.tv_header1).text.toString())
        assertFalse(row.findViewById<CheckBox>(R.id.cb_isChecked1).isChecked)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.rl_suggestedApp).visibility)
        assertEquals("Music+", row.findViewById<TextView>(R.id.list_title2).text.toString())
        assertTrue(row.findViewById<CheckBox>(R.id.cb_isChecked2).isChecked)

        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.button).performClick()
        assertEquals(listOf(-2L to 1), clicks)
    }
}
