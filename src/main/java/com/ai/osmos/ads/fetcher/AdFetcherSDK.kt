/*
 * Builds ad requests from a Config and sends them through a single WebService held by the class.
 * The display and PLA fetches turn optional targeting or filter objects into flat maps, build
 * query parameters with QueryParameterBuilder, attach them to a host-plus-endpoint URL and send a
 * GET. The page-specific PLA methods pass a fixed PlaPageType to fetchPlaAds, and they build a
 * default filter only when the caller passes none. The TPA fetch builds request data and sends it
 * as a POST body. Each request runs inside StandardErrorHandler.executeWithErrorHandling with the
 * caller's errorCallback, so that handler decides what comes back when a step throws.
 */
package com.ai.osmos.ads.fetcher

import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.network.QueryParameterBuilder
import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.common.ApiEndpoint
import com.ai.osmos.utils.common.HttpMethod
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.StandardErrorHandler
import com.ai.osmos.utils.logging.DebugLogger

/**
 * Implementation of the Ad Fetcher SDK
 * Provides ad fetching functionality for Display Ads, PLA Ads, and TPA Ads
 */
class AdFetcherSDK(
    private val config: Config
) : AdFetcherSDKInterface {
    
    // Web Service instance
    private val webService = WebService()
    
    /**
     * Requests display ads for an explicit list of ad units. It returns whatever the error handler
     * yields from the GET response map.
     */
    override suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        // These logs run before the error-handling wrapper, so they appear even when the request
        // later fails.
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_type = $pageType")
        DebugLogger.log("product_count = $productCount")
        DebugLogger.log("ad_units = $adUnits")
        DebugLogger.log("targeting_params = ${targetingParams?.toString()}")
        // Parameter building, URL building and the network call all run inside the block given to
        // the handler, so an exception from any of them reaches the handler rather than escaping
        // this method.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Convert targeting params list to flattened map for QueryParameterBuilder
            val flattenedTargetingParams = if (targetingParams != null) {
                // The targeting list is merged into one map through TargetingParamsBuilder. A null
                // list becomes an empty map, so the query builder always receives a non-null map.
                TargetingParamsBuilder.from(targetingParams).toMap()
            } else {
                emptyMap<String, Any>()
            }
            
            // The ad-unit path always sends its ad units as au[].
            val queryParams = QueryParameterBuilder.buildDisplayAdParams(
                clientId = config.clientId,
                isDisplayAuAds = true,
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                adUnits = adUnits,
                targetingParams = flattenedTargetingParams
            )
            
            // Host and endpoint are joined by plain string concatenation with nothing inserted
            // between them, and buildUrl then attaches the query parameters.
            val url = WebConstants.buildUrl(
                config.displayAdsHost + ApiEndpoint.DISPLAY_ADS.endpoint,
                queryParams
            )
            
            // The request is a GET with no body. The call's result is the last expression of the
            // block, so it becomes the handler's result.
            webService.callApiWithException(
                apiUrl = url,
                methodType = HttpMethod.GET
            )
        }
    }
    
    /**
     * Works like fetchDisplayAdsWithAu but passes no adUnits argument and sets isDisplayAuAds to
     * false.
     */
    override suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_type = $pageType")
        DebugLogger.log("product_count = $productCount")
        DebugLogger.log("targeting_params = ${targetingParams?.toString()}")
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Convert targeting params list to flattened map for QueryParameterBuilder
            val flattenedTargetingParams = if (targetingParams != null) {
                TargetingParamsBuilder.from(targetingParams).toMap()
            } else {
                emptyMap<String, Any>()
            }
            
            // Same endpoint family as fetchDisplayAdsWithAu but without ad units; the server picks
            // the ads for the page type.
            val queryParams = QueryParameterBuilder.buildDisplayAdParams(
                clientId = config.clientId,
                isDisplayAuAds = false,
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                targetingParams = flattenedTargetingParams
            )
            
            // Uses the DISPLAY_ADS_PT endpoint on the same displayAdsHost as the ad-unit variant.
            val url = WebConstants.buildUrl(
                config.displayAdsHost + ApiEndpoint.DISPLAY_ADS_PT.endpoint,
                queryParams
            )
            
            webService.callApiWithException(
                apiUrl = url,
                methodType = HttpMethod.GET
            )
        }
    }
    
    /**
     * Every PLA page method below sends its request through this method, which fixes the page type
     * sent to the server.
     */
    override suspend fun fetchPlaAds(
        cliUbid: String,
        pageType: PlaPageType,
        productCount: Int,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_name = $pageName")
        // The enum is logged by its pageTypeName, which is the same string placed in the query.
        DebugLogger.log("page_type = ${pageType.pageTypeName}")
        DebugLogger.log("product_count = $productCount")
        DebugLogger.log("filters = ${filters?.toString()}")
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Convert filters to flattened map for QueryParameterBuilder
            val flattenedFilters = filters?.toMap() ?: emptyMap()
            
            // The PLA path sends no targeting parameters, and the page type goes out as its string
            // name rather than the enum.
            val queryParams = QueryParameterBuilder.buildPlaAdParams(
                clientId = config.clientId,
                cliUbid = cliUbid,
                pageType = pageType.pageTypeName,
                productCount = productCount,
                pageName = pageName,
                filters = flattenedFilters
            )
            
            // PLA requests use productAdsHost, not displayAdsHost.
            val url = WebConstants.buildUrl(
                config.productAdsHost + ApiEndpoint.PLA_ADS.endpoint,
                queryParams
            )
            
            webService.callApiWithException(
                apiUrl = url,
                methodType = HttpMethod.GET
            )
        }
    }
    
    /**
     * The keyword is used only when filters is null. For example, keyword "shoes" with null
     * filters sends ProductAdsFilter.keywords(listOf("shoes")), but with any non-null filters
     * "shoes" is not sent at all.
     */
    override suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = PlaPageType.SEARCH,
            productCount = productCount,
            pageName = pageName,
            filters = filters ?: ProductAdsFilter.keywords(listOf(keyword)),
            errorCallback = errorCallback
        )
    }
    
    /**
     * The home page has no default filter, so null filters stay null here and become an empty map
     * in fetchPlaAds.
     */
    override suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = PlaPageType.HOME,
            productCount = productCount,
            pageName = pageName,
            filters = filters,
            errorCallback = errorCallback
        )
    }
    
    /**
     * The categories list becomes the filter only when filters is null; caller-supplied filters
     * replace it entirely.
     */
    override suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = PlaPageType.CATEGORY,
            productCount = productCount,
            pageName = pageName,
            filters = filters ?: ProductAdsFilter.categories(categories),
            errorCallback = errorCallback
        )
    }
    
    /**
     * The skuIds list becomes the filter only when filters is null; otherwise skuIds is ignored.
     */
    override suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = PlaPageType.PRODUCT,
            productCount = productCount,
            pageName = pageName,
            filters = filters ?: ProductAdsFilter.skuIds(skuIds),
            errorCallback = errorCallback
        )
    }
    
    /**
     * This uses the same sku-based filter defaulting as the product page, but sends the PURCHASE
     * page type.
     */
    override suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        return fetchPlaAds(
            cliUbid = cliUbid,
            pageType = PlaPageType.PURCHASE,
            productCount = productCount,
            pageName = pageName,
            filters = filters ?: ProductAdsFilter.skuIds(skuIds),
            errorCallback = errorCallback
        )
    }
    
    /**
     * Unlike the PLA methods, skuIds is a List<Any> and always goes to the builder as its own
     * argument, even when filters is also given.
     */
    override suspend fun fetchTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String?,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        DebugLogger.log("cli_ubid = $cliUbid")
        DebugLogger.log("page_name = $pageName")
        DebugLogger.log("product_count = $productCount")
        DebugLogger.log("sku_ids = $skuIds")
        DebugLogger.log("filters = ${filters?.toString()}")
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // This builds body data rather than query parameters. The filters are flattened the
            // same way as on the PLA path, with null becoming an empty map.
            val tpaRequestBody = QueryParameterBuilder.buildTpaAdData(
                clientId = config.clientId,
                cliUbid = cliUbid,
                productCount = productCount,
                skuIds = skuIds,
                pageName = pageName,
                filters = filters?.toMap() ?: emptyMap()
            )
            
            // buildUrl is not called here, so the URL carries no query string and all request data
            // travels in the body.
            val url = config.productAdsHost + ApiEndpoint.TPA_ADS.endpoint
            
            // The body built above goes in requestBody; a POST with only the URL would carry no
            // client, user or sku data.
            webService.callApiWithException(
                apiUrl = url,
                methodType = HttpMethod.POST,
                requestBody = tpaRequestBody
            )
        }
    }
}
