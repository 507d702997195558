package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.math.min

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren

abstract class BaseAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    internal val config: Config
) : FrameLayout(context, attrs) {

    @Volatile
    var adClickedListener: ((Map<String, Any>) -> Unit)? = null

    /**
     * Listener for ad view load events.
     */
    @Volatile
    var onViewLoadListener: ((ImageAd?, String) -> Unit)? = null

    @Volatile
    var itemClickedListener: ((Map<String, Any>, Map<String, Any>, String) -> Unit)? = null

    @Volatile
    private var errorCallback: ErrorCallback? = null

    // Coroutine scope for the entire BaseAdView lifecycle
    private val supervisorJob: CompletableJob = SupervisorJob()
    /**
     * Main dispatcher plus a SupervisorJob means one failed child does not cancel its siblings.
     * The handler sends uncaught coroutine failures to the error callback as UNKNOWN instead of
     * crashing, and it does nothing if no callback is set.
     */
    val coroutineScope = CoroutineScope(
        Dispatchers.Main +
                supervisorJob +
                object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
                    override fun handleException(context: CoroutineContext, exception: Throwable) {
                        errorLog("Coroutine exception: ${exception.message}", OsmosError.UNKNOWN)
                    }
                }
    )

    /**
     * The tracker is created on first use with the application context when one exists, so it does
     * not hold the Activity. It shares this view's scope, so cancelling that scope on detach also
     * stops its work.
     */
    val adTracker: AdTrackerInterface by lazy {
        // Create tracker lazily when first accessed
        val trackerContext = context.applicationContext ?: context
        PersistentAdTracker.create(trackerContext, coroutineScope, config)
    }

    init {
        // A LifecycleOwner context keeps the job through detach, so it is cancelled when that owner
        // is destroyed.
        (context as? LifecycleOwner)?.lifecycle?.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) = supervisorJob.cancel()
        })
    }

    data class LayoutResult(
        val finalWidth: Int,
        val finalHeight: Int,
        val coordinates: Coordinates?,
        val isClamped: Boolean
    )

    // Common methods

    abstract fun loadAd(adData: Map<String, Any>, context: Context)

    abstract fun loadAd(adData: Map<String, Any>, activity: Activity)

    fun getAdDimensions(
        requestedWidth: Int?,
        requestedHeight: Int?,
        fallbackWidth: Int,
        fallbackHeight: Int
    ): Pair<Int, Int> {
        /**
         * A requested value of 0 is kept as it is. Only null falls back to the default.
         */
        val finalWidth = requestedWidth ?: fallbackWidth
        val finalHeight = requestedHeight ?: fallbackHeight
        return Pair(finalWidth, finalHeight)
    }

    fun getScreenHeightWidth(): Pair<Int, Int> {
        val deviceWidth: Int = Resources.getSystem().displayMetrics.widthPixels
        val deviceHeight: Int = Resources.getSystem().displayMetrics.heightPixels

        // The limit is 80% of the full display size, truncated to an integer. On a 1080x2400
        // screen this gives 864x1920.
        val maxAllowedWidth = (deviceWidth * 0.80f).toInt()
        val maxAllowedHeight = (deviceHeight * 0.80f).toInt()
        return Pair(maxAllowedWidth, maxAllowedHeight)
    }

    /**
     * Calculates final width, height, and coordinates for the ad view,
     * ensuring it stays within the allowed screen constraints.
     */
    fun setMaxHeightWidth(
        height: Int,
        width: Int,
        inputCoordinates: Coordinates?
    ): LayoutResult {
        val deviceWidth = Resources.getSystem().displayMetrics.widthPixels
        val deviceHeight = Resources.getSystem().displayMetrics.heightPixels

        val maxAllowedHeight = (deviceHeight * 0.80f).toInt()
        val maxAllowedWidth = (deviceWidth * 0.80f).toInt()

        val finalWidth = min(width, maxAllowedWidth)
        val finalHeight = min(height, maxAllowedHeight)

        // The 16 and 34 pixel reserves keep the right and bottom edges off the screen border. Only
        // the upper bound is enforced, so negative input coordinates pass through unchanged. With
        // a 1080 wide screen and an ad width of 1000, the width is clamped to 864, so maxX = 1080
        // - 864 - 16 = 200.
        val maxX = deviceWidth - finalWidth - 16
        val maxY = deviceHeight - finalHeight - 34

        val finalX = inputCoordinates?.x?.coerceAtMost(maxX)
        val finalY = inputCoordinates?.y?.coerceAtMost(maxY)

        // This is true when either requested side was larger than 80% of the screen, which is the
        // case where the size was reduced.
        val wasClamped = width > maxAllowedWidth || height > maxAllowedHeight

        // Coordinates are returned only when both x and y are present. If either one is null, the
        // result has no coordinates.
        val adjustedCoordinates = inputCoordinates?.takeIf { finalX != null && finalY != null }
            ?.let { Coordinates(finalX!!, finalY!!) }

        return LayoutResult(
            finalWidth = finalWidth,
            finalHeight = finalHeight,
            coordinates = adjustedCoordinates,
            isClamped = wasClamped
        )
    }

    /**
     * Validates if the ad's image resource URL (`ad.elements.value`) uses a supported file format.
     *
     * This method checks the image file extension against a predefined list of supported formats:
     * .png, .jpg, .jpeg, .gif
     *
     * If the format is supported, the method returns true. Otherwise, it reports
     * OsmosError.UNSUPPORTED_IMAGE_FORMAT through the error callback.
     *
     * If the ad is not an ImageAd instance, this check is skipped and returns true.
     *
     * @param ad The ad object to validate. Must be an instance of ImageAd to trigger validation.
     * @return true if the image format is supported, false otherwise.
     */
    internal fun isSupportedImageFormat(ad: BaseAd): Boolean {
        // Ads that are not images always pass, so this check can be called for any ad type.
        if (ad !is ImageAd) return true // skip validation for non-image ads

        val imageUrl = ad.elements.value.trim().lowercase()
        // Drops any query string, then takes the text after the last dot. A URL with no dot gives
        // an empty extension, which is rejected. A dot in the path before the file name picks up
        // the wrong text, for example "a.b/img" yields "b/img".
        val extension = imageUrl.substringBefore('?').substringAfterLast('.', "")

        return isValidMediaUrl(imageUrl, extension, MediaType.IMAGE)
    }

    /**
     * Supported video extensions for OSMOS SDK playback.
     *
     * Supported formats:
     *   - mp4, webm, mov, m4v, mkv, wmv
     *   - m3u8 : HLS, requires the media3 HLS module
     *   - mpd  : DASH, requires the media3 DASH module
     */
    internal fun isSupportedVideoFormat(ad: BaseAd): Boolean {
        // Ads that are not videos always pass. The checks that follow stop at the first failure
        // and report it through the error callback.
        if (ad !is VideoAd) return true

        if (!isExoPlayerAvailable()) {
            val errorCode = OsmosError.EXOPLAYER_CORE_MISSING
            errorLog(errorCode.message, errorCode)
            return false
        }

        if (!isExoPlayerUiAvailable()) {
            val errorCode = OsmosError.EXOPLAYER_UI_MISSING
            errorLog(errorCode.message, errorCode)
            return false
        }

        val videoUrl = ad.elements.value.trim().lowercase()
        // isValidMediaUrl reports UNSUPPORTED_VIDEO_FORMAT itself on failure.
        val extension = videoUrl.substringBefore('?').substringAfterLast('.', "")

        if (!isValidMediaUrl(videoUrl, extension, MediaType.VIDEO)) {
            return false
        }

        // The else branch cannot be reached after the list check. Each extension accepted there is
        // handled by one of the cases above.
        return when (extension) {
            "mp4", "webm", "mov", "m4v", "mkv", "wmv" -> true

            "m3u8" -> {
                // HLS and DASH playback depends on optional Media3 modules. They are probed at
                // runtime so the app still runs when they are not included.
                if (!isHlsAvailable()) {
                    val errorCode = OsmosError.HLS_SUPPORT_MISSING
                    errorLog(errorCode.message, errorCode)
                    false
                } else true
            }

            "mpd" -> {
                if (!isDashAvailable()) {
                    val errorCode = OsmosError.DASH_SUPPORT_MISSING
                    errorLog(errorCode.message, errorCode)
                    false
                } else true
            }

            else -> {
                val errorCode = OsmosError.UNSUPPORTED_VIDEO_FORMAT
                errorLog(errorCode.message, errorCode)
                false
            }
        }
    }

    private fun isValidMediaUrl(
        url: String,
        extension: String,
        mediaType: MediaType
    ): Boolean {
        val supportedExtensions = when (mediaType) {
            MediaType.IMAGE -> listOf("png", "jpg", "jpeg", "gif")
            MediaType.VIDEO -> listOf("mp4", "webm", "mov", "m4v", "mkv", "wmv", "mpd", "m3u8")
        }

        if (extension !in supportedExtensions) {
            val errorCode = when (mediaType) {
                MediaType.IMAGE -> OsmosError.UNSUPPORTED_IMAGE_FORMAT
                MediaType.VIDEO -> OsmosError.UNSUPPORTED_VIDEO_FORMAT
            }
            errorLog(errorCode.message, errorCode)
            return false
        }

        return true
    }

    enum class MediaType {
        IMAGE, VIDEO
    }

    fun isSupportedCrtImage(crt: String): Boolean {
        // The match is on a versioned prefix, so a different version string in the same family is
        // not accepted.
        return crt.startsWith(Constants.CRT_BANNER_IMAGE)
    }


    fun isSupportedCrtVideo(crt: String): Boolean {
        return crt.startsWith(Constants.CRT_BANNER_VIDEO)
    }

    fun isSupportedCrtCarousel(crt: String): Boolean {
        return crt.startsWith(Constants.CRT_CAROUSEL)
    }

    /**
     * This runs synchronously on the calling thread, and does nothing when no callback is set.
     */
    internal fun errorLog(errorMessage: String, errorType: OsmosError = OsmosError.CONFIGURATION_ERROR) {
        val exceptionHandler = ExceptionHandler(errorType, errorMessage)
        // Call errorCallback synchronously
        errorCallback?.onError(exceptionHandler.errorCode, exceptionHandler.errorMessage, exceptionHandler)
    }

    // Method to set error callback
    fun setErrorCallback(callback: ErrorCallback) {
        errorCallback = callback
    }

    // Method to clear error callback
    fun clearErrorCallback() {
        errorCallback = null
    }

    // Method to set ad click listener
    fun setAdClickListener(listener: (Map<String, Any>) -> Unit) {
        adClickedListener = listener
    }
    // Method to set ad item click listener
    fun setAdItemClickListener(listener: (Map<String, Any>, Map<String, Any>, String) -> Unit) {
        itemClickedListener = listener
    }

    // Method to set view load listener
    fun setViewLoadListener(listener: (ImageAd?, String) -> Unit) {
        onViewLoadListener = listener
    }

    /**
     * The current children are removed before the placeholder is added, so the empty view is the
     * only child.
     */
    internal fun showEmptyView(context: Context) {
        removeAllViews()
        addView(ViewUtils.getEmptyView(context))
    }


    /**
     * Reports whether Media3 ExoPlayer can be used; the core module is always assumed present.
     *
     * @return always `true`.
     */
    private fun isExoPlayerAvailable(): Boolean {
        return true
    }

    private fun isExoPlayerUiAvailable(): Boolean {
        return try {
            // Loading the class by name detects whether the Media3 UI module is on the classpath
            // without needing a compile-time dependency on it.
            Class.forName("androidx.media3.ui.PlayerView")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    private fun isHlsAvailable(): Boolean {
        return try {
            Class.forName("androidx.media3.exoplayer.hls.HlsMediaSource")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    private fun isDashAvailable(): Boolean {
        return try {
            Class.forName("androidx.media3.exoplayer.dash.DashMediaSource")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    internal fun isRecyclerViewAvailable(): Boolean {
        return try {
            Class.forName("androidx.recyclerview.widget.RecyclerView")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }


    /**
     * Clears all listeners and the error callback to prevent memory leaks
     * once the view is removed from the window.
     */
    private fun clearAllListeners() {
        adClickedListener = null
        onViewLoadListener = null
        itemClickedListener = null
        errorCallback = null
    }

    /**
     * A null ad or a missing cliUbid both produce an empty string.
     */
    internal fun getCliUbid(ad: BaseAd?): String {
        return ad?.cliUbid ?: ""
    }


    /**
     * Called when the view is detached from its window.
     * Cancels the coroutine job for non-lifecycle contexts and clears all listeners.
     */
    override fun onDetachedFromWindow() {
        // Cancelling the supervisor job here ends every coroutine in this view's scope and stops
        // the tracker from using it. When the context is a LifecycleOwner, the job is left running
        // through detach and reattach, and cancelled when the owner is destroyed. Listeners are
        // cleared in both cases, so a reattached view needs its listeners set again.
        try {
            // Only cancel the job if context is NOT a LifecycleOwner
            if (context !is LifecycleOwner) {
                supervisorJob.takeIf { it.isActive }?.let {
                    it.cancelChildren()
                    it.cancel()
                }
            }

            // Always clear listeners to prevent memory leaks
            clearAllListeners()
        } catch (_: Exception) {
            // Ignore cleanup exceptions
        }
        // This call sits outside the try block, so the superclass is still notified even if the
        // cleanup above throws.
        super.onDetachedFromWindow()
    }

}
