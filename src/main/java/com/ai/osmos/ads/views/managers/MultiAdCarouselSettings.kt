/*
 * Holds the optional width, height, view attributes and error callback that
 * MultiAdCarouselViewManager passes to a carousel view.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

data class MultiAdCarouselSettings(
    val width: Int? = null,
    val height: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
