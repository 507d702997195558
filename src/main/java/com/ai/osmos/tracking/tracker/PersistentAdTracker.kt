/*
 * Queues ad tracking events (impressions, clicks, video actions and video progress) as one-time
 * WorkManager jobs. Each job waits until the device is online and is retried on failure. When
 * WorkManager cannot be used, the event goes to an optional direct tracker instead. Each public
 * tracking method checks an availability flag that is computed once, then either runs its private
 * persistent counterpart or passes the same arguments to the fallback. The persistent methods
 * flatten the event's work data plus three config values into a WorkManager Data object, tag the
 * request by event type and enqueue it; those same tags let the cancel and count methods act on
 * all queued events or on impressions alone.
 */
package com.ai.osmos.tracking.tracker

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.ai.osmos.core.Config
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.data.AdClickData
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.data.VideoActionData
import com.ai.osmos.tracking.data.VideoProgressData
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.OsmosError
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

/**
 * WorkManager-based persistent ad tracking with automatic retry.
 * Falls back to the given AdTracker if WorkManager is not available.
 */
class PersistentAdTracker(
    private val context: Context,
    private val fallbackTracker: AdTracker? = null,
    private val config: Config
) : BaseAdTracker(config) {


    // Lazy check for WorkManager availability
    private val isWorkManagerAvailable: Boolean by lazy {
        // Kotlin's lazy runs the reflection probe once, on first use by any tracking, cancel or
        // count method, and keeps the result for the life of the instance; the default lazy mode
        // is synchronized, so concurrent first calls still probe only once.
        isWorkManagerClassAvailable()
    }

    /**
     * The worker input is built in three steps: first the event's own key-value pairs, then the
     * config fields, then the request with its constraints, backoff and the impression tag.
     */
    private fun trackImpressionPersistent(uclid: String, cliUbid: String, position: Int) {
        try {
            val impressionData = ImpressionData(
                uclid,
                cliUbid,
                position
            )

            val workData = impressionData.toWorkData()

            // Build WorkManager data directly
            val dataBuilder = Data.Builder()
            // WorkManager Data stores only primitives, strings and their arrays, so each value is
            // put with its matching typed setter, and any other type is stored as its toString
            // text, which the worker must read back as a string; for example a Float of 12.5 goes
            // through putFloat, while a value of any other class becomes a string entry.
            workData.keyValueMap.forEach { (key, value: Any) ->
                when (value) {
                    is String -> dataBuilder.putString(key, value)
                    is Boolean -> dataBuilder.putBoolean(key, value)
                    is Int -> dataBuilder.putInt(key, value)
                    is Long -> dataBuilder.putLong(key, value)
                    is Float -> dataBuilder.putFloat(key, value)
                    is Double -> dataBuilder.putDouble(key, value)
                    else -> dataBuilder.putString(key, value.toString())
                }
            }
            // These keys are written after the event fields, and Data.Builder keeps the last value
            // per key, so if the event map ever held clientId, debug or eventTrackingHost the
            // config value would replace it. The worker thus gets everything it needs to send the
            // event from its input alone, with no reference to this instance.
            dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)

            val data: Data = dataBuilder.build()

            // Every request needs a connected network before it runs. On failure it retries with
            // exponential backoff starting at 30 seconds (30s, 60s, 120s, ...). The tag constant is
            // the one the cancel and count methods below use.
            val workRequest = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java).setInputData(data)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS
                ).addTag(ImpressionData.WORK_TAG_IMPRESSION).build()

            // Any exception raised from building the input through getInstance or enqueue lands in
            // the catch below, so the event is handed to the direct tracker instead of being lost;
            // getInstance throws, for example, when WorkManager has not been initialized.
            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(workRequest)

        } catch (e: Exception) {
            // The error is reported through errorLog with OsmosError.UNKNOWN before the fallback
            // runs; if no fallback tracker was supplied, the safe call does nothing and the event
            // is dropped after the log.
            errorLog("Failed to queue impression for WorkManager: ${e.message}"
                , OsmosError.UNKNOWN, e)

            // Fall back to the direct tracker
            fallbackTracker?.trackImpression(uclid, cliUbid, position)
        }
    }

    /**
     * Same pipeline as the impression path, with only the two identifiers as event fields and the
     * ad-click tag.
     */
    private fun trackAdClickPersistent(uclid: String, cliUbid: String) {
        try {
            val clickData = AdClickData(
                uclid,
                cliUbid
            )

            val workData = clickData.toWorkData()

            // Build WorkManager data directly
            val dataBuilder = Data.Builder()
            workData.keyValueMap.forEach { (key, value: Any) ->
                when (value) {
                    is String -> dataBuilder.putString(key, value)
                    is Boolean -> dataBuilder.putBoolean(key, value)
                    is Int -> dataBuilder.putInt(key, value)
                    is Long -> dataBuilder.putLong(key, value)
                    is Float -> dataBuilder.putFloat(key, value)
                    is Double -> dataBuilder.putDouble(key, value)
                    else -> dataBuilder.putString(key, value.toString())
                }
            }
            dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)

            val data: Data = dataBuilder.build()

            // Uses the same connected-network constraint and 30-second exponential backoff as
            // impressions; the ad-click tag is what cancelAllPendingWork and
            // getPendingTrackingCount look up.
            val workRequest = OneTimeWorkRequest.Builder(AdClickTrackingWorker::class.java).setInputData(data)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS
                ).addTag(AdClickData.WORK_TAG_AD_CLICK).build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(workRequest)

        } catch (e: Exception) {
            errorLog("Failed to queue ad click for WorkManager: ${e.message}"
                , OsmosError.UNKNOWN, e)

            // Fall back to the direct tracker
            fallbackTracker?.trackAdClick(uclid, cliUbid)
        }
    }

    /**
     * Same pipeline; the action type and view time go into the event's work data, and the types
     * toWorkData gives them decide which Data setter the loop below picks.
     */
    private fun trackVideoActionPersistent(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        try {
            val videoActionData = VideoActionData(
                uclid,
                cliUbid,
                actionType,
                videoViewSec
            )

            val workData = videoActionData.toWorkData()

            // Build WorkManager data directly
            val dataBuilder = Data.Builder()
            workData.keyValueMap.forEach { (key, value: Any) ->
                when (value) {
                    is String -> dataBuilder.putString(key, value)
                    is Boolean -> dataBuilder.putBoolean(key, value)
                    is Int -> dataBuilder.putInt(key, value)
                    is Long -> dataBuilder.putLong(key, value)
                    is Float -> dataBuilder.putFloat(key, value)
                    is Double -> dataBuilder.putDouble(key, value)
                    else -> dataBuilder.putString(key, value.toString())
                }
            }
            dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)

            val data: Data = dataBuilder.build()

            // Video action requests share the network constraint and backoff of the other event
            // types, under their own tag.
            val workRequest = OneTimeWorkRequest.Builder(VideoActionTrackingWorker::class.java).setInputData(data)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS
                ).addTag(VideoActionData.WORK_TAG_VIDEO_ACTION).build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(workRequest)

        } catch (e: Exception) {
            errorLog("Failed to queue video action for WorkManager: ${e.message}"
                , OsmosError.UNKNOWN, e)

            // Fall back to the direct tracker
            fallbackTracker?.videoActionClick(uclid, cliUbid, actionType, videoViewSec)
        }
    }

    /**
     * Same pipeline for progress events, carrying both the seconds watched and the total duration
     * as event fields.
     */
    private fun trackVideoProgressPersistent(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        try {
            val videoProgressData = VideoProgressData(
                uclid,
                cliUbid,
                videoViewSec,
                videoDurationSec
            )

            val workData = videoProgressData.toWorkData()

            // Build WorkManager data directly
            val dataBuilder = Data.Builder()
            workData.keyValueMap.forEach { (key, value: Any) ->
                when (value) {
                    is String -> dataBuilder.putString(key, value)
                    is Boolean -> dataBuilder.putBoolean(key, value)
                    is Int -> dataBuilder.putInt(key, value)
                    is Long -> dataBuilder.putLong(key, value)
                    is Float -> dataBuilder.putFloat(key, value)
                    is Double -> dataBuilder.putDouble(key, value)
                    else -> dataBuilder.putString(key, value.toString())
                }
            }
            dataBuilder
                .putString("clientId", config.clientId)
                .putBoolean("debug", config.debug)
                .putString("eventTrackingHost", config.eventTrackingHost)

            val data: Data = dataBuilder.build()

            // Tagged separately so progress jobs can be counted and cancelled along with the other
            // event types.
            val workRequest = OneTimeWorkRequest.Builder(VideoProgressTrackingWorker::class.java).setInputData(data)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS
                ).addTag(VideoProgressData.WORK_TAG_VIDEO_PROGRESS).build()

            val workManager = WorkManager.getInstance(context)
            workManager.enqueue(workRequest)

        } catch (e: Exception) {
            errorLog("Failed to queue video progress for WorkManager: ${e.message}"
                , OsmosError.UNKNOWN, e)

            // Fall back to the direct tracker
            fallbackTracker?.videoProgressEvent(uclid, cliUbid, videoViewSec, videoDurationSec)
        }
    }

    /**
     * Check if WorkManager classes are available using reflection
     */
    private fun isWorkManagerClassAvailable(): Boolean {
        // Probes three classes by name; if any is absent from the classpath, Class.forName throws
        // ClassNotFoundException and the probe reports false. Only that exception is caught, so
        // any other error raised while loading a class propagates out of the first lazy access.
        return try {
            // Try to load core WorkManager classes using reflection
            Class.forName("androidx.work.WorkManager")
            Class.forName("androidx.work.Data")
            Class.forName("androidx.work.CoroutineWorker")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    /**
     * Public entry point: routes to the queued path when WorkManager is present and otherwise
     * straight to the fallback; with neither available, the call has no effect.
     */
    override fun trackImpression(uclid: String, cliUbid: String, position: Int) {
        if (isWorkManagerAvailable) {
            trackImpressionPersistent(uclid, cliUbid, position)
        } else {
            // Fall back to the direct tracker
            fallbackTracker?.trackImpression(uclid, cliUbid, position)
        }
    }

    /**
     * Convenience overload that records the impression at position 1.
     */
    fun trackImpression(uclid: String, cliUbid: String) {
        return trackImpression(uclid, cliUbid, 1)
    }

    override fun trackAdClick(uclid: String, cliUbid: String) {
        if (isWorkManagerAvailable) {
            trackAdClickPersistent(uclid, cliUbid)
        } else {
            // Fall back to the direct tracker
            fallbackTracker?.trackAdClick(uclid, cliUbid)
        }
    }

    override fun videoActionClick(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        if (isWorkManagerAvailable) {
            trackVideoActionPersistent(uclid, cliUbid, actionType, videoViewSec)
        } else {
            // Fall back to the direct tracker
            fallbackTracker?.videoActionClick(uclid, cliUbid, actionType, videoViewSec)
        }
    }

    /**
     * Tracks video progress event
     *
     * @param uclid
     * @param cliUbid
     * @param videoViewSec : Video view time
     * @param videoDurationSec : Video duration
     */
    override fun videoProgressEvent(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        if (isWorkManagerAvailable) {
            trackVideoProgressPersistent(uclid, cliUbid, videoViewSec, videoDurationSec)
        } else {
            // Fall back to the direct tracker
            fallbackTracker?.videoProgressEvent(uclid, cliUbid, videoViewSec, videoDurationSec)
        }
    }

    /**
     * The base class keeps the callback for this tracker's own errorLog calls, and passing it on
     * makes failures on the fallback path reach the same callback.
     */
    override fun setErrorCallback(callback: ErrorCallback?) {
        super.setErrorCallback(callback)
        // Also set on the fallback tracker
        fallbackTracker?.setErrorCallback(callback)
    }

    /**
     * Cancel all pending tracking work
     */
    fun cancelAllPendingWork() {
        // The persistent paths only run when this flag is true, so with it false nothing was
        // queued here, and the method returns silently.
        if (isWorkManagerAvailable) {
            try {
                val workManager = WorkManager.getInstance(context)
                // Tags are cancelled in this order; an exception from one call skips the remaining
                // tags, and the catch only logs it.
                workManager.cancelAllWorkByTag(ImpressionData.WORK_TAG_IMPRESSION)
                workManager.cancelAllWorkByTag(AdClickData.WORK_TAG_AD_CLICK)
                workManager.cancelAllWorkByTag(VideoActionData.WORK_TAG_VIDEO_ACTION)
                workManager.cancelAllWorkByTag(VideoProgressData.WORK_TAG_VIDEO_PROGRESS)
            } catch (e: Exception) {
                errorLog("Failed to cancel pending work: ${e.message}"
                    , OsmosError.UNKNOWN, e)
            }
        }
    }

    /**
     * Cancel only pending impression work
     */
    fun cancelAllPendingImpressions() {
        // Same as cancelAllPendingWork but restricted to the impression tag, leaving click and
        // video jobs queued.
        if (isWorkManagerAvailable) {
            try {
                val workManager = WorkManager.getInstance(context)
                workManager.cancelAllWorkByTag(ImpressionData.WORK_TAG_IMPRESSION)
            } catch (e: Exception) {
                errorLog("Failed to cancel pending work: ${e.message}"
                    , OsmosError.UNKNOWN, e)
            }
        }
    }

    /**
     * Get count of pending tracking work
     */
    fun getPendingTrackingCount(callback: (Int) -> Unit) {
        if (isWorkManagerAvailable) {
            try {
                val workManager = WorkManager.getInstance(context)

                // Each get() blocks the calling thread until WorkManager returns the list for that
                // tag, so calling this on the main thread stalls it for four lookups in a row.
                val impressionWork = workManager.getWorkInfosByTag(ImpressionData.WORK_TAG_IMPRESSION).get()
                val clickWork = workManager.getWorkInfosByTag(AdClickData.WORK_TAG_AD_CLICK).get()
                val videoActionWork = workManager.getWorkInfosByTag(VideoActionData.WORK_TAG_VIDEO_ACTION).get()
                val videoProgressWork = workManager.getWorkInfosByTag(VideoProgressData.WORK_TAG_VIDEO_PROGRESS).get()

                val allWork = impressionWork + clickWork + videoActionWork + videoProgressWork
                // Only ENQUEUED and RUNNING count as pending; BLOCKED, SUCCEEDED, FAILED and
                // CANCELLED are left out. For example, 3 enqueued impressions, 1 running click and
                // 2 succeeded progress jobs give 4. Each request built here carries exactly one of
                // these four tags, so concatenating the lists counts no job twice.
                val pendingCount = allWork.count { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }

                // The callback runs synchronously on the caller's thread before this method
                // returns.
                callback(pendingCount)
            } catch (e: Exception) {
                errorLog("Failed to get pending work count: ${e.message}"
                    , OsmosError.UNKNOWN, e)
                // Both a failure and the unavailable branch report 0, so a zero result does not
                // tell nothing pending apart from could not check.
                callback(0)
            }
        } else {
            callback(0)
        }
    }

    /**
     * Get count of pending impression work
     */
    fun getPendingImpressionCount(callback: (Int) -> Unit) {
        if (isWorkManagerAvailable) {
            try {
                val workManager = WorkManager.getInstance(context)

                val impressionWork = workManager.getWorkInfosByTag(ImpressionData.WORK_TAG_IMPRESSION).get()

                // Same pending rule, applied to impression jobs only; it also blocks on get() like
                // the combined count.
                val pendingCount = impressionWork.count { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING }

                callback(pendingCount)
            } catch (e: Exception) {
                errorLog("Failed to get pending work count: ${e.message}"
                    , OsmosError.UNKNOWN, e)
                callback(0)
            }
        } else {
            callback(0)
        }
    }

    companion object {
        /**
         * Create a persistent ad tracker with automatic fallback
         */
        fun create(context: Context, coroutineScope: CoroutineScope, config: Config): AdTrackerInterface {
            // Builds the direct AdTracker from the coroutine scope and config and wires it in as
            // the fallback. The result is typed as AdTrackerInterface, so callers see only that
            // interface's methods and not the cancel and count helpers unless they cast.
            val fallbackTracker = AdTracker(coroutineScope, config)
            return PersistentAdTracker(context, fallbackTracker, config)
        }
    }
}
