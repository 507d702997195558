/*
 * A detach hook that shares Ref.ObjectRef holders with AdVisibilityPreDrawListener, so whichever
 * fires first can unregister the other.
 */
package com.ai.osmos.ads.renderer.loaders

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import kotlin.jvm.internal.Ref

// Removes the pre-draw listener when the view is detached before becoming visible
internal class AdVisibilityAttachListener(
    private val preDrawListener: Ref.ObjectRef<ViewTreeObserver.OnPreDrawListener?>,
    private val imageView: ImageView
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}
    override fun onViewDetachedFromWindow(v: View) {
        // If the ref's element is still null, the tree observer is left alone, but this listener
        // still unregisters itself below.
        preDrawListener.element?.let {
            imageView.viewTreeObserver.removeOnPreDrawListener(
                it
            )
        }
        imageView.removeOnAttachStateChangeListener(this)
    }
}
