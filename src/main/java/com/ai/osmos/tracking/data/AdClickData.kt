/*
 * Holds one ad click event and turns it into WorkManager Data and back, so it can travel to
 * background work and be rebuilt there. toWorkData and fromWorkData must use the same key for each
 * field. Retry state lives in attemptCount: incrementAttempt returns a changed copy, and
 * shouldRetry compares that count with maxRetries.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data

/**
 * Data class representing ad click tracking data
 * Used for tracking ad clicks and handling reliability
 */
data class AdClickData(
    val uclid: String,
    val cliUbid: String,
    val position: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val maxRetries: Int = 3
) {
    /**
     * Convert to Data for WorkManager storage
     */
    fun toWorkData(): Data {
        return Data.Builder()
            .putString(KEY_UCLID, uclid)
            .putString(KEY_CLI_UBID, cliUbid)
            .putInt(KEY_POSITION, position)
            .putLong(KEY_TIMESTAMP, timestamp)
            .putInt(KEY_ATTEMPT_COUNT, attemptCount)
            .putInt(KEY_MAX_RETRIES, maxRetries)
            .build()
    }

    /**
     * Increment attempt count for retry logic
     */
    fun incrementAttempt(): AdClickData {
        // The instance is immutable, so callers must keep the returned copy; the original still
        // holds the old count.
        return copy(attemptCount = attemptCount + 1)
    }

    /**
     * Check if we should retry this request
     */
    fun shouldRetry(): Boolean {
        // With the default maxRetries of 3, counts 0, 1 and 2 give true and a count of 3 gives
        // false.
        return attemptCount < maxRetries
    }

    companion object {
        // WorkManager constants
        const val WORK_TAG_AD_CLICK = "ad_click_tracking"
        
        // Data keys
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"

        /**
         * Create AdClickData from WorkManager Data
         */
        fun fromWorkData(data: Data): AdClickData? {
            return try {
                // If either id is missing the record cannot be rebuilt, so null is returned
                // instead of an object.
                val uclid = data.getString(KEY_UCLID) ?: return null
                val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
                
                // Missing numbers fall back to the constructor defaults, except that a missing
                // timestamp becomes the time of reading, not the time of the click.
                AdClickData(
                    uclid = uclid,
                    cliUbid = cliUbid,
                    position = data.getInt(KEY_POSITION, 1),
                    timestamp = data.getLong(KEY_TIMESTAMP, System.currentTimeMillis()),
                    attemptCount = data.getInt(KEY_ATTEMPT_COUNT, 0),
                    maxRetries = data.getInt(KEY_MAX_RETRIES, 3)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
