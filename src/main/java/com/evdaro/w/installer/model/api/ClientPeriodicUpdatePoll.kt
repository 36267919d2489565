/*
 * Gson-mapped interval for periodic client update polling: key interval maps to value, key unit to
 * a string code.
 */
package com.evdaro.w.installer.model.api

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so a no-argument constructor exists and unit starts as D.
 */
data class ClientPeriodicUpdatePoll(@SerializedName("interval")
                                    @Expose
                                    var value: Long? = null,
                                    @SerializedName("unit")
                                    @Expose
                                    var unit: String? = "D")
