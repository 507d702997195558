package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.core.Config

class InterstitialAdViewManager(private val config: Config) {

    /**
     * Show an interstitial ad in an Android view
     * @param context Android context
     * @param ad Ad data
     * @param adViewSettings Interstitial ad settings
     * @return The interstitial ad view or null if creation failed
     */
    fun showAd(context: Context, ad: Map<String, Any>, adViewSettings: InterstitialAdSettings): View? {
        // Any Exception thrown while building the view is caught here, so the caller receives null
        // instead.
        return try {
            // The argument order, with alignment and coordinates placed between height and attrs,
            // must match the InterstitialAdView constructor.
            val view = InterstitialAdView(
                context,
                ad,
                adViewSettings.width,
                adViewSettings.height,
                adViewSettings.alignment,
                adViewSettings.coordinates,
                adViewSettings.attrs,
                adViewSettings.errorCallback,
                config
            )
            view.getView()
        } catch (e: Exception) {
            // With no errorCallback set, the failure is silent and only the null return reports
            // it.
            adViewSettings.errorCallback?.onError(
                "INTERSTITIAL_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
