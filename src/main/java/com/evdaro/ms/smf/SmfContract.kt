/*
 * Holds the shared constants for the request and response contract, grouped in nested objects
 * under SmfContract: Intent extra keys, endpoint paths, OAuth scope names and cache tags. Apart
 * from one getter, all the logic lives in Responses.ErrorResponse. It collects Error entries
 * through addError overloads that can be chained, writes them in toString as an indented JSON
 * object with an "errors" array, and rebuilds them from such an object in fromJsonObject. Endpoint
 * paths are compile-time templates built on private version prefixes. They keep brace placeholders
 * whose text matches the *_PATH keys in Requests. Each ErrorResponse owns its own error list, and
 * no state is shared between instances.
 */
package com.evdaro.ms.smf

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Contains common models, constants, etc. that may be used across multiple modules.
 *
 * Simple object hierarchy
 *
 * com.evdaro.ms.smf.SmfContract
 *   |-- Account
 *   |     |-- "/smf/2.0/accounts"
 *   |     |-- "/smf/2.0/accounts/{ban}/subscribers"
 *   |-- Device
 *   |     |-- "/smf/2.0/devices"
 *   |     |-- "/smf/2.0/devices/id/{deviceId}"
 *   |     |-- "/smf/2.0/devices/resku"
 *   |     |-- "/smf/2.0/devices/{deviceId}/resku"
 *   |     |-- "/smf/2.0/devices/{deviceId}/profile"
 *   |     |-- "/smf/2.0/devices/{deviceId}/health"
 *   |     |-- "/smf/2.0/devices/capabilities"
 *   |     |-- "/smf/2.0/devices/{deviceId}/capabilities"
 *   |     |-- "/smf/2.0/devices/{deviceId}/capabilities/{capability_id}"
 *   |     |-- "/smf/2.0/devices/foreign"
 *   |     |-- "/smf/2.0/devices/foreign/{deviceId}"
 *   |     |-- "/smf/2.0/devices/validate"
 *   |     |-- "/smf/2.0/devices/simkit"
 *   |     |-- "/smf/2.0/devices/simkit/{deviceId}/{brand}/info/{channel}"
 *   |-- Intents
 *   |     |-- "com.evdaro.ms.smf..."
 *   |-- OAuth
 *   |     |-- Scopes
 *   |           |-- "access_content_info"
 *   |           |-- "access_device_info"
 *   |           |-- "access_secure_sub_info_priv"
 *   |-- Requests
 *   |     |-- "smf_..."
 *   |-- Responses
 *   |     |-- BaseResponse
 *   |     |-- ListResponse
 *   |     |-- ErrorResponse
 *   |-- Subscriber
 *         |-- "/smf/2.0/subscribers"
 *         |-- "/smf/2.0/subscribers/content/pricing"
 *         |-- "/smf/2.0/subscribers/options"
 *         |-- "/smf/2.0/subscribers/options/add"
 *         |-- "/smf/2.0/subscribers/options/remove"
 *         |-- "/smf/2.0/subscribers/socs/add"
 *         |-- "/smf/2.0/subscribers/socs/remove"
 *         |-- "/smf/2.0/subscribers/usage/unbilled"
 */
object SmfContract {

    /**
     * Kept apart from PACKAGE_NAMES, so it is not among the names that SMF_PACKAGE_NAMES returns.
     */
    const val CDM_PACKAGE_NAME = "com.evdaro.ms.cdm"

    /**
     * Private list of four package names, read only through SMF_PACKAGE_NAMES, in the order
     * listed.
     */
    private val PACKAGE_NAMES = arrayOf(
        "com.evdaro.ms.smf.services",
        "com.evdaro.ms.smf.carrierhub",
        "com.boost.ms.smf.carrierhub",
        "com.valsaro.ms.smf.carrierhub"
    )

    /**
     * A custom getter with no backing field: each read returns the same array instance stored in
     * PACKAGE_NAMES, not a new copy, so callers see the element order shown above.
     */
    val SMF_PACKAGE_NAMES get() = PACKAGE_NAMES

