/*
 * Builds a carousel ad view from a map of ad data. It combines the Config given at construction
 * with per-call MultiAdCarouselSettings and returns the resulting view, or null once any exception
 * has been reported.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.core.Config

class MultiAdCarouselViewManager(
    private val config: Config
) {

    fun showAd(
        context: Context,
        ad: Map<String, Any>,
        adViewSettings: MultiAdCarouselSettings
    ): View? {
        // Both construction and getView run inside this try, so a failure in either reaches the
        // catch and the caller gets null instead of an exception.
        return try {
            MultiAdCarouselView(
                context = context,
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                attrs = adViewSettings.attrs,
                errorCallback = adViewSettings.errorCallback,
                config = config
            ).getView()
        } catch (e: Exception) {
            // The error is reported only when a callback was supplied; a null exception message is
            // sent as "Unknown error".
            adViewSettings.errorCallback?.onError(
                "MULTI_AD_CAROUSEL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
