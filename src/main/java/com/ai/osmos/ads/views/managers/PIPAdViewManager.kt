/*
 * Builds a PIPAdView from a map of ad data. It uses the shared Config and the per-call
 * PIPAdSettings, and needs an Activity rather than a plain Context. It returns the view, or null
 * once any exception has been reported.
 */
package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.core.Config

class PIPAdViewManager(
    private val config: Config
) {

    fun showAd(
        activity: Activity,
        ad: Map<String, Any>,
        adViewSettings: PIPAdSettings
    ): View? {
        // Setting attributeSet is passed on as attrs. Any exception thrown while building or
        // getting the view is caught below.
        return try {
            PIPAdView(
                activity = activity,
                adData = ad,
                width = adViewSettings.width,
                height = adViewSettings.height,
                coordinates = adViewSettings.coordinates,
                attrs = adViewSettings.attributeSet,
                errorCallback = adViewSettings.errorCallback,
                config = config
            ).getView()
        } catch (e: Exception) {
            // This runs only if an error callback was set, and sends "Unknown error" when the
            // exception has no message.
            adViewSettings.errorCallback?.onError(
                "PIP_CREATION_FAILED",
                e.message ?: "Unknown error",
                e
            )
            null
        }
    }
}
