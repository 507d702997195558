/*
 * Builds Android video ad views backed by ExoPlayer, keeps per-player state in concurrent maps,
 * and tears it all down on request. Each create method makes a PlayerView (sometimes inside a
 * container with a mute button), registers the player in allExoPlayers, seeds muted, hidden and
 * not-playing state, launches a background loading job, and attaches scroll and pre-draw
 * listeners. Every job and listener is recorded in a map so release can detach it later. Scroll
 * callbacks pause and resume playback as the view leaves and re-enters the screen, and mute taps
 * flip muteStateMap and report an action to adTracker. releasePlayer frees one view, while
 * safeReleaseAllPlayers frees everything once, after which safeStopAndReleasePlayer does nothing;
 * where both locks are taken, playerLock is held before stateLock.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils
import com.ai.osmos.utils.ui.toMap
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Owns the players it creates or is handed, plus the views, jobs and listeners tied to them;
 * tracking events go out through adTracker, and loading and progress jobs run in coroutineScope,
 * so cancelling that scope also stops them.
 */
internal class VideoLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTrackerInterface
) {

    /**
     * Maps each view to its player; playExclusive, releasePlayer and the detach fallback look
     * players up here, and cleanupPlayerState searches it by value to find a player's view.
     */
    internal val playerMap = ConcurrentHashMap<PlayerView, ExoPlayer>()
    /**
     * True means muted. Each create method seeds it to true, toggleMute flips it, and the scroll
     * handler reads it to pick volume 0 or 1 when it resumes a player.
     */
    internal val muteStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Last visibility seen by the scroll handler, which acts only when the newly measured
     * visibility differs from this value.
     */
    private val visibilityStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Whether playback should resume when the view returns on screen: set true when the scroll
     * handler pauses a playing player, false when the view leaves the screen already paused.
     */
    private val wasPlayingStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * One job slot per view, shared by the loading job and the progress job, so storing one
     * replaces the other; releasePlayer cancels whatever is stored here.
     */
    private val progressJobMap = ConcurrentHashMap<PlayerView, Job>()
    /**
     * Each observer's error callback is cleared when its player is cleaned up or when everything
     * is released.
     */
    internal val lifecycleObserverMap = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()
    /**
     * Every player registered by a create method, whether or not it has a playerMap entry, so bulk
     * release can reach all of them. Backed by a concurrent map, so removals during a snapshot
     * walk are allowed.
     */
    internal val allExoPlayers: MutableSet<ExoPlayer> =
        Collections.newSetFromMap(ConcurrentHashMap<ExoPlayer, Boolean>())
    /**
     * Kept so each listener can later be unregistered from the same ViewTreeObserver; the remove
     * helpers take the entry out before unregistering, so a second removal is a no-op.
     */
    private val scrollListenerMap =
        ConcurrentHashMap<PlayerView, ViewTreeObserver.OnScrollChangedListener>()
    internal val preDrawListenerMap =
        ConcurrentHashMap<PlayerView, ViewTreeObserver.OnPreDrawListener>()
    private val attachListenerMap =
        ConcurrentHashMap<PlayerView, View.OnAttachStateChangeListener>()
    /**
     * Kept per player so removePlayerListener can detach exactly the listener added by
     * addTrackedPlayerListener.
     */
    private val playerListenerMap =
        ConcurrentHashMap<ExoPlayer, Player.Listener>()
    /**
     * Guards the visibility, playing and mute decisions in checkVisibilityAndHandlePlayback and
     * the actual release of a player in releasePlayer.
     */
    private val stateLock = Any()
    /**
     * Guards changes to and walks over playerMap; releasePlayer takes stateLock inside it, so code
     * that needs both must take playerLock first.
     */
    private val playerLock = Any()
    internal var onViewLoad: ((Map<String, Any>, String) -> Unit)? = null
    internal var errorCallback: ErrorCallback? = null
    /**
     * One-way flag set by safeReleaseAllPlayers; once true, safeStopAndReleasePlayer returns at
     * once and a second bulk release does nothing.
     */
    private val isReleased = AtomicBoolean(false)

    /**
     * Every catch block in this class reports through here. The failure is wrapped in an
     * ExceptionHandler whose code and message go to errorCallback; with no callback set, the error
     * is dropped.
     */
    internal fun errorLog(
        message: String,
        errorType: OsmosError,
        throwable: Throwable? = null,
    ) {
        val exceptionHandler = ExceptionHandler(errorType, message, throwable)
        errorCallback?.onError(
            exceptionHandler.errorCode,
            exceptionHandler.errorMessage,
            exceptionHandler
        )
    }

    /**
     * The set is keyed by the player, so registering the same player twice leaves one entry.
     */
    private fun trackExoPlayerInstance(exoPlayer: ExoPlayer) {
        allExoPlayers.add(exoPlayer)
    }

    /**
     * Forgets every trace of one player: its state entries, observer and player listener, and,
     * through a reverse search of playerMap, its view's job and view listeners. It does not
     * release the player itself.
     */
    private fun cleanupPlayerState(exoPlayer: ExoPlayer) {
        try {
            muteStateMap.remove(exoPlayer)
            visibilityStateMap.remove(exoPlayer)
            wasPlayingStateMap.remove(exoPlayer)
            lifecycleObserverMap.remove(exoPlayer)?.clearErrorCallback()
            removePlayerListener(exoPlayer)

            // Linear search by value because playerMap is keyed by view; it finds nothing if
            // releasePlayer already removed the entry, and the view-side cleanup is then skipped.
            val entry = playerMap.entries.find { it.value == exoPlayer }
            entry?.key?.let { playerView ->
                playerMap.remove(playerView)
                progressJobMap.remove(playerView)?.cancel()
                removeScrollListener(playerView)
                removePreDrawListener(playerView)
                removeAttachListener(playerView)
            }

            // The player leaves allExoPlayers on both paths, even when an earlier step throws, so
            // a later bulk release will not visit it again.
            allExoPlayers.remove(exoPlayer)
        } catch (e: Exception) {
            errorLog(
                message = "Error during player state cleanup: ${e.message}",
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
            allExoPlayers.remove(exoPlayer)
        }
    }

    /**
     * Stops and releases the player, then always runs cleanupPlayerState in finally, so the maps
     * are cleared even when one of the player calls throws.
     */
    private fun releaseAndUntrackExoPlayer(exoPlayer: ExoPlayer) {
        try {
            exoPlayer.playWhenReady = false
            exoPlayer.stop()
            exoPlayer.clearVideoSurface()
            exoPlayer.release()
        } catch (e: Exception) {
            errorLog(
                message = "Error releasing ExoPlayer: ${e.message}",
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        } finally {
            cleanupPlayerState(exoPlayer)
        }
    }

    /**
     * With enableAutoCleanup false nothing is registered. Otherwise, when the view leaves its
     * window while its player is still in both playerMap and allExoPlayers, the view is released
     * and the event is reported through errorLog; if releasePlayer already ran, playerMap has no
     * entry and nothing happens.
     */
    private fun addAutoCleanupListener(playerView: PlayerView, enableAutoCleanup: Boolean = true) {
        if (enableAutoCleanup) {
            val listener = object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                }

                override fun onViewDetachedFromWindow(v: View) {
                    // safeStopAndReleasePlayer reaches releasePlayer, which takes playerLock again
                    // while this block holds it; JVM monitors are reentrant, so that does not
                    // deadlock.
                    synchronized(playerLock) {
                        playerMap[playerView]?.let { exoPlayer ->
                            if (allExoPlayers.contains(exoPlayer) && playerMap.containsKey(playerView)) {
                                safeStopAndReleasePlayer(playerView)
                                errorLog("Auto-cleanup fallback executed - manual cleanup failed for PlayerView", OsmosError.UNKNOWN)
                            }
                        }
                    }
                }
            }
            playerView.addOnAttachStateChangeListener(listener)
            attachListenerMap[playerView] = listener
        }
    }

    /**
     * Replaces any scroll listener already on this view, so calling this twice never leaves two
     * listeners checking visibility for it.
     */
    private fun addTrackedScrollListener(playerView: PlayerView, exoPlayer: ExoPlayer) {
        removeScrollListener(playerView)
        // Fires on every scroll anywhere in the view tree that holds this view, not only on
        // scrolls of this view.
        val listener = ViewTreeObserver.OnScrollChangedListener {
            checkVisibilityAndHandlePlayback(playerView, exoPlayer)
        }
        playerView.viewTreeObserver.addOnScrollChangedListener(listener)
        scrollListenerMap[playerView] = listener
    }

    /**
     * Removes the map entry first, then unregisters; the safe call skips unregistering when
     * viewTreeObserver is null, and failures are only logged.
     */
    private fun removeScrollListener(playerView: PlayerView) {
        scrollListenerMap.remove(playerView)?.let { listener ->
            try {
                playerView.viewTreeObserver?.removeOnScrollChangedListener(listener)
            } catch (e: Exception) {
                errorLog(
                    message = "Error removing scroll listener: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }
        }
    }

    /**
     * Replaces any earlier tracked listener on this player with a new PlayerListener bound to the
     * given ad, view and button, and records it so removePlayerListener can find it.
     */
    internal fun addTrackedPlayerListener(
        exoPlayer: ExoPlayer,
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        muteButton: ImageButton?,
    ) {
        removePlayerListener(exoPlayer)
        val playerListener = createPlayerListener(videoAd, cliUbid, playerView, exoPlayer, muteButton)
        exoPlayer.addListener(playerListener)
        playerListenerMap[exoPlayer] = playerListener
    }

    /**
     * Only listeners added through addTrackedPlayerListener are known here; a player with no
     * recorded listener is left untouched.
     */
    private fun removePlayerListener(exoPlayer: ExoPlayer) {
        playerListenerMap.remove(exoPlayer)?.let { listener ->
            try {
                exoPlayer.removeListener(listener)
            } catch (e: Exception) {
                errorLog(
                    message = "Error removing player listener: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }
        }
    }

    /**
     * Same pattern as removeScrollListener: the entry is taken out first, so a repeated call finds
     * nothing and returns.
     */
    private fun removePreDrawListener(playerView: PlayerView) {
        preDrawListenerMap.remove(playerView)?.let { listener ->
            try {
                playerView.viewTreeObserver?.removeOnPreDrawListener(listener)
            } catch (e: Exception) {
                errorLog(
                    message = "Error removing predraw listener: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }
        }
    }

    /**
     * Only the attach listener stored by addAutoCleanupListener is removed; views created with
     * auto-cleanup off have no entry.
     */
    private fun removeAttachListener(playerView: PlayerView) {
        attachListenerMap.remove(playerView)?.let { listener ->
            try {
                playerView.removeOnAttachStateChangeListener(listener)
            } catch (e: Exception) {
                errorLog(
                    message = "Error removing attach listener: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }
        }
    }

    /**
     * Sizes the view in pixels, centred in its parent, with the built-in playback controller
     * turned off.
     */
    private fun buildPlayerView(context: Context, widthPx: Int, heightPx: Int): PlayerView {
        return PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER)
            useController = false
        }
    }

    /**
     * Wraps the player view in a FrameLayout of the same pixel size. A mute button, when given,
     * goes at bottom-end; the params passed to addView replace any layoutParams the button already
     * had.
     */
    private fun buildContainer(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        playerView: PlayerView,
        muteButton: View? = null,
    ): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)
            addView(playerView, FrameLayout.LayoutParams(widthPx, heightPx, Gravity.CENTER))
            muteButton?.let {
                // These sizes and margins are raw pixels, not converted from dp.
                val buttonParams = FrameLayout.LayoutParams(90, 90).apply {
                    gravity = Gravity.BOTTOM or Gravity.END
                    bottomMargin = 26
                    rightMargin = 10
                }
                addView(it, buttonParams)
            }
        }
    }

    /**
     * Starts loadVideoUsingUrlLoadingJob on the IO dispatcher and records the job under the view
     * so releasePlayer or a bulk release can cancel it.
     */
    private fun loadVideoUsingUrl(
        context: Context,
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null,
    ) {

        val job = coroutineScope.launch(Dispatchers.IO) {
            loadVideoUsingUrlLoadingJob(
                videoAd = videoAd,
                loader = this@VideoLoader,
                exoPlayer = exoPlayer,
                cliUbid = cliUbid,
                playerView = playerView,
                muteButton = muteButton,
                context = context
            )
        }
        // The job is recorded only after launch returns, so it may already be running when it is
        // stored.
        progressJobMap[playerView] = job
    }

    /**
     * Wires views made by createVideoView and createPIPVideoView: a tap records a click and
     * forwards the ad as a map, scrolling drives checkVisibilityAndHandlePlayback, and a
     * VideoVisibilityPreDrawListener is registered and recorded for later removal.
     */
    private fun addListeners(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        adClickListener: ((Map<String, Any>) -> Unit)?,
        exoPlayer: ExoPlayer,
    ) {
        playerView.setOnClickListener {
            // Tracking runs before the app's listener, so an exception thrown by that listener
            // cannot skip the click event.
            trackAdClick(videoAd.uclid, cliUbid)
            adClickListener?.invoke(videoAd.toMap())
        }

        addTrackedScrollListener(playerView, exoPlayer)

        val listener = VideoVisibilityPreDrawListener(
            playerView = playerView,
            loader = this,
            videoAd = videoAd,
            cliUbid = cliUbid
        )
        playerView.viewTreeObserver.addOnPreDrawListener(listener)
        preDrawListenerMap[playerView] = listener
    }

    private fun createPlayerListener(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null,
    ): PlayerListener =
        PlayerListener(
            loader = this,
            videoAd = videoAd,
            cliUbid = cliUbid,
            muteButton = muteButton,
            playerView = playerView,
            exoPlayer = exoPlayer
        )

    /**
     * Wraps the caller's function in ViewLoadListener and stores it in onViewLoad;
     * releaseAllPlayers and the fallback teardown both clear it.
     */
    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit) {
        onViewLoad = ViewLoadListener(listener)
    }

    /**
     * Forwards straight to adTracker; internal so the loader's helpers can report impressions
     * without reaching the tracker themselves.
     */
    internal fun trackImpression(uclid: String, cliUbid: String) {
        adTracker.trackImpression(uclid, cliUbid)
    }

    private fun trackAdClick(uclid: String, cliUbid: String) {
        adTracker.trackAdClick(uclid, cliUbid)
    }

    private fun trackVideoProgress(
        uclid: String,
        cliUbid: String,
        videoViewSec: Float,
        videoDurationSec: Float,
    ) {
        adTracker.videoProgressEvent(uclid, cliUbid, videoViewSec, videoDurationSec)
    }

    private fun trackVideoAction(
        uclid: String,
        cliUbid: String,
        actionType: VideoActionType,
        videoViewSec: Float,
    ) {
        adTracker.videoActionClick(uclid, cliUbid, actionType, videoViewSec)
    }

    /**
     * Launches trackVideoProgressJob on the main dispatcher, then cancels whatever job was stored
     * for the view, which can be the loading job, and stores the new one in its place.
     */
    internal fun trackVideoProgressWithEvent(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer
    ) {
        val job = coroutineScope.launch(Dispatchers.Main) {
            trackVideoProgressJob(
                exoPlayer = exoPlayer,
                loader = this@VideoLoader,
                playerView = playerView,
                cliUbid = cliUbid,
                videoAd = videoAd
            )
        }
        // The new job is already launched when the old one is cancelled, so there is no gap in
        // which neither runs.
        progressJobMap.remove(playerView)?.cancel()
        progressJobMap[playerView] = job
    }

    internal fun fireVideoProgressEvent(
        uclid: String,
        cliUbid: String,
        currentPosition: Long,
        totalDuration: Long
    ) {
        // Integer division happens before the float conversion, so values are whole seconds: 2500
        // ms becomes 2.0 and 83999 ms becomes 83.0.
        val currentSeconds = (currentPosition / 1000).toFloat()
        val totalSeconds = (totalDuration / 1000).toFloat()

        trackVideoProgress(
            uclid = uclid,
            cliUbid = cliUbid,
            videoViewSec = currentSeconds,
            videoDurationSec = totalSeconds
        )
    }

    /**
     * Flips the stored mute state, applies it as volume 0 or 1, swaps the icon, and reports the
     * action with the playback position in whole seconds.
     */
    private fun toggleMute(
        button: ImageButton,
        videoAd: VideoAd,
        cliUbid: String,
        exoPlayer: ExoPlayer
    ) {
        // A player with no stored state counts as unmuted, so the first tap mutes it.
        val currentMuteState = muteStateMap[exoPlayer] ?: false
        val newMuteState = !currentMuteState
        muteStateMap[exoPlayer] = newMuteState

        // The action comes from the old state. Starting muted (true), a tap sets volume 1, shows
        // the unmute icon and reports UNMUTE; at position 12345 ms that is sent as 12.0 seconds.
        val action = if (currentMuteState) VideoActionType.UNMUTE else VideoActionType.MUTE

        exoPlayer.volume = if (newMuteState) 0f else 1f
        button.setImageResource(
            getDrawableResource(
                button.context,
                if (newMuteState) "mute" else "unmute"
            )
        )

        val currentPosition = exoPlayer.currentPosition
        val videoViewSec = (currentPosition / 1000).toFloat()

        trackVideoAction(
            uclid = videoAd.uclid,
            cliUbid = cliUbid,
            actionType = action,
            videoViewSec = videoViewSec
        )
    }

    /**
     * Looks the drawable up by name in the app's own package; Resources.getIdentifier returns 0
     * when no drawable has that name.
     */
    private fun getDrawableResource(context: Context, resourceName: String): Int {
        return context.resources.getIdentifier(resourceName, "drawable", context.packageName)
    }

    // Pauses the player when it scrolls off screen and resumes it when it comes back into view.
    private fun checkVisibilityAndHandlePlayback(playerView: PlayerView, exoPlayer: ExoPlayer) {
        // Works in screen coordinates: top is the view's y on screen, and bottom adds its current
        // height.
        val location = IntArray(2)
        playerView.getLocationOnScreen(location)

        // Screen height comes from the system display metrics, not from the window or the parent
        // view.
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val top = location[1]
        val bottom = top + playerView.height

        // Any overlap counts as visible. With screenHeight 2000 and height 300, top 1900 gives
        // bottom 2200 and is visible; top -350 gives bottom -50 and is hidden.
        val isVisible = top < screenHeight && bottom > 0

        // Only transitions act: hidden to visible, or visible to hidden. While the state stays the
        // same, nothing is changed.
        synchronized(stateLock) {
            val wasVisible = visibilityStateMap[exoPlayer] ?: false
            val playerWasPlaying = wasPlayingStateMap[exoPlayer] ?: false

            if (isVisible && !wasVisible) {
                visibilityStateMap[exoPlayer] = true

                // Resumes only when the handler itself paused the player earlier, restoring the
                // volume from muteStateMap.
                if (playerWasPlaying) {
                    val currentMuteState = muteStateMap[exoPlayer] ?: false
                    val targetVolume = if (currentMuteState) 0f else 1f

                    try {
                        exoPlayer.volume = targetVolume
                        exoPlayer.play()
                    } catch (e: IllegalStateException) {
                        errorLog(
                            message = "Cannot control released player on visible: ${e.message}",
                            errorType = OsmosError.UNKNOWN,
                            throwable = e
                        )
                        // A released player throws IllegalStateException here; its state and, if
                        // its view is still mapped, its listeners are then dropped.
                        cleanupPlayerState(exoPlayer)
                    }
                } else if (exoPlayer.playWhenReady && !exoPlayer.isPlaying) {
                    val currentMuteState = muteStateMap[exoPlayer] ?: false
                    val targetVolume = if (currentMuteState) 0f else 1f

                    try {
                        exoPlayer.volume = targetVolume
                        wasPlayingStateMap[exoPlayer] = true
                    } catch (e: IllegalStateException) {
                        errorLog(
                            message = "Cannot set volume on released player: ${e.message}",
                            errorType = OsmosError.UNKNOWN,
                            throwable = e
                        )
                        cleanupPlayerState(exoPlayer)
                    }
                }
            } else if (!isVisible && wasVisible) {
                // On leaving the screen, a playing player is paused and marked so it restarts when
                // visible again.
                visibilityStateMap[exoPlayer] = false

                if (exoPlayer.isPlaying) {
                    try {
                        exoPlayer.pause()
                        wasPlayingStateMap[exoPlayer] = true
                    } catch (e: IllegalStateException) {
                        errorLog(
                            message = "Cannot pause released player: ${e.message}",
                            errorType = OsmosError.UNKNOWN,
                            throwable = e
                        )
                        cleanupPlayerState(exoPlayer)
                    }
                } else {
                    // A player paused by the user stays paused when it comes back into view.
                    wasPlayingStateMap[exoPlayer] = false
                }
            }
        }
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Builds a standalone ad view with a new player, view, mute button and container. Registration
     * and state seeding come before loading and listener setup, so the first scroll or pre-draw
     * callback already finds muted, hidden, not-playing entries.
     */
    internal fun createVideoView(
        context: Context,
        videoAd: VideoAd,
        isClamped: Boolean,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
    ): FrameLayout {
        // With isClamped true the given numbers are used as pixels directly; otherwise they are
        // converted from dp.
        val widthPx = if (isClamped) widthDp else ViewUtils.dpToPx(context, widthDp)
        val heightPx = if (isClamped) heightDp else ViewUtils.dpToPx(context, heightDp)
        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)


        trackExoPlayerInstance(exoPlayer)

        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        // Auto-cleanup on detach is off, so this view is released only through releasePlayer,
        // safeStopAndReleasePlayer or a bulk release.
        addAutoCleanupListener(playerView, false)

        // The button starts hidden and its icon follows the seeded state, so it first shows the
        // mute icon; buildContainer replaces the layoutParams set here.
        val muteButton = ImageButton(context).apply {
            val iconName = if (muteStateMap[exoPlayer] == true) "mute" else "unmute"
            setImageResource(getDrawableResource(context, iconName))
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            val circleDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }

            background = circleDrawable

            layoutParams = FrameLayout.LayoutParams(
                ViewUtils.dpToPx(context, 24),
                ViewUtils.dpToPx(context, 24)
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = ViewUtils.dpToPx(context, 50)
                marginEnd = ViewUtils.dpToPx(context, 16)
                marginStart = ViewUtils.dpToPx(context, 16)
            }

            visibility = View.GONE
            setOnClickListener {
                toggleMute(this, videoAd, cliUbid, exoPlayer)
            }
        }

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, muteButton)
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)

        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

    /**
     * Uses a player built by the caller, registers it and resets its state to muted, hidden and
     * not playing, then returns the bare PlayerView without a container or mute button. The size
     * values reach buildPlayerView without dp conversion.
     */
    internal fun createPIPVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        exoPlayer: ExoPlayer
    ): PlayerView {
        val playerView = buildPlayerView(context, widthDp, heightDp)

        trackExoPlayerInstance(exoPlayer)

        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        addAutoCleanupListener(playerView, false)

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer)
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)

        return playerView
    }

    /**
     * Auto-cleanup on detach is enabled for carousel views only. Each carousel view keeps its own
     * mute button.
     */
    internal fun createCarouselVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
    ): FrameLayout {
        // Here sizes are always converted from dp.
        val widthPx = ViewUtils.dpToPx(context, widthDp)
        val heightPx = ViewUtils.dpToPx(context, heightDp)
        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)

        trackExoPlayerInstance(exoPlayer)

        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        addAutoCleanupListener(playerView, true)

        // The button is 36 dp with a 40 dp bottom margin and 10 dp end margin as built by
        // ViewUtils.createStyledButton; buildContainer then replaces those params with its own
        // pixel values.
        val buttonSizePx = ViewUtils.dpToPx(context, 36)
        val muteIconName = if (muteStateMap[exoPlayer] == true) "mute" else "unmute"
        val muteIcon = getDrawableResource(context, muteIconName)
        val bottomMarginPx = ViewUtils.dpToPx(context, 40)

        // The click lambda reads this view's own button, not one made by a later carousel view.
        lateinit var muteButton: ImageButton
        muteButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = muteIcon,
            size = buttonSizePx,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginEnd = ViewUtils.dpToPx(context, 10),
            marginBottom = bottomMarginPx
        ) {
            toggleMute(muteButton, videoAd, cliUbid, exoPlayer)
        }

        muteButton.visibility = View.GONE

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, muteButton)
        // The scroll and pre-draw listeners are added directly instead of through addListeners, so
        // this view gets no tap listener.
        addTrackedScrollListener(playerView, exoPlayer)

        val preDrawListener = VideoVisibilityPreDrawListener(
            playerView = playerView,
            loader = this,
            videoAd = videoAd,
            cliUbid = cliUbid
        )
        playerView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
        preDrawListenerMap[playerView] = preDrawListener

        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

    /**
     * Stops whatever player is attached to the view, ignoring IllegalStateException from one
     * already released, then runs releasePlayer. Does nothing for a null view or after a bulk
     * release.
     */
    fun safeStopAndReleasePlayer(playerView: PlayerView?) {
        if (isReleased.get()) return

        playerView?.let {
            try {
                // This is the view's attached player, which releasePlayer later detaches and
                // matches against the playerMap entry.
                it.player?.apply {
                    playWhenReady = false
                    stop()
                    clearVideoSurface()
                }
            } catch (e: IllegalStateException) {
            }

            releasePlayer(it)
        }
    }

    /**
     * Frees one view: cancels its job, unregisters its view listeners, removes its playerMap
     * entry, detaches the player from the view and releases it. A second call for the same view
     * finds empty slots and does nothing more; any failure is logged, not thrown.
     */
    fun releasePlayer(playerView: PlayerView?) {
        playerView?.let {
            try {
                progressJobMap.remove(it)?.cancel()
                removeScrollListener(it)
                removePreDrawListener(it)
                removeAttachListener(it)

                synchronized(playerLock) {
                    // playerLock is taken before stateLock, as everywhere both are held, so a
                    // release cannot interleave with a visibility decision in the scroll handler.
                    val exoPlayer = playerMap.remove(it)
                    // Detaching before release keeps the view from holding a player that is about
                    // to be released.
                    it.player = null

                    exoPlayer?.let { player ->
                        synchronized(stateLock) {
                            releaseAndUntrackExoPlayer(player)
                        }
                    }
                }

            } catch (e: Exception) {
                errorLog(
                    message = "releasePlayer failed: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }
        }
    }

    /**
     * Pauses the view's attached player directly, without updating wasPlayingStateMap or any other
     * map.
     */
    fun pause(playerView: PlayerView) {
        playerView.player?.pause()
    }

    /**
     * Pauses every other mapped player, then plays this view's player, all under playerLock so the
     * map cannot change midway. A view without a playerMap entry only causes the others to pause.
     */
    fun playExclusive(playerView: PlayerView) {
        synchronized(playerLock) {
            playerMap.forEach { (otherPlayerView, exoPlayer) ->
                if (otherPlayerView != playerView) {
                    try {
                        exoPlayer.pause()
                    } catch (e: IllegalStateException) {
                        errorLog(
                            message = "Cannot pause released player during exclusive play: ${e.message}",
                            errorType = OsmosError.UNKNOWN,
                            throwable = e
                        )
                    }
                }
            }
            try {
                playerMap[playerView]?.play()
            } catch (e: IllegalStateException) {
                errorLog(
                    message = "Cannot play released player during exclusive play: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }
        }
    }

    /**
     * compareAndSet lets only the first call proceed. releaseAllPlayers does the work; if it
     * throws, releaseAllTrackedPlayers runs as a fallback.
     */
    fun safeReleaseAllPlayers() {
        if (isReleased.compareAndSet(false, true)) {
            try {
                releaseAllPlayers()
            } catch (e: IllegalStateException) {
                errorLog(
                    message = "Handler thread is dead, performing minimal cleanup: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
                releaseAllTrackedPlayers()
            } catch (e: Exception) {
                errorLog(
                    message = "Error during safe release: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
                releaseAllTrackedPlayers()
            }
        }
    }

    private fun clearViewLoadListener() {
        onViewLoad = null
    }

    /**
     * Unlike releaseAllPlayers, this also drops errorCallback, so any error after it goes
     * unreported.
     */
    private fun clearAllCallbacks() {
        onViewLoad = null
        errorCallback = null
    }

    /**
     * Fallback teardown: releases every tracked player, unregisters leftover listeners under
     * playerLock, clears state under stateLock, then drops both callbacks. If any step throws,
     * every map is emptied without unregistering or releasing anything more.
     */
    private fun releaseAllTrackedPlayers() {
        try {
            // toList takes a snapshot because each release removes its player from allExoPlayers
            // during the walk.
            allExoPlayers.toList().forEach { exoPlayer ->
                releaseAndUntrackExoPlayer(exoPlayer)
            }

            synchronized(playerLock) {
                progressJobMap.clear()
                playerMap.clear()
                // removeScrollListener removes entries from the map being walked;
                // ConcurrentHashMap iteration tolerates that, and the clear afterward empties
                // anything left.
                scrollListenerMap.forEach { (playerView, _) ->
                    removeScrollListener(playerView)
                }
                scrollListenerMap.clear()
                preDrawListenerMap.forEach { (playerView, _) ->
                    removePreDrawListener(playerView)
                }
                preDrawListenerMap.clear()
                attachListenerMap.forEach { (playerView, _) ->
                    removeAttachListener(playerView)
                }
                attachListenerMap.clear()
                playerListenerMap.forEach { (exoPlayer, _) ->
                    removePlayerListener(exoPlayer)
                }
                playerListenerMap.clear()
            }

            synchronized(stateLock) {
                muteStateMap.clear()
                visibilityStateMap.clear()
                wasPlayingStateMap.clear()
                lifecycleObserverMap.values.forEach { it.clearErrorCallback() }
                lifecycleObserverMap.clear()
            }

            allExoPlayers.clear()

            clearAllCallbacks()
        } catch (e: Exception) {
            errorLog(
                message = "Error during guaranteed cleanup: ${e.message}",
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
            // Last resort: empties every map without unregistering or releasing anything, so this
            // loader keeps no references.
            try {
                allExoPlayers.clear()
                playerMap.clear()
                progressJobMap.clear()
                scrollListenerMap.clear()
                preDrawListenerMap.clear()
                attachListenerMap.clear()
                playerListenerMap.clear()
                muteStateMap.clear()
                visibilityStateMap.clear()
                wasPlayingStateMap.clear()
                lifecycleObserverMap.clear()
                clearAllCallbacks()
            } catch (e2: Exception) {
                errorLog(
                    message = "Error during force cleanup: ${e2.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e2
                )
            }
        }
    }

    /**
     * Primary teardown: cancels all jobs, drops the view load listener, detaches views from
     * players, releases every tracked player, then clears all maps. errorCallback stays set, so
     * failures during teardown are still reported.
     */
    private fun releaseAllPlayers() {
        try {
            try {
                // Jobs are cancelled before the map is cleared, so none keeps running once its
                // slot is gone.
                progressJobMap.values.forEach { it.cancel() }
                progressJobMap.clear()
            } catch (e: IllegalStateException) {
                progressJobMap.clear()
            } catch (e: Exception) {
                progressJobMap.clear()
            }

            clearViewLoadListener()

            try {
                // Views are detached first, so no view still holds a player when release runs.
                playerMap.keys.forEach { playerView ->
                    try {
                        playerView.player = null
                    } catch (e: IllegalStateException) {
                        errorLog(
                            message = "Handler thread is dead, skipping playerView.player = null: ${e.message}",
                            errorType = OsmosError.UNKNOWN,
                            throwable = e
                        )
                    } catch (e: Exception) {
                        errorLog(
                            message = "Error setting playerView.player = null: ${e.message}",
                            errorType = OsmosError.UNKNOWN,
                            throwable = e
                        )
                    }
                }
            } catch (e: IllegalStateException) {
                errorLog(
                    message = "Handler thread is dead, skipping all playerView operations: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            } catch (e: Exception) {
                errorLog(
                    message = "Error iterating playerMap: ${e.message}",
                    errorType = OsmosError.UNKNOWN,
                    throwable = e
                )
            }

            // Each release also runs cleanupPlayerState, which removes that player's view from
            // playerMap.
            allExoPlayers.toList().forEach { exoPlayer ->
                releaseAndUntrackExoPlayer(exoPlayer)
            }

            // Because of that removal, this second pass reaches only views whose player was not in
            // allExoPlayers.
            playerMap.keys.forEach { playerView ->
                try {
                    playerView.player = null
                } catch (e: Exception) {
                    errorLog(
                        message = "Error setting playerView.player = null: ${e.message}",
                        errorType = OsmosError.UNKNOWN,
                        throwable = e
                    )
                }
            }

            playerMap.clear()
            scrollListenerMap.clear()
            preDrawListenerMap.clear()
            attachListenerMap.clear()
            playerListenerMap.clear()
            muteStateMap.clear()
            visibilityStateMap.clear()
            wasPlayingStateMap.clear()
            // Observers lose their error callbacks before the map is cleared.
            lifecycleObserverMap.values.forEach { it.clearErrorCallback() }
            lifecycleObserverMap.clear()
            allExoPlayers.clear()
        } catch (e: Exception) {
            errorLog(
                message = "Error in releaseAllPlayers: ${e.message}",
                errorType = OsmosError.UNKNOWN,
                throwable = e
            )
        }
    }
}
