/*
 * Shows a picture-in-picture video ad over an activity. Construction passes an optional error
 * callback to the view, its tracker and its loader, then either loads the ad data or shows an
 * empty view. Loading checks the ad on an IO coroutine, works out its size and position, then
 * hands everything to the loader on the main thread. Detaching from the window cleans up the
 * loader and clears every error callback.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.PIPLoader
import com.ai.osmos.ads.views.interfaces.PIPAdViewInterface
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PIPAdView @JvmOverloads constructor(
    activity: Activity,
    adData: Map<String, Any>,
    private var width: Int? = null,
    private var height: Int? = null,
    private var coordinates: Coordinates? = Coordinates(0, 0),
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: Config
) : BaseAdView(activity, attrs, config), PIPAdViewInterface {

    /**
     * Although lazy, this is created during construction, because the pipLoader initializer below
     * reads it.
     */
    private val persistentAdTracker: AdTrackerInterface by lazy {
        if (activity.applicationContext != null) {
            PersistentAdTracker.create(activity.applicationContext, coroutineScope, config)
        } else {
            PersistentAdTracker.create(activity, coroutineScope, config)
        }
    }

    /**
     * Property initializers run in declaration order before the init block, so the tracker and
     * loader exist when init wires callbacks and starts loading.
     */
    private val pipLoader = PIPLoader(coroutineScope, persistentAdTracker)

    init {
        // Set error callback if provided
        errorCallback?.let { callback ->
            setErrorCallback(callback)
            persistentAdTracker.setErrorCallback(callback)
            pipLoader.setErrorCallback(callback)
        }

        // Empty data never starts a coroutine and shows the empty view straight away.
        if (adData.isNotEmpty()) {
            loadAd(adData, activity)
        } else {
            showEmptyView(activity)
        }
    }

    private fun clearAllErrorCallbacks() {
        pipLoader.clearErrorCallback()
        persistentAdTracker.setErrorCallback(null)
        clearErrorCallback()
    }

    /**
     * The loader is cleaned up and callbacks are cleared before the base class handles the detach.
     */
    override fun onDetachedFromWindow() {
        pipLoader.cleanUp()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }

    override fun getView(): View {
        return this
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // A missing key, a value that is not a VideoAd or an unsupported format all end in
                // the empty view, as does any exception later in the block through the catch.
                val videoAd = adData["ad"] as? VideoAd
                if (videoAd == null || !isSupportedVideoFormat(videoAd)) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(activity)
                    }
                    return@launch
                }

                val cliUbid = getCliUbid(videoAd)

                // An ad whose crt is not supported also falls back to the empty view.
                if (!isSupportedCrtVideo(videoAd.crt)) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(activity)
                    }
                    return@launch
                }

                // Use provided dimensions or portrait defaults
                val displayHeight = height ?: Constants.PIP_AD_HEIGHT
                val displayWidth = width ?: Constants.PIP_AD_WIDTH

                // Set max height and width for PIP
                val adjustedParams = setMaxHeightWidth(displayHeight, displayWidth, coordinates)
                // The adjusted coordinates replace the field, so a later load starts from them
                // rather than from the constructor value.
                coordinates = adjustedParams.coordinates

                // Get actual ad dimensions based on screen size and desired dimensions
                val (finalWidth, finalHeight) = getAdDimensions(
                    requestedWidth = adjustedParams.finalWidth,
                    requestedHeight = adjustedParams.finalHeight,
                    fallbackWidth = Constants.PIP_AD_WIDTH,
                    fallbackHeight = Constants.PIP_AD_HEIGHT
                )

                // View work switches to the main thread, and the clamp flag from setMaxHeightWidth
                // is passed on to the loader.
                withContext(Dispatchers.Main) {
                    pipLoader.showPIP(
                        activity = activity,
                        ad = videoAd,
                        cliUbid = cliUbid,
                        width = finalWidth,
                        height = finalHeight,
                        coordinates = coordinates,
                        isClamped = adjustedParams.isClamped,
                        adClickListener = adClickedListener
                    )
                }

            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showEmptyView(activity)
                }
            }
        }
    }
}
