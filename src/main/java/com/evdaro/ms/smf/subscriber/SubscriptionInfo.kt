package com.evdaro.ms.smf.subscriber

/**
 * The SubscriptionInfo contains information about the add-on subscription for the subscriber.
 *
 * @constructor SubscriptionInfo
 *
 * @param subscriptionId The subscription ID of the add-on
 * @param subscriptionDuration The subscription duration of the add-on
 */
class SubscriptionInfo(val subscriptionId: String, val subscriptionDuration: Int)
