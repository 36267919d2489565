/*
 * Declares compile-time SDK version constants: the codenames in VERSIONS map to the integers 1
 * through 17, SDK_VERSION_CODE takes UNICORN's value of 17, and the build version is given both as
 * the integer 6500 and as the string "6.5.0".
 */
package com.evdaro.ms.smf.sdk

object Build {
    const val SDK_VERSION_CODE = VERSIONS.UNICORN
    const val SDK_VERSION_NAME = "HORNED_FROG"

    const val SDK_BUILD_VERSION_CODE = 6500
    const val SDK_BUILD_VERSION_NAME = "6.5.0"

    object VERSIONS {
        const val TIGER = 1
        const val LION = 2
        const val CARDINAL = 3
        const val WILDCAT = 4
        const val BADGER = 5
        const val BEARCAT = 6
        const val MULE = 7
        const val JAYHAWK = 8
        const val KANGAROO = 9
        const val CYCLONE = 10
        const val BEAR = 11
        const val EAGLE = 12
        const val OWL = 13
        const val FALCON = 14
        const val LONGHORN = 15
        const val HORNED_FROG = 16
        const val UNICORN = 17
    }
}
