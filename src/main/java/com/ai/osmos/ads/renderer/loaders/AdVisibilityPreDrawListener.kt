/*
 * Forms the visibility half of a pair with AdVisibilityAttachListener: before each frame it checks
 * on-screen visibility with isVisibleInScreen. On the first visible frame it reports an impression
 * through the loader, then unregisters itself and the detach listener so no further frames reach
 * it.
 */
package com.ai.osmos.ads.renderer.loaders

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.utils.ui.isVisibleInScreen

import kotlin.jvm.internal.Ref

// Tracks the impression once the image becomes visible on screen, then detaches itself
internal class AdVisibilityPreDrawListener(
    private val imageView: ImageView,
    private val loader: ImageLoader,
    private val imageAd: ImageAd,
    private val cliUbid: String,
    private val attachStateListener: Ref.ObjectRef<View.OnAttachStateChangeListener?>,
) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        if (imageView.isVisibleInScreen()) {
            loader.trackImpression(imageAd.uclid, cliUbid)

            imageView.viewTreeObserver.removeOnPreDrawListener(this)
            attachStateListener.element?.let { imageView.removeOnAttachStateChangeListener(it) }
        }
        // Returning true lets the current draw go ahead whether or not the view was visible.
        return true
    }
}
