package com.ai.osmos.ads.renderer.loaders

import android.view.View
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView

/**
 * A listener class that implements [View.OnAttachStateChangeListener] to detect when
 * a [PlayerView] is attached or detached from the window.
 *
 * This listener is used in conjunction with the [CarouselLoader] to manage video playback
 * when a view is detached.
 *
 * @param carouselLoader The [CarouselLoader] instance that handles video loading.
 * @param view The [PlayerView] that this listener monitors for attachment state changes.
 */
internal class OnBindAttachStateListener(
    private val carouselLoader: CarouselLoader,
    private val view: PlayerView
) : View.OnAttachStateChangeListener {
    /**
     * Called when the view is attached to the window.
     *
     * This method is currently a no-op (no operation).
     *
     * @param v The view that was attached to the window.
     */
    override fun onViewAttachedToWindow(v: View) {
        // No action needed when the view is attached to the window.
    }

    /**
     * Called when the view is detached from the window.
     *
     * This method releases the player associated with the view.
     *
     * @param v The view that was detached from the window.
     */
    @UnstableApi
    override fun onViewDetachedFromWindow(v: View) {
        // Releases the player on every detach, including when RecyclerView scrolls the item off
        // screen; a view that is reattached gets no matching restore here, since attach is a
        // no-op.
        carouselLoader.videoLoader.releasePlayer(view)
    }
}
