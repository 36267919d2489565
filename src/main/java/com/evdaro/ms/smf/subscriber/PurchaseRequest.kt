package com.evdaro.ms.smf.subscriber

/**
 * Information for purchasing a Product
 *
 * @property productId Provider's ID for an item in a product catalog
 * @property licenseId Provider's license ID for representing access rights to a product
 * @property tosAcceptTimestamp time the terms of service were accepted
 * @property userIp user IP address
 * @property userAgent Agent/phone model of user
 */
class PurchaseRequest(val productId: String, val licenseId: String, val tosAcceptTimestamp: String, val userIp: String, val userAgent: String) {

	/**
	 * Get the purchase URL
	 */
	var purchaseUrl: String? = null

	/**
	 * Data used for merchants' forms
	 */
	var oneTimePasscode: String? = null

	/**
	 * Data used for merchants' forms
	 */
	var authField1: String? = null

	/**
	 * Data used for merchants' forms
	 */
	var authField2: String? = null
}
