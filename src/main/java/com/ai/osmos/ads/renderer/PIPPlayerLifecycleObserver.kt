package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError

/**
 * A [DefaultLifecycleObserver] that manages the lifecycle of an [ExoPlayer] for Picture-in-Picture (PiP) mode.
 *
 * This observer handles pausing, resuming, and releasing the player based on the associated [LifecycleOwner]'s state:
 * - When the owner is paused, it ensures the player is also paused.
 * - When the owner is resumed, it ensures the player is also played.
 * - When the owner is destroyed, it releases resources, removes itself as an observer, and resets the error callback.
 *
 * @param player The ExoPlayer instance managed by this observer.
 * @param errorCallback An optional callback to handle errors during lifecycle events.
 */
class PIPPlayerLifecycleObserver(private val player: ExoPlayer, private var errorCallback: ErrorCallback? = null) : DefaultLifecycleObserver {

    /**
     * Logs an error using its corresponding [OsmosError] and invokes the `errorCallback` with the error details.
     */
    private fun errorLog(errorMessage: String, errorType: OsmosError, throwable: Throwable? = null) {
        val exceptionHandler = ExceptionHandler(
            error = errorType,
            errorMessage = errorMessage,
            ex = throwable
        )
        // With no callback set the error is dropped here; the ExceptionHandler is still built but
        // nothing receives it.
        errorCallback?.onError(exceptionHandler.errorCode, exceptionHandler.errorMessage, exceptionHandler)
    }

    /**
     * Sets the callback that receives errors raised during lifecycle events.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * Clears the error callback, setting it to `null`. Call this to avoid holding a reference to a potentially stale error handler.
     */
    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Pauses the player when the associated [LifecycleOwner] enters the paused state.
     * Errors are handled by delegating them to the [errorLog] method.
     */
    override fun onPause(owner: LifecycleOwner) {
        // Only IllegalStateException is caught; any other exception from pause propagates to the
        // lifecycle dispatcher.
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            // e.message may be null, and toString then yields the text "null" rather than an empty
            // message.
            errorLog(
                errorMessage = e.message.toString(),
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        }
    }

    /**
     * Resumes the player when the associated [LifecycleOwner] enters the resumed state.
     * Errors are handled by delegating them to the [errorLog] method.
     */
    override fun onResume(owner: LifecycleOwner) {
        try {
            // Called on every resume, so playback restarts even if the user had paused it before
            // the owner was paused.
            player.play()
        } catch (e: IllegalStateException) {
            errorLog(
                errorMessage = e.message.toString(),
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        }
    }

    /**
     * Releases the player and removes this observer from the lifecycle when the associated [LifecycleOwner] is destroyed.
     * Additionally, clears the error callback to ensure no references to potentially stale handlers are retained.
     * Errors during this operation are handled by delegating them to the [errorLog] method.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        try {
            player.release()
            // Removal comes after release, so if release throws the observer stays registered on
            // the destroyed lifecycle.
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            // The callback is still set at this point because clearErrorCallback runs only in the
            // finally block, after reporting.
            errorLog(
                errorMessage = e.message.toString(),
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        } finally {
            // Runs whether or not release or removal threw, so a destroyed owner never leaves this
            // observer holding the callback.
            clearErrorCallback()
        }
    }
}
