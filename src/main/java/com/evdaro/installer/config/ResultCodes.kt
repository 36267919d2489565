/*
 * Groups numeric result codes as compile-time constants, loosely ordered by series. The object has
 * no methods or state, so every use is inlined by the compiler.
 */
package com.evdaro.installer.config

object ResultCodes {

    // ---- 400-series ----
    const val CODE_407: Int = 407

    // ---- 500-series ----
    const val CODE_500: Int = 500
    const val CODE_501: Int = 501
    const val CODE_510: Int = 510
    const val CODE_511: Int = 511
    const val CODE_520: Int = 520
    const val CODE_530: Int = 530

    const val CODE_100: Int = 100

    const val CODE_110: Int = 110

    const val CODE_120: Int = 120

    const val CODE_130: Int = 130

    const val CODE_140: Int = 140

    const val CODE_150: Int = 150

    const val CODE_160: Int = 160

    /**
     * CODE_204 and CODE_205 sit among the 100-series entries in the source. Their position has no
     * effect, and only the value counts.
     */
    const val CODE_204: Int = 204
    const val CODE_205: Int = 205

    const val CODE_170: Int = 170

    const val CODE_180: Int = 180

    const val CODE_190: Int = 190

    /**
     * CODE_200 to CODE_203, and further down CODE_300 and CODE_400 to CODE_402, hold the same
     * numbers as the like-named constants in AppConfig, so either object yields equal values.
     */
    const val CODE_200: Int = 200
    const val CODE_201: Int = 201
    const val CODE_202: Int = 202
    const val CODE_203: Int = 203
    const val CODE_210: Int = 210
    const val CODE_211: Int = 211
    const val CODE_350: Int = 350
    const val CODE_0: Int = 0
    const val CODE_351: Int = 351
    const val CODE_352: Int = 352
    const val CODE_353: Int = 353
    const val CODE_354: Int = 354
    const val CODE_355: Int = 355
    const val CODE_356: Int = 356
    const val CODE_357: Int = 357

    // ---- 1000-series ----
    const val CODE_1000: Int = 1000
    const val CODE_1001: Int = 1001
    const val CODE_1002: Int = 1002
    /**
     * This is a Long rather than an Int, like CODE_1006. Kotlin will not compile == between a Long
     * and an Int, so these two compare directly only with Long values.
     */
    const val CODE_1003: Long = 1003L
    const val CODE_1004: Int = 1004
    const val CODE_1005: Int = 1005
    const val CODE_1006: Long = 1006L

    const val CODE_10: Int = 10
    const val CODE_20: Int = 20
    const val CODE_22: Int = 22
    const val CODE_30: Int = 30
    const val CODE_40: Int = 40
    const val CODE_50: Int = 50
    const val CODE_300: Int = 300
    const val CODE_310: Int = 310
    const val CODE_311: Int = 311
    const val CODE_312: Int = 312
    const val CODE_320: Int = 320
    const val CODE_330: Int = 330
    const val CODE_340: Int = 340
    const val CODE_360: Int = 360
    const val CODE_370: Int = 370
    const val CODE_371: Int = 371
    const val CODE_372: Int = 372
    const val CODE_380: Int = 380
    const val CODE_400: Int = 400
    const val CODE_401: Int = 401
    const val CODE_402: Int = 402

    const val CODE_403: Int = 403

    const val CODE_404: Int = 404

    const val CODE_405: Int = 405
    /**
     * This is the same number as the processCode in AppConfig.modelModificationJson.
     */
    const val CODE_406: Int = 406
}
