/*
 * Declares the suspend calls for reporting ad clicks, impressions, product views, cart adds,
 * purchases and video progress or actions. Every call takes a cliUbid, an optional TrackingParams
 * and an optional ErrorCallback (both defaulting to null), and returns a nullable map.
 */
package com.ai.osmos.tracking.events

import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Every method suspends, so it must be called from a coroutine or from another suspend function.
 */
interface RegisterEventInterface {

    /**
     * These default values apply to calls made through this interface type. The implementation
     * shown, RegisterEvent, is internal, while this interface is public.
     */
    suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        price: Float? = null,
        merchantId: String? = null,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        price: Float? = null,
        merchantId: String? = null,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Product>,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int? = null,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?

    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: VideoActionType,
        trackingParams: TrackingParams? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>?
}
