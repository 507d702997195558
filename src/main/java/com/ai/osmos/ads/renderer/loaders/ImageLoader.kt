/*
 * Downloads an ad image from its URL on the IO dispatcher, decodes it as an animated GIF or a
 * bitmap, and shows it in an ImageView on the main thread. After display, handleAdLoaded notifies
 * the view-load listener, arms a one-shot impression check driven by pre-draw callbacks, and, for
 * non-carousel ads, installs a click handler that forwards the ad map and reports a click.
 * Exceptions inside the load coroutine go to the optional error callback rather than propagating.
 * Listeners and the error callback are mutable fields read when events fire, so they should be set
 * before loadImage runs.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.ui.ViewUtils
import com.ai.osmos.utils.ui.toMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-image data travels through method parameters; only the two callbacks are shared by every
 * load on one instance.
 */
internal class ImageLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTrackerInterface
) {
    private var viewLoadListener: ((ImageAd?, String) -> Unit)? = null
    private var errorCallback: ErrorCallback? = null
    /**
     * When no error callback is set, the error is built and then dropped.
     */
    private fun errorLog(message: String, errorType: OsmosError, cause: Throwable? = null) {
        val error = ExceptionHandler(errorType, message, cause)
        errorCallback?.onError(error.errorCode, error.errorMessage, error)
    }

    /**
     * Always reached from withContext(Dispatchers.Main), after the image is already set on the
     * view; carousel ads get no click handler here.
     */
    private fun handleAdLoaded(
        imageAd: ImageAd?,
        imageView: ImageView,
        cliUbid: String,
        isCarouselAd: Boolean,
        adClickListener: ((Map<String, Any>) -> Unit)?
    ) {
        viewLoadListener?.invoke(imageAd, cliUbid)
        trackAdVisibility(imageView, imageAd, cliUbid)
        if (!isCarouselAd) setupClickListener(imageView, imageAd, cliUbid, adClickListener)
    }

    private fun setupClickListener(
        imageView: ImageView,
        imageAd: ImageAd?,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)?
    ) {
        // A click on a view whose ad is null does nothing; otherwise the host listener runs before
        // the click is tracked.
        imageView.setOnClickListener {
            imageAd?.let { ad ->
                adClickListener?.invoke(ad.toMap())
                trackAdClick(ad.uclid, cliUbid)
            }
        }
    }


    /**
     * Records at most one impression per call: the pre-draw check repeats each frame until the
     * view is visible, then both listeners remove themselves. If the view detaches first, both are
     * removed with no impression, and reattaching does not re-arm tracking.
     */
    private fun trackAdVisibility( imageView: ImageView, imageAd: ImageAd?, cliUbid: String ) {
        //Handle Impression
        lateinit var preDrawListener: ViewTreeObserver.OnPreDrawListener
        // Declared lateinit because each listener removes the other, so both names must exist
        // before either object is built.
        lateinit var attachListener: View.OnAttachStateChangeListener

        preDrawListener = object : ViewTreeObserver.OnPreDrawListener {
            private var impressionRecorded = false

            override fun onPreDraw(): Boolean {
                // isShown requires this view and its ancestors to be visible, and
                // getGlobalVisibleRect is true only when some part lies on screen; a view scrolled
                // fully off screen keeps waiting.
                if (!impressionRecorded && imageView.isShown && imageView.getGlobalVisibleRect(Rect())) {
                    impressionRecorded = true
                    imageAd?.let { trackImpression(it.uclid, cliUbid) }
                    imageView.viewTreeObserver.removeOnPreDrawListener(this)
                    imageView.removeOnAttachStateChangeListener(attachListener)
                }
                // Returning true lets the frame draw whether or not an impression was recorded.
                return true
            }
        }

        attachListener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Nothing to do until the view is detached
            }

            override fun onViewDetachedFromWindow(v: View) {
                imageView.viewTreeObserver.removeOnPreDrawListener(preDrawListener)
                imageView.removeOnAttachStateChangeListener(this)
            }
        }
         imageView.addOnAttachStateChangeListener(attachListener)

         imageView.viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    /**
     * Delegates directly to the tracker and, being internal, can also be called without the
     * visibility check.
     */
    internal fun trackImpression(uclid: String, cliUbid: String) {
        adTracker.trackImpression(uclid, cliUbid)

    }

    private fun trackAdClick(uclid: String, cliUbid: String) {
        adTracker.trackAdClick(uclid, cliUbid)
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        this.errorCallback = callback
    }

    fun clearErrorCallback() {
        this.errorCallback = null
    }

    /**
     * With isClamped the sizes are used as pixels unchanged; otherwise they are converted from dp
     * with ViewUtils.dpToPx. FIT_CENTER keeps the image's aspect ratio inside those bounds.
     */
    internal fun createImageView(
        context: Context,
        widthDp: Int,
        heightDp: Int,
        isClamped: Boolean
    ): ImageView {
        val width = if (isClamped) widthDp else ViewUtils.dpToPx(context, widthDp)
        val height = if (isClamped) heightDp else ViewUtils.dpToPx(context, heightDp)
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(width, height).apply {
                gravity = Gravity.CENTER
            }
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    internal fun loadImage(
        imageAd: ImageAd?,
        imageView: ImageView,
        cliUbid: String,
        isCarouselAd: Boolean? = false,
        adClickListener: ((Map<String, Any>) -> Unit)? = null
    ) {
        // Lowercased only for the extension checks; the original URL is fetched
        val imageSource = imageAd?.elements?.value
        val imageUrl = imageSource?.lowercase()
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // A null ad, element or value ends the load with no error and no listener call.
                val url = imageUrl ?: return@launch
                when {
                    // Thrown so the catch below reports it. Matching is on the string's end, so a
                    // URL such as "a.gif?v=2" falls through to the bitmap branch.
                    url.endsWith(".svg") -> {
                        throw ExceptionHandler(OsmosError.UNSUPPORTED_IMAGE_FORMAT)
                    }

                    url.endsWith(".gif") -> {
                        val inputStream = java.net.URL(imageSource).openStream()
                        val gifData = inputStream.use { it.readBytes() }
                        // Below API 28 the GIF is downloaded and then abandoned: nothing is shown,
                        // no listener runs and no error is reported.
                        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.P)
                            return@launch
                        val source = android.graphics.ImageDecoder.createSource(java.nio.ByteBuffer.wrap(gifData))
                        val drawable = android.graphics.ImageDecoder.decodeDrawable(source)
                        // A GIF that decodes to a non-animated drawable is shown as a still image.
                        if (drawable is android.graphics.drawable.AnimatedImageDrawable) {
                            drawable.start()
                        }
                        // Setting the drawable and calling the listeners must happen on the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            imageView.setImageDrawable(drawable)
                            handleAdLoaded(imageAd, imageView, cliUbid, isCarouselAd ?: false, adClickListener)
                        }
                    }
                    else -> {
                        val inputStream = java.net.URL(imageSource).openStream()
                        // decodeStream returns null for undecodable data, which is reported below
                        // instead of clearing the view and counting the ad as loaded.
                        val bitmap = inputStream.use {  BitmapFactory.decodeStream(it)  }
                            ?: throw ExceptionHandler(OsmosError.UNSUPPORTED_IMAGE_FORMAT)
                        withContext(Dispatchers.Main) {
                            imageView.setImageBitmap(bitmap)
                            handleAdLoaded(imageAd, imageView, cliUbid, isCarouselAd ?: false, adClickListener)
                        }
                    }
                }
            } catch (ex: Exception) {
                // Every exception, including network failures, is reported under
                // UNSUPPORTED_IMAGE_FORMAT, with its message appended.
                errorLog("Image load failed: " + ex.message, OsmosError.UNSUPPORTED_IMAGE_FORMAT, ex)
            }
        }
    }
    /**
     * Sets a listener to be called after the ad image has been rendered in the view.
     * It receives the ad along with the ad unique Id for tracking.
     */
    fun setViewLoadListener(listener: (ImageAd?, String) -> Unit) {
        this.viewLoadListener = listener
    }

    /**
     * Clears the previously set view load listener.
     */
    fun clearViewLoadListener() {
        viewLoadListener = null
        Log.d("ImageLoader", "View load listener cleared")
    }
}
