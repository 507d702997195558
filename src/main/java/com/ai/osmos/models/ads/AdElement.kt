/*
 * Holds one ad element's value, size and type, with optional destination, landing products and
 * video timings; close-button seconds default to 2.
 */
package com.ai.osmos.models.ads

import com.ai.osmos.utils.common.Constants

data class AdElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String? = null,
    val landingProductList: List<LandingProductList>? = emptyList(),
    val videoProgressSec: Int? = Constants.VIDEO_PROGRESS_SEC_DEFAULT,
    val closeButtonSec: Int? = 2
)