    /**
     * Private const, so it can be used inside the const string templates of the nested objects
     * below; for example, Account.API_QUERY_ACCOUNTS resolves at compile time to
     * "/smf/2.0/accounts".
     */
    private const val API_PREFIX_V2 = "/smf/2.0"
    /**
     * Of the endpoints in this object, only Device.API_DEVICE_UPSELL is built on this prefix.
     */
    private const val API_PREFIX_V3 = "/smf/3.0"

    /**
     * Extra keys here all carry an smf_ prefix, path tokens are wrapped in braces, and request
     * methods are small integers.
     */
    object Requests {
        // Parameter keys
        const val EXTRA_REQUEST_METHOD = "smf_request_method"
        const val EXTRA_API_ENDPOINT = "smf_api_endpoint"
        const val EXTRA_TRANSACTION_ID = "smf_transaction_id"
        const val EXTRA_TRACKING_ID = "smf_tracking_id"
        const val EXTRA_EVENT_NAMES = "smf_event_names"
        const val EXTRA_EVENT_HANDLER = "smf_event_handler"
        const val EXTRA_ACTIVATION_REASON = "smf_activiation_reason"
        const val EXTRA_TELECOM_IDS = "smf_telecom_identifiers"
        const val EXTRA_SUB_ID = "smf_sub_id"
        const val EXTRA_XP = "smf_xp"
        const val EXTRA_REQUEST_BODY_TYPE = "smf_request_body_type"
        const val EXTRA_REQUEST_BODY = "smf_request_body"

        /**
         * The IMPI, IMPU and OTA flags have no _REQUIRED counterpart. Each identifier flag below
         * comes as a pair of distinct keys: the plain key and one ending in _req.
         */
        const val EXTRA_USE_IMPI = "smf_use_impi"
        const val EXTRA_USE_IMPU = "smf_use_impu"

        const val EXTRA_USE_AUTHENTICATION_TOKEN = "smf_use_authentication_token"
        const val EXTRA_USE_AUTHENTICATION_TOKEN_REQUIRED = "smf_use_authentication_token_req"

        const val EXTRA_USE_OTA = "smf_use_ota"

        const val EXTRA_USE_MSISDN = "smf_use_msisdn"
        const val EXTRA_USE_MSISDN_REQUIRED = "smf_use_msisdn_req"

        const val EXTRA_USE_LTE_IMSI = "smf_use_lte_imsi"
        const val EXTRA_USE_LTE_IMSI_REQUIRED = "smf_use_lte_imsi_req"

        const val EXTRA_USE_CDMA_NAI = "smf_use_cdma_nai"
        const val EXTRA_USE_CDMA_NAI_REQUIRED = "smf_use_cdma_nai_req"
        const val EXTRA_USE_CDMA_MDN = "smf_use_cdma_mdn"
        const val EXTRA_USE_CDMA_MDN_REQUIRED = "smf_use_cdma_mdn_req"
        const val EXTRA_USE_CDMA_MSID = "smf_use_cdma_msid"
        const val EXTRA_USE_CDMA_MSID_REQUIRED = "smf_use_cdma_msid_req"

        const val EXTRA_USE_EUIMID = "smf_use_euimid"
        const val EXTRA_USE_EUIMID_REQUIRED = "smf_use_euimid_req"

        const val EXTRA_USE_IMEI = "smf_use_imei"
        const val EXTRA_USE_IMEI_REQUIRED = "smf_use_imei_req"
        /**
         * IMEI and MEID also have a _decimal key beside the plain and _req keys, giving three keys
         * each.
         */
        const val EXTRA_USE_IMEI_DECIMAL = "smf_use_imei_decimal"

        const val EXTRA_USE_MEID = "smf_use_meid"
        const val EXTRA_USE_MEID_REQUIRED = "smf_use_meid_req"
        const val EXTRA_USE_MEID_DECIMAL = "smf_use_meid_decimal"

        const val EXTRA_USE_ICCID = "smf_use_iccid"
        const val EXTRA_USE_ICCID_REQUIRED = "smf_use_iccid_req"

