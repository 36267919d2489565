/*
 * Holds an immutable tosAcceptTimestamp set at construction, plus six nullable strings that only
 * this class can assign.
 */
package com.evdaro.ms.smf.subscriber

class PurchaseAuthInfo(val tosAcceptTimestamp: Long) {

    var purchaseUrl: String? = null
        private set
    var userIp: String? = null
        private set
    var userAgent: String? = null
        private set
    var oneTimePasscode: String? = null
        private set
    var authField1: String? = null
        private set
    var authField2: String? = null
        private set
}
