/*
 * Runs one WorkManager job that sends a single video action event (cliUbid, uclid, view seconds,
 * action type) through RegisterEvent, using a tracker config read from the same input data. A null
 * response or an exception counts as a failed attempt, and the worker then enqueues a fresh copy
 * of itself instead of using WorkManager's own retry. The attempt count travels in the input data,
 * and each new request waits 2^attempt seconds (capped at 300) and needs a connected network.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.ai.osmos.tracking.data.VideoActionData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.logging.DebugLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Background worker for VideoActionTracker to handle video action tracking with exponential backoff retry
 */
class VideoActionTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Runs on the IO dispatcher; the outer catch turns any exception from parsing, config lookup
     * or RegisterEvent setup into a plain failure.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Input that can't be parsed ends the job at once, with no retry scheduled.
            val videoActionData = VideoActionData.fromWorkData(inputData)
                ?: return@withContext Result.failure(workDataOf("error" to "Invalid video action data"))

            DebugLogger.log("Processing video action: ${videoActionData.actionType}, attempt: ${videoActionData.attemptCount}")

            val config = BaseAdTracker.getConfigFromWorkData(inputData)
            val registerEvent = RegisterEvent(config)

            try {
                val response = registerEvent.registerVideoActionEvent(
                    videoActionData.cliUbid,
                    videoActionData.uclid,
                    videoActionData.videoViewSec,
                    videoActionData.actionType
                )

                if (response != null) {
                    DebugLogger.log("Video action tracked successfully: ${videoActionData.actionType}")
                    val data = Data.Builder()
                        .putString("uclid", videoActionData.uclid)
                        .putString("action_type", videoActionData.actionType.toString())
                        .putString("result", "success")
                        .putInt("attempt_count", videoActionData.attemptCount)
                        .build()
                    Result.success(data)
                } else {
                    // A null response takes the same retry path as a thrown exception.
                    handleRetry(videoActionData)
                }
            } catch (e: CancellationException) {
                // Rethrown so that a cancelled run doesn't pass through handleRetry and schedule
                // another attempt.
                throw e
            } catch (e: Exception) {
                DebugLogger.log("Video action tracking failed: ${e.message}")
                handleRetry(videoActionData)
            }

        } catch (e: Exception) {
            Result.failure(workDataOf("error" to "Worker execution failed: ${e.message}"))
        }
    }

    /**
     * Returns failure in both branches; a retry is a separately enqueued request, not a
     * WorkManager retry result.
     */
    private fun handleRetry(videoActionData: VideoActionData): Result {
        val updatedData = videoActionData.incrementAttempt()

        return if (updatedData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedData.attemptCount}/${updatedData.maxRetries} for video action")
            val delaySeconds = calculateBackoffDelay(updatedData.attemptCount)
            // Original input goes in first so that updatedData's keys override it, while keys such
            // as the ones getConfigFromWorkData reads are carried over.
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedData.toWorkData()).build(), delaySeconds)
            // Fails with no output because the next attempt is already queued.
            Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for video action. Giving up.")
            // Reports the attempt count from before the increment.
            Result.failure(
                workDataOf(
                    "error" to "Max retries exceeded for video action tracking",
                    "uclid" to videoActionData.uclid,
                    "action_type" to videoActionData.actionType.toString(),
                    "attempt_count" to videoActionData.attemptCount
                )
            )
        }
    }

    /**
     * Calculate exponential backoff delay in seconds: 2^attempt, max 5 minutes
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // For example, attempt 3 gives 8s and attempt 9 gives 512s, which is capped to 300s; very
        // large attempts saturate toLong before the cap applies.
        val delaySeconds = 2.0.pow(attemptCount.toDouble()).toLong()
        val maxDelaySeconds = 5 * 60L // 5 minutes

        val finalDelay = delaySeconds.coerceAtMost(maxDelaySeconds)
        DebugLogger.log("Calculated backoff delay: ${finalDelay}s for attempt $attemptCount")

        return finalDelay
    }

    /**
     * Schedule a new retry work request with exponential backoff
     */
    private fun scheduleRetryWork(data: Data, delaySeconds: Long) {
        try {
            // The tag groups every retry request with the other video action work.
            val retryWork = OneTimeWorkRequestBuilder<VideoActionTrackingWorker>()
                .setInputData(data)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(VideoActionData.WORK_TAG_VIDEO_ACTION)
                .build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")

        } catch (e: Exception) {
            // If enqueueing fails, it is only logged, so no further attempt runs, although
            // handleRetry still returns failure.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }
}