        // OAuth
        const val EXTRA_OAUTH_GRANT_TYPE = "smf_oauth_grant_type"
        const val EXTRA_OAUTH_RESPONSE_TYPE = "smf_oauth_response_type"
        const val EXTRA_OAUTH_CLIENT_ID = "smf_oauth_client_id"
        const val EXTRA_OAUTH_REDIRECT_URI = "smf_oauth_redirect_uri"
        const val EXTRA_OAUTH_CODE = "smf_oauth_code"
        const val EXTRA_OAUTH_USERNAME = "smf_oauth_username"
        const val EXTRA_OAUTH_PASSWORD = "smf_oauth_password"
        const val EXTRA_OAUTH_CLIENT_SECRET = "smf_oauth_client_secret"
        const val EXTRA_OAUTH_REFRESH_TOKEN = "smf_oauth_refresh_token"
        const val EXTRA_OAUTH_BRAND = "smf_oauth_brand"
        const val EXTRA_OAUTH_TOKEN = "smf_oauth_token"

        // Request methods
        const val REQUEST_METHOD_QUERY = 0x00
        /**
         * With QUERY at 0x00, the four method codes cover 0 through 3 with no gaps, so any value
         * outside that range matches none of them.
         */
        const val REQUEST_METHOD_INSERT = 0x01
        const val REQUEST_METHOD_MODIFY = 0x02
        const val REQUEST_METHOD_DELETE = 0x03

        // Parameter paths
        const val BRAND_PATH = "{brand}"
        const val CHANNEL_PATH = "{channel}"
        /**
         * Each token equals the placeholder text inside the endpoint constants. For example,
         * "{deviceId}" appears in Device.API_DEVICE_PROFILE, so replacing this token with an id X
         * turns "/smf/2.0/devices/{deviceId}/profile" into "/smf/2.0/devices/X/profile".
         */
        const val DEVICE_ID_PATH = "{deviceId}"
        const val BAN_PATH = "{ban}"
        /**
         * This token uses an underscore, unlike the camel-case "{deviceId}", so each must be
         * matched exactly as written.
         */
        const val CAPABILITY_ID_PATH = "{capability_id}"

        // Use credential parameter paths
        const val MSISDN_PATH = "{msisdn}"
        const val LTE_IMSI_PATH = "{lte_imsi}"
        const val EUIMID_PATH = "{euimid}"
        const val ICCID_PATH = "{iccid}"
        const val IMEI_PATH = "{imei}"
        const val MEID_PATH = "{meid}"
        const val CDMA_NAI_PATH = "{nai}"
        const val CDMA_MDN_PATH = "{mdn}"
        const val CDMA_MSID_PATH = "{msid}"
    }

    /**
     * Two key names for a cached entry: one for its expiry time and one for the stored response.
     */
    object Cache {
        const val TAG_EXPIRE_TIME = "expiry_time"
        const val TAG_RESPONSE = "response"
    }

    /**
     * Response extra keys plus the JSON tag names used with response bodies; ErrorResponse is the
     * only class here with fields or methods.
     */
    object Responses {
        // Extra keys
        const val EXTRA_RESPONSE_BODY = "smf_response_body"
        const val EXTRA_ORIGINAL_REQUEST = "smf_original_request"

        /**
         * Declares only tag constants in its companion, so subclasses inherit no state from it;
         * each subclass adds its own tags in its own companion.
         */
        open class BaseResponse {
            companion object {
                const val TAG_ACCOUNTS = "accounts"
                const val TAG_RATE_LIMITING = "rate"
                const val TAG_TTL = "ttl"
                const val TAG_META = "meta"
                const val TAG_DATA = "data"
            }
        }

        /**
         * ListResponse.TAG_DATA has the same value, "data", as BaseResponse.TAG_DATA, so either
         * reference gives the same key.
         */
        class ListResponse<T> : BaseResponse() {
            companion object {
                const val TAG_RESULTS = "results"
                const val TAG_DATA = "data"
            }
        }

        class StatusCodeResponse : BaseResponse() {
            companion object {
                const val TAG_STATUS_CODE = "statusCode"
            }
        }

        /**
         * Holds an ordered list of Error entries: addError appends, toString writes them out as
         * JSON, and fromJsonObject builds an instance back from parsed JSON. An instance with no
         * errors is valid and prints as an empty object.
         */
        class ErrorResponse : BaseResponse() {

