/*
 * Immutable screen index with x and y positions, mapped by Gson names.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

data class Place(@SerializedName("screen") val screen: Int, @SerializedName("x") val x: Int, @SerializedName("y") val y: Int)
