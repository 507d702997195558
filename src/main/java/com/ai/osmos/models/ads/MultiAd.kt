/*
 * Carries one multi-element ad's rank, click and impression tracking URLs, and elements, and fixes
 * its BaseAd element type to MULTI_AD.
 */
package com.ai.osmos.models.ads

data class MultiAd
internal constructor(
    val clientId: Long,
    val au: String,
    val rank: Int,
    val clickTrackingUrl: String,
    val impressionTrackingUrl: String,
    val uclid: String,
    override val crt: String,
    val elements: AdElement,
    override val adMetadata: Map<String, Any>? = null,
    override val cliUbid: String? = ""
) : BaseAd() {
    override val elementsType = AdType.MULTI_AD
}
