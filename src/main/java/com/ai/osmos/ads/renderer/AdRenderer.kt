/*
 * Fetches display ads for a single ad unit and turns the raw reply into ad objects. Each public
 * fetch method passes its own DisplayAdFormat to a shared private method, which calls
 * AdFetcherSDK, takes the JSON string at response.data and hands it to parseDisplayAdResponse.
 * Parsing groups ads through JSONParsing, then keeps one ad for banner and carousel formats or
 * every ad for the multi-ad carousel, always under the key "ad".
 */
package com.ai.osmos.ads.renderer

import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.common.JSONParsing
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.StandardErrorHandler

class AdRenderer(private val config: Config) : AdRendererInterface {

    /**
     * One fetcher per renderer, built from the same config.
     */
    private val adFetcherSDK = AdFetcherSDK(config)

    private suspend fun fetchDisplayAdsWithAuCommon(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        productCount: Int = 1,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null,
        adFormat: DisplayAdFormat
    ): Map<String, Any>? {
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // The single ad unit is wrapped in a one-element list, and a null fetch result ends
            // the call with null rather than an empty map.
            val data = adFetcherSDK.fetchDisplayAdsWithAu(
                cliUbid,
                pageType,
                productCount,
                arrayListOf(adUnit),
                targetingParams,
                errorCallback,
            ) ?: return@executeWithErrorHandling null

            // Any other reply shape, such as "data" not being a String, gives null here.
            val responseData =
                (data["response"] as? Map<*, *>)?.get("data") as? String
            responseData?.let { responseString ->
                if (responseString.isNotBlank()) {
                    return@executeWithErrorHandling parseDisplayAdResponse(
                        responseString,
                        cliUbid,
                        adFormat,
                    )
                }
            }
            // A missing or blank data string yields null, while parseDisplayAdResponse given a
            // blank string yields an empty map.
            return@executeWithErrorHandling null
        }
    }

    /**
     * Banner and carousel both request exactly one product.
     */
    override suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?,
    ): Map<String, Any>? = fetchDisplayAdsWithAuCommon(
        cliUbid,
        pageType,
        adUnit,
        1,
        targetingParams,
        errorCallback,
        DisplayAdFormat.Banner
    )

    override suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?,
    ): Map<String, Any>? = fetchDisplayAdsWithAuCommon(
        cliUbid,
        pageType,
        adUnit,
        1,
        targetingParams,
        errorCallback,
        DisplayAdFormat.Carousel
    )
    override suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnit: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?,
    ): Map<String, Any>? = fetchDisplayAdsWithAuCommon(
        cliUbid,
        pageType,
        adUnit,
        productCount,
        targetingParams,
        errorCallback,
        DisplayAdFormat.MultiAdCarousel
    )

    override fun parseDisplayAdResponse(
        adData: String,
        cliUbid: String,
        adFormat: DisplayAdFormat
    ): Map<String, Any> {
        // Blank input returns early, so the parser never sees an empty string.
        if (adData.isBlank()) {
            return emptyMap()
        }

        return StandardErrorHandler.executeWithParsingErrorHandling {
            // Parse the ad data using JSONParsing
            val adGroups = JSONParsing.parseAdData(adData, cliUbid)

            when (adFormat) {
                // Takes the first ad of the first group in the map's iteration order, and drops it
                // if it is not a BaseAd; groups {A:[a1,a2], B:[b1]} give a1.
                DisplayAdFormat.Banner,
                DisplayAdFormat.Carousel -> {
                    // For single ad formats, extract the first ad
                    val firstAd = adGroups.values.firstOrNull()?.firstOrNull() as? BaseAd
                    if (firstAd != null) mapOf("ad" to firstAd) else emptyMap()
                }
                DisplayAdFormat.MultiAdCarousel -> {
                    // The same groups flatten to [a1, a2, b1], in group order.
                    val allAds = adGroups.values.flatten()
                    if (allAds.isNotEmpty()) mapOf("ad" to allAds) else emptyMap()
                }
            }
        }
    }
}
