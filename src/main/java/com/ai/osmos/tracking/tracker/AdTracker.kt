/*
 * Turns each tracking call into a fire-and-forget coroutine on the given scope, run on the IO
 * dispatcher, which calls the matching inherited execute method to send the event and report
 * failures. No launch is awaited, so events from separate calls may finish in any order, and
 * cancelling the scope drops sends still pending.
 */
package com.ai.osmos.tracking.tracker

import com.ai.osmos.core.Config
import com.ai.osmos.models.events.VideoActionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Ad tracker that fires tracking events as fire-and-forget coroutines
 * on the IO dispatcher of the given scope.
 */
class AdTracker(
    private val coroutineScope: CoroutineScope,
    config: Config
) : BaseAdTracker(config) {

    override fun trackImpression(uclid: String, cliUbid: String, position: Int) {
        // The returned Job is discarded, and the execute method catches ordinary exceptions
        // itself, so the caller never sees the outcome.
        coroutineScope.launch(Dispatchers.IO) {
            executeImpression(uclid, cliUbid, position)
        }
    }

    override fun trackAdClick(uclid: String, cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            executeAdClick(uclid, cliUbid)
        }
    }

    override fun videoActionClick(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float) {
        coroutineScope.launch(Dispatchers.IO) {
            executeVideoAction(uclid, cliUbid, actionType, videoViewSec)
        }
    }

    override fun videoProgressEvent(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float) {
        coroutineScope.launch(Dispatchers.IO) {
            executeVideoProgress(uclid, cliUbid, videoViewSec, videoDurationSec)
        }
    }

}
