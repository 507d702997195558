/*
 * Carries one ad impression event, stores it in WorkManager Data under fixed string keys, and
 * rebuilds it from that Data when background work runs. The same key constants serve both
 * directions, so adding a field means changing toWorkData and fromWorkData together. Each retry
 * creates a new copy with a higher attemptCount, and shouldRetry checks that count against
 * maxRetries to decide whether another attempt is allowed.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data

/**
 * Data class representing impression tracking data
 * Used for tracking ad impressions and handling reliability
 */
data class ImpressionData(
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
    fun incrementAttempt(): ImpressionData {
        // Returns a new object and leaves the receiver's count unchanged.
        return copy(attemptCount = attemptCount + 1)
    }

    /**
     * Check if we should retry this request
     */
    fun shouldRetry(): Boolean {
        // For example, attemptCount 2 with maxRetries 3 gives true; after one more increment it
        // gives false.
        return attemptCount < maxRetries
    }

    companion object {
        // WorkManager constants
        const val WORK_TAG_IMPRESSION = "impression_tracking"
        
        // Data keys
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"

        /**
         * Create ImpressionData from WorkManager Data
         */
        fun fromWorkData(data: Data): ImpressionData? {
            return try {
                // uclid and cliUbid have no defaults, so Data that lacks either one yields null.
                val uclid = data.getString(KEY_UCLID) ?: return null
                val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
                
                // Absent keys take the values the constructor would use, except that the timestamp
                // is taken at read time.
                ImpressionData(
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
