/*
 * Shows a video ad as a floating picture-in-picture box that can be dragged, with close, mute and
 * fullscreen buttons over a video view that is supplied later through setVideoView. The init block
 * builds the layout and the buttons, then adds a touch listener that tells drags from taps. A tap
 * reaches the click listener, which passes the ad's map to adClickListener and records a click. A
 * mute toggle sets the ExoPlayer volume, swaps the icon and reports the action to a tracker that
 * is held as Any and dispatched by runtime type. Errors go to errorCallback, and release clears
 * the callbacks and removes the video view, also on detach.
 */
package com.ai.osmos.ads.views

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.AdTracker
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils
import com.ai.osmos.utils.ui.toMap
import kotlin.math.abs

/**
 * width and height go straight into LayoutParams, which takes pixels, and coordinates is optional.
 */
class InAppPIPView @JvmOverloads constructor(
    context: Context,
    videoAd: VideoAd,
    cliUbid: String,
    private var exoPlayer: ExoPlayer,
    private val adTracker: Any,
    height: Int,
    width: Int,
    coordinates: Coordinates?,
    adClickListener: ((Map<String, Any>) -> Unit)? = null,
    errorCallback: ErrorCallback? = null,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * This is set only by setVideoView, so release checks isInitialized before removing it.
     */
    private lateinit var videoView: View
    private lateinit var closeButton: ImageButton
    private lateinit var muteButton: ImageButton
    private lateinit var fullscreenButton: ImageButton
    private val buttonSize = ViewUtils.dpToPx(context, 36)
    /**
     * These hold the offset between the finger and the view's origin, recorded on ACTION_DOWN so
     * the box does not jump under the finger while dragging.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * These hold the raw down position, compared on ACTION_UP to decide whether the gesture was a
     * tap.
     */
    private var lastTouchDownX = 0f
    private var lastTouchDownY = 0f
    /**
     * This starts true, so the mute button first shows the "mute" drawable.
     */
    private var isMuted = true
    private var errorCallback: ErrorCallback? = errorCallback

    /**
     * These are null until the setters run, and the button lambdas call them with ?. so an unset
     * one does nothing.
     */
    private var onCloseClick: (() -> Unit)? = null
    private var onMuteToggleClick: (() -> Unit)? = null
    private var onFullscreenClick: (() -> Unit)? = null

    init {
        // The box is anchored bottom-end with a 16dp margin on every side.
        val layoutParams = LayoutParams(width, height).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            setMargins(
                ViewUtils.dpToPx(context, 16), ViewUtils.dpToPx(context, 16),
                ViewUtils.dpToPx(context, 16), ViewUtils.dpToPx(context, 16)
            )
        }

        // Set initial position if provided
        coordinates?.let {
            // Given coordinates are applied through the view's x and y, on top of the
            // gravity-based placement.
            x = it.x.toFloat()
            y = it.y.toFloat()
        }

        this.layoutParams = layoutParams
        // A black rounded background with a 12dp corner radius shows behind the video.
        background = GradientDrawable().apply {
            cornerRadius = ViewUtils.dpToPx(context, 12).toFloat()
            setColor(Color.BLACK)
        }

        closeButton = ViewUtils.createStyledButton(
            context,
            android.R.drawable.ic_menu_close_clear_cancel,
            buttonSize,
            Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 4)
        ) {
            onCloseClick?.invoke()
        }

        muteButton = ViewUtils.createStyledButton(
            context,
            if (isMuted) getDrawableResource(context, "mute") else getDrawableResource(
                context,
                "unmute"
            ),
            buttonSize,
            Gravity.BOTTOM or Gravity.END,
            marginBottom = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 4)
        ) {
            // The state is flipped first and the action is taken from the new value, so a muted
            // player becomes unmuted, gets volume 1 and is reported as UNMUTE.
            isMuted = !isMuted

            val actionType = if (isMuted) {
                VideoActionType.MUTE
            } else {
                VideoActionType.UNMUTE
            }
            // If the player is released, setting the volume throws, and the early return skips the
            // icon swap, the tracking and onMuteToggleClick.
            try {
                this.exoPlayer.volume = if (isMuted) 0f else 1f
            } catch (e: IllegalStateException) {
                errorLog(
                    "Cannot set volume on released player: ${e.message}",
                    OsmosError.UNKNOWN,
                    e
                )
                return@createStyledButton
            }

            muteButton.setImageResource(
                if (isMuted) getDrawableResource(
                    context,
                    "mute"
                ) else getDrawableResource(
                    context,
                    "unmute"
                )
            )

            // Integer division drops the fraction before the conversion, so 12,345 ms becomes 12.0
            // seconds.
            val videoTimeSeconds = (exoPlayer.currentPosition / 1000).toFloat()

            trackVideoAction(
                uclid = videoAd.uclid,
                cliUbid = cliUbid,
                actionType = actionType,
                videoViewSec = videoTimeSeconds
            )

            onMuteToggleClick?.invoke()
        }

        // A 50dp end margin puts this left of the close button, which takes 36dp plus a 4dp
        // margin, leaving a 10dp gap.
        fullscreenButton = ViewUtils.createStyledButton(
            context,
            getDrawableResource(context, "fullscreen"),
            buttonSize,
            Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 50)
        ) {
            onFullscreenClick?.invoke()
        }

        // The buttons go in first, and setVideoView later inserts the video at index 0, so the
        // buttons stay drawn above it.
        addView(closeButton)
        addView(muteButton)
        addView(fullscreenButton)

        // Setup drag behavior
        setOnTouchListener { view, event ->
            val parentView = view.parent as? View ?: return@setOnTouchListener false
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // For example, rawX 500 with view.x 300 gives dX 200, so a move to rawX 550
                    // places the view at 350.
                    dX = event.rawX - view.x
                    dY = event.rawY - view.y
                    lastTouchDownX = event.rawX
                    lastTouchDownY = event.rawY
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    var newX = event.rawX - dX
                    var newY = event.rawY - dY

                    val maxX = parentView.width - view.width
                    val maxY = parentView.height - view.height

                    // This keeps the box fully inside the parent: with a 1080px parent and a 400px
                    // box, x stays within 0 to 680.
                    newX = newX.coerceIn(0f, maxX.toFloat())
                    newY = newY.coerceIn(0f, maxY.toFloat())

                    // Update position
                    view.x = newX
                    view.y = newY
                    // Consume the event when dragging
                    true
                }

                MotionEvent.ACTION_UP -> {
                    // Check if it was a click (minimal movement)
                    val dx = abs(event.rawX - lastTouchDownX)
                    val dy = abs(event.rawY - lastTouchDownY)

                    // A movement under 10 raw pixels on both axes counts as a tap. Because the
                    // listener consumes down, move and up, performClick is needed here to reach
                    // the click listener.
                    if (dx < 10 && dy < 10) {
                        view.performClick()
                    }

                    true
                }

                else -> false
            }
        }

        // A tap forwards the ad as a map to the host and records an ad click with the same uclid
        // and cliUbid.
        setOnClickListener {
            adClickListener?.invoke(videoAd.toMap())
            trackAdClick(videoAd.uclid, cliUbid)
        }
    }

    /**
     * This wraps the message in an ExceptionHandler and reports its code and message, and it does
     * nothing when no callback is set.
     */
    private fun errorLog(
        message: String,
        errorType: OsmosError,
        throwable: Throwable? = null
    ) {
        val exceptionHandler = ExceptionHandler(errorType, message, throwable)
        errorCallback?.onError(
            exceptionHandler.errorCode,
            exceptionHandler.errorMessage,
            exceptionHandler
        )
    }

    private fun trackVideoAction(
        uclid: String,
        cliUbid: String,
        actionType: VideoActionType,
        videoViewSec: Float
    ) {
        // adTracker is typed Any, so the call is chosen by runtime type: PersistentAdTracker is
        // checked first, and any other type only logs a warning.
        when (adTracker) {
            is PersistentAdTracker -> {
                adTracker.videoActionClick(
                    uclid = uclid,
                    cliUbid = cliUbid,
                    actionType = actionType,
                    videoViewSec = videoViewSec
                )
            }

            is AdTracker -> {
                adTracker.videoActionClick(
                    uclid = uclid,
                    cliUbid = cliUbid,
                    actionType = actionType,
                    videoViewSec = videoViewSec
                )
            }

            else -> {
                // Unknown tracker types only log a warning
                Log.w("InAppPIPView", "Unknown tracker type: ${adTracker::class.java.simpleName}")
            }
        }
    }

    private fun trackAdClick(
        uclid: String,
        cliUbid: String
    ) {
        // This uses the same runtime-type dispatch as trackVideoAction, for click events.
        when (adTracker) {
            is PersistentAdTracker -> {
                adTracker.trackAdClick(
                    uclid = uclid,
                    cliUbid = cliUbid
                )
            }

            is AdTracker -> {
                adTracker.trackAdClick(
                    uclid = uclid,
                    cliUbid = cliUbid
                )
            }

            else -> {
                Log.w("InAppPIPView", "Unknown tracker type: ${adTracker::class.java.simpleName}")
            }
        }
    }

    private fun getDrawableResource(context: Context, name: String): Int {
        // The drawable is looked up by name in the host app's package, and getIdentifier returns 0
        // when no resource has that name.
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        this.errorCallback = callback
    }

    /**
     * This syncs the state from outside. Unlike the button, it neither tracks nor invokes
     * onMuteToggleClick.
     */
    fun updateMuteButtonState(isMuted: Boolean) {
        this.isMuted = isMuted

        // The icon is updated before the volume, so it changes even when setting the volume fails.
        muteButton.setImageResource(
            if (isMuted)
                getDrawableResource(context, "mute")
            else
                getDrawableResource(context, "unmute")
        )

        try {
            exoPlayer.volume = if (isMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            errorLog(
                "Cannot update mute state on released player: ${e.message}",
                OsmosError.UNKNOWN,
                e
            )
        }
    }

    fun setVideoView(view: View) {
        videoView = view
        videoView.isClickable = false  // Let container handle clicks
        videoView.isFocusable = false
        // Index 0 draws the video beneath the buttons added in init.
        addView(videoView, 0)  // Add at the beginning so overlays appear on top
    }

    fun setOnCloseClick(listener: () -> Unit) {
        onCloseClick = listener
    }

    fun setOnMuteToggleClick(listener: () -> Unit) {
        onMuteToggleClick = listener
    }

    fun setOnFullscreenClick(listener: () -> Unit) {
        onFullscreenClick = listener
    }

    override fun onDetachedFromWindow() {
        // release runs before super, while the view is still attached.
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Only callbacks and the video view are cleared here, and the ExoPlayer passed in is left
     * untouched.
     */
    fun release() {
        try {
            onCloseClick = null
            onMuteToggleClick = null
            onFullscreenClick = null

            // Remove video view
            if (::videoView.isInitialized) {
                removeView(videoView)
            }
        } catch (e: Exception) {
            errorLog(
                "Error releasing PIP view: ${e.message}",
                OsmosError.UNKNOWN,
                e
            )
        }
    }
}
