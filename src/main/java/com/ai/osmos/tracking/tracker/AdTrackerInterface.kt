package com.ai.osmos.tracking.tracker

import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 *  interface for OsmosSdk
 */
interface AdTrackerInterface {
    /**
     * Fire and forget impression tracking
     */
    fun trackImpression(uclid: String, cliUbid: String, position: Int = 1)

    /**
     * Fire and forget ad click tracking
     */
    fun trackAdClick(uclid: String, cliUbid: String)

    /**
     * Track video action (1st quartile onwards events, video pause, video unmute, video mute, video resume)
     */
    fun videoActionClick(uclid: String, cliUbid: String, actionType: VideoActionType, videoViewSec: Float)

    /**
     * Track video progress ( 0th Quartile event)
     */
    fun videoProgressEvent(uclid: String, cliUbid: String, videoViewSec: Float, videoDurationSec: Float)

    /**
     * Set error callback for sync methods
     */
    fun setErrorCallback( callback: ErrorCallback? = null)
}
