/*
 * Holds the optional size, coordinates, attribute set and error callback that PIPAdViewManager
 * passes to a PIPAdView.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

data class PIPAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val coordinates: Coordinates? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