            /**
             * One error entry: a numeric code, four optional strings, and a map of extra key/value
             * pairs that are written out beside the named fields.
             */
            class Error {
                companion object {
                    const val TAG_CODE = "code"
                    const val TAG_MESSAGE = "message"
                    const val TAG_FRIENDLY_DESCRIPTION = "friendlyDescription"
                    const val TAG_SYSTEM = "system"
                    const val TAG_SYSTEM_CODE = "systemCode"

                    /**
                     * CODE_OAUTH is 4200, outside the 0x0001–0x000D run used by the other codes,
                     * so the two groups cannot collide.
                     */
                    const val CODE_OAUTH = 4200
                    /**
                     * The remaining codes are consecutive hex values from 1 through 13 (0x000D =
                     * 13), in the order listed.
                     */
                    const val CODE_REQUEST_INVALID = 0x0001
                    const val CODE_REQUEST_FAILED = 0x0002
                    const val CODE_REQUEST_MISSING_PARAMETER = 0x0003
                    const val CODE_DATA_SOURCE_ERROR = 0x0004
                    const val CODE_FORBIDDEN = 0x0005
                    const val CODE_TOKEN_INVALID = 0x0006
                    const val CODE_RATE_LIMIT = 0x0007
                    const val CODE_HTTP = 0x0008
                    const val CODE_INTERNAL = 0x0009
                    const val CODE_NOT_SUPPORTED = 0x000A
                    const val CODE_NEED_MORE_INFORMATION = 0x000B
                    const val CODE_CLIENT_LOCKOUT = 0x000C
                    const val CODE_TOKEN_SAVE_FAILED = 0x000D

                    /**
                     * These names are not among the five TAG_ keys. If a parsed error item carries
                     * one of them, fromJsonObject keeps it in values and toString writes it back
                     * out.
                     */
                    const val EXTRA_RATE_LIMIT_LIMIT = "X-Rate-Limit-Limit"
                    const val EXTRA_RATE_LIMIT_REMAINING = "X-Rate-Limit-Remaining"
                    const val EXTRA_RATE_LIMIT_RESET = "X-Rate-Limit-Reset"
                }

                /**
                 * Stays 0 unless set. fromJsonObject always sets it from the item, because getInt
                 * throws when the code is missing and the item is then dropped.
                 */
                var code = 0
                /**
                 * toString leaves out null and empty strings alike, so an empty message does not
                 * appear in the output.
                 */
                var message: String? = null
                var friendlyDescription: String? = null
                var system: String? = null
                var systemCode: String? = null
                /**
                 * A val, so the map instance is fixed for the Error's lifetime while its contents
                 * can change; addError and fromJsonObject add entries to it rather than replacing
                 * it.
                 */
                val values = mutableMapOf<String, String>()
            }

            /**
             * The list keeps insertion order, so toString writes errors in the order they were
             * added.
             */
            val errors = mutableListOf<Error>()

            /**
             * Every overload returns this ErrorResponse via also, so calls can be chained;
             * ErrorResponse().addError(1, "a").addError(2, "b") holds two errors in that order.
             * This overload stores the given Error object itself, so later changes to that object
             * show up here.
             */
            fun addError(error: Error) = also { errors.add(error) }

            /**
             * Short form: friendlyDescription, system, systemCode and values are passed as null,
             * so only code and message are set.
             */
            fun addError(code: Int, message: String) = also {
                addError(code, null, message, null, null, null)
            }

            /**
             * Like the two-argument form, but also copies the given map's entries into the new
             * Error's own values map.
             */
            fun addError(code: Int, message: String, values: Map<String, String>) = also {
                addError(code, null, message, null, null, values)
            }

            /**
             * The full form, to which the others delegate, builds a new Error and appends it. A
             * null or empty values map leaves the Error's map empty. Entries are copied in, so
             * changing the caller's map afterwards does not touch the stored error.
             */
            fun addError(
                code: Int,
                friendlyDescription: String?,
                message: String,
                system: String?,
                systemCode: String?,
                values: Map<String, String>?
            ) = also {
                val error = Error()
                error.code = code
                error.friendlyDescription = friendlyDescription
                error.message = message
                error.system = system
                error.systemCode = systemCode
                if (values != null && values.isNotEmpty()) {
                    error.values.putAll(values)
                }
                errors.add(error)
            }

