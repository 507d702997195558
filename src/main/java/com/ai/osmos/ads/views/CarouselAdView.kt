/*
 * Shows a carousel ad inside a BaseAdView. The constructor hands an optional error callback to the
 * view, its tracker and its loader, then either loads the ad data or shows an empty view. Loading
 * runs its checks on the IO dispatcher and switches to the main dispatcher, where CarouselLoader
 * builds the carousel view that is added here. Any exception while loading is logged and replaced
 * by the empty view. Detaching releases the loader's players and clears every error callback.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.CarouselLoader
import com.ai.osmos.ads.views.interfaces.CarouselAdViewInterface
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.OsmosError
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CarouselAdView @JvmOverloads constructor(
    context: Context, adData: Map<String, Any>, private val width: Int? = null, private val height: Int? = null,
    attrs: AttributeSet? = null, errorCallback: ErrorCallback? = null, config: Config
) : BaseAdView(context, attrs, config), CarouselAdViewInterface {

    /**
     * Built from the application context when there is one, else from the given context;
     * carouselLoader reads it at construction, so the lazy value is created there.
     */
    private val persistentAdTracker: AdTrackerInterface by lazy {
        context.applicationContext?.let {
            PersistentAdTracker.create(it, coroutineScope, config)
        } ?: PersistentAdTracker.create(context, coroutineScope, config)
    }
    private val carouselLoader = CarouselLoader(coroutineScope, persistentAdTracker)

    /**
     * The callback is set before loading so that errors raised during the first load already reach
     * the caller.
     */
    init{
        errorCallback?.let {
            setErrorCallback(it)
            persistentAdTracker.setErrorCallback(it)
            carouselLoader.setErrorCallback(it)
        }

        if(adData.isNotEmpty())
            loadAd(adData, context)
        else
            showEmptyView(context)
    }

    private fun clearAllErrorCallbacks() {
        carouselLoader.clearErrorCallback()
        persistentAdTracker.setErrorCallback(null)
        clearErrorCallback()
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Clears earlier content so that a reload does not stack carousels.
        removeAllViews()

        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Each failed check below ends the coroutine with the empty view instead of an
                // error.
                if (!isRecyclerViewAvailable()) {
                    showEmptyView(context)
                    return@launch
                }

                val ad = adData["ad"] as? BaseAd
                if (ad == null) {
                    showEmptyView(context)
                    return@launch
                }

                val cliUbid = getCliUbid(ad)

                if (!isSupportedCrtCarousel(ad.crt)) { showEmptyView(context); return@launch }

                // Building and adding the view happens on the main dispatcher; an ad that passes
                // the crt check but is not a CarouselAd still ends empty.
                withContext(Dispatchers.Main) {
                    val carouselAd = ad as? CarouselAd
                    if (carouselAd != null) {
                        val carouselView = carouselLoader.renderCarouselView(
                            context, width, height, cliUbid,
                            carouselAd.elements.carouselCards, carouselAd, itemClickedListener
                        )
                        addView(carouselView)
                    } else {
                        showEmptyView(context)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    errorLog("Carousel load failed: ${e.message}", OsmosError.UNKNOWN)
                    showEmptyView(context)
                }
            }
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No-op for this view.
    }

    override fun getView(): View = this

    /**
     * Players are released and callbacks cleared before the superclass detaches.
     */
    override fun onDetachedFromWindow() {
        carouselLoader.releaseAllPlayers()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }
}
