package com.evdaro.w.installer.model.db

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Activation (@Expose
                       @SerializedName("packageName")
                       val packageName: String,
                       @Expose
                       @SerializedName("triggeredCLS")
                       val trigger: String,
                       @Expose
                       @SerializedName("triggerType")
                       val type: ActivationType,
                       @Expose
                       @SerializedName("triggerFirstTime")
                       val delay: Long,
                       @Expose
                       @SerializedName("triggerExtraData")
                       val extra: String? = null,
                       @Expose
                       @SerializedName("id")
                       val kickId: Long = 0,
                       @Expose
                       @SerializedName("ver")
                       val kickVersion: Long = 0,
                       @SerializedName("timeStamp")
                       var timeStamp: Long = System.currentTimeMillis()) {
    /**
     * Declared outside the constructor, so equals, hashCode, copy and toString ignore it.
     */
    var isToTrigger = true

    enum class ActivationType(val value: String) {
        @SerializedName("activity")
        ACTIVITY("ACTIVITY"),
        @SerializedName("service")
        SERVICE("SERVICE"),
        @SerializedName("broadcast")
        BROADCAST("BROADCAST"),
        UNDEFINED("UNDEFINED")
    }

    class ActivationTypeConverter {
        fun fromString(value: String?): ActivationType {
            if(value != null)
                // valueOf needs the exact constant name, so "ACTIVITY" works but "activity" or
                // unknown text throws IllegalArgumentException; null maps to UNDEFINED.
                return ActivationType.valueOf(value)
            else
                return ActivationType.UNDEFINED
        }

        fun toString(value: ActivationType?): String {
            if(value != null)
                return value.toString()
            else
                return ActivationType.UNDEFINED.toString()
        }
    }
}