            /**
             * ```
             * example
             * {
             *     "errors": [
             *         {
             *             "code": 1011,
             *             "message": "Invalid response",
             *             "friendlyDescription": "",
             *             "system": "Authentication service",
             *             "systemCode": "AUTH_ERR",
             *         }
             *     ]
             * }
             * ```
             */
            override fun toString(): String {
                // Any JSONException is caught and turns the whole result into an empty string
                // rather than partial JSON. Otherwise the return inside try ends the function with
                // the built JSON.
                return try {
                    val jsonObject = JSONObject()

                    /*
                     * Errors
                     */
                    val errorsArray = JSONArray()
                    // Each error becomes one JSON object. The code is always written, even when it
                    // is 0, while each optional string is written only when it is neither null nor
                    // empty.
                    for (error in errors) {
                        val eachError = JSONObject()
                        eachError.put(Error.TAG_CODE, error.code)
                        if (!error.friendlyDescription.isNullOrEmpty()) {
                            eachError.put(Error.TAG_FRIENDLY_DESCRIPTION, error.friendlyDescription)
                        }
                        if (!error.message.isNullOrEmpty()) {
                            eachError.put(Error.TAG_MESSAGE, error.message)
                        }
                        if (!error.system.isNullOrEmpty()) {
                            eachError.put(Error.TAG_SYSTEM, error.system)
                        }
                        if (!error.systemCode.isNullOrEmpty()) {
                            eachError.put(Error.TAG_SYSTEM_CODE, error.systemCode)
                        }
                        // Extra values go in at the top level of each error object, not nested;
                        // for example, values {"retry":"5"} yields "retry": "5" beside "code".
                        if (error.values.isNotEmpty()) {
                            val keys = error.values.keys
                            for (key in keys) {
                                eachError.put(key, error.values[key])
                            }
                        }
                        errorsArray.put(eachError)
                    }
                    // With no errors, the "errors" key is left out and the output is "{}". Parsed
                    // back, that object has no errors key, so isErrorResponse returns false for
                    // it.
                    if (errorsArray.length() > 0) {
                        jsonObject.put(TAG_ERRORS, errorsArray)
                    }

                    // Indents 4 spaces per level, matching the example layout above.
                    return jsonObject.toString(4)
                } catch (e: JSONException) {
                    ""
                }
            }

