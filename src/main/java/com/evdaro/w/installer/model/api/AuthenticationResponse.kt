/*
 * Gson-mapped authentication reply; JSON key token fills authenticationToken, null when absent.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class AuthenticationResponse(
        @SerializedName("token")
        @Expose
        var authenticationToken : String? = null
)
