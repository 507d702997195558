/*
 * Delivers one ad click event to the tracking backend as a WorkManager background job and, when
 * delivery fails, re-enqueues itself with a longer delay instead of using WorkManager's built-in
 * retry. doWork reads the tracker config and an AdClickData from the input Data, calls
 * RegisterEvent.registerAdClickEvent, and treats a non-null response as success. A null response
 * or an exception from that call goes to handleRetry, which bumps the attempt count and, if
 * shouldRetry allows it, computes an exponential delay and enqueues a fresh network-constrained
 * request carrying the updated data. Each run ends in success or failure, and any further try
 * happens in the newly enqueued job.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.ai.osmos.tracking.data.AdClickData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdClickTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "AdClickTrackingWorker"
    }

    /**
     * Runs on Dispatchers.IO for the registration call; config is read before the try so that both
     * catch blocks can consult config.debug.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val config = BaseAdTracker.getConfigFromWorkData(inputData)

        // When fromWorkData returns null, the run fails at once with an error entry and no retry.
        // The outer catch turns other unexpected errors, such as a throwing fromWorkData, into a
        // terminal failure with the message in the output data. Only errors from the registration
        // call reach handleRetry.
        try {
            // Extract ad click data from WorkManager data
            val adClickData = AdClickData.fromWorkData(inputData)
                ?: return@withContext Result.failure(
                    Data.Builder()
                        .putString("error", "Invalid ad click data")
                        .build()
                )

            if (config.debug) {
                DebugLogger.log("Processing ad click: ${adClickData.uclid}, attempt: ${adClickData.attemptCount}")
            }

            val registerEvent = RegisterEvent(config)
            try {
                val response = registerEvent.registerAdClickEvent(adClickData.cliUbid, adClickData.uclid)

                // Any non-null response counts as delivered; the output records the uclid and the
                // attempt count this run started with.
                if (response != null) {
                    DebugLogger.log("Ad click tracked successfully: ${adClickData.uclid}")
                    Result.success(
                        Data.Builder()
                            .putString("uclid", adClickData.uclid)
                            .putString("result", "success")
                            .putInt("attempt_count", adClickData.attemptCount)
                            .build()
                    )
                } else {
                    handleRetry(adClickData)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown rather than counted as a failed attempt, so handleRetry
                // is not called for it.
                throw e
            } catch (e: Exception) {
                if (config.debug) Log.w(TAG, "Ad click tracking failed: ${e.message}")
                handleRetry(adClickData)
            }

        } catch (e: Exception) {
            if (config.debug) Log.e(TAG, "Worker execution failed: ${e.message}", e)
            Result.failure(
                Data.Builder()
                    .putString("error", "Worker execution failed: ${e.message}")
                    .build()
            )
        }
    }

    /**
     * Returns failure in both branches: when attempts remain, the retry is a newly enqueued
     * request, and failing this one keeps WorkManager from rerunning it. The original input is
     * copied first and the updated attempt fields are laid over it, so config keys carry over
     * while the new attempt count replaces the old one.
     */
    private fun handleRetry(adClickData: AdClickData): Result {
        val updatedData = adClickData.incrementAttempt()

        return if (updatedData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedData.attemptCount}/${updatedData.maxRetries} for ad click: ${adClickData.uclid}")

            // Calculate exponential backoff delay
            val delaySeconds = calculateBackoffDelay(updatedData.attemptCount)

            // Schedule retry work
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedData.toWorkData()).build(), delaySeconds)

            Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for ad click: ${adClickData.uclid}. Giving up.")
            Result.failure(
                Data.Builder()
                    .putString("error", "Max retries exceeded for ad click tracking")
                    .putString("uclid", adClickData.uclid)
                    .putInt("attempt_count", adClickData.attemptCount)
                    .build()
            )
        }
    }

    /**
     * Calculate exponential backoff delay (same as ImpressionTrackingWorker)
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // Exponential backoff: 2^attempt * 1 second, capped at 5 minutes
        val exponentialDelay = 2.0.pow(attemptCount).toLong()
        // Example: attempt 3 waits 8s and attempt 8 waits 256s; attempt 9 would be 512s and is
        // capped to 300s.
        val cappedDelay = minOf(exponentialDelay, 300L) // Cap at 5 minutes

        DebugLogger.log(Constants.LOG_TAG, "Calculated backoff delay: ${cappedDelay}s for attempt $attemptCount")
        return cappedDelay
    }

    /**
     * Schedule retry work (same as ImpressionTrackingWorker)
     */
    private fun scheduleRetryWork(inputData: Data, delaySeconds: Long) {
        try {
            // The retry is a one-time request of this same worker class with the ad click tag,
            // held until the device has a connected network, on top of the initial delay.
            val retryWork = OneTimeWorkRequestBuilder<AdClickTrackingWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(AdClickData.WORK_TAG_AD_CLICK)
                .build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
        } catch (e: Exception) {
            // Enqueue errors are only logged, so handleRetry still returns failure and the click
            // is not tried again.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }

}