            companion object {
                const val TAG_ERRORS = "errors"

                /**
                 * ```
                 * example
                 * {
                 *     "errors": [
                 *         {
                 *             "code": 1011,
                 *             "message": "Invalid response",
                 *             "friendlyDescription": "",
                 *             "system": "Authentication service",
                 *             "systemCode": "AUTH_ERR",
                 *         }
                 *     ]
                 * }
                 * ```
                 */
                @JvmStatic
                fun fromJsonObject(response: JSONObject?): ErrorResponse? {
                    // A null input gives null, while any non-null input gives a non-null
                    // ErrorResponse, which may hold no errors.
                    if (response == null) {
                        return null
                    }
                    val errorResponse = ErrorResponse()
                    // A missing "errors" key, or a value that cannot be read as a JSON array,
                    // returns an empty ErrorResponse instead of failing.
                    val errors: JSONArray = try {
                        if (response.has(TAG_ERRORS)) {
                            response.getJSONArray(TAG_ERRORS)
                        } else {
                            return errorResponse
                        }
                    } catch (e: JSONException) {
                        return errorResponse
                    }

                    // Items are read in array order. An item that is not an object or has no
                    // readable code is skipped by the catch below, and later items are still
                    // parsed; for example, [{"code":5},{"message":"x"},{"code":7}] yields errors
                    // with codes 5 and 7.
                    for (i in 0 until errors.length()) {
                        try {
                            val item = errors.getJSONObject(i)
                            val error = Error()
                            // Required field: if the code is missing or not readable as an int,
                            // getInt throws and the whole item is dropped.
                            error.code = item.getInt(Error.TAG_CODE)
                            // Optional fields are checked with has before getString, so an absent
                            // field stays null instead of dropping the item.
                            if (item.has(Error.TAG_FRIENDLY_DESCRIPTION)) {
                                error.friendlyDescription = item.getString(Error.TAG_FRIENDLY_DESCRIPTION)
                            }
                            if (item.has(Error.TAG_MESSAGE)) {
                                error.message = item.getString(Error.TAG_MESSAGE)
                            }
                            if (item.has(Error.TAG_SYSTEM)) {
                                error.system = item.getString(Error.TAG_SYSTEM)
                            }
                            if (item.has(Error.TAG_SYSTEM_CODE)) {
                                error.systemCode = item.getString(Error.TAG_SYSTEM_CODE)
                            }
                            // The named fields are in this exclusion list, so each is stored
                            // only in its own field. toString writes values after
                            // the named fields, so on a key clash the entry from values is the one
                            // that ends up in the output.
                            for (key in item.keys()) {
                                if (Error.TAG_CODE != key &&
                                    Error.TAG_FRIENDLY_DESCRIPTION != key &&
                                    Error.TAG_MESSAGE != key &&
                                    Error.TAG_SYSTEM != key &&
                                    Error.TAG_SYSTEM_CODE != key
                                ) {
                                    // Every other key of the item is read with getString. If that
                                    // read throws, the catch drops the whole item, including
                                    // fields already read.
                                    error.values[key] = item.getString(key)
                                }
                            }
                            // Reached only when every read above succeeded, so an Error is
                            // appended whole or not at all.
                            errorResponse.addError(error)
                        } catch (e: JSONException) {
                            continue
                        }
                    }

                    return errorResponse
                }

                /**
                 * ```
                 * example
                 * {
                 *     "errors": [
                 *         {
                 *             "code": 1011,
                 *             "message": "Invalid msisdn",
                 *             "friendlyDescription": "",
                 *             "system": "Authentication service",
                 *             "systemCode": "AUTH_ERR",
                 *         }
                 *     ]
                 * }
                 * ```
                 */
                @JvmStatic
                fun isErrorResponse(jsonObject: JSONObject?): Boolean {
                    // True for null and for any object that has an "errors" key, whatever its
                    // value, even an empty array. It does not parse the errors, so fromJsonObject
                    // on an object for which this is true can still return an instance with no
                    // errors.
                    return jsonObject == null || jsonObject.has(TAG_ERRORS)
                }
            }
        }
    }

    /**
     * API_QUERY_ACCOUNT_SUBSCRIBERS resolves to "/smf/2.0/accounts/{ban}/subscribers", whose
     * placeholder is the text of Requests.BAN_PATH.
     */
    object Account {
        // URI endpoints
        const val API_QUERY_ACCOUNTS = "$API_PREFIX_V2/accounts"
        const val API_QUERY_ACCOUNT_SUBSCRIBERS = "$API_PREFIX_V2/accounts/{ban}/subscribers"
    }

    object Device {
        // URI endpoints
        const val API_ADD_FOREIGN_DEVICE = "$API_PREFIX_V2/devices/foreign"
        const val API_ADD_FOREIGN_DEVICE_BY_ID = "$API_PREFIX_V2/devices/foreign/{deviceId}"
        const val API_QUERY_DEVICE_CAPABILITY = "$API_PREFIX_V2/devices/capabilities"
        const val API_QUERY_DEVICE_CAPABILITY_DEVICE_ID = "$API_PREFIX_V2/devices/{deviceId}/capabilities"
        /**
         * Holds two placeholders, {deviceId} and {capability_id}; both must be filled to give a
         * concrete path.
         */
        const val API_QUERY_DEVICE_CAPABILITY_DEVICE_ID_BY_ID = "$API_PREFIX_V2/devices/{deviceId}/capabilities/{capability_id}"
        const val API_QUERY_DEVICE = "$API_PREFIX_V2/devices"
        const val API_QUERY_DEVICE_BY_ID = "$API_PREFIX_V2/devices/id/{deviceId}"
        const val API_DEVICE_RESKU = "$API_PREFIX_V2/devices/resku"
        const val API_DEVICE_RESKU_BY_DEVICE_ID = "$API_PREFIX_V2/devices/{deviceId}/resku"
        const val API_DEVICE_PROFILE = "$API_PREFIX_V2/devices/{deviceId}/profile"
        const val API_DEVICE_HEALTH = "$API_PREFIX_V2/devices/{deviceId}/health"
        const val API_DEVICE_VALIDATION = "$API_PREFIX_V2/devices/validate"
        const val API_QUERY_COMPATIABLE_SIM_KIT_INFO = "$API_PREFIX_V2/devices/simkit"
        /**
         * Built on API_QUERY_COMPATIABLE_SIM_KIT_INFO rather than the prefix, so it resolves to
         * "/smf/2.0/devices/simkit/{deviceId}/{brand}/info/{channel}", whose three placeholders
         * match DEVICE_ID_PATH, BRAND_PATH and CHANNEL_PATH.
         */
        const val API_QUERY_COMPATIABLE_SIM_KIT_INFO_BY_ID = "$API_QUERY_COMPATIABLE_SIM_KIT_INFO/{deviceId}/{brand}/info/{channel}"
        /**
         * Uses the 3.0 prefix, giving "/smf/3.0/devices/targeted/profiling".
         */
        const val API_DEVICE_UPSELL = "$API_PREFIX_V3/devices/targeted/profiling"
    }

