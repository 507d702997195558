package com.ai.osmos.ads.views

import android.content.Context
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.tracking.tracker.PersistentAdTracker

/**
 * Creates the lazy persistent ad tracker used by the interstitial view.
 */
internal class InterstitialAdViewPersistentAdTracker(
    private val context: Context,
    private val view: InterstitialAdView,
) : () -> AdTrackerInterface {

    override operator fun invoke(): AdTrackerInterface =
        if (context.applicationContext != null) {
            // Built only when invoked, so no tracker exists until first use.
            PersistentAdTracker.create(context.applicationContext, view.coroutineScope, view.config)
        } else {
            PersistentAdTracker.create(context, view.coroutineScope, view.config)
        }
}
