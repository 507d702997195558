package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.core.Config

class CarouselAdViewManager(private val config: Config) {

    /**
     * Show a carousel ad in an Android view
     * @param context Android context
     * @param ad Ad data
     * @param adViewSettings Carousel ad settings
     * @return The carousel ad view or null if creation failed
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: CarouselAdSettings): View? {
        // Any Exception thrown while building the view is caught here, so the caller receives null
        // instead.
        return try {
            val view = CarouselAdView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            )
            view.getView()
        } catch (e: Exception) {
            // With no errorCallback set, the failure is silent and only the null return reports
            // it.
            adViewSettings.errorCallback?.onError(
                "CAROUSEL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
