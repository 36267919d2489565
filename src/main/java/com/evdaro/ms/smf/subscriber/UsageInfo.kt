package com.evdaro.ms.smf.subscriber

import android.os.Parcelable
import org.json.JSONObject

/**
 * An interface that describes an item of unbilled usage.
 *
 * [UsageInfo] contains the following properties, and is not intended to be constructed directly.
 *
 * A SoC's usage specifies whether the amount of unit is unlimited or a specific usage measure.
 * When usage is unlimited, the [includedUnits] field holds the [.UNLIMITED_UNITS] constant.
 * <p>
 * The unit of measure indicates how the amount of units are measured.
 * Possible values are:
 * - [.UNIT_OF_MEASURE_KB]
 * - [.UNIT_OF_MEASURE_MB]
 * - [.UNIT_OF_MEASURE_GB]
 * - [.UNIT_OF_MEASURE_SECONDS]
 * - [.UNIT_OF_MEASURE_MINUTES]
 * - [.UNIT_OF_MEASURE_OCCURRENCES]
 * - [.UNIT_OF_MEASURE_CALLS]
 *
 * When passed around by Android APIs, it's represented as [UsageInfoImpl], which requires the
 * [Parcelable] methods.
 *
 * @see UsageInfoImpl
 */
interface UsageInfo : Parcelable {

    /**
     * Unit codes compared against unitOfMeasure are single-letter strings that do not always match
     * their names: megabytes use "H", while "M" means minutes. UNLIMITED_UNITS goes in
     * includedUnits in place of a count, so that field cannot be parsed as a number without
     * checking it first.
     */
    companion object {

        /** Indicates unit of measure is Calls. */
        const val UNIT_OF_MEASURE_CALLS = "C"

        /** Indicates unit of measure is GB. */
        const val UNIT_OF_MEASURE_GB = "G"

        /** Indicates unit of measure is KB. */
        const val UNIT_OF_MEASURE_KB = "K"

        /** Indicates unit of measure is MB. */
        const val UNIT_OF_MEASURE_MB = "H"

        /** Indicates unit of measure is Minutes. */
        const val UNIT_OF_MEASURE_MINUTES = "M"

        /** Indicates unit of measure is Occurrences. */
        const val UNIT_OF_MEASURE_OCCURRENCES = "O"

        /** Indicates unit of measure is Seconds. */
        const val UNIT_OF_MEASURE_SECONDS = "S"

        /** Indicates included units is Unlimited. */
        const val UNLIMITED_UNITS = "Unlimited"

    } // End Companion

    /**
     * Identifier indicating the code for the soc category.
     */
    val categoryCode: String?

    /**
     * Descriptive name of the soc category.
     */
    val categoryName: String?

    /**
     * Unit of measurement for specific service offering.
     *
     * @see .UNIT_OF_MEASURE_CALLS
     *
     * @see .UNIT_OF_MEASURE_GB
     *
     * @see .UNIT_OF_MEASURE_KB
     *
     * @see .UNIT_OF_MEASURE_MB
     *
     * @see .UNIT_OF_MEASURE_MINUTES
     *
     * @see .UNIT_OF_MEASURE_OCCURRENCES
     *
     * @see .UNIT_OF_MEASURE_SECONDS
     */
    val unitOfMeasure: String?

    /**
     * The number of units included.
     *
     * @see .UNLIMITED_UNITS
     */
    val includedUnits: String?

    /**
     * The amount of used units.
     */
    val usedUnits: String?

    /**
     * The amount of units remaining.
     */
    val remainingUnits: String?

    /**
     * The amount of additional units used.
     */
    val additionalUsedUnits: String?

    fun toJSON(): JSONObject

    /**
     * Both shown implementations return toJSON() rendered as a string.
     */
    override fun toString(): String
}
