/*
 * Renders the BaseAd stored under the "ad" key of a map as a single image or video banner, and
 * shows an empty view when there is no usable ad. Construction wires the optional error callback
 * into the view, the tracker and the video loader, then starts loading at once. The ad is checked
 * on an IO coroutine and every view change is switched back to Main. Detaching from the window
 * releases players and clears the listeners and callbacks set up earlier.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.ai.osmos.ads.renderer.loaders.ImageLoader
import com.ai.osmos.ads.renderer.loaders.VideoLoader
import com.ai.osmos.ads.views.interfaces.BannerAdViewInterface
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils
import com.ai.osmos.utils.ui.toMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class BannerAdView @JvmOverloads constructor(
  context: Context,
  adData: Map<String, Any>,
  private var width: Int? = null,
  private var height: Int? = null,
  attrs: AttributeSet? = null,
  errorCallback: ErrorCallback? = null,
  config: Config,
) : BaseAdView(context, attrs, config), BannerAdViewInterface {

  /**
   * Both loaders share this view's coroutine scope and ad tracker, so their work and tracking are
   * tied to the view.
   */
  private val imageLoader = ImageLoader(coroutineScope, adTracker)
  private val videoLoader = VideoLoader(coroutineScope, adTracker)

  /**
   * Kotlin runs initializers in declaration order, so the loaders above already exist when
   * setupErrorCallback reaches videoLoader.
   */
  init {
    errorCallback?.let { setupErrorCallback(it) }
    // An empty map shows the empty view directly, without launching a coroutine.
    if (adData.isEmpty()) showEmptyView(context) else loadAd(adData, context)
  }

  private fun setupErrorCallback(errorCallback: ErrorCallback) {
    setErrorCallback(errorCallback)
    (adTracker as? PersistentAdTracker)?.setErrorCallback(errorCallback)
    videoLoader.setErrorCallback(errorCallback)
  }

  override fun loadAd(adData: Map<String, Any>, context: Context) {
    // Returns at once; the result appears later through loadBannerAd.
    coroutineScope.launch(Dispatchers.IO) { loadBannerAd(adData, context) }
  }

  private suspend fun loadBannerAd(
    adData: Map<String, Any>,
    context: Context
  ) {
    // There are three fallbacks to the empty view: a missing or non-BaseAd "ad" entry, an
    // unsupported creative type, or any thrown exception.
    try {
      (adData["ad"] as? BaseAd)?.let { ad ->
        val cliUbid = getCliUbid(ad)

        // Creatives that are neither supported image nor video stop here without calling
        // renderAd.
        if (!isSupportedCrtImage(ad.crt) && !isSupportedCrtVideo(ad.crt)) {
          withContext(Dispatchers.Main) {
            showEmptyView(context)
          }
          return
        }

        // View work must run on Main, so rendering leaves the IO context.
        withContext(Dispatchers.Main) {
          renderAd(ad, context, cliUbid)
        }
      } ?: withContext(Dispatchers.Main) {
        showEmptyView(context)
      }
    } catch (exc: Exception) {
      withContext(Dispatchers.Main) {
        showEmptyView(context)
      }
    }
  }

  private fun renderAd(ad: BaseAd, context: Context, cliUbid: String) {
    // Clears earlier content, so a later load replaces the old banner instead of stacking onto it.
    removeAllViews()
    when (ad.elementsType) {
      AdType.IMAGE -> renderImageAd(ad as? ImageAd, ad, context, cliUbid)
      AdType.VIDEO -> renderVideoAd(ad as? VideoAd, ad, context, cliUbid)
      // These types add nothing, which leaves the view blank after removeAllViews rather than
      // showing the empty view.
      AdType.CAROUSEL, AdType.MULTI_AD, AdType.UNKNOWN -> {}
    }
  }

  private fun renderImageAd(ad: ImageAd?, baseAd: BaseAd, context: Context, cliUbid: String) {
    // The cast gives null when elementsType does not match the class, and that case falls back
    // like empty elements.
    if (ad?.elements?.value.isNullOrEmpty() || !isSupportedImageFormat(baseAd)) {
      showEmptyView(context)
    } else {
      val imageDimensions = ad!!.elements
      // An explicit size wins per axis; for example, width 300 with a 320x50 creative gives 300x50
      // before clamping.
      val imageWidth = width ?: imageDimensions.width
      val imageHeight = height ?: imageDimensions.height
      val layoutResult = setMaxHeightWidth(imageHeight, imageWidth, null)
      val isClamped = layoutResult.isClamped
      val (configuredWidth, configuredHeight) = getAdDimensions(layoutResult.finalWidth, layoutResult.finalHeight, imageDimensions.width, imageDimensions.height)
      val imageView = imageLoader.createImageView(context, configuredWidth, configuredHeight, isClamped)


      // Forwards the loader's load events to whatever listener the view holds at that moment.
      imageLoader.setViewLoadListener { loadedAd, ubid ->
        onViewLoadListener?.invoke(loadedAd, ubid) }

      // A click reports the ad to adClickedListener as a map.
      imageLoader.loadImage(ad, imageView, cliUbid, false) {
        adClickedListener?.invoke(ad.toMap())
      }

      addView(imageView)
    }
  }

  private fun renderVideoAd(ad: VideoAd?, baseAd: BaseAd, context: Context, cliUbid: String) {
    if (ad?.elements?.value.isNullOrEmpty() || !isSupportedVideoFormat(baseAd)) {
      showEmptyView(context)
    } else {
      val videoDimensions = ad!!.elements
      val videoWidth = width ?: videoDimensions.width
      val videoHeight = height ?: videoDimensions.height
      val layoutResult = setMaxHeightWidth(videoHeight, videoWidth, null)
      val isClamped = layoutResult.isClamped
      val (configuredWidth, configuredHeight) = getAdDimensions(layoutResult.finalWidth, layoutResult.finalHeight, videoDimensions.width, videoDimensions.height)

      val videoView = videoLoader.createVideoView(context, ad, isClamped, configuredWidth, configuredHeight,cliUbid) {
        adClickedListener?.invoke(ad.toMap())
      }
      // Unclamped dimensions are in dp and need converting to pixels
      val widthInPx = if (!isClamped) ViewUtils.dpToPx(context, configuredWidth) else configuredWidth
      val heightInPx = if (!isClamped) ViewUtils.dpToPx(context, configuredHeight) else configuredHeight
      // Centers the video inside the banner when it is smaller than the view.
      videoView.layoutParams = FrameLayout.LayoutParams(widthInPx, heightInPx).apply {
        gravity = Gravity.CENTER
      }

      addView(videoView)
    }
  }

  /**
   * The Activity overload does nothing; only the Context path loads ads.
   */
  override fun loadAd(adData: Map<String, Any>, activity: Activity) {}

  override fun getView(): View = this

  override fun onDetachedFromWindow() {
    // Players are released before the callbacks are cleared, and both happen before the superclass
    // detaches.
    videoLoader.safeReleaseAllPlayers()
    imageLoader.setViewLoadListener { _, _ -> }
    imageLoader.clearViewLoadListener()
    clearAllErrorCallbacks()
    super.onDetachedFromWindow()
  }

  /**
   * Undoes each of the three registrations made in setupErrorCallback.
   */
  private fun clearAllErrorCallbacks() {
    videoLoader.clearErrorCallback()
    (adTracker as? PersistentAdTracker)?.setErrorCallback(null)
    clearErrorCallback()
  }
}
