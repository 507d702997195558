/*
 * Sends one ad impression, including its position, to the tracking backend as a WorkManager job,
 * using the same self-rescheduling retry scheme as the ad click worker. doWork parses
 * ImpressionData and config from the input Data, calls RegisterEvent.registerAdImpressionEvent,
 * and succeeds on any non-null result. A null result or an exception routes to handleRetry, which
 * increments the attempt and, while shouldRetry holds, enqueues a delayed, network-constrained
 * copy of this worker with the merged data. Every failed run returns a plain failure with no
 * output data.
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
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CancellationException

internal class ImpressionTrackingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {

        // Config is read inside the try here, so an exception while reading it is handled like a
        // failed registration and can lead to a retry.
        return try {
            // Extract data from input
            val impressionData = ImpressionData.fromWorkData(inputData)
                ?: return Result.failure()

            // attemptCount is shown plus one, so a stored count of 0 logs as attempt 1.
            DebugLogger.log("Processing impression: ${impressionData.uclid} (attempt ${impressionData.attemptCount + 1}/${impressionData.maxRetries})")

            // Extract config from input using BaseAdTracker helper
            val config = BaseAdTracker.getConfigFromWorkData(inputData)

            val registerEvent = RegisterEvent(config)

            // Call registration API
            val registrationResult = registerEvent.registerAdImpressionEvent(
                cliUbid = impressionData.cliUbid,
                uclid = impressionData.uclid,
                position = impressionData.position
            )

            if (registrationResult != null) {
                DebugLogger.log("Impression tracked successfully: ${impressionData.uclid}")
                Result.success()
            } else {
                handleRetry(impressionData)
            }

        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than counted as a failed attempt, so no retry is
            // enqueued for it.
            throw e
        } catch (e: Exception) {
            // impressionData from the try is out of scope here, so the input is parsed again; if
            // that yields null, the run fails without a retry.
            val impressionData = ImpressionData.fromWorkData(inputData)
            if (impressionData != null) {
                handleRetry(impressionData)
            } else {
                Result.failure()
            }
        }
    }

    /**
     * Returns failure whether or not a retry was enqueued. The retry continues as a separate
     * request carrying the original input with the updated attempt fields laid over it, where the
     * later putAll overrides matching keys.
     */
    private fun handleRetry(impressionData: ImpressionData): Result {
        val updatedData = impressionData.incrementAttempt()

        return if (updatedData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedData.attemptCount}/${updatedData.maxRetries} for impression: ${impressionData.uclid}")

            // Calculate exponential backoff delay
            val delaySeconds = calculateBackoffDelay(updatedData.attemptCount)

            // Schedule retry work
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedData.toWorkData()).build(), delaySeconds)

            Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for impression: ${impressionData.uclid}. Giving up.")
            Result.failure()
        }
    }

    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // Exponential backoff: 2^attempt * 1 second, capped at 5 minutes
        val exponentialDelay = 2.0.pow(attemptCount).toLong()
        // Example: attempt 2 waits 4s and attempt 5 waits 32s; from attempt 9 (512s) onward, the
        // delay stays at 300s.
        val cappedDelay = minOf(exponentialDelay, 300L) // Cap at 5 minutes

        DebugLogger.log(Constants.LOG_TAG, "Calculated backoff delay: ${cappedDelay}s for attempt $attemptCount")
        return cappedDelay
    }

    private fun scheduleRetryWork(inputData: Data, delaySeconds: Long) {
        try {
            val retryWork = OneTimeWorkRequestBuilder<ImpressionTrackingWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(ImpressionData.WORK_TAG_IMPRESSION)
                .build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
        } catch (e: Exception) {
            // A failed enqueue is only logged; handleRetry still returns failure, so this
            // impression gets no further attempt.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }
}
