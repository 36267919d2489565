package com.evdaro.installer.config

import com.evdaro.installer.logging.Logger

object MobileIdUrls {
    const val CLIENT_JSON: String = "CLIENT_JSON"
    const val CLIENT_LARGE: String = "CLIENT_LARGE"
    const val HEADER_AUTHORIZATION: String = "Authorization"
    const val HEADER_ACCEPT: String = "Accept"
    const val HEADER_CONTENT_ID: String = "x-content-id"
    /**
     * This has the same header text as HEADER_CONTENT_ID, so both names send the identical header.
     */
    const val HEADER_CONTENT_ID_ALT: String = "x-content-id"
    const val HEADER_CONTEXT_ID: String = "x-context-id"
    const val HEADER_RANGE: String = "Range"
    const val CONTENT_TYPE_JSON: String = "application/json"
    /**
     * The paths have no leading slash and the base URL ends in one, so joining them gives
     * .../MCM/oem/v1/device/token. {contextId} is a placeholder that the caller must replace.
     */
    const val PATH_DEVICE_TOKEN: String = "oem/v1/device/token"
    const val PATH_DEVICE_REGISTER: String = "oem/v1/device/register"
    const val PATH_DEVICE_STATUS: String = "drm/v1/device/{contextId}/status"
    const val PATH_APP_USAGE_STATUS: String = "drm/v1/device/{contextId}/appUsagestatus"

    private const val HOST_DEFAULT: String = "mobileids.example"
    private const val HOST_ORT: String = "mobileid.ort.example"
    private const val HOST_RTB1: String = "mobileid.rtb1.example"
    private const val HOST_RTB2: String = "mobileid.rtb2.example"
    /**
     * This is identical to HOST_RTB1, so environments 2 and 4 reach the same host.
     */
    private const val HOST_RTB1_ALT: String = "mobileid.rtb1.example"

    private const val ENV_ORT: Int = 1
    private const val ENV_RTB1: Int = 2
    private const val ENV_RTB2: Int = 3
    private const val ENV_RTB1_ALT: Int = 4

    /**
     * 10 × 1024 × 1024 bytes.
     */
    const val TEN_MEGABYTES: Long = 10485760L
    const val DEFAULT_ZERO: Int = 0
    const val DEFAULT_ZERO_ALT: Int = 0
    const val PROTOCOL_TLS: String = "TLS"
    const val KEY_MI_TRIGGER: String = "MI_TRIGGER_KEY"
    const val CARRIER_BOOST: String = "BOOST"
    const val GID_BOOST_NEW: String = "6230"
    const val CARRIER_BOOST_NEW: String = "BOOSTNEW"
    const val GID_BOOST: String = "000002"
    const val CARRIER_SPRINT: String = "SPRINT"
    const val GID_SPRINT: String = "000001"
    const val CARRIER_SPRPRE: String = "SPRPRE"
    const val GID_SPRPRE: String = "000004"
    const val CARRIER_VIRGIN: String = "VIRGIN"
    const val GID_VIRGIN: String = "000003"
    const val CARRIER_823: String = "823"
    const val GID_823: String = "000006"
    const val CARRIER_WHOLESALE: String = "WHOLESALE"
    const val NOT_AVAILABLE: String = "NOTAVALIABLE"
    const val CODE_544D: String = "544D"
    const val CARRIER_TMOBILE_XP: String = "TMOBILEXP"
    const val CARRIER_TMOBILE: String = "TMOBILE"
    const val CARRIER_SPRINT_REVERT: String = "SPRINTREVERT"
    const val CARRIER_METRO: String = "METRO"
    const val CARRIER_NEW_ASSURANCE: String = "newassurance"
    /**
     * This map covers more gids than carrierForGid. The six gids it handles map to the same names
     * here, but others such as 000005 have entries here while carrierForGid returns null for them.
     */
    const val GID_CARRIER_MAP_JSON: String =
        "{\"6230\":\"BOOSTNEW\",\"000001\":\"SPRINT\",\"000002\":\"BOOST\",\"000003\":\"VIRGIN\",\"000004\":\"SPRPRE\",\"000005\":\"2012071301\",\"000006\":\"823\",\"A00209\":\"2012042701\",\"A00247\":\"2014091901\",\"A00312\":\"2016052001\",\"A00116\":\"849\",\"A00301\":\"11\"}"

    fun getBaseUrl(environment: Int): String {
        Logger.logDebug("MCM", "Client Is pointing to : $environment")
        val url = "https://" + getHost(environment) + "/MCM/"
        Logger.logInfo("MCM", "Client Is pointing to :$url")
        return url
    }

    fun carrierForGid(gid: String): String? {
        // The match is exact and case-sensitive on the whole string, so leading zeros matter:
        // "000002" gives BOOST but "2" gives null.
        return when (gid) {
            GID_SPRINT -> CARRIER_SPRINT
            GID_BOOST -> CARRIER_BOOST
            GID_VIRGIN -> CARRIER_VIRGIN
            GID_SPRPRE -> CARRIER_SPRPRE
            GID_823 -> CARRIER_823
            GID_BOOST_NEW -> CARRIER_BOOST_NEW
            else -> null
        }
    }

    // Unknown environment ids fall back to the default host.
    fun getHost(environment: Int): String {
        return when (environment) {
            ENV_ORT -> HOST_ORT
            ENV_RTB1 -> HOST_RTB1
            ENV_RTB2 -> HOST_RTB2
            ENV_RTB1_ALT -> HOST_RTB1_ALT
            else -> HOST_DEFAULT
        }
    }
}
