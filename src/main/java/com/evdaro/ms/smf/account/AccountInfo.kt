package com.evdaro.ms.smf.account

import android.os.Parcelable

import org.json.JSONObject

/**
 * Provides information about an account with associated subscribers.
 */
interface AccountInfo : Parcelable {

    /**
     * Account number
     */
    val accountNumber: String

    /**
     * Brand of the account
     */
    val brand: String

    /**
     * Status of the account, which can be one of:
     *   AccountInfo.ACCOUNT_STATUS_CANCELLED  ("C")
     *   AccountInfo.ACCOUNT_STATUS_CLOSED     ("N")
     *   AccountInfo.ACCOUNT_STATUS_OPEN       ("O")
     *   AccountInfo.ACCOUNT_STATUS_SUSPENDED  ("S")
     *   AccountInfo.ACCOUNT_STATUS_TENTATIVE  ("T")
     */
    val status: String

    /**
     * Account type
     */
    val accountType: String

    /**
     * Account sub-type
     */
    val accountSubtype: String

    /**
     * Number of active subscribers associated with this account.
     */
    val activeSubscriberCount: Int

    /**
     * Flag indicating if the account has any delinquent (i.e. past due) subscribers.
     */
    val isDelinquent: Boolean

    /**
     * The day of the month in which the account's "bill cycle" begins.  If no
     * value is known then <code>null</code> will be returned.
     */
    val billCycleStartDay: Int?

    /**
     * Start date for the account
     */
    val startDate: String

    /**
     * The preferred language of the account holder, as a language code
     */
    val preferredLanguage: String

    /**
     * The MDN of the account administrator.
     */
    val adminMdn: String?

    /**
     * Zip Code associated with the account.
     */
    val zipCode: String?

    /**
     * Total amount due for the account, contained in a string.
     */
    val totalDue: String?

    /**
     * Boolean indicating if the account has "Spending Limit" functionality.
     */
    val hasSpendingLimit: Boolean

    /**
     * Serializes every account field under the same key names that AccountInfoImpl.fromJsonObject
     * reads, so the result can be parsed back into an account.
     */
    fun toJSON(): JSONObject

    /**
     * Redeclared so that each implementation has to supply its own text form. AccountInfoImpl
     * returns the JSON text from toJSON().
     */
    override fun toString(): String

    /**
     * Status codes are single letters. Note that "C" means cancelled and "N" means closed.
     */
    companion object {

        /**
         * Status value indicating that the account is cancelled
         */
        const val ACCOUNT_STATUS_CANCELLED = "C"

        /**
         * Status value indicating that the account is closed
         */
        const val ACCOUNT_STATUS_CLOSED = "N"

        /**
         * Status value indicating that the account is tentative
         */
        const val ACCOUNT_STATUS_TENTATIVE = "T"

        /**
         * Status value indicating that the account is suspended
         */
        const val ACCOUNT_STATUS_SUSPENDED = "S"

        /**
         * Status value indicating that the account is open
         */
        const val ACCOUNT_STATUS_OPEN = "O"

    }

}
