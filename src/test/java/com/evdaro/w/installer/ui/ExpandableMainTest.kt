package com.evdaro.w.installer.ui

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evdaro.installer.module.ImageLoader
import com.evdaro.w.installer.R
import com.evdaro.w.installer.model.Preferences
import com.evdaro.w.installer.model.ui.OTTViewModel
import com.evdaro.w.installer.security.KeyStor
import com.evdaro.w.installer.ui.viewadapter.ExpandableViewAdapter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The grouped lists of the confirmation and history screens: groups expand to show their items
 * and a tap on a group row collapses it again.
 */
@RunWith(RobolectricTestRunner::class)
class ExpandableMainTest {

    @Test
    fun groupsExpandToTheirItemsAndCollapseOnTap() {
        val app = RuntimeEnvironment.getApplication()
        val install = app.getString(R.string.installLabel)
        val groups = arrayListOf(
            ExpandableMain(install, listOf(OTTViewModel(1, "Maps"), OTTViewModel(2, "Mail"))),
            ExpandableMain(app.getString(R.string.removeLabel), listOf(OTTViewModel(3, "Games")))
        )
        val loader = ImageLoader(app, KeyStor(app, Preferences(app.getSharedPreferences("t", Context.MODE_PRIVATE))))
        val adapter = ExpandableViewAdapter(groups, loader)
        val list = RecyclerView(app).apply { layoutManager = LinearLayoutManager(app); this.adapter = adapter }
        fun layout() = list.apply { measure(1080, 5000); layout(0, 0, 1080, 5000) }
        fun text(position: Int, id: Int) =
            list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<TextView>(id).text.toString()
        assertEquals(2, adapter.itemCount)

        // as the screens do: last group first, so each flat position is still its group's
        for (i in groups.indices.reversed()) if (!adapter.isGroupExpanded(i)) adapter.toggleGroup(i)
        layout()
        assertEquals(5, adapter.itemCount)
        assertEquals(install, text(0, R.id.header_title))
        assertEquals("Maps ${app.getString(R.string.installSuffix)}", text(1, R.id.list_title))
        assertEquals("Games ${app.getString(R.string.removeSuffix)}", text(4, R.id.list_title))

        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        layout()
        assertEquals(3, adapter.itemCount)
        assertEquals("Games ${app.getString(R.string.removeSuffix)}", text(2, R.id.list_title))
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.img_arrow).visibility)
    }
}
