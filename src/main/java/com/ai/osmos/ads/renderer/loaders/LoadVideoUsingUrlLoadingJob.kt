package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.OsmosError
import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Core video loading and playback setup
 * Handles MediaItem creation, ExoPlayer configuration, and lifecycle integration
 */
internal suspend fun loadVideoUsingUrlLoadingJob(
    loader: VideoLoader,
    videoAd: VideoAd,
    exoPlayer: ExoPlayer,
    cliUbid: String,
    playerView: PlayerView,
    muteButton: ImageButton?,
    context: Context,
) {
    try {
        // Get video URL from ad elements
        val videoUrl = videoAd.elements.value
        // Player setup and the view binding run on the main thread.
        withContext(Dispatchers.Main) {
            // Configure ExoPlayer with video source and playback settings
            exoPlayer.apply {

            val mediaItem = MediaItem.Builder()
                .setUri(videoUrl)
                .build()
                setMediaItem(mediaItem)
                prepare()
                // Restore mute state and set initial volume, falling back to unmuted
                val shouldMute = loader.muteStateMap[exoPlayer] ?: false
                val volume = if (shouldMute) 0f else 1f

                // Set initial volume, reporting a released player
                try {
                    // A released player throws here; the error is logged and the rest of the setup
                    // still runs.
                    this.volume = volume
                } catch (e: IllegalStateException) {
                    loader.errorLog(
                        "Cannot set initial volume on released player: ${e.message}",
                        OsmosError.UNKNOWN,
                        e
                    )
                }


                // Observe playback state through the player listener
                loader.addTrackedPlayerListener(this, videoAd, cliUbid, playerView, muteButton)

                // Store player for lifecycle management and connect to UI
                loader.playerMap[playerView] = this
                playerView.player = this

                // Begin video playback
                playWhenReady = true

                // Without a LifecycleOwner context, no lifecycle observer is attached to this
                // player.
                if (context is LifecycleOwner) {
                    // Use WeakReference to prevent memory leaks
                    val ownerRef = WeakReference(context)
                    val videoPlayerLifecycleObserver = VideoPlayerLifecycleObserver(this, loader.errorCallback)

                    ownerRef.get()?.lifecycle?.addObserver(videoPlayerLifecycleObserver)

                    // Only store if the owner is still alive
                    if (ownerRef.get() != null) {
                        // The observer is recorded only while its owner is still reachable.
                        loader.lifecycleObserverMap[this] = videoPlayerLifecycleObserver
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Failures are logged, not rethrown, so the caller carries on.
        loader.errorLog(
            "Error loading video: ${e.message}",
            OsmosError.UNKNOWN,
            e
        )
    }
}
