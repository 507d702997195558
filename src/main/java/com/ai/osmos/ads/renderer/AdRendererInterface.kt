package com.ai.osmos.ads.renderer

import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Renderer contract that fetches display ads and reduces the response to one "ad" entry. Banner
 * and carousel calls request one ad for a single unit. The multi carousel call passes productCount
 * through to the fetcher. parseDisplayAdResponse is not suspending and does not touch the network,
 * so it can be called on raw ad data that has already been fetched.
 */
interface AdRendererInterface {
  /**
  * Fetch banner ads
  * @param cliUbid Client universal ID
  * @param pageType Type of the ad (e.g., search, category)
  * @param adUnit Ad unit to fetch the ad for
  * @param targetingParams Optional list of targeting parameters
  * @param errorCallback Optional callback to handle errors asynchronously.
  * @return Map holding the banner under "ad", empty or null when there is none
  */
  suspend fun fetchBannerAdsWithAu(
  cliUbid: String,
  pageType: String,
  adUnit: String,
  targetingParams: List<TargetingParams>? = null,
  errorCallback: ErrorCallback? = null,
  ): Map<String, Any>?

  /**
  * Fetch carousel ad
  * @param cliUbid Client universal ID
  * @param pageType Type of the ad (e.g., search, category)
  * @param adUnit Ad unit to fetch the ad for
  * @param targetingParams Optional list of targeting parameters
  * @param errorCallback Optional callback to handle errors asynchronously.
  * @return Map holding the carousel under "ad", empty or null when there is none
  */
  suspend fun fetchCarouselAdWithAu(
  cliUbid: String,
  pageType: String,
  adUnit: String,
  targetingParams: List<TargetingParams>? = null,
  errorCallback: ErrorCallback? = null,
  ): Map<String, Any>?

  /**
  * Fetch multi carousel ad
  * @param cliUbid Client universal ID
  * @param pageType Type of the ad (e.g., search, category)
  * @param adUnit Ad unit to fetch the ads for
  * @param productCount Number of products to fetch
  * @param targetingParams Optional list of targeting parameters
  * @param errorCallback Optional callback to handle errors asynchronously.
  * @return Map holding the list of ads under "ad", empty or null when there is none
  */
  suspend fun fetchMultiAdCarouselWithAu(
  cliUbid: String,
  pageType: String,
  adUnit: String,
  productCount: Int,
  targetingParams: List<TargetingParams>? = null,
  errorCallback: ErrorCallback? = null,
  ): Map<String, Any>?


  fun parseDisplayAdResponse(
  adData: String,
  cliUbid: String,
  adFormat: DisplayAdFormat
  ): Map<String, Any>
}