    /**
     * Every subscriber path here uses the 2.0 prefix and contains no placeholders.
     */
    object Subscriber {
        // URI endpoints
        const val API_QUERY_SUBSCRIBER = "$API_PREFIX_V2/subscribers"
        const val API_QUERY_SUBSCRIBER_OPTIONS = "$API_PREFIX_V2/subscribers/options"
        const val API_QUERY_SUBSCRIBER_UNBILLED_USAGE = "$API_PREFIX_V2/subscribers/usage/unbilled"
        const val API_ADD_SUBSCRIBER_OPTION = "$API_PREFIX_V2/subscribers/options/add"
        const val API_ADD_SUBSCRIBER_SOC = "$API_PREFIX_V2/subscribers/socs/add"
        const val API_MESSAGE_SUBSCRIBER = "$API_PREFIX_V2/subscribers/message"
        const val API_SWAP_DEVICE = "$API_PREFIX_V2/subscribers/device/swap"
        const val API_VALIDATE_SWAP = "$API_PREFIX_V2/subscribers/swap/validate"
        const val API_REMOVE_SUBSCRIBER_OPTION = "$API_PREFIX_V2/subscribers/options/remove"
        const val API_REMOVE_SUBSCRIBER_SOC = "$API_PREFIX_V2/subscribers/socs/remove"
        const val API_QUERY_CONTENT_PRICING = "$API_PREFIX_V2/subscribers/content/pricing"
        const val API_PURCHASE_CONTENT = "$API_PREFIX_V2/subscribers/content/purchase"
        const val API_CANCEL_SUBSCRIPTION = "$API_PREFIX_V2/subscribers/content/subscriptions/remove"
        const val API_REFUND_CONTENT = "$API_PREFIX_V2/subscribers/content/refund"
        const val API_CARRIER_BILLING_VERIFY = "$API_PREFIX_V2/subscribers/billing/eligibility"
        const val API_CARRIER_BILLING_PURCHASE = "$API_PREFIX_V2/subscribers/billing/purchase"
        const val API_CARRIER_BILLING_REFUND = "$API_PREFIX_V2/subscribers/billing/refund"
    }

    /**
     * A single path, resolving to "/smf/2.0/metrics".
     */
    object Metrics {
        // URI endpoints
        const val API_METRICS = "$API_PREFIX_V2/metrics"
    }

    object Service {
    }

    /**
     * The package-name, app-label and return-intent keys use a dotted namespace, while
     * EXTRA_PUSH_PAYLOAD follows the smf_ style of Requests.
     */
    object Intents {
        // Actions
        const val ACTION_RECEIVE_MESSAGE = "com.evdaro.ms.smf.action.RECEIVE"

        // Parameter keys
        const val EXTRA_PACKAGE_NAME = "com.evdaro.ms.smf.services.extra.PACKAGE_NAME"
        const val EXTRA_APP_LABEL = "com.evdaro.ms.smf.services.extra.APP_LABEL"
        const val EXTRA_RETURN_INTENT = "com.evdaro.ms.smf.services.extra.RETURN_INTENT"
        const val EXTRA_PUSH_PAYLOAD = "smf_push_payload"
    }

