package com.ai.osmos.ads.renderer.loaders

import androidx.recyclerview.widget.RecyclerView

/**
 * Listener used to monitor scroll events in a RecyclerView and handle item visibility changes.
 *
 * This class listens to scroll events and triggers the [CarouselLoader.handleVisibleItem] method to
 * determine which items are visible in the carousel. It also takes an [isCarouselAd] flag to
 * indicate whether the current ad being displayed is a carousel ad.
 *
 * @param carouselLoader The [CarouselLoader] instance responsible for managing carousel item visibility.
 * @param isCarouselAd A flag indicating whether the current ad is a carousel ad.
 */
internal class CarouselScrollListener(
    private val carouselLoader: CarouselLoader,
    private val isCarouselAd: Boolean
) : RecyclerView.OnScrollListener() {

    /**
     * This method is called when the RecyclerView is scrolled.
     *
     * It triggers the [CarouselLoader.handleVisibleItem] method, passing the [isCarouselAd] flag to ensure the
     * correct carousel item visibility is tracked.
     *
     * @param recyclerView The RecyclerView that is being scrolled.
     * @param dx The amount of horizontal scroll.
     * @param dy The amount of vertical scroll.
     */
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Fires on every scroll delta, including programmatic and layout-triggered scrolls with dx
        // and dy of zero, so handleVisibleItem may run many times per gesture; dx and dy are
        // ignored.
        carouselLoader.handleVisibleItem(isCarouselAd)
    }
}
