package com.ai.osmos.ads.renderer.loaders

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * ItemDecoration implementation for RecyclerView that adds horizontal margins between items.
 *
 * This decoration adds margins between items in the RecyclerView, with the size of the margin being defined by the `margin` parameter.
 * If the item is the first or last in the list, a full margin is added; for all other items, half of the margin is applied.
 *
 * @param margin The amount of space to add around each item in the RecyclerView.
 */
internal class MarginItemDecoration(private val margin: Int) : RecyclerView.ItemDecoration() {

    /**
     * Adds margins to the left and right of each item in the RecyclerView.
     *
     * This method is called when RecyclerView needs to know the size requirements for an item.
     * It calculates and sets the horizontal offsets (margin) for the item. The margin is applied based on the item's position in the list:
     * - First item: full margin on the left.
     * - Middle items: half margin on both the left and right.
     * - Last item: full margin on the right.
     *
     * @param outRect The outgoing rectangle where the offsets should be set.
     * @param view The view to be decorated.
     * @param parent The RecyclerView that this decoration is applied to.
     * @param state The current state of the RecyclerView.
     */
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        // May be NO_POSITION (-1) for a view being removed or not yet bound; it then matches
        // neither end and gets half margins on both sides.
        val position = parent.getChildAdapterPosition(view)

        // Add full margin for the first item, and half margin for the rest.
        outRect.left = if (position == 0) margin else margin / 2

        // Add full margin for the last item, and half margin for the rest.
        outRect.right = if (position == state.itemCount - 1) margin else margin / 2
    }
}
