/*
 * A named setting that carries a long and a boolean, which are zero and false unless given.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

data class Parameter(@SerializedName("name") val name: String,
                     @SerializedName("longVal") val longVal: Long = 0,
                     @SerializedName("boolVal") val boolVal: Boolean = false)
