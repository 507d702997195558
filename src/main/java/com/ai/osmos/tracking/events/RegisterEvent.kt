/*
 * Turns ad, product, purchase and video events into HTTP POST tracking requests. Each public
 * method builds its own fields with TrackingParams.builder() and merges in any TrackingParams the
 * caller passes. Every event except ad clicks then goes through registerTrackingEvent, which adds
 * client, user, time, OS and event-name fields and targets the AD_TRACKING endpoint. Ad clicks
 * build the same base fields themselves and target AD_CLICK. All requests end in
 * trackEventsProcessor, which logs them and sends them through the shared WebService.
 */
package com.ai.osmos.tracking.events

import com.ai.osmos.core.Config
import com.ai.osmos.models.events.EventName
import com.ai.osmos.models.events.TrackingParams
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.common.ApiEndpoint
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.common.HttpMethod
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.StandardErrorHandler
import com.ai.osmos.utils.logging.DebugLogger

/**
 * config supplies clientId and eventTrackingHost, which are read again on each request rather than
 * cached.
 */
internal class RegisterEvent(private val config: Config) : RegisterEventInterface {

    /**
     * One WebService per RegisterEvent instance, shared by every request that instance sends.
     */
    private val webService = WebService()

    /**
     * Final step for every event: logs the path and parameters, then POSTs to the URL that
     * WebConstants.buildUrl builds from them, passing null for both remaining arguments.
     */
    private suspend fun trackEventsProcessor(
        urlPath: String,
        params: Map<String, Any?>,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        DebugLogger.log("API_URL $urlPath")
        DebugLogger.log(params.toString())

        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            webService.callApiWithException(
                WebConstants.buildUrl(urlPath, params),
                HttpMethod.POST,
                null,
                null
            )
        }
    }

    /**
     * Used by every event except ad clicks. Kotlin's Map plus lets the right operand win on
     * duplicate keys, so a trackingParams entry named client_id, event_time, event_name and so on
     * replaces the base value.
     */
    private suspend fun registerTrackingEvent(
        cliUbid: String,
        eventName: String,
        trackingParams: TrackingParams,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // event_time is the device clock in epoch milliseconds when the request is built.
        // os_version carries Constants.SDK_VERSION.
        val baseParams = mutableMapOf<String, Any?>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
            "os_name" to "Android",
            "os_version" to Constants.SDK_VERSION
        )

        // ad_click events are sent without an event_name
        if (eventName != "ad_click") {
            baseParams["event_name"] = eventName
        }

        val allParams = baseParams + trackingParams.toMap()

        // This handler wraps trackEventsProcessor, which wraps the network call in the same
        // handler again, so both layers receive the same errorCallback.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            trackEventsProcessor(
                "${config.eventTrackingHost}${ApiEndpoint.AD_TRACKING.endpoint}",
                allParams,
                errorCallback
            )
        }
    }

    /**
     * Does not use registerTrackingEvent: the base fields are built here without event_name, and
     * the request goes to AD_CLICK instead of AD_TRACKING.
     */
    override suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val adParams = TrackingParams.builder().uclid(uclid).build()
        val finalParams = if (trackingParams != null) {
            adParams.merge(trackingParams.toMap())
        } else {
            adParams
        }

        val baseParams = mutableMapOf<String, Any?>(
            "client_id" to config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis(),
            "os_name" to "Android",
            "os_version" to Constants.SDK_VERSION
        )

        // Right-hand entries win on key clashes, so caller params can replace base fields here as
        // well.
        val allParams = baseParams + finalParams.toMap()

        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            trackEventsProcessor(
                "${config.eventTrackingHost}${ApiEndpoint.AD_CLICK.endpoint}",
                allParams,
                errorCallback
            )
        }
    }

    /**
     * Sends a single item with quantity fixed at "1". price is sent as its string form, and a null
     * price or merchantId is passed to the builder as null.
     */
    override suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        merchantId: String?,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val productParams = TrackingParams.builder()
            .skuId(skuId)
            .productPrices(price?.toString())
            .sellerId(merchantId)
            .productQuantities("1")
            .build()

        val finalParams = if (trackingParams != null) {
            productParams.merge(trackingParams.toMap())
        } else {
            productParams
        }

        return registerTrackingEvent(cliUbid, EventName.VIEW_PRODUCT.eventName, finalParams, errorCallback)
    }

    /**
     * Same fields as the view event; only the event name differs.
     */
    override suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        price: Float?,
        merchantId: String?,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val productParams = TrackingParams.builder()
            .skuId(skuId)
            .productPrices(price?.toString())
            .sellerId(merchantId)
            .productQuantities("1")
            .build()

        val finalParams = if (trackingParams != null) {
            productParams.merge(trackingParams.toMap())
        } else {
            productParams
        }

        return registerTrackingEvent(cliUbid, EventName.ADD_TO_CART.eventName, finalParams, errorCallback)
    }

    /**
     * Flattens the product list into parallel pipe-separated strings, so each position describes
     * one product.
     */
    override suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Product>,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        // Products with skuIds A and B and quantities 2 and 1 give "A|B" and "2|1". An empty list
        // gives empty strings.
        val productPrices = products.joinToString("|") { it.price.toString() }
        val productQuantities = products.joinToString("|") { it.quantity.toString() }
        val skuIds = products.joinToString("|") { it.skuId }
        // A product without a merchant id keeps its place as an empty entry, so seller ids line up
        // with the SKU list by position. If no product has a merchant id, seller_id is left out
        // entirely.
        val merchantIds = products.map { it.merchantId }.let {
            // Merchant ids m1 and null give "m1|". An empty product list has no non-null id, so
            // this is null.
            if (it.any { id -> id != null }) it.joinToString("|") { id -> id ?: "" } else null
        }

        // sales and orderId go under the keys sales and item_identifier through add rather than a
        // typed setter.
        val purchaseParamsBuilder = TrackingParams.builder()
            .productPrices(productPrices)
            .productQuantities(productQuantities)
            .skuId(skuIds)
            .add("sales", sales)
            .add("item_identifier", orderId)

        if (merchantIds != null) {
            purchaseParamsBuilder.sellerId(merchantIds)
        }

        val purchaseParams = purchaseParamsBuilder.build()

        val finalParams = if (trackingParams != null) {
            purchaseParams.merge(trackingParams.toMap())
        } else {
            purchaseParams
        }

        return registerTrackingEvent(cliUbid, EventName.SALE_COMPLETE.eventName, finalParams, errorCallback)
    }

    /**
     * position is passed to the builder as given, including null.
     */
    override suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int?,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val impressionParams = TrackingParams.builder()
            .uclid(uclid)
            .position(position)
            .build()

        val finalParams = if (trackingParams != null) {
            impressionParams.merge(trackingParams.toMap())
        } else {
            impressionParams
        }

        return registerTrackingEvent(cliUbid, EventName.IMPRESSION.eventName, finalParams, errorCallback)
    }

    /**
     * Sends watched seconds with the total duration. Nothing here checks that videoViewSec stays
     * within videoDurationSec.
     */
    override suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val videoParams = TrackingParams.builder()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .videoDurationSec(videoDurationSec)
            .build()

        val finalParams = if (trackingParams != null) {
            videoParams.merge(trackingParams.toMap())
        } else {
            videoParams
        }

        return registerTrackingEvent(cliUbid, EventName.VIDEO_PROGRESS.eventName, finalParams, errorCallback)
    }

    /**
     * The action goes under action_type as actionType.actionType, next to the seconds watched so
     * far.
     */
    override suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Float,
        actionType: VideoActionType,
        trackingParams: TrackingParams?,
        errorCallback: ErrorCallback?
    ): Map<String, Any?>? {
        val videoActionParams = TrackingParams.builder()
            .uclid(uclid)
            .videoViewSec(videoViewSec)
            .add("action_type", actionType.actionType)
            .build()

        val finalParams = if (trackingParams != null) {
            videoActionParams.merge(trackingParams.toMap())
        } else {
            videoActionParams
        }

        return registerTrackingEvent(cliUbid, EventName.VIDEO_ACTION.eventName, finalParams, errorCallback)
    }
}
