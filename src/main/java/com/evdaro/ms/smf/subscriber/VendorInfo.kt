package com.evdaro.ms.smf.subscriber

/**
 * Class to contain the vendor information for a SOC.
 */
class VendorInfo(vendorId: String, vendorName: String) {

    /**
     * Set once in init from the required constructor arguments; only the content-provider and
     * referrer fields below can change afterwards.
     */
    val vendorId: String

    val vendorName: String

    /** The content provider's unique ID. */
    var contentProviderId: String? = null

    /** The content provider's name. */
    var contentProviderName: String? = null

    /** The content provider's URL. */
    var contentProviderUrl: String? = null

    /** The content provider's contact information, such as URL, email address, or phone number. */
    var contentProviderContact: String? = null

    /** The unique ID for the referrer. */
    var referrerId: String? = null

    /**
     * Creates a new instance of VendorInfo.
     *
     * @param vendorId The **required** vendor ID.
     * @param vendorName The **required** vendor name.
     */
    init {
        this.vendorId = vendorId
        this.vendorName = vendorName
    }
}
