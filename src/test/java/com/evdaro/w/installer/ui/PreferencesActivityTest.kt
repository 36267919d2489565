package com.evdaro.w.installer.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.evdaro.installer.receiver.LaunchListener
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.w.installer.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The environment picker opens from the secret code (dialled *#*#626234#*#*) and stores
 * the chosen environment in the "shared" preferences.
 */
@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {

    @Test
    fun choosingAnEnvironmentStoresItsIndex() {
        val app = RuntimeEnvironment.getApplication()
        LaunchListener().onReceive(app, Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://626234")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(PreferencesActivity::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val fragment = activity.supportFragmentManager.findFragmentById(R.id.pref_container) as PreferenceFragmentCompat
        val list = fragment.findPreference<ListPreference>("listPref_serverEnvironment")!!
        assertArrayEquals(app.resources.getStringArray(R.array.server_names), list.entries.map { it.toString() }.toTypedArray())

        list.callChangeListener(list.entryValues[2].toString())
        assertEquals(2, app.getSharedPreferences("shared", Context.MODE_PRIVATE).getInt("serverEnvironment", 0))
    }
}
