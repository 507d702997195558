/*
 * Shows a video ad as a floating picture-in-picture overlay on top of an activity, with a
 * fullscreen mode and a teardown path. showPIP releases any earlier player and PIP view, builds a
 * new ExoPlayer, gets a video view for it from VideoLoader, wraps that view in an InAppPIPView and
 * ties the player to the activity lifecycle through PIPPlayerLifecycleObserver. The fullscreen
 * path moves that same video view into a full-size container and back, so PIP and fullscreen share
 * one player and the isMuted flag. cleanUp removes the observer, releases the players and detaches
 * both containers, and the PIP close button calls it.
 */
package com.ai.osmos.ads.renderer.loaders

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.annotation.OptIn
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.ads.renderer.PIPPlayerLifecycleObserver
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope

@OptIn(UnstableApi::class) internal class PIPLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTrackerInterface,
) {

    /**
     * The overlay now on screen; showPIP replaces it and cleanUp detaches, releases and clears it.
     */
    private var pipContainer: InAppPIPView? = null
    /**
     * Set only by showPIP, so showFullscreen can run only after showPIP, which holds because it is
     * reached only from the PIP's fullscreen button.
     */
    private lateinit var videoView: View
    /**
     * Mute state shared by the PIP and fullscreen buttons, starting muted; it is pushed back into
     * the PIP each time fullscreen is left.
     */
    private var isMuted = true
    private var fullscreenContainer: FrameLayout? = null
    /**
     * Assigned only in showFullscreen; updateMuteButtonState reads it, so with a non-null player
     * it must run after fullscreen has been opened or the lateinit read throws.
     */
    private lateinit var muteButton: ImageButton
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    private var currentExoPlayer: ExoPlayer? = null
    /**
     * The observer and the activity it was added to are kept together so the next showPIP or
     * cleanUp can remove it from the same lifecycle.
     */
    private var currentLifecycleObserver: PIPPlayerLifecycleObserver? = null
    private var currentActivity: Activity? = null
    private var errorCallback: ErrorCallback? = null

    /**
     * Wraps the failure in ExceptionHandler and forwards its code and message; with no callback
     * set, the error is dropped.
     */
    private fun errorLog(message: String, errorType: OsmosError, exception: Throwable? = null) {
        val ex = ExceptionHandler(errorType, message, exception)
        errorCallback?.onError(ex.errorCode, ex.errorMessage, ex)
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
        // VideoLoader gets the same callback so errors from building the video view reach the same
        // listener; InAppPIPView and the lifecycle observer receive the callback that is set when
        // showPIP runs.
        videoLoader.setErrorCallback(callback)
    }

    fun clearErrorCallback() {
        errorCallback = null
        videoLoader.clearErrorCallback()
    }

    fun showPIP(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        width: Int,
        height: Int,
        coordinates: Coordinates? = Coordinates(0, 0),
        isClamped: Boolean,
        adClickListener: ((Map<String, Any>) -> Unit)?
    ) {
        
        // Release previous ExoPlayer if exists
        currentExoPlayer?.let { previousPlayer ->
            try {
                // A release failure is reported but does not stop the new PIP from being built.
                previousPlayer.release()
            } catch (releaseException: Exception) {
                errorLog("Error releasing existing ExoPlayer: ${releaseException.message}", OsmosError.UNKNOWN, releaseException)
            }
        }
        // The previous PIP view goes with its player, so only one PIP stays on screen.
        pipContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        
        // Each call makes a fresh player and stores it so cleanUp or the next showPIP can release
        // it.
        val exoPlayer = createPlayer(activity)
        currentExoPlayer = exoPlayer
        // When isClamped is true, width and height are used as given; otherwise they go through
        // ViewUtils.dpToPx first.
        val videoWidth = if (isClamped) width else ViewUtils.dpToPx(activity, width)
        val videoHeight = if (isClamped) height else ViewUtils.dpToPx(activity, height)

        videoView = videoLoader.createPIPVideoView(
            activity,
            ad,
            videoWidth,
            videoHeight,
            cliUbid,
            adClickListener,
            exoPlayer
        )
        val inAppPIPView = InAppPIPView(
            context = activity,
            videoAd = ad,
            cliUbid = cliUbid,
            exoPlayer = exoPlayer,
            adTracker = adTracker,
            height = videoHeight,
            width = videoWidth,
            coordinates = coordinates,
            adClickListener = adClickListener,
            errorCallback = errorCallback
        )

        val layoutParams = FrameLayout.LayoutParams(
            videoWidth,
            videoHeight
        )

        // Example: (120, 300) pins the view top-start and sets x=120, y=300; (0, 300) or (120, 0)
        // puts it in the bottom-end corner; null leaves the gravity at its default.
        if (coordinates != null) {
            if (coordinates.x != 0 && coordinates.y != 0) {
                layoutParams.gravity = Gravity.TOP or Gravity.START
                inAppPIPView.x = coordinates.x.toFloat()
                inAppPIPView.y = coordinates.y.toFloat()

            } else {
                layoutParams.gravity = Gravity.BOTTOM or Gravity.END
            }
        }
        // setMargins takes pixels, so the 50 is not scaled by screen density.
        layoutParams.setMargins(50, 50, 50, 50)

        inAppPIPView.layoutParams = layoutParams
        inAppPIPView.setVideoView(videoView)

        inAppPIPView.setOnCloseClick {
            cleanUp()
        }

        inAppPIPView.setOnMuteToggleClick {
            // Here the PIP mute button only flips the shared flag.
            isMuted = !isMuted
        }

        inAppPIPView.setOnFullscreenClick {
            // Fullscreen reuses this same player, so playback carries over instead of restarting.
            showFullscreen(activity, ad, cliUbid, exoPlayer)
        }

        inAppPIPView.setBackgroundColor(Color.BLACK)

        pipContainer = inAppPIPView
        
        // Set up lifecycle observer for the activity
        if (activity is LifecycleOwner) {
            // Remove any existing lifecycle observer
            currentLifecycleObserver?.let { observer ->
                currentActivity?.let { prevActivity ->
                    if (prevActivity is LifecycleOwner) {
                        // The old observer is removed from the activity it was added to, which may
                        // differ from the current one.
                        prevActivity.lifecycle.removeObserver(observer)
                    }
                }
            }
            
            val activityRef = WeakReference(activity)
            val lifecycleObserver = PIPPlayerLifecycleObserver(exoPlayer, errorCallback)
            activityRef.get().let { context ->
                if (context is LifecycleOwner) {
                    context.lifecycle.addObserver(lifecycleObserver)
                }
            }
            
            // Store references only if observer was successfully registered
            if (activityRef.get() != null) {
                // Saved so cleanUp can later remove this observer from this activity.
                currentLifecycleObserver = lifecycleObserver
                currentActivity = activity
            }
        }
        
        // Added to the decor view so the overlay sits above the activity's content; the fullscreen
        // container goes to the same place.
        val activityContent = activity.window.decorView as ViewGroup
        activityContent.addView(inAppPIPView)
    }

    private fun showFullscreen(
        activity: Activity,
        videoAd: VideoAd,
        cliUbid: String,
        exoPlayer: ExoPlayer
    ) {
        // A container left from an earlier fullscreen visit is removed, not only hidden, before a
        // new one is added.
        fullscreenContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // A new black full-size container is built on every visit.
        fullscreenContainer = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // A view can have only one parent and addView throws if it still has one, so the video is
        // detached from the PIP first.
        videoView.parent?.let { existingParent ->
            (existingParent as? ViewGroup)?.removeView(videoView)
        }
        videoView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        fullscreenContainer?.addView(videoView)
        // The PIP is hidden, not removed, so it can take the video back when fullscreen closes.
        pipContainer?.visibility = View.GONE

        val closeButton = ViewUtils.createStyledButton(
            activity,
            android.R.drawable.ic_menu_close_clear_cancel,
            ViewUtils.dpToPx(activity, 36),
            Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(activity, 30),
            marginEnd = ViewUtils.dpToPx(activity, 10)
        ) {
            // Close and exit buttons do the same thing: move the video back into the PIP, sync its
            // mute icon with the shared flag, and hide the fullscreen container, which stays
            // attached until the next visit or cleanUp.
            fullscreenContainer?.removeView(videoView)
            pipContainer?.setVideoView(videoView)
            pipContainer?.updateMuteButtonState(isMuted)
            fullscreenContainer?.visibility = View.GONE
            pipContainer?.visibility = View.VISIBLE
        }

        val exitFullscreenButton = ViewUtils.createStyledButton(
            activity,
            getDrawableResource(activity, "exit_fullscreen"),
            ViewUtils.dpToPx(activity, 36),
            Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(activity, 30),
            marginEnd = ViewUtils.dpToPx(activity, 50)
        ) {
            fullscreenContainer?.removeView(videoView)
            pipContainer?.setVideoView(videoView)
            pipContainer?.updateMuteButtonState(isMuted)
            fullscreenContainer?.visibility = View.GONE
            pipContainer?.visibility = View.VISIBLE
        }


        muteButton = ViewUtils.createStyledButton(
            activity,
            getDrawableResource(activity, if (isMuted) "mute" else "unmute"),
            ViewUtils.dpToPx(activity, 36),
            Gravity.BOTTOM or Gravity.RIGHT,
            marginEnd = ViewUtils.dpToPx(activity, 10),
            marginBottom = ViewUtils.dpToPx(activity, 40)
        ) {
            
            // The flag flips before the volume is set, so if the player was already released the
            // method returns with the flag changed but the icon and tracking left as they were.
            isMuted = !isMuted
            val action = if (isMuted) VideoActionType.MUTE else VideoActionType.UNMUTE
            
            // Safely update volume, check if player is still valid
            try {
                exoPlayer.volume = if (isMuted) 0f else 1f
            } catch (e: IllegalStateException) {
                errorLog("Cannot set volume on released player: ${e.message}", OsmosError.UNKNOWN, e)
                return@createStyledButton
            }
            muteButton.setImageResource(getDrawableResource(activity, if (isMuted) "mute" else "unmute"))
            // Position is in milliseconds and is divided as a Long before the Float conversion, so
            // 12750 ms is tracked as 12.0 seconds.
            trackVideoAction(videoAd.uclid, cliUbid, action, (exoPlayer.currentPosition / 1000).toFloat())
        }

        // Gives the new button and the player the current flag, so fullscreen opens in the same
        // mute state the PIP had.
        updateMuteButtonState(exoPlayer, isMuted)


        // Children are drawn in the order they are added, so the buttons lie above the video.
        fullscreenContainer?.addView(closeButton)
        fullscreenContainer?.addView(muteButton)
        fullscreenContainer?.addView(exitFullscreenButton)

        val activityContent = activity.window.decorView as ViewGroup
        activityContent.addView(fullscreenContainer)
    }

    fun createPlayer(context: Context): ExoPlayer {
        // Built on the application context, so the builder never receives the activity itself.
        return ExoPlayer.Builder(context.applicationContext).build()
    }

    private fun removeViewFromWindow(context: Context) {
        pipContainer?.let { pip ->
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(pip)
        }

        fullscreenContainer?.let { fullscreen ->
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(fullscreen)
        }
        fullscreenContainer = null
        pipContainer = null
    }

    fun updateMuteButtonState(exoPlayer: ExoPlayer?, isMuted: Boolean) {
        // Safety check - if exoPlayer is null or released, return early
        if (exoPlayer == null) {
            // With no player there is nothing to sync, and the icon is left unchanged too.
            return
        }
        
        val context = muteButton.context
        muteButton.setImageResource(
            getDrawableResource(context, if (isMuted) "mute" else "unmute")
        )
        
        // Safely update volume with released player check
        try {
            exoPlayer.volume = if (isMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            errorLog("Cannot update mute state on released player: ${e.message}", OsmosError.UNKNOWN, e)
        }
    }

    private fun getDrawableResource(context: Context, resourceName: String): Int {
        // Looks the drawable up by name in the host app's package; getIdentifier returns 0 when no
        // such resource exists.
        return context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    }

    private fun trackVideoAction(
        uclid: String,
        cliUbid: String,
        actionType: VideoActionType,
        videoViewSec: Float
    ) {
        // videoViewSec is the whole-second playback position computed by the caller.
        adTracker.videoActionClick(uclid, cliUbid, actionType, videoViewSec)
    }

    /**
     * Clean up PIP resources
     */
    fun cleanUp() {
        // The whole teardown is wrapped so a failure logs a warning instead of throwing out of the
        // close click.
        try {
            // Remove lifecycle observer
            currentLifecycleObserver?.let { observer ->
                observer.clearErrorCallback()
                // The observer's error callback is cleared first, so it can no longer report once
                // it has been detached.
                currentActivity?.let { activity ->
                    if (activity is LifecycleOwner) {
                        try {
                            activity.lifecycle.removeObserver(observer)
                        } catch (e: Exception) {
                            errorLog("Error removing lifecycle observer: ${e.message}", OsmosError.UNKNOWN, e)
                        }
                    }
                }
            }
            // Both references are cleared even if removing the observer failed.
            currentLifecycleObserver = null
            currentActivity = null
            
            // Release ExoPlayer with proper cleanup
            currentExoPlayer?.let { player ->
                try {
                    // Playback stops and every video output is detached before release.
                    player.stop()
                    player.clearVideoSurface()
                    player.setVideoSurfaceView(null)
                    player.setVideoTextureView(null)
                    player.release()
                } catch (e: Exception) {
                    Log.w("PIPLoader", "Error releasing ExoPlayer: ${e.message}")
                }
            }
            currentExoPlayer = null
            // VideoLoader may hold players of its own, which are released here as well.
            videoLoader.safeReleaseAllPlayers()
            
            // Clean up video views
            pipContainer?.let { pip ->
                (pip.parent as? ViewGroup)?.removeView(pip)
                // Detached first, then released.
                pip.release() // Call release on InAppPIPView
            }
            
            fullscreenContainer?.let { fullscreen ->
                (fullscreen.parent as? ViewGroup)?.removeView(fullscreen)
            }
            // Nulling both containers means a repeated cleanUp finds nothing left to remove.
            pipContainer = null
            fullscreenContainer = null
            
        } catch (e: Exception) {
            Log.w("PIPLoader", "Error during cleanup: ${e.message}")
        }
    }
}
