/*
 * Holds the list of carousel card elements as one immutable value.
 */
package com.ai.osmos.models.ads

data class CarouselAdElementsWrapper(
    val carouselCards: List<CarouselAdElement>
)
