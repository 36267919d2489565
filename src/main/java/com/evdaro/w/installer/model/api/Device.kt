/*
 * Gson model wrapping a single device context id, which stays null when its JSON key is absent.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Device(@SerializedName("deviceContextId")
                          @Expose
                          var deviceContextId: Long? = null)
