/*
 * Lets the user choose which server environment the app points to. The activity hosts a preference
 * fragment that loads the preference screen and listens for changes to the environment list. It
 * stores the chosen index as an int in the "shared" preferences file and shows a toast naming the
 * matching server. When created, the fragment reads that stored index back and uses it as the
 * list's default value.
 */
package com.evdaro.w.installer.ui

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.evdaro.w.installer.R
import com.evdaro.installer.logging.Logger

class PreferencesActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.preference_activity)


        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.pref_container, EnvironmentFragment())
                .commit()
        }
    }

    class EnvironmentFragment : PreferenceFragmentCompat(),
        Preference.OnPreferenceChangeListener {

        private val environmentKey = "serverEnvironment"
        private val listPreferenceKey = "listPref_serverEnvironment"

        private var serverPreference: Preference? = null
        private var sharedPreferences: SharedPreferences? = null

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {

            setPreferencesFromResource(R.xml.preferences, rootKey)

            serverPreference = findPreference(listPreferenceKey)

            // This throws if the preference XML has no entry with the list key.
            serverPreference!!.onPreferenceChangeListener = this

            sharedPreferences = context!!.getSharedPreferences("shared", Context.MODE_PRIVATE)

            applyStoredValue()
        }

        override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
            val key = preference.key
            // The list value is a string holding an index into server_names. For example, "2"
            // stores 2 and names the third entry.
            if (listPreferenceKey == key) {
                try {
                    val newValueString = newValue as String
                    sharedPreferences!!.edit().putInt(environmentKey, Integer.parseInt(newValueString)).apply()

                    val serverNames = resources.getStringArray(R.array.server_names)

                    val serverEnvName = serverNames[Integer.parseInt(newValueString)]

                    Toast.makeText(context, "MCM client is pointing to: $serverEnvName", Toast.LENGTH_SHORT).show()
                } catch (e: NumberFormatException) {
                    // A non-numeric value is logged and reported. True is still returned, so the
                    // change is accepted.
                    Logger.logError("PreferencesActivity", e.toString())
                    Toast.makeText(context, "Error setting the Environment", Toast.LENGTH_SHORT).show()
                }
            }
            return true
        }

        private fun applyStoredValue() {
            if (serverPreference != null) {
                // The stored index becomes the default value, or 0 when nothing has been saved
                // yet.
                serverPreference!!.setDefaultValue(sharedPreferences!!.getInt(environmentKey, 0))
            }
        }
    }
}
