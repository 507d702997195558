package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.core.Config

class BannerAdViewManager(private val config: Config) {

    /**
     * Show a banner ad in an Android view
     * @param context Android context
     * @param ad Ad data
     * @param adViewSettings Banner ad settings
     * @return The banner ad view or null if creation failed
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: BannerAdSettings): View? {
        // Any Exception thrown while building the view is caught here, so the caller receives null
        // instead.
        return try {
            val view = BannerAdView(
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
                "BANNER_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
