/*
 * Holds optional interstitial view options; all default to null except alignment, which defaults
 * to Gravity.CENTER, so an unset placement is centred.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.Gravity
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

data class InterstitialAdSettings(
    val width: Int? = null,
    val height: Int? = null,
    val alignment: Int? = Gravity.CENTER,
    val coordinates: Coordinates? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
