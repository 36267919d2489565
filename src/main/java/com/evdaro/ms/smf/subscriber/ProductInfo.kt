/*
 * Immutable holder for four non-null strings, all fixed at construction.
 */
package com.evdaro.ms.smf.subscriber

class ProductInfo(val productId: String,
                  val productName: String,
                  val productCategory: String,
                  val settlementId: String) {
}