    object OAuth {
        /**
         * Scope strings come in two forms: a bare name and a longer URI-style string.
         * ACCESS_DEVICE_INFO and ACCESS_DEVICE_INFO_V2 share the final name but are different
         * strings, so they never compare equal.
         */
        object Scopes {
            // Scopes
            const val ACCESS_BASIC_ACCOUNT_INFO =
                "https://scopes.example/auth/access_basic_account_info"
            const val ACCESS_BASIC_SUBSCRIBER_INFO =
                "https://scopes.example/auth/access_basic_sub_info"
            const val ACCESS_MARKETING_SUBSCRIBER_INFO =
                "https://scopes.example/auth/access_marketing_sub_info"
            const val ACCESS_CONTENT_INFO = "access_content_info"
            const val ACCESS_DEG = "access_deg_info"
            const val ACCESS_DEVICE_HEALTH =
                "https://scopes.example/auth/access_device_health"
            const val ACCESS_DEVICE_INFO = "access_device_info"
            const val ACCESS_DEVICE_INFO_V2 =
                "https://scopes.example/auth/access_device_info"
            const val ACCESS_SECURE_ACCOUNT_INFO =
                "https://scopes.example/auth/access_secure_account_info"
            const val ACCESS_SECURE_SUBSCRIBER_INFO =
                "https://scopes.example/auth/access_secure_sub_info"
            const val ACCESS_SECURE_SUBSCRIBER_INFO_PRIVILEGED = "access_secure_sub_info_priv"
            const val ACCESS_USAGE_INFO =
                "https://scopes.example/auth/access_usage_info"
            const val MESSAGE_SUBSCRIBER =
                "https://scopes.example/auth/message_subscriber"
            const val ACCESS_OTA = "https://scopes.example/auth/access_ota"
            const val REPORT_METRICS = "https://scopes.example/auth/report_metrics"
            @Deprecated("Has been replaced with ACCESS_SUBSCRIBER_SERVICES_PRIVILEGED")
            const val ACCESS_CNAP_SERVICE = "access_cnap_service"
            @Deprecated("Has been replaced with MODIFY_SUBSCRIBER_SERVICES_PRIVILEGED")
            const val MODIFY_CNAP_SERVICE = "modify_cnap_service"
            const val MODIFY_CONTENT_INFO =
                "https://scopes.example/auth/modify_content_info"
            /**
             * MODIFY_CONTENT_INFO_PRIVILEGED is a bare name while MODIFY_CONTENT_INFO is
             * URI-style, so the two differ in format as well as in suffix.
             */
            const val MODIFY_CONTENT_INFO_PRIVILEGED = "modify_content_info_priv"
            const val ACCESS_PUSH_SERVICES = "access_push_services"

            const val ACCESS_SUBSCRIBER_SERVICES =
                "https://scopes.example/auth/access_subscriber_services"
            const val ACCESS_SUBSCRIBER_SERVICES_PRIVILEGED =
                "https://scopes.example/auth/access_subscriber_services_priv"
            const val MODIFY_SUBSCRIBER_SERVICES =
                "https://scopes.example/auth/modify_subscriber_services"
            const val MODIFY_SUBSCRIBER_SERVICES_PRIVILEGED =
                "https://scopes.example/auth/modify_subscriber_services_priv"
            const val ACCESS_PACKAGE_USAGE_STATS =
                "https://scopes.example/auth/access_package_usage_stats"
            const val ACCESS_PACKAGE_USAGE_STATS_PRIVILEGED =
                "https://scopes.example/auth/access_package_usage_stats_priv"
            const val ADD_FOREIGN_DEVICE =
                "https://scopes.example/auth/add_foreign_device"
            const val MODIFY_SUBSCRIBER_DEVICES =
                "https://scopes.example/auth/modify_subscriber_devices"
            const val MODIFY_DEVICE_INFORMATION =
                "https://scopes.example/auth/modify_device_info"
            const val MODIFY_DEVICE_HEALTH =
                "https://scopes.example/auth/modify_device_health"
            const val MODIFY_DEVICE_GLOBAL_PROXY =
                "https://scopes.example/auth/modify_device_global_proxy"
        }
    }
}
