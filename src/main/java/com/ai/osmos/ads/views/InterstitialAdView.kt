/*
 * Shows one image or video ad from an ad map in a popup, sized from the constructor's width and
 * height or the ad's own element size. Properties initialize in declaration order, so the tracker
 * and loader exist before the init block wires in the optional error callback and starts a load or
 * shows the empty view. Loading runs on the IO dispatcher in coroutineScope. Every rendering step
 * and every empty-view fallback switches to the Main dispatcher. On detach, the loader is cleaned
 * up and all three error callbacks are cleared before the superclass runs.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View

import com.ai.osmos.ads.renderer.loaders.InterstitialLoader
import com.ai.osmos.ads.views.interfaces.InterstitialAdViewInterface
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.tracking.tracker.PersistentAdTracker
import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.error.ErrorCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Interstitial ad view that shows image or video ads in a popup
 * and releases its callbacks when detached from the window.
 */
class InterstitialAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    private val width: Int? = null,
    private val height: Int? = null,
    private val alignment: Int? = Gravity.CENTER,
    private var coordinates: Coordinates? = Coordinates(0, 0),
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: Config
) : BaseAdView(context, attrs, config), InterstitialAdViewInterface {

    /**
     * Although lazy, this is evaluated during construction, because the interstitialLoader
     * initializer below reads it.
     */
    private val persistentAdTracker: AdTrackerInterface by lazy {
        // The application context is used when present, with the given context as a fallback.
        if (context.applicationContext != null) {
            PersistentAdTracker.create(context.applicationContext, coroutineScope, config)
        } else {
            PersistentAdTracker.create(context, coroutineScope, config)
        }
    }

    private val interstitialLoader:InterstitialLoader = InterstitialLoader(coroutineScope,persistentAdTracker)

    init {
        errorCallback?.let {
            setErrorCallback(it)
            persistentAdTracker.setErrorCallback(it)
            interstitialLoader.setErrorCallback(it)
        }

        // An empty map shows the empty view at once and starts no coroutine.
        if (adData.isNotEmpty()) {
            loadAd(adData,context)
        } else {
            showEmptyView(context)
        }
    }

    /**
     * Clears the error callbacks of the loader, the tracker and this view.
     */
    private fun clearAllErrorCallbacks() {
        interstitialLoader.clearErrorCallback()
      // The tracker is cleared by setting a null callback.
      persistentAdTracker.setErrorCallback(null)
        clearErrorCallback() // Clear BaseAdView callback
    }

    public override fun onDetachedFromWindow() {
        // Loader cleanup runs while callbacks are still set, and super is called only after both
        // steps.
        interstitialLoader.cleanup()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }

    /**
     * LOADING
     */
    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // This returns right after launching, so the init block never waits for the ad to render.
        coroutineScope.launch(Dispatchers.IO) { loadInterstitialAd(adData, context) }
    }

    /**
     * Map is covariant in its value type, so a Map<String, Any> from loadAd fits here. A missing
     * ad, an unsupported crt or any exception in the try block ends in the empty view on Main.
     */
    private suspend fun loadInterstitialAd(adData: Map<String, Any?>, context: Context) {
        try {
            // The safe cast gives null for a missing key or a value that is not a BaseAd, so such
            // input falls through to the empty view instead of throwing.
            val ad = adData["ad"] as? BaseAd
            if (ad != null) {
                val cliUbid = getCliUbid(ad)
                // Only crt is checked here; elementsType is checked in renderAd, so an ad can pass
                // here and still reach that method's else branch.
                if (isSupportedCrtImage(ad.crt) || isSupportedCrtVideo(ad.crt)) {
                    withContext(Dispatchers.Main) {
                        renderAd(ad, context, cliUbid)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        } catch (e: Exception) {
            // withContext rethrows, so an exception from renderAd on Main also lands here.
            withContext(Dispatchers.Main) {
                showEmptyView(context)
            }
        }
    }

    // Size calculation and the popup touch views, so this runs on the main thread.
    private fun renderAd(ad: BaseAd, context: Context, cliUbid: String) {
        when (ad.elementsType) {
            AdType.VIDEO -> {
                val videoAd = ad as? VideoAd
                val url = videoAd?.elements?.value
                // A failed cast also gives a null url, so after this check videoAd is non-null and
                // the let below always runs.
                if (url.isNullOrEmpty()) { showEmptyView(context); return }
                if (!isSupportedVideoFormat(ad)) { showEmptyView(context); return }
                videoAd?.let {
                    // Constructor sizes override the element's own size per axis. For example,
                    // width null and height 300 with a 640x360 element give configWidth 640 and
                    // configHeight 300.
                    val configHeight = this@InterstitialAdView.height ?: it.elements.height
                    val configWidth  = this@InterstitialAdView.width  ?: it.elements.width
                    val baseDimensions = setMaxHeightWidth(
                        configHeight, configWidth, this@InterstitialAdView.coordinates
                    )
                    // The field is overwritten with the adjusted coordinates, so a later render
                    // starts from these values rather than the constructor's.
                    coordinates = baseDimensions.coordinates
                    // The result is destructured as width then height, while showPopup takes
                    // height before width.
                    val (finalWidth, finalHeight) = getAdDimensions(
                        baseDimensions.finalWidth, baseDimensions.finalHeight,
                        it.elements.width, it.elements.height
                    )
                    // If the ad has no closeButtonSec, Constants.CLOSE_BUTTON_SEC_DEFAULT is used.
                    interstitialLoader.showPopup(
                        context, it, cliUbid,
                        finalHeight, finalWidth,
                        alignment, this@InterstitialAdView.coordinates,
                        baseDimensions.isClamped,
                        adClickedListener,
                        it.elements.closeButtonSec ?: Constants.CLOSE_BUTTON_SEC_DEFAULT
                    )
                }
            }
            // This branch matches the video branch step for step, using ImageAd and the image
            // format check.
            AdType.IMAGE -> {
                val imageAd = ad as? ImageAd
                val url = imageAd?.elements?.value
                if (url.isNullOrEmpty()) { showEmptyView(context); return }
                if (!isSupportedImageFormat(ad)) { showEmptyView(context); return }
                imageAd?.let {
                    val configHeight = this@InterstitialAdView.height ?: it.elements.height
                    val configWidth  = this@InterstitialAdView.width  ?: it.elements.width
                    val baseDimensions = setMaxHeightWidth(
                        configHeight, configWidth, this@InterstitialAdView.coordinates
                    )
                    coordinates = baseDimensions.coordinates
                    val (finalWidth, finalHeight) = getAdDimensions(
                        baseDimensions.finalWidth, baseDimensions.finalHeight,
                        it.elements.width, it.elements.height
                    )
                    interstitialLoader.showPopup(
                        context, it, cliUbid,
                        finalHeight, finalWidth,
                        alignment, this@InterstitialAdView.coordinates,
                        baseDimensions.isClamped,
                        adClickedListener,
                        it.elements.closeButtonSec ?: Constants.CLOSE_BUTTON_SEC_DEFAULT
                    )
                }
            }
            else -> showEmptyView(context)
        }
    }

    // No-op for interstitial ads.
    override fun loadAd(adData: Map<String, Any>, activity: Activity) {

    }


    /**
     * The view returns itself to satisfy the interface.
     */
    override fun getView(): View {
        return this
    }
}
