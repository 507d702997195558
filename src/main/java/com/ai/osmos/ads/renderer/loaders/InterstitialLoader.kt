/*
 * Shows one image or video ad inside a non-cancelable Dialog whose close button appears only after
 * a delay. ImageLoader and VideoLoader share the class's coroutine scope and tracker, and the
 * error callback fans out to both of them. showPopup sizes and positions the window, starts a
 * delayed job that reveals the close button and records it in jobs, adds the ad view, and shows
 * the dialog. Any dismissal runs cleanupResources, which cancels the jobs, releases video players
 * and silences the image load listener. Failures are reported through errorLog instead of being
 * thrown.
 */
package com.ai.osmos.ads.renderer.loaders

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout

import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils
import com.ai.osmos.utils.ui.toMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InterstitialLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTrackerInterface,
) {
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    /**
     * Set by showPopup and reset to null by the dismiss listener and by cleanup; cleanup dismisses
     * only the dialog held here.
     */
    private var currentDialog: Dialog? = null
    /**
     * Close-button reveal jobs shared by every popup, so dismissing any one dialog cancels all
     * pending reveals.
     */
    private val jobs = mutableListOf<Job>()

    // Error handling
    private var errorCallback: ErrorCallback? = null

    private fun errorLog(
        message: String,
        errorType: OsmosError,
        throwable: Throwable? = null,
    ) {
        // Wraps the details in an ExceptionHandler and forwards its code and message; with no
        // callback set, the error is dropped.
        val exceptionHandler = ExceptionHandler(
            errorType,
            message,
            throwable
        )

        errorCallback?.onError(
            exceptionHandler.errorCode, exceptionHandler.errorMessage, exceptionHandler
        )
    }


    // Safe resource cleanup with error handling
    private fun cleanupResources() {
        // One try covers every step, so if cancelling or player release throws, the later steps
        // are skipped and the error is reported instead.
        try {
            // Cancel all jobs
            jobs.forEach { job ->
                job.cancel()
            }
            jobs.clear()

            // Safe loader cleanup
            videoLoader.safeReleaseAllPlayers()
            // Swaps the image loader's view-load listener for a no-op so that later load events go
            // nowhere.
            imageLoader.setViewLoadListener { _, _ -> /* No-op */ }

        } catch (e: Exception) {
            errorLog("Error during resource cleanup: ${e.localizedMessage}", OsmosError.UNKNOWN, e)
        }
    }

    // Set error callback and pass it to the loaders
    fun setErrorCallback(callback: ErrorCallback?) {
        // Kept here for errorLog and also handed to both loaders, so their own failures reach the
        // same callback.
        this.errorCallback = callback
        imageLoader.setErrorCallback(callback)
        videoLoader.setErrorCallback(callback)
    }

    // Clear error callback
    fun clearErrorCallback() {
        this.errorCallback = null
        imageLoader.clearErrorCallback()
        videoLoader.clearErrorCallback()
    }

    fun showPopup(
        context: Context,
        ad: BaseAd,
        cliUbid: String,
        height: Int,
        width: Int,
        alignment: Int? = Gravity.CENTER,
        coordinates: Coordinates? = Coordinates(0,0),
        isClamped: Boolean,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        closeButtonSec: Int? = null,
    ) {
        try {
            // Clamped sizes are used as pixels as given; otherwise width and height pass through
            // ViewUtils.dpToPx.
            val finalWidth = if (isClamped) width else ViewUtils.dpToPx(context, width)
            val finalHeight = if (isClamped) height else ViewUtils.dpToPx(context, height)

            // Create dialog
            val dialog = Dialog(context).apply {
                window?.apply {
                    setLayout(finalWidth, finalHeight)
                    setBackgroundDrawableResource(android.R.color.transparent)

                    // Apply alignment + X,Y offset
                    val params = attributes
                    // With null coordinates, neither gravity nor offset is set and the window
                    // keeps its default placement.
                    if (coordinates != null) {
                        // Both offsets must be non-zero for custom placement; for example, (0,
                        // 120) falls back to alignment because x is 0.
                        if (coordinates.x != 0 && coordinates.y != 0) {
                            // Custom positioning using X,Y
                            params.gravity = Gravity.TOP or Gravity.START
                            params.x = coordinates.x
                            params.y = coordinates.y
                        } else {
                            // Default alignment (center / bottom)
                            val chosenAlignment = when (alignment) {
                                Gravity.BOTTOM, Gravity.CENTER -> alignment // allow well-known alignments
                                else -> Gravity.CENTER // default
                            }
                            setGravity(chosenAlignment)
                        }
                    }

                    attributes = params
                }
                // Back presses do not dismiss the dialog, which leaves the delayed close button to
                // close it.
                setCancelable(false)
            }

            // Root container
            val rootLayout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(finalWidth, finalHeight)
            }

            // Close button
            val closeButton = ImageButton(context).apply {
                setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
                background = null
                // INVISIBLE rather than GONE keeps the button's space reserved, so the ad does not
                // shift when the button appears.
                visibility = View.INVISIBLE
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.END
                }
                setOnClickListener {
                    dialog.dismiss()
                }
            }
            rootLayout.addView(closeButton)

            val showButtonJob = coroutineScope.launch {
                // The delay is given in seconds: closeButtonSec = 5 waits 5000 ms, and null falls
                // back to Constants.CLOSE_BUTTON_SEC_DEFAULT.
                delay(
                    (closeButtonSec
                        ?: Constants.CLOSE_BUTTON_SEC_DEFAULT).toLong() * 1000
                )
                closeButton.visibility = View.VISIBLE
            }
            jobs.add(showButtonJob)

            // Add content
            when (ad.elementsType) {
                AdType.IMAGE -> {
                    // If elementsType disagrees with the runtime class, this cast throws
                    // ClassCastException, which is caught below and reported as UNKNOWN.
                    val imageAd = ad as ImageAd
                    // Receives the unconverted width and height together with isClamped, not
                    // finalWidth and finalHeight.
                    val imageView = imageLoader.createImageView(context, width, height, isClamped)
                    rootLayout.addView(imageView)
                    dialog.setContentView(rootLayout)
                    imageLoader.loadImage(imageAd, imageView, cliUbid, false) {
                        // A click passes the ad as a map to adClickListener, if one was given.
                        adClickListener?.invoke(imageAd.toMap())
                    }
                }

                AdType.VIDEO -> {
                    val videoAd = ad as VideoAd
                    val videoView = videoLoader.createVideoView(
                        context,
                        videoAd,
                        isClamped,
                        width,
                        height,
                        cliUbid,
                        { adClickListener?.invoke(videoAd.toMap()) }
                    )
                    rootLayout.addView(videoView)
                    dialog.setContentView(rootLayout)
                }

                else -> {
                    // Unsupported types undo the reveal job and return before the dialog is
                    // stored, given a dismiss listener, or shown.
                    val error = "Unsupported AdType: ${ad.elementsType}"
                    errorLog(error, OsmosError.CONFIGURATION_ERROR)
                    showButtonJob.cancel()
                    jobs.remove(showButtonJob)
                    return
                }
            }

            currentDialog = dialog

            // Handle dialog dismissal
            dialog.setOnDismissListener {
                // Every dismissal, whether from the close button or from cleanup(), clears the
                // reference and releases resources here.
                currentDialog = null
                cleanupResources()
            }

            // Show dialog with activity check
            val activity = context as? Activity
            // A non-Activity context makes activity null, so the comparison is false and the
            // dialog is not shown; only the reveal job is removed, while currentDialog still holds
            // the unshown dialog.
            if (activity?.isFinishing == false && activity.isDestroyed == false) {
                dialog.show()
            } else {
                showButtonJob.cancel()
                jobs.remove(showButtonJob)
            }

        } catch (e: Exception) {
            errorLog("Failed to show interstitial popup: ${e.localizedMessage}", OsmosError.UNKNOWN, e)
        }
    }

    fun cleanup() {
        try {
            // When this dismissal fires the dismiss listener, cleanupResources also runs there, so
            // it may run twice; the second pass finds jobs already empty.
            currentDialog?.dismiss()
            currentDialog = null
            cleanupResources()
        } catch (e: Exception) {
            errorLog("Error during cleanup: ${e.localizedMessage}", OsmosError.UNKNOWN, e)
        }
    }
}
