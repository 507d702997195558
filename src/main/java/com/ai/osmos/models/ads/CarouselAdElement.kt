/*
 * Pairs one carousel item's media with its required destination URL.
 */
package com.ai.osmos.models.ads

data class CarouselAdElement(
    val media: MediaElement,
    val destinationUrl: String
)
