/*
 * Request body of client ID, secret key and meid; property clientID is sent under JSON key
 * clientId.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.SerializedName

data class AuthenticationBody(@SerializedName("clientId") var clientID: String,
                              @SerializedName("secretKey") var secretKey: String,
                              @SerializedName("meid") var meid: String)
