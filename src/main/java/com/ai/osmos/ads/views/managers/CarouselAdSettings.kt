/*
 * Holds optional carousel view width, height, XML attributes and error callback; each defaults to
 * null.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

data class CarouselAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
