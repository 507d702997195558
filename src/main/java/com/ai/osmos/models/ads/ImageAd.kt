/*
 * Describes one image ad with its rank, tracking URLs and element, whose type string determines
 * elementsType.
 */
package com.ai.osmos.models.ads

data class ImageAd (
    val clientId : Long,
    val au : String,
    val rank : Int,
    val clickTrackingUrl : String,
    val impressionTrackingUrl : String,
    val uclid: String,
    override val crt: String,
    val elements: AdElement,
    override val adMetadata: Map<String, Any>? = null,
    override val cliUbid: String? = "",
) : BaseAd() {
    /**
     * Recomputed on every read by passing elements.type through AdType.fromString, so it always
     * matches the current element.
     */
    override val elementsType: AdType
        get() {
            return AdType.fromString(elements.type)
        }
}
