package com.ai.osmos.ads.renderer

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError

/**
 * A [DefaultLifecycleObserver] implementation to manage the lifecycle of an [ExoPlayer].
 *
 * This observer ensures proper handling of ExoPlayer's state based on the lifecycle events of the associated
 * [androidx.lifecycle.LifecycleOwner], such as pausing, resuming, and releasing the player.
 *
 * @param player The [ExoPlayer] instance managed by this observer.
 * @param errorCallback An optional [ErrorCallback] to handle any player-related errors.
 */
class VideoPlayerLifecycleObserver(
    private val player: ExoPlayer,
    private var errorCallback: ErrorCallback? = null
) : DefaultLifecycleObserver {

    /**
     * Logs an error using its corresponding [OsmosError] and invokes the `errorCallback` with the error details.
     */
    private fun errorLog(errorMessage: String, errorType: OsmosError, throwable: Throwable? = null) {
        val exceptionHandler = ExceptionHandler(
            error = errorType,
            errorMessage = errorMessage,
            ex = throwable
        )
        // A null callback silently discards the error; setErrorCallback can attach one later, but
        // past errors are not replayed.
        errorCallback?.onError(exceptionHandler.errorCode, exceptionHandler.errorMessage, exceptionHandler)
    }

    /**
     * Sets the callback that receives player-related errors.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    /**
     * Resets the error callback, clearing any reference to the error handler.
     */
    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Called when the associated [androidx.lifecycle.LifecycleOwner] transitions to a paused state.
     * Pauses the player to conserve resources and prevent unnecessary playback operations.
     *
     * Any errors during this process are logged and dispatched to the `errorCallback`.
     */
    override fun onPause(owner: LifecycleOwner) {
        // Narrow catch: only IllegalStateException from pause is reported, anything else escapes
        // to the caller.
        try {
            player.pause()
        } catch (e: IllegalStateException) {
            errorLog(
                errorMessage = e.message.toString(),
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        }
    }

    /**
     * Called when the associated [androidx.lifecycle.LifecycleOwner] transitions to a resumed state.
     * Resumes playback to continue the player's operations.
     *
     * Any errors during this process are logged and dispatched to the `errorCallback`.
     */
    override fun onResume(owner: LifecycleOwner) {
        try {
            // Resumes unconditionally on every owner resume, regardless of the player's state
            // before the pause.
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
     * Called when the associated [androidx.lifecycle.LifecycleOwner] transitions to a destroyed state.
     * Releases the player to free up resources and removes this observer from the lifecycle to avoid memory leaks.
     * Resets the error callback reference during cleanup.
     *
     * Any errors during this process are logged and dispatched to the `errorCallback`.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        try {
            player.release()
            // Comes after release; if release throws, this observer is not removed and the catch
            // handles the failure.
            owner.lifecycle.removeObserver(this)
        } catch (e: Exception) {
            // e.message can be null; toString turns it into the literal text "null" for the
            // reported message.
            errorLog(
                errorMessage = e.message.toString(),
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        } finally {
            // Runs even when release or removeObserver throws, so the callback is reported to
            // first and then dropped.
            clearErrorCallback()
        }
    }
}
