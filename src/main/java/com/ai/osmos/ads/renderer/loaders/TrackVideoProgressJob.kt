package com.ai.osmos.ads.renderer.loaders

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.isVisibleInScreen
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Event tracking for video progress milestones
 * Monitors playback and fires progress events at configured intervals
 */
internal suspend fun CoroutineScope.trackVideoProgressJob(
    loader: VideoLoader,
    videoAd: VideoAd,
    exoPlayer: ExoPlayer,
    playerView: PlayerView,
    cliUbid: String,
) {
    // With no configured interval, progress is reported every 3 seconds.
    val intervalSec = videoAd.elements.videoProgressSec ?: Constants.VIDEO_PROGRESS_SEC_DEFAULT
    // Starting one interval back makes the first check fire at second 0, since 0 >= -3 + 3.
    var lastTrackedSecond = -intervalSec
    // Runs until the scope is cancelled or the player leaves loader.allExoPlayers; the player is
    // never paused or released here.
    try {
        while (coroutineContext.isActive) {
            // Stop tracking if player has been released
            if (!loader.allExoPlayers.contains(exoPlayer)) {
                // Tracking ends once the player is no longer in allExoPlayers.
                break
            }
            // Only track progress if player is actively playing and view is visible
            if (exoPlayer.isPlaying && playerView.isVisibleInScreen()) {
                val currentPositionMs = exoPlayer.currentPosition
                // Integer division truncates, so 2999 ms counts as second 2.
                val currentSecond = (currentPositionMs / 1000).toInt()

                // Fire progress event at configured intervals
                if (currentSecond >= lastTrackedSecond + intervalSec) {
                    // The duration is read at send time, while the position comes from the same
                    // sample as currentSecond.
                    loader.fireVideoProgressEvent(
                        videoAd.uclid,
                        cliUbid,
                        currentPositionMs,
                        exoPlayer.duration
                    )

                    // The next event is due one interval after this second, not after a fixed
                    // grid; hidden from 4 s to 10 s, it fires at 10 and then 13.
                    lastTrackedSecond = currentSecond
                }
            }

            // Polling once a second means an event can land up to about a second after its mark.
            delay(1000)
        }
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so it is rethrown first; caught below, it
        // would be logged as an error and the cancellation swallowed.
        throw e
    } catch (e: Exception) {
        // Any other failure ends tracking for this ad without a restart, so later progress events
        // stop while the ad may keep playing.
        loader.errorLog(
            "Progress tracking stopped: ${e.message}",
            OsmosError.UNKNOWN,
            e
        )
    }
}
