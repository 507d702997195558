/*
 * Carries one carousel ad's client id, rank, tracking URLs, uclid and wrapped elements as a
 * BaseAd.
 */
package com.ai.osmos.models.ads

data class CarouselAd(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    override val crt: String,
    val elements: CarouselAdElementsWrapper,
    override val adMetadata: Map<String, Any>? = null,
    override val cliUbid: String? = ""
) :
    BaseAd() {
    /**
     * Fixed rather than passed in, so every CarouselAd reports CAROUSEL.
     */
    override val elementsType: AdType = AdType.CAROUSEL
}
