/*
 * Keeps buckets, with their token counts and refill settings, and bucket defaults in a local
 * SQLite database, reading rows back as model objects. One lazily created helper bound to the
 * application context is shared by all callers, who insert, update, list and clear rows of the
 * buckets and bucket_defaults tables. Each read and write catches SQLiteException and then returns
 * an empty list, -1 or nothing. A schema version change drops both tables and recreates them,
 * losing stored data.
 */
package com.evdaro.ms.smf.internal.database

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

import com.evdaro.ms.smf.internal.metrics.Bucket
import com.evdaro.ms.smf.internal.metrics.BucketDefault

internal class BucketDatabaseHelper private constructor(context: Context): SQLiteOpenHelper(context,
        DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        private const val DATABASE_VERSION = 1
        private const val DATABASE_NAME = "smf.db"
        /**
         * _id is assigned by SQLite on insert; bucket_value and last_update hold the changing
         * token state.
         */
        private const val CREATE_BUCKETS_TABLE = "CREATE TABLE buckets(_id INTEGER PRIMARY KEY," +
                "max_amount INTEGER,refill_time INTEGER,refill_amount INTEGER,bucket_value INTEGER," +
                "last_update INTEGER)"
        private const val DROP_BUCKETS_TABLE = "DROP TABLE IF EXISTS buckets"

        private const val CREATE_BUCKET_DEFAULTS_TABLE = "CREATE TABLE bucket_defaults(_id INTEGER" +
                " PRIMARY KEY," +
                "max_amount INTEGER,refill_time INTEGER,refill_amount INTEGER)"
        private const val DROP_BUCKET_DEFAULTS_TABLE = "DROP TABLE IF EXISTS bucket_defaults"

        /**
         * Volatile so a thread reading outside the lock sees a fully built instance.
         */
        @Volatile
        private var instance : BucketDatabaseHelper? = null

        /**
         * Double-checked locking: the fast path skips the lock, and the second read inside it
         * ensures racing threads create only one helper. The application context is kept so a
         * passed-in activity is not retained.
         */
        fun getInstance(context: Context): BucketDatabaseHelper {
            val i_instance = instance

            if(i_instance != null) return i_instance

            return synchronized(this) {
                val i_instance2 = instance
                i_instance2 ?: BucketDatabaseHelper(context.applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Reads every row on each access, with no caching; an empty table or an SQLite error gives an
     * empty list.
     */
    val buckets: List<Bucket> get() {
        val buckets = ArrayList<Bucket>()

        try {
            // writableDatabase opens the file, creating the tables on first use; use closes the
            // cursor even if reading throws.
            writableDatabase.query(
                    "buckets", null, null, null, null, null, null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    // The moveToFirst check guards the do-while, so an empty result adds nothing.
                    do {
                        val bucket = Bucket()

                        bucket.id = cursor.getInt(cursor.getColumnIndex("_id"))
                        bucket.maxAmount = cursor.getLong(cursor.getColumnIndex("max_amount"))
                        bucket.refillTime = cursor.getLong(cursor.getColumnIndex("refill_time"))
                        bucket.refillAmount = cursor.getLong(cursor.getColumnIndex("refill_amount"))
                        // Column names differ from properties: bucket_value maps to tokens,
                        // last_update to lastRefill.
                        bucket.tokens = cursor.getLong(cursor.getColumnIndex("bucket_value"))
                        bucket.lastRefill = cursor.getLong(cursor.getColumnIndex("last_update"))

                        buckets.add(bucket)

                    } while (cursor.moveToNext())
                }
            }
        } catch(e: SQLiteException) { }

        return buckets
    }

    /**
     * Returns the first row the query yields, or null when there are none or the read failed;
     * further rows are ignored.
     */
    val bucketDefault: BucketDefault? get() {
        val bucketDefaults = getBucketDefaults()

        if (bucketDefaults.isNotEmpty()) {
            return bucketDefaults[0]
        }

        return null
    }

    private fun getBucketDefaults(): List<BucketDefault> {
        val bucketDefaults = ArrayList<BucketDefault>()

        try {
            writableDatabase.query(
                    "bucket_defaults", null, null, null, null, null, null
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    do {
                        val bucketDefault = BucketDefault()

                        bucketDefault.id = cursor.getInt(cursor.getColumnIndex("_id"))
                        bucketDefault.maxAmount = cursor.getLong(cursor.getColumnIndex("max_amount"))
                        bucketDefault.refillTime = cursor.getLong(cursor.getColumnIndex("refill_time"))
                        bucketDefault.refillAmount = cursor.getLong(cursor.getColumnIndex("refill_amount"))

                        bucketDefaults.add(bucketDefault)

                    } while (cursor.moveToNext())
                }
            }
        } catch (e: SQLiteException) { }

        return bucketDefaults
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(CREATE_BUCKETS_TABLE)
        db.execSQL(CREATE_BUCKET_DEFAULTS_TABLE)
    }

    /**
     * Any version change discards all buckets and defaults rather than migrating them.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(DROP_BUCKETS_TABLE)
        db.execSQL(DROP_BUCKET_DEFAULTS_TABLE)
        onCreate(db)
    }

    /**
     * The bucket's id is not written, so SQLite assigns a new one, which is returned; -1 means the
     * insert failed.
     */
    fun insertBucket(bucket: Bucket): Long {
        var id = -1L

        try {
            val database = writableDatabase

            val contentValues = ContentValues()

            contentValues.put("max_amount", bucket.maxAmount)
            contentValues.put("refill_time", bucket.refillTime)
            contentValues.put("refill_amount", bucket.refillAmount)
            contentValues.put("bucket_value", bucket.tokens)
            contentValues.put("last_update", bucket.lastRefill)

            id = database.insert("buckets", null, contentValues)
        } catch (e: SQLiteException) { }

        return id
    }

    /**
     * Matches the row by bucket.id and returns rows changed: 1 normally, 0 if no row has that id,
     * -1 if SQLite threw.
     */
    fun updateBucket(bucket: Bucket): Int {
        var rowsAffected = -1

        try {
            val database = writableDatabase

            val contentValues = ContentValues()

            contentValues.put("max_amount", bucket.maxAmount)
            contentValues.put("refill_time", bucket.refillTime)
            contentValues.put("refill_amount", bucket.refillAmount)
            contentValues.put("bucket_value", bucket.tokens)
            contentValues.put("last_update", bucket.lastRefill)

            rowsAffected = database.update("buckets", contentValues,
                    "_id = ?", arrayOf(bucket.id.toString()))
        } catch (e: SQLiteException) { }

        return rowsAffected
    }

    fun clearBuckets() {
        try {
            writableDatabase.delete("buckets", null, null)
        } catch (e: SQLiteException) { }
    }

    /**
     * Existing defaults stay, and bucketDefault reads only the first row, so a new default may go
     * unseen unless the table was cleared first.
     */
    fun insertBucketDefault(bucketDefault: BucketDefault): Long {
        var id = -1L

        try {
            val database = writableDatabase

            val contentValues = ContentValues()

            contentValues.put("max_amount", bucketDefault.maxAmount)
            contentValues.put("refill_time", bucketDefault.refillTime)
            contentValues.put("refill_amount", bucketDefault.refillAmount)

            id = database.insert("bucket_defaults", null, contentValues)
        } catch (e: SQLiteException) { }

        return id
    }

    fun clearBucketDefaults() {
        try {
            writableDatabase.delete("bucket_defaults", null, null)
        } catch (e: SQLiteException) {}
    }
}
