/*
 * Carries one video interaction, with its action type and seconds viewed, and round-trips it
 * through WorkManager Data for background delivery. toWorkData flattens the enum to its string and
 * fromWorkData parses it back, so both sides rely on VideoActionType.fromString accepting the
 * string that actionType produces. Retry bookkeeping matches the other tracking records:
 * incrementAttempt copies the object with a higher count and shouldRetry compares that count
 * against maxRetries.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data
import com.ai.osmos.models.events.VideoActionType

/**
 * Data class representing video action tracking data
 * Used for tracking video interactions and handling reliability
 */
data class VideoActionData(
    val uclid: String,
    val cliUbid: String,
    val actionType: VideoActionType,
    val videoViewSec: Float,
    val position: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val maxRetries: Int = 3
) {
    /**
     * Convert to Data for WorkManager storage
     */
    fun toWorkData(): Data {
        // videoViewSec is written as a Float and fromWorkData reads it with getFloat, so the
        // stored type must stay the same on both sides.
        return Data.Builder()
            .putString(KEY_UCLID, uclid)
            .putString(KEY_CLI_UBID, cliUbid)
            .putString(KEY_ACTION_TYPE, actionType.actionType)
            .putFloat(KEY_VIDEO_VIEW_SEC, videoViewSec)
            .putInt(KEY_POSITION, position)
            .putLong(KEY_TIMESTAMP, timestamp)
            .putInt(KEY_ATTEMPT_COUNT, attemptCount)
            .putInt(KEY_MAX_RETRIES, maxRetries)
            .build()
    }

    /**
     * Increment attempt count for retry logic
     */
    fun incrementAttempt(): VideoActionData {
        // Yields a copy; the original object is never changed.
        return copy(attemptCount = attemptCount + 1)
    }

    /**
     * Check if we should retry this request
     */
    fun shouldRetry(): Boolean {
        // An attemptCount of 3 against the default maxRetries of 3 returns false, while counts 0
        // through 2 return true.
        return attemptCount < maxRetries
    }

    companion object {
        // WorkManager constants
        const val WORK_TAG_VIDEO_ACTION = "video_action_tracking"
        
        // Data keys
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_ACTION_TYPE = "action_type"
        private const val KEY_VIDEO_VIEW_SEC = "video_view_sec"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"

        /**
         * Create VideoActionData from WorkManager Data
         */
        fun fromWorkData(data: Data): VideoActionData? {
            return try {
                val uclid = data.getString(KEY_UCLID) ?: return null
                val cliUbid = data.getString(KEY_CLI_UBID) ?: return null
                val actionTypeString = data.getString(KEY_ACTION_TYPE) ?: return null
                // An action string that fromString cannot match gives null, so the record is
                // dropped rather than sent with a guessed type.
                val actionType = VideoActionType.fromString(actionTypeString) ?: return null
                
                // A missing view time reads as 0f; the other numbers fall back to the constructor
                // defaults, with the timestamp set to the time of reading.
                VideoActionData(
                    uclid = uclid,
                    cliUbid = cliUbid,
                    actionType = actionType,
                    videoViewSec = data.getFloat(KEY_VIDEO_VIEW_SEC, 0f),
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
