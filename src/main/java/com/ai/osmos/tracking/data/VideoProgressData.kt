/*
 * Holds one video progress record and turns it into WorkManager Data and back, so it can be handed
 * to background work. fromWorkData reads the same private keys that toWorkData writes.
 * incrementAttempt and shouldRetry together limit how often a record is retried, capped by
 * maxRetries.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data

/**
 * Data class representing video progress tracking information.
 */
data class VideoProgressData(
    val uclid: String,
    val cliUbid: String,
    val videoViewSec: Float,
    val videoDurationSec: Float,
    val position: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val maxRetries: Int = 3
) {
    /**
     * Each key must stay the same in toWorkData and fromWorkData, or saved records will no longer
     * read back.
     */
    companion object {
        // WorkManager keys
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_VIDEO_VIEW_SEC = "video_view_sec"
        private const val KEY_VIDEO_DURATION_SEC = "video_duration_sec"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"

        const val WORK_TAG_VIDEO_PROGRESS = "video_progress_tracking"

        /**
         * Converts WorkManager Data to VideoProgressData.
         */
        fun fromWorkData(data: Data): VideoProgressData? {
            // A missing uclid or cliUbid returns null at once through the elvis return. A missing
            // number falls back to the constructor default, but timestamp falls back to the time
            // of reading.
            return try {
                VideoProgressData(
                    uclid = data.getString(KEY_UCLID) ?: return null,
                    cliUbid = data.getString(KEY_CLI_UBID) ?: return null,
                    videoViewSec = data.getFloat(KEY_VIDEO_VIEW_SEC, 0f),
                    videoDurationSec = data.getFloat(KEY_VIDEO_DURATION_SEC, 0f),
                    position = data.getInt(KEY_POSITION, 1),
                    timestamp = data.getLong(KEY_TIMESTAMP, System.currentTimeMillis()),
                    attemptCount = data.getInt(KEY_ATTEMPT_COUNT, 0),
                    maxRetries = data.getInt(KEY_MAX_RETRIES, 3)
                )
            } catch (e: Exception) {
                // Any exception during the read gives null, the same result as a missing required
                // field.
                null
            }
        }
    }

    /**
     * Converts VideoProgressData to WorkManager Data.
     */
    fun toWorkData(): Data {
        return Data.Builder()
            .putString(KEY_UCLID, uclid)
            .putString(KEY_CLI_UBID, cliUbid)
            .putFloat(KEY_VIDEO_VIEW_SEC, videoViewSec)
            .putFloat(KEY_VIDEO_DURATION_SEC, videoDurationSec)
            .putInt(KEY_POSITION, position)
            .putLong(KEY_TIMESTAMP, timestamp)
            .putInt(KEY_ATTEMPT_COUNT, attemptCount)
            .putInt(KEY_MAX_RETRIES, maxRetries)
            .build()
    }

    /**
     * Creates a copy with incremented attempt count.
     */
    fun incrementAttempt(): VideoProgressData {
        // Only attemptCount changes; timestamp and the other fields are kept.
        return copy(attemptCount = attemptCount + 1)
    }

    /**
     * Checks if this progress data should be retried.
     */
    fun shouldRetry(): Boolean {
        // With maxRetries 3, this is true for attemptCount 0, 1 and 2 and false from 3 on.
        return attemptCount < maxRetries
    }
}
