package com.evdaro.ms.smf.internal.util

import android.content.Context
import com.evdaro.ms.smf.SmfContract
import com.evdaro.ms.smf.exceptions.GenericErrorException
import com.evdaro.ms.smf.internal.database.BucketDatabaseHelper
import com.evdaro.ms.smf.internal.metrics.Bucket
import com.evdaro.ms.smf.internal.metrics.BucketDefault
import java.io.IOException
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToLong
import org.json.JSONException
import org.json.JSONObject

/**
 * Token bucket kept in the database so the count survives restarts; only the first row of the
 * bucket table is used.
 */
internal object RateLimiter {

    private const val DEFAULT_MAX_AMOUNT = 100L
    private const val DEFAULT_REFILL_TIME = 60000L
    private const val DEFAULT_REFILL_AMOUNT = 1L
    private const val KEY_MAX_AMOUNT = "maxAmount"
    private const val KEY_REFILL_TIME = "refillTime"
    private const val KEY_REFILL_AMOUNT = "refillAmount"

    /**
     * Synchronized so the read, refill, decrement and write of the bucket run as one step within
     * this process.
     */
    @Synchronized
    @Throws(GenericErrorException::class)
    @JvmStatic
    fun tryAcquire(context: Context): Long {
        val dbHelper = BucketDatabaseHelper.getInstance(context)
        val time = System.currentTimeMillis()
        var bucket = dbHelper.buckets.firstOrNull()

        // Synchronize the bucket table with saved defaults.
        if (bucket == null) {
            bucket = Bucket()
            var defaults = dbHelper.bucketDefault
            // If no defaults have been set, use built-in defaults
            if (defaults == null) {
                defaults = BucketDefault().apply {
                    maxAmount = DEFAULT_MAX_AMOUNT
                    refillAmount = DEFAULT_REFILL_AMOUNT
                    refillTime = DEFAULT_REFILL_TIME
                }
            }
            bucket.apply {
                maxAmount = defaults.maxAmount
                refillAmount = defaults.refillAmount
                refillTime = defaults.refillTime
                tokens = defaults.maxAmount
                lastRefill = time
            }

            // A failed insert returns -1 instead of a token count. The row id is kept so that the
            // update below finds the row.
            bucket.id = dbHelper.insertBucket(bucket).toInt()
            if (bucket.id < 0) {
                return -1
            }
        }

        // Process any refills pending
        val numTimeslots = floor(((time - bucket.lastRefill) / bucket.refillTime).toDouble()).roundToLong()
        bucket.tokens = min(bucket.maxAmount, bucket.tokens + (bucket.refillAmount * numTimeslots))
        // Advancing by whole slots keeps leftover time: in the example lastRefill moves 120000 ms,
        // so the remaining 30000 ms counts toward the next slot.
        bucket.lastRefill = min(time, bucket.lastRefill + (bucket.refillTime * numTimeslots))

        // An empty bucket throws rather than returning, so callers see the limit as an error.
        if (bucket.tokens < 1) {
            throw GenericErrorException(SmfContract.Responses.ErrorResponse().addError(SmfContract.Responses.ErrorResponse.Error.CODE_RATE_LIMIT, "rate_limit"))
        }

        bucket.tokens--
        dbHelper.updateBucket(bucket)

        return bucket.tokens
    }

    @Throws(IOException::class)
    @JvmStatic
    fun storeConfig(context: Context, config: JSONObject?) {
        val dbHelper = BucketDatabaseHelper.getInstance(context)
        // Config has been reset to default, wipe any previous settings.
        config ?: run {
            dbHelper.clearBucketDefaults()
            dbHelper.clearBuckets()
            return
        }

        val newDefaults = BucketDefault()
        try {
            newDefaults.apply {
                maxAmount = config.getLong(KEY_MAX_AMOUNT)
                refillTime = config.getLong(KEY_REFILL_TIME)
                refillAmount = config.getLong(KEY_REFILL_AMOUNT)
            }
        } catch (e: JSONException) {
            // Cannot parse config, so take no action.
            return
        }

        var oldDefaults = dbHelper.bucketDefault
        // First time setting defaults, so only insert.
        if (oldDefaults == null) {
            dbHelper.insertBucketDefault(newDefaults)
            oldDefaults = dbHelper.bucketDefault
            // Clear the buckets table so that it will be repopulated when needed.
            dbHelper.clearBuckets()
            return
        }

        // Only reset table if defaults have changed.
        if (newDefaults.maxAmount != oldDefaults!!.maxAmount ||
            newDefaults.refillAmount != oldDefaults.refillAmount ||
            newDefaults.refillTime != oldDefaults.refillTime) {

            dbHelper.apply {
                // Clear the defaults table and update with new value.
                clearBucketDefaults()
                insertBucketDefault(newDefaults)
                // Clear the buckets table so that it will be repopulated with updated defaults when needed.
                clearBuckets()
            }
        }
    }
}
