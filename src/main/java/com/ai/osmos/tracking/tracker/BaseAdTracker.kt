/*
 * Holds the tracking work shared by tracker subclasses: each execute method forwards one event to
 * a RegisterEvent built from the constructor's config. Any ordinary exception becomes a
 * NETWORK_FAILURE report, delivered through an optional callback that can be set or cleared at any
 * time. When no callback is set, failures are dropped silently. The companion rebuilds a Config
 * from WorkManager Data key-value pairs.
 */
package com.ai.osmos.tracking.tracker

import androidx.work.Data
import com.ai.osmos.core.Config
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import kotlinx.coroutines.CancellationException

/**
 * Base class containing common functionality for all AdTracker implementations
 */
abstract class BaseAdTracker(private val config: Config) : AdTrackerInterface {
    /**
     * A single RegisterEvent is created at construction and used by every execute method. Its
     * calls take cliUbid before uclid, the reverse of the execute parameters, so keep that order
     * when adding events.
     */
    private val registerEvent = RegisterEvent(config)

    // Optional error callback for sync methods
    private var _errorCallback: ErrorCallback? = null

    // Set error callback for sync methods
    override fun setErrorCallback( callback: ErrorCallback?) {
        _errorCallback = callback
    }

    fun errorLog(message: String, errorType: OsmosError, throwable: Throwable? = null){
        // ExceptionHandler supplies the code and message passed to the callback. The text given
        // here starts with the event kind, followed by the exception message, e.g. "Click tracking
        // failed: " plus that message.
        val error = ExceptionHandler(errorType, message, throwable)
        _errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    /**
     * Catches every Exception and reports it as NETWORK_FAILURE, whatever its cause, except
     * CancellationException, which ends the coroutine without an error report.
     */
    suspend fun executeAdClick(uclid: String, cliUbid: String) {
        try {
            registerEvent.registerAdClickEvent(cliUbid,uclid)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorLog("Click tracking failed: ${e.message}", OsmosError.NETWORK_FAILURE, e)
        }
    }

    suspend fun executeVideoAction(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        try {
            registerEvent.registerVideoActionEvent(cliUbid,uclid, videoViewSec,actionType )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorLog("Video action tracking failed: ${e.message}", OsmosError.NETWORK_FAILURE, e)
        }
    }

    suspend fun executeVideoProgress(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        try {
            registerEvent.registerVideoProgressEvent(cliUbid,uclid, videoViewSec, videoDurationSec)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorLog("Video progress tracking failed: ${e.message}", OsmosError.NETWORK_FAILURE, e)
        }
    }

    suspend fun executeImpression(uclid: String, cliUbid: String, position: Int) {
        try {
            registerEvent.registerAdImpressionEvent(cliUbid,uclid, position)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorLog("Impression tracking failed: ${e.message}", OsmosError.NETWORK_FAILURE, e)
        }
    }

    companion object {
        fun getConfigFromWorkData(workData: Data): Config {
            // Missing keys fall back to an empty client id, an empty host and debug false, and
            // nothing here rejects those defaults.
            val clientId = workData.getString("clientId") ?: ""
            val debug = workData.getBoolean("debug", false)
            val trackingHost = workData.getString("eventTrackingHost") ?: ""

            // The third and fourth Config arguments are always empty strings here. Only the client
            // id, the debug flag and the tracking host come from the work data.
            return Config(
                clientId,
                debug,
                "",
                "",
                trackingHost
            )
        }
    }
}
