package com.ai.osmos.models.ads

/**
 * Optional fields have defaults: video progress is 3 seconds and close button is 2 seconds.
 */
data class AdElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String? = null,
    val landingProductList: List<LandingProductList>? = emptyList(),
    val videoProgressSec: Int? = 3,
    val closeButtonSec: Int? = 2
)
