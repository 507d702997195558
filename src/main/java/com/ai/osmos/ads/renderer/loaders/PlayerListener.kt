/*
 * Reacts to playback events for one ad, tying together its player, view and optional mute button.
 * When the player becomes ready, it shows the mute button and hands progress tracking to the
 * loader. When the video ends, it reports final progress if the view is on screen, then rewinds
 * and keeps playing, so the ad loops. Playback errors get a readable message and an OsmosError
 * category, and both go to loader.errorLog.
 */
package com.ai.osmos.ads.renderer.loaders

import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.isVisibleInScreen

/**
 * ExoPlayer listener for handling playback events and errors
 */
internal class PlayerListener(
    private val muteButton: ImageButton?,
    private val loader: VideoLoader,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val playerView: PlayerView,
    private val exoPlayer: ExoPlayer
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_READY -> {
                Log.d("VideoProgress", "Progress: Start")
                muteButton?.visibility = View.VISIBLE
                // Event engine will handle progress tracking
                loader.trackVideoProgressWithEvent(videoAd, cliUbid, playerView, exoPlayer)
            }
            Player.STATE_ENDED -> {
                // The end-of-video progress event fires only while the view is on screen. Position
                // and duration are read at that moment.
                if (playerView.isVisibleInScreen()) {
                    val currentPositionMs = exoPlayer.currentPosition
                    val videoTotalDurationMs = exoPlayer.duration
                    Log.d("VideoProgress", "Progress: End ")
                    loader.fireVideoProgressEvent(
                        videoAd.uclid,
                        cliUbid,
                        currentPositionMs,
                        videoTotalDurationMs
                    )
                }
                // Rewinding with playWhenReady set restarts the ad. The restart passes through
                // STATE_READY again, so trackVideoProgressWithEvent is called again on each loop.
                exoPlayer.seekTo(0)
                exoPlayer.playWhenReady = true
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Codes not listed here fall back to the exception's own message.
        val errorMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ->
                "Network connection failed while loading video"
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                "Network connection timeout while loading video"
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                "Video manifest is corrupted or malformed"
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
                "Video file is corrupted or malformed"
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED ->
                "Audio track initialization failed"
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
                "Video decoder initialization failed"
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR ->
                "DRM system error"
            else -> "Video playback error: ${error.message}"
        }

        // Only network and parsing codes get specific categories. For example,
        // ERROR_CODE_DRM_SYSTEM_ERROR gets the message "DRM system error" but the category
        // OsmosError.UNKNOWN.
        val osmosError = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
                OsmosError.NETWORK_FAILURE
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
                OsmosError.UNSUPPORTED_VIDEO_FORMAT
            else -> OsmosError.UNKNOWN
        }
        loader.errorLog(errorMessage, osmosError, error)
    }
}
