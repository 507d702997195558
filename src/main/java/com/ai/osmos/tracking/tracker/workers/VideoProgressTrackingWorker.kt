/*
 * Sends video progress events from a WorkManager coroutine worker on the IO dispatcher, reading
 * the progress values and API config from the work input. A non-null response ends the run with
 * success output that echoes the tracked values. A null response or a thrown call error goes to
 * handleRetry, which increments the attempt count. While more attempts are allowed, handleRetry
 * enqueues a new delayed request of this same worker. The retry input merges the original input
 * with the updated progress data, so the config and attempt count carry into the next run.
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
import com.ai.osmos.tracking.data.VideoProgressData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.BaseAdTracker
import com.ai.osmos.utils.logging.DebugLogger
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker for handling video progress tracking
 * Automatically retries failed requests
 */
class VideoProgressTrackingWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val TAG = "VideoProgressTrackingWorker"
    }

    /**
     * Bad or missing progress input fails at once with an error output and is never retried.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Extract data from input
            val progressData = VideoProgressData.fromWorkData(inputData)
                ?: return@withContext Result.failure(
                    workDataOf("error" to "Invalid video progress data")
                )
            
            DebugLogger.log("Processing video progress: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s, attempt: ${progressData.attemptCount}")
            
            // Get API configuration from work data
            val config = BaseAdTracker.getConfigFromWorkData(inputData)
            // Config is rebuilt from this run's input, which is why a scheduled retry copies the
            // whole original input and not only the progress fields.
            val registerEvent = RegisterEvent(config)
            
            // Execute API call
            try {
                val response = registerEvent.registerVideoProgressEvent(
                    cliUbid = progressData.cliUbid,
                    uclid = progressData.uclid,
                    videoViewSec = progressData.videoViewSec,
                    videoDurationSec = progressData.videoDurationSec
                )
                
                // A null response counts as a failed delivery and takes the same retry path as an
                // exception.
                if (response != null) {
                    DebugLogger.log("Video progress tracked successfully: ${progressData.videoViewSec}s/${progressData.videoDurationSec}s")
                    
                    // Success - return result
                    return@withContext Result.success(
                        workDataOf(
                            "uclid" to progressData.uclid,
                            "video_view_sec" to progressData.videoViewSec,
                            "video_duration_sec" to progressData.videoDurationSec,
                            "result" to "success",
                            "attempt_count" to progressData.attemptCount
                        )
                    )
                } else {
                    // Handle retry if needed
                    return@withContext handleRetry(progressData)
                }
                
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Errors thrown by the API call itself are logged and retried.
                DebugLogger.log("Video progress tracking failed: ${e.message}")
                
                // Handle retry
                return@withContext handleRetry(progressData)
            }
            
        } catch (e: Exception) {
            // Errors outside the inner call block, such as config extraction, end in a plain
            // failure with the message and never schedule a retry.
            DebugLogger.log("Worker execution failed: ${e.message}")
            
            // Return failure with error data
            return@withContext Result.failure(
                workDataOf(
                    "error" to "Worker execution failed: ${e.message}"
                )
            )
        }
    }
    
    /**
     * Handle retry logic with exponential backoff
     */
    private fun handleRetry(
        progressData: VideoProgressData
    ): Result {
        // The scheduled input and the backoff use the incremented count. The give-up output below
        // reports the count before incrementing.
        val updatedData = progressData.incrementAttempt()
        
        if (updatedData.shouldRetry()) {
            DebugLogger.log("Scheduling retry ${updatedData.attemptCount}/${updatedData.maxRetries} for video progress")
            
            // Calculate delay with exponential backoff (max 300 seconds)
            val delaySeconds = calculateBackoffDelay(updatedData.attemptCount)
            
            // Schedule retry work
            scheduleRetryWork(Data.Builder().putAll(inputData).putAll(updatedData.toWorkData()).build(), delaySeconds)
            
            // This run reports failure rather than asking WorkManager to retry, because the next
            // attempt is a separate request that was just enqueued. If enqueueing failed, the
            // chain stops here.
            return Result.failure()
        } else {
            DebugLogger.log("Max retries exceeded for video progress. Giving up.")
            
            return Result.failure(
                workDataOf(
                    "error" to "Max retries exceeded for video progress tracking",
                    "uclid" to progressData.uclid,
                    "video_view_sec" to progressData.videoViewSec,
                    "video_duration_sec" to progressData.videoDurationSec,
                    "attempt_count" to progressData.attemptCount
                )
            )
        }
    }
    
    /**
     * Calculate exponential backoff delay
     * Base delay: 2^attempt seconds, max 300 seconds
     */
    private fun calculateBackoffDelay(attemptCount: Int): Long {
        // The delay doubles with each attempt: attempt 1 waits 2 s and attempt 3 waits 8 s.
        val baseDelay = 2.0.pow(attemptCount).toLong()
        val maxDelay = 300L // 5 minutes
        // The cap applies from attempt 9 onward: 2^9 = 512, so the delay becomes 300.
        val delay = minOf(baseDelay, maxDelay)
        
        DebugLogger.log("Calculated backoff delay: ${delay}s for attempt $attemptCount")
        return delay
    }
    
    /**
     * Schedule retry work with delay
     */
    private fun scheduleRetryWork(inputData: Data, delaySeconds: Long) {
        try {
            // Each retry is a one-time request that waits for a connected network. It carries the
            // video progress tag so it can be found or cancelled by tag.
            val workRequest = OneTimeWorkRequestBuilder<VideoProgressTrackingWorker>()
                .setInputData(inputData)
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag(VideoProgressData.WORK_TAG_VIDEO_PROGRESS)
                .build()
            
            // This is a plain enqueue, not unique work, so every retry is an independent request.
            WorkManager.getInstance(applicationContext).enqueue(workRequest)
            DebugLogger.log("Retry work scheduled with ${delaySeconds}s delay")
            
        } catch (e: Exception) {
            // Scheduling errors are only logged. handleRetry still returns failure, so no further
            // attempt happens for this progress data.
            DebugLogger.log("Failed to schedule retry work: ${e.message}")
        }
    }
}
