package com.ai.osmos.ads.fetcher

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Contract for the ad fetch calls. Every method suspends, takes the client universal ID first,
 * returns the response as a nullable map and sends failures to the optional errorCallback, which
 * makes a null result possible. The PLA page methods differ only in the page input they take: a
 * keyword, categories or SKU IDs. fetchTpaPageAds takes SKU IDs as List<Any>, not List<String>.
 * The display ad calls take pageType as a plain String, while fetchPlaAds takes the PlaPageType
 * enum. Nothing in the interface limits productCount, so each implementation decides what zero or
 * a negative count does. The two display calls differ in that fetchDisplayAdsWithAu names ad units
 * explicitly, while fetchDisplayAdsWithPt selects by page type alone.
 */
interface AdFetcherSDKInterface {
    /**
     * Fetch Product Listing Ads (PLAs) based on type filter
     * @param cliUbid Client universal ID
     * @param pageType Type of the ad (e.g., search, category)
     * @param productCount Number of products to fetch
     * @param pageName Optional page name associated with the request
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchPlaAds(
        cliUbid: String,
        pageType: PlaPageType,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

     /**
     * Fetch Display Ads
     * @param cliUbid Client universal ID
     * @param pageType Type of the ad (e.g., search, category)
     * @param productCount Number of products to fetch
     * @param adUnits List of ad unit types to fetch
     * @param targetingParams Optional list of targeting parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

     /**
     * Fetch Display Ads
     * @param cliUbid Client universal ID
     * @param pageType Type of the ad (e.g., search, category)
     * @param productCount Number of products to fetch
     * @param targetingParams Optional list of targeting parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    /**
     * Fetch Product listing ads of a specific entity
     * @param cliUbid Client universal ID
     * @param productCount Number of products to fetch
     * @param keyword Search keyword for PLA search page ads
     * @param pageName Optional page name associated with the request
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        productCount: Int,
        keyword: String,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?


    /**
     * Fetch Product listing ads of a specific entity
     * @param cliUbid Client universal ID
     * @param productCount Number of products to fetch
     * @param pageName Optional page name associated with the request
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        productCount: Int,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?


    /**
     * Fetch Product listing ads of a specific entity
     * @param cliUbid Client universal ID
     * @param productCount Number of products to fetch
     * @param categories List of category names
     * @param pageName Optional page name associated with the request
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        productCount: Int,
        categories: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    /**
     * Fetch Product listing ads of a specific entity
     * @param cliUbid Client universal ID
     * @param productCount Number of products to fetch
     * @param skuIds List of SKU IDs
     * @param pageName Optional page name associated with the request
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    /**
     * Fetch Product listing ads of a specific entity
     * @param cliUbid Client universal ID
     * @param productCount Number of products to fetch
     * @param skuIds List of SKU IDs
     * @param pageName Optional page name associated with the request
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<String>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    /**
     * Fetch Third Party Ads
     * @param cliUbid Client universal ID
     * @param productCount Number of products to fetch
     * @param skuIds List of SkU Ids
     * @param pageName Optional page name
     * @param filters Optional dictionary containing filter parameters
     * @param errorCallback Optional callback to handle errors asynchronously.
     * @return Map containing the response data
     */
    suspend fun fetchTpaPageAds(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String? = null,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

}
