package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ai.osmos.ads.renderer.loaders.CarouselLoader
import com.ai.osmos.ads.views.interfaces.MultiAdCarouselViewInterface
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implementation of [MultiAdCarouselViewInterface] for displaying carousels of ads.
 *
 * This view manages the loading and display of multiple ads in a carousel format
 * and releases the carousel's players when detached. It also checks for RecyclerView
 * availability before rendering the carousel.
 *
 * @param context The context used to create the view
 * @param adData A map containing the ad data to be loaded
 * @param width Optional fixed width for the carousel
 * @param height Optional fixed height for the carousel
 * @param attrs Optional XML attributes
 * @param errorCallback Optional callback for error handling
 * @param config SDK configuration
 */
class MultiAdCarouselView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    private val width: Int? = null,
    private val height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: Config,
    ) : BaseAdView(context, attrs, config), MultiAdCarouselViewInterface {

    // ad tracker for this view
    private val persistentAdTracker: AdTrackerInterface by lazy {
        // Prefers the application context so the tracker does not hold this view's context.
        if (null != context.applicationContext) {
            PersistentAdTracker.create(context.applicationContext, coroutineScope,config)
        } else {
            PersistentAdTracker.create(context, coroutineScope,config)
        }
    }

    // loader
    private val carouselLoader =  CarouselLoader(coroutineScope, persistentAdTracker)
    
    /**
     * Properties above are initialized before this block, and constructing carouselLoader already
     * forces the lazy tracker, so all three components exist here.
     */
    init {
        // Set initial error callback if provided
        errorCallback?.let {
            setErrorCallback(it)
            // The same callback goes to the view, tracker and loader so failures in any of them
            // reach the caller.
            persistentAdTracker.setErrorCallback(it)
            carouselLoader.setErrorCallback(it)
        }

        // An empty map shows the empty view without launching any load coroutine.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    /**
     * Clears all registered error callbacks from components and the view itself.
     */
    private fun clearAllErrorCallbacks() {
        // Clear callback from child components
        carouselLoader.clearErrorCallback()
        // The tracker is cleared with null because it is given a nullable setter rather than a
        // clear method.
        persistentAdTracker.setErrorCallback(null)

        // Clear our own callback
        clearErrorCallback()
    }

    override fun getView(): View = this

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Remove all previous views and start a coroutine on the IO dispatcher to load ads.
        removeAllViews()
        // Old children are removed synchronously first, so a reload never shows stale ads while
        // the new ones load.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // If RecyclerView is not found, show an empty view.
                if (!isRecyclerViewAvailable()) {
                    showEmptyView(context)
                    return@launch
                }

                // Extract the ad data from the provided map.
                @Suppress("UNCHECKED_CAST")
                val multiAds = adData["ad"] as? List<MultiAd>

                // If the ad data is null, show an empty view.
                if (null == multiAds) {
                    showEmptyView(context)
                    return@launch
                }

                // Building and adding the carousel touches views, so it runs on the main
                // dispatcher.
                withContext(Dispatchers.Main) {
                    // Render the carousel view with the provided ad data.
                    val carouselView = carouselLoader.renderMultiAdCarouselView(
                        context,
                        width,
                        height,
                        multiAds,
                        adClickedListener
                    )
                    // Only added after a successful render; any exception falls through to the
                    // empty view.
                    addView(carouselView)
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    /**
     * Intentionally empty; only the Context overload loads this view.
     */
    override fun loadAd(adData: Map<String, Any>, activity: Activity) {
        // No operation.
    }

    /**
     * Called when the view is detached from a window.
     * Releases the carousel's players and clears error callbacks.
     */
    override fun onDetachedFromWindow() {
        // Players are released before callbacks are cleared and before the superclass detaches.
        carouselLoader.releaseAllPlayers()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }
}
