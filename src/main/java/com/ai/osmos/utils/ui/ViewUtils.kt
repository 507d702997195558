/*
 * Builds small views in code: a hidden empty placeholder and a round white icon button with a
 * black border and a black-tinted icon, plus a dp-to-pixel conversion. Their layout params are
 * FrameLayout ones, so gravity and margins only take effect in a FrameLayout parent.
 */
package com.ai.osmos.utils.ui

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

object ViewUtils {
    /**
     * The TextView has no text and is GONE, so it takes no space in layout but can still be placed
     * wherever a View is required.
     */
    internal fun getEmptyView(context: Context): View {
        return TextView(context).apply {
            text = ""
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            visibility = View.GONE
        }
    }

    internal fun createStyledButton(
        context: Context,
        iconRes: Int,
        size: Int,
        gravity: Int,
        marginStart: Int = 0,
        marginTop: Int = 0,
        marginEnd: Int = 0,
        marginBottom: Int = 0,
        onClick: (() -> Unit)? = null
    ): ImageButton {
        return ImageButton(context).apply {
            // Width and height both equal size, in pixels; dpToPx can convert a dp value first.
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                this.gravity = gravity
                setMargins(marginStart, marginTop, marginEnd, marginBottom)
            }
            setImageResource(iconRes)
            // SRC_IN tints every non-transparent pixel of the icon black but keeps its shape.
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // The stroke width of 3 is in raw pixels, not dp.
                setStroke(3, Color.BLACK)           // border
                setColor(Color.WHITE)             // fill color
            }
            // The listener is always attached; with a null onClick, a tap does nothing.
            setOnClickListener { onClick?.invoke() }
        }
    }

    internal fun dpToPx(context: Context, dp: Int): Int {
        val density = context.resources.displayMetrics.density
        // toInt truncates toward zero: 10 dp at density 2.75 gives 27.5, so the result is 27 px.
        return (dp * density).toInt()
    }
}
