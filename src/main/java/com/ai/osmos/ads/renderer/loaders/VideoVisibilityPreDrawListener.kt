package com.ai.osmos.ads.renderer.loaders

import android.view.ViewTreeObserver
import androidx.media3.ui.PlayerView
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.ui.isVisibleInScreen
import com.ai.osmos.utils.ui.toMap

/**
 * Pre-draw listener class for external callbacks
 * Handles visibility tracking of the player view
 */
internal class VideoVisibilityPreDrawListener(
    private val playerView: PlayerView,
    private val loader: VideoLoader,
    private val videoAd: VideoAd,
    private val cliUbid: String,
) : ViewTreeObserver.OnPreDrawListener {
    /**
     * Called before every frame while registered, so the check repeats on each draw; a view that
     * never reaches the screen keeps both the listener and its preDrawListenerMap entry.
     */
    override fun onPreDraw(): Boolean {
        // The callback and impression fire at most once, because the listener unregisters itself
        // on the first visible frame.
        if (playerView.isVisibleInScreen()) {
            // Fire view load callback
            loader.onViewLoad?.invoke(videoAd.toMap(), cliUbid)

            // Track visual impression since view is now visible
            loader.trackImpression(videoAd.uclid, cliUbid)

            // Clean up: Remove listener and tracking when view is visible
            playerView.viewTreeObserver.removeOnPreDrawListener(this)
            // Drops the map entry too, so preDrawListenerMap holds no listener that is no longer
            // attached to the view tree.
            loader.preDrawListenerMap.remove(playerView)
        }
        // Returning true never blocks or delays the frame; this listener only watches for
        // visibility.
        return true
    }
}
