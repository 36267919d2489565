/*
 * Holds one item's placement on a screen grid: its item type, launch intent, container, screen
 * priority, cell position, span, icon and component names, with Gson mapping the constructor
 * fields by their serialized names. ItemTypeConverter translates ItemType to and from its integer
 * type code.
 */
package com.evdaro.w.installer.model.db

import com.google.gson.annotations.SerializedName
import com.evdaro.internal.id.model.ItemType
import com.evdaro.w.installer.model.api.Application_

/**
 * The container default reads CONTAINER_DESKTOP each time an instance is built, so reassigning
 * that var changes later defaults. Both spans default to one cell.
 */
data class Layout(var _id: Long = 0,
                  @SerializedName("title") var title: String? = null,
                  @SerializedName("itemType") var itemType: ItemType,
                  @SerializedName("intent") var intent: String? = null,
                  @SerializedName("container") var container: Long? = CONTAINER_DESKTOP,
                  @SerializedName("screenPriority") var screenPriority: Int,
                  @SerializedName("cellX") var cellX: Int,
                  @SerializedName("cellY") var cellY: Int,
                  @SerializedName("spanX") var spanX: Int? = 1,
                  @SerializedName("spanY") var spanY: Int? = 1,
                  @SerializedName("iconPath") var iconPath: String? = null,
                  @SerializedName("_package") var _package: String? = null,
                  @SerializedName("_class") var _class: String? = null) {

    /**
     * Declared in the body rather than the constructor, so it is left out of the data class
     * equals, hashCode, copy and toString.
     */
    var application: List<Application_>? = null

    class ItemTypeConverter {
        fun fromInt(value: Int?): ItemType? {
            // Scans every ItemType constant and returns the first whose type equals value, or null
            // when value is null or matches none.
            ItemType.values().forEach { if (it.type == value) return it }
            return null
        }

        /**
         * A null argument throws NullPointerException through the !! operator.
         */
        fun toInt(value: ItemType?): Int = value!!.type
    }
}
