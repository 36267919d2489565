package com.evdaro.ms.smf.activities

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import com.evdaro.ms.smf.SprintServices

/**
 * Activity that requests runtime permissions on behalf of the caller and returns the results.
 *
 * It doesn't need the support library.
 */
class PermissionsActivity : Activity() {

    companion object {
        const val EXTRA_PERMISSION_LIST = "smf_permission_list"

        private const val REQUEST_CODE = 50
    }

    /**
     * Positions of the permissions already granted, used to create the final
     * result once the permission request returns.
     */
    private val grantedPositions: MutableList<Int> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val perms: ArrayList<String>? = intent.getStringArrayListExtra(EXTRA_PERMISSION_LIST)

        // for some reason no permissions were supplied, this is a caller error
        if (perms == null || perms.isEmpty()) {
            // An empty or missing list is reported as 101 with no data, and the activity ends
            // before asking for anything.
            setResult(SprintServices.ACTIVITY_PERMISSIONS_MISSING_PARAMETERS) // no permissions supplied in the list

            finish()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The same code 102 is also used when everything is already granted. The caller cannot
            // tell these two cases apart, and neither one returns a results extra.
            setResult(SprintServices.ACTIVITY_PERMISSIONS_ALREADY_GRANTED) // runtime permissions don't exist before M

            finish()
        } else {
            val neededPerms: MutableList<String> = ArrayList(perms.size)

            // record any permissions we don't have that we need to request
            val pm: PackageManager = packageManager
            val packName: String = packageName

            val n: Int = perms.size
            for (i in 0 until n) {
                val perm: String = perms[i]
                if (pm.checkPermission(perm, packName) == PackageManager.PERMISSION_GRANTED) {
                    // permission is granted
                    grantedPositions.add(i)
                } else {
                    // permission needs to be requested
                    neededPerms.add(perm)
                }
            }

            if (neededPerms.isEmpty()) {
                setResult(SprintServices.ACTIVITY_PERMISSIONS_ALREADY_GRANTED) // we already have all the needed permissions

                finish()
            } else {
                // Only the missing permissions are requested. Their results come back in the same
                // order as neededPerms, without the entries already granted.
                requestPermissions(neededPerms.toTypedArray(), REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Any other request code is ignored, and the activity stays open.
        if (requestCode == REQUEST_CODE) {
            // an interrupted request delivers no results, so finish without a result
            if (grantResults.isEmpty()) {
                finish()
                return
            }

            val results: MutableList<Int?> = ArrayList()

            for (grantResult in grantResults) {
                results.add(grantResult)
            }

            // put the already granted permissions back at their original positions
            for (pos in grantedPositions) {
                // grantedPositions was filled in ascending order, so each insert lands at its
                // original index. For example, with perms [A,B,C] and B already granted,
                // grantResults holds [rA,rC]; inserting at 1 gives [rA,GRANTED,rC].
                results.add(pos, PackageManager.PERMISSION_GRANTED)
            }

            val intent = Intent()
            intent.putIntegerArrayListExtra("smf_permission_results", results as ArrayList<Int>?)
            // Code 100 is the only result that carries "smf_permission_results", with one entry
            // per requested permission.
            setResult(SprintServices.ACTIVITY_PERMISSIONS_SUCCESS, intent)

            finish()
        }
    }
}
