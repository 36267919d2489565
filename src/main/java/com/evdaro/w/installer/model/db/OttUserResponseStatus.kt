/*
 * Holds the processing status of one content item. contentID is fixed after construction; the
 * process flag, package name and raw integer item type can change.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName

data class OttUserResponseStatus(@SerializedName("id")  val contentID : Long,
                                 @SerializedName("isToProcessContent")  var isToProcess : Boolean,
                                 @SerializedName("packageName") var packageName:String,
                                 @SerializedName("itemType") var itemType: Int)
