/*
 * Tells whether a view is shown and at least half of its area lies inside its globally visible
 * rectangle.
 */
package com.ai.osmos.utils.ui

import android.graphics.Rect
import android.view.View

fun View.isVisibleInScreen(): Boolean {
    if (!isShown) return false
    val actualPosition = Rect()
    if (this.getGlobalVisibleRect(actualPosition)) {
        val visibleArea = actualPosition.width() * actualPosition.height()
        val fullArea = this.width * this.height
        // Example: for a 200x100 view with a 100x100 visible part, 10000 >= 10000, so it is
        // visible.
        return visibleArea >= (fullArea * 0.5)  // 50% visible
    }
    return false
}
