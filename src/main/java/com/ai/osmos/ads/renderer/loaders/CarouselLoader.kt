/*
 * Builds horizontally scrolling ad carousels, either from the cards of one CarouselAd or from a
 * list of MultiAd entries, each card shown as an image or a video. Each render method sizes the
 * strip with setMaxHeightWidth, attaches an adapter that builds card views through the shared
 * ImageLoader and VideoLoader, adds card spacing and a row of dots, then registers a scroll
 * listener. When scrolling settles, handleVisibleItem picks the card nearest the horizontal
 * centre, pauses the previously selected video, recolours the dots and starts the new card's
 * video. The selected index, the dots container and the carousel-kind flag are single fields
 * shared by both render paths, so the most recent render owns them.
 */
package com.ai.osmos.ads.renderer.loaders

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.tracking.tracker.AdTrackerInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.ui.ViewUtils
import com.ai.osmos.utils.ui.toMap
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

/**
 * Holds one RecyclerView per carousel kind plus the loaders both adapters share; each lateinit
 * view is assigned only by its own render method, so handleVisibleItem must not run for a kind
 * that has not been rendered yet.
 */
@OptIn(UnstableApi::class)
class CarouselLoader(private val coroutineScope: CoroutineScope, private val adTracker: AdTrackerInterface) {

    /**
     * Set by renderCarouselView and read by handleVisibleItem when the carousel flag is true;
     * reading it before that render throws because it is lateinit.
     */
    private lateinit var recyclerView: RecyclerView
    /**
     * Set by renderMultiAdCarouselView and read by handleVisibleItem when the carousel flag is
     * false.
     */
    private lateinit var multiRecyclerView: RecyclerView
    /**
     * Shared by every card of both adapters, so error callbacks and player release apply to all
     * cards at once.
     */
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    internal val videoLoader = VideoLoader(coroutineScope, adTracker)
    /**
     * Adapter position of the card currently treated as centred; -1 means none, which makes
     * updateDots paint every dot gray and the pause and play lookups find no holder.
     */
    private var currentIndex = -1
    /**
     * Records which kind the latest render built; its value is passed into addScrollListener at
     * render time, so each listener keeps the value from its own render.
     */
    private var isCarouselAd = false
    private var dotsContainer: LinearLayout? = null  // Store dots container reference

    /**
     * finalCarousel values are the pixel sizes for the RecyclerView, firstElement values are the
     * first item's size before capping, carouselWidth and carouselHeight are the capped values the
     * adapters use as per-card limits, and isClamped tells whether the final values skipped dp
     * conversion.
     */
    data class LayoutResult(
        val finalCarouselWidth: Int,
        val finalCarouselHeight: Int,
        val firstElementWidth: Int,
        val firstElementHeight: Int,
        val carouselWidth: Int,
        val carouselHeight: Int,
        val isClamped: Boolean,
    )

    /**
     * Takes a base size from the first carousel card or the first multi ad (falling back to 80% of
     * the screen), lets explicit width and height override it, caps both at 80% of the screen, and
     * converts to pixels unless the explicit size exceeded the cap. Example on a 1080x2400 screen:
     * caps are 864 and 1920; width 300, height 200 give isClamped false and final values
     * dpToPx(300) and dpToPx(200); width 1000, height 200 give 864 and 200 with isClamped true,
     * used unconverted.
     */
    private fun setMaxHeightWidth(
        context: Context,
        width: Int?,
        height: Int?,
        isCarouselAd: Boolean,
        carouselAd: CarouselAd?,
        multiAd: MultiAd?
    ): LayoutResult {
        val DEFAULT_MAX_WIDTH_PROPORTION = 0.8f
        val DEFAULT_MAX_HEIGHT_PROPORTION = 0.8f

        /**
         * System resources give the whole display size in pixels, independent of the passed
         * context.
         */
        val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toFloat()

        val defaultMaxWidth = (screenWidth * DEFAULT_MAX_WIDTH_PROPORTION).toInt()
        val defaultMaxHeight = (screenHeight * DEFAULT_MAX_HEIGHT_PROPORTION).toInt()

        val carouselWidth: Int
        val carouselHeight: Int
        if (isCarouselAd) {
            val firstCard = carouselAd?.elements?.carouselCards?.firstOrNull()
            carouselWidth = firstCard?.media?.width ?: defaultMaxWidth
            carouselHeight = firstCard?.media?.height ?: defaultMaxHeight
        } else {
            // Only the first MultiAd supplies the base size; its elements hold width and height
            // directly.
            val firstAd = multiAd?.elements
            carouselWidth = firstAd?.width ?: defaultMaxWidth
            carouselHeight = firstAd?.height ?: defaultMaxHeight
        }

        val clampedCarouselWidth = minOf(width ?: carouselWidth, defaultMaxWidth)
        val clampedCarouselHeight = minOf(height ?: carouselHeight, defaultMaxHeight)

        /**
         * Both explicit values must be present; a null width or height, or an oversized media size
         * from the first card, never sets this flag even when the cap applied.
         */
        val isClamped = (width != null && height != null && (width > defaultMaxWidth || height > defaultMaxHeight))

        val finalCarouselWidth = if (isClamped) clampedCarouselWidth else ViewUtils.dpToPx(context, clampedCarouselWidth)
        val finalCarouselHeight = if (isClamped) clampedCarouselHeight else ViewUtils.dpToPx(context, clampedCarouselHeight)


        return LayoutResult(
            finalCarouselWidth = finalCarouselWidth,
            finalCarouselHeight = finalCarouselHeight,
            firstElementWidth = carouselWidth,
            firstElementHeight = carouselHeight,
            carouselWidth = clampedCarouselWidth,
            carouselHeight = clampedCarouselHeight,
            isClamped = isClamped
        )
    }

    private fun trackAdClick(uclid: String, cliUbid: String) {
        adTracker.trackAdClick(uclid, cliUbid)
    }

    /**
     * Forwards to both loaders so image and video failures in any card reach the same callback.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        imageLoader.setErrorCallback(callback)
        videoLoader.setErrorCallback(callback)
    }

    fun clearErrorCallback() {
        imageLoader.clearErrorCallback()
        videoLoader.clearErrorCallback()
    }

    /**
     * Builds the strip for one CarouselAd: the RecyclerView wraps its content width and takes
     * finalCarouselHeight. adList supplies the cards and the dots, while carouselAd supplies the
     * tracking fields shared by every card.
     */
    fun renderCarouselView(
        context: Context,
        width: Int?,
        height: Int?,
        cliUbid: String,
        adList: List<CarouselAdElement>,
        carouselAd: CarouselAd,
        adClickedListener: ((
            Map<String, Any>,
            Map<String, Any>,
            String
        ) -> Unit)?
    ): View {
        val frameLayout = FrameLayout(context)

        val layoutResult = setMaxHeightWidth(context, width, height, true, carouselAd, null)

        val recyclerView = RecyclerView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutResult.finalCarouselHeight)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        // Must be set before addScrollListener below, which captures this value for its listener.
        isCarouselAd = true
        recyclerView.adapter = CarouselAdapter(context,
            adList, carouselAd, cliUbid, layoutResult.carouselWidth, layoutResult.carouselHeight, layoutResult.firstElementWidth, layoutResult.firstElementHeight, layoutResult.isClamped, adClickedListener)

        // Stored before the scroll listener is added, since handleVisibleItem reads this field.
        this.recyclerView = recyclerView

        setItemDecoration(context, recyclerView)

        frameLayout.addView(recyclerView)
        // Passing null for multiAd makes addDotIndicator count the adList items.
        addDotIndicator(context, frameLayout, null, adList)
        addScrollListener(isCarouselAd, recyclerView)

        return frameLayout
    }

    /**
     * Same flow as renderCarouselView for a list of MultiAd entries; an empty list leaves firstAd
     * null, so the base size falls back to 80% of the screen.
     */
    fun renderMultiAdCarouselView(
        context: Context,
        width: Int?,
        height: Int?,
        multiAd: List<MultiAd>,
        adClickListener: ((Map<String, Any>) -> Unit)?
    ): View {
        val frameLayout = FrameLayout(context)
        val firstAd = multiAd.firstOrNull()

        val layoutResult = setMaxHeightWidth(context, width, height, false, null, firstAd)

        val recyclerView = RecyclerView(context).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, layoutResult.finalCarouselHeight)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        }
        isCarouselAd = false
        recyclerView.adapter = MultiAdAdapter(context, multiAd, layoutResult.carouselWidth ,layoutResult.carouselHeight, layoutResult.firstElementWidth, layoutResult.firstElementHeight, layoutResult.isClamped, adClickListener)
        // Stored before the scroll listener so handleVisibleItem can read it through its false
        // branch.
        this.multiRecyclerView = recyclerView

        setItemDecoration(context, recyclerView)

        frameLayout.addView(multiRecyclerView)
        addDotIndicator(context, frameLayout, multiAd, null)
        addScrollListener(isCarouselAd, multiRecyclerView)

        return frameLayout
    }

    /**
     * Re-evaluates the centred card each time scrolling comes to rest, and once after the first
     * layout pass via post, so the initially centred card is selected without any scroll.
     */
    private fun addScrollListener(isCarouselAd: Boolean, recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                super.onScrollStateChanged(rv, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    handleVisibleItem(isCarouselAd)
                }
            }
        })

        recyclerView.post {
            handleVisibleItem(isCarouselAd)
        }
    }

    /**
     * Overlays one gray bullet per item at the bottom of the frame; the dots are added after the
     * RecyclerView so they draw on top of it. The new container replaces dotsContainer, so
     * updateDots colours the dots of the most recently rendered carousel.
     */
    private fun addDotIndicator(context: Context, frameLayout: FrameLayout, multiAd: List<MultiAd>?, adList: List<CarouselAdElement>?) {
        val dotsLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                // Raw pixels, not dp.
                bottomMargin = 16
            }
        }
        dotsContainer = dotsLayout

        // multiAd wins when both are given; if both are null no dots are added, but the empty
        // container is still attached.
        val items = multiAd ?: adList

        items?.forEach {
            dotsContainer?.addView(TextView(context).apply {
                text = "•"
                textSize = 20f
                setTextColor(Color.GRAY)
            })
        }

        frameLayout.addView(dotsContainer)
    }

    /**
     * Adds a right offset of 10dp to every card, the last one included; at density 2.75 this is 27
     * px.
     */
    private fun setItemDecoration(context: Context, recyclerView: RecyclerView) {
        val spacingPx = (10 * context.resources.displayMetrics.density).toInt()
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            // Adds spacing between carousel cards
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.right = spacingPx
            }
        })
    }

    /**
     * Chooses the child whose horizontal centre is nearest the RecyclerView's centre and, only
     * when that position differs from currentIndex, switches selection. Example: width 1000 gives
     * centerX 500; children at left 0 and 450 with width 400 have centres 200 and 650, distances
     * 300 and 150, so the second wins. On a tie the earlier child stays selected because the test
     * is strictly less-than.
     */
    internal fun handleVisibleItem(isCarouselAd: Boolean) {

        val recyclerViewToUse = if (isCarouselAd) recyclerView else multiRecyclerView
        val centerX = recyclerViewToUse.width / 2
        // Stays -1 when there are no children; if a card was selected before, its video is then
        // paused and every dot turns gray.
        var selectedIndex = -1
        var minDistance = Int.MAX_VALUE

        if (isCarouselAd) {
            for (i in 0 until recyclerView.childCount) {
                if (recyclerView.childCount == 0) return
                val child = recyclerView.getChildAt(i)
                val childCenter = (child.left + child.width / 2)
                val distance = abs(childCenter - centerX)
                if (distance < minDistance) {
                    minDistance = distance
                    // getChildAdapterPosition maps a laid-out child back to its adapter position,
                    // which can be RecyclerView.NO_POSITION for a child being removed.
                    selectedIndex = recyclerView.getChildAdapterPosition(child)
                }
            }
        }else {
            for (i in 0 until multiRecyclerView.childCount) {
                if (multiRecyclerView.childCount == 0) return
                val child = multiRecyclerView.getChildAt(i)
                val childCenter = (child.left + child.width / 2)
                val distance = abs(childCenter - centerX)
                if (distance < minDistance) {
                    minDistance = distance
                    selectedIndex = multiRecyclerView.getChildAdapterPosition(child)
                }
            }
        }


        // Pausing must use the old currentIndex, so it runs before the assignment; playing uses
        // the new one, so it runs after it.
        if (selectedIndex != currentIndex) {
            if (isCarouselAd) {
                pauseCurrentPlayingVideo(recyclerView, currentIndex, isCarouselAd)
            }else {
                pauseCurrentPlayingVideo(multiRecyclerView, currentIndex, isCarouselAd)
            }

            currentIndex = selectedIndex

            updateDots()

            if (isCarouselAd) {
                playCurrentVideo(recyclerView, currentIndex, isCarouselAd)
            }else {
                playCurrentVideo(multiRecyclerView, currentIndex, isCarouselAd)
            }
        }
    }

    /**
     * A position with no attached holder, including -1, gives null and nothing happens. Only
     * playWhenReady is cleared, so the player is paused but not released.
     */
    private fun pauseCurrentPlayingVideo(recyclerView: RecyclerView, currentIndexToStop: Int, isCarouselAd: Boolean) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndexToStop)

        if (isCarouselAd) {
            if (viewHolder is CarouselAdapter.VideoViewHolder) {
                viewHolder.playerView.player?.playWhenReady = false
            }
        }else {
            if (viewHolder is MultiAdAdapter.VideoViewHolder) {
                viewHolder.playerView.player?.playWhenReady = false
            }
        }
    }

    /**
     * The play call is posted to the card's frame so it runs on a later main-thread pass rather
     * than inside the scroll callback; the holder type check picks the adapter that matches the
     * flag.
     */
    private fun playCurrentVideo(recyclerView: RecyclerView, currentIndexToPlay: Int, isCarouselAd: Boolean) {
        val viewHolder = recyclerView.findViewHolderForAdapterPosition(currentIndexToPlay)

        if (isCarouselAd) {
            if (viewHolder is CarouselAdapter.VideoViewHolder) {
                viewHolder.frame.post {
                    videoLoader.playExclusive(viewHolder.playerView)
                }
            }
        }else {
            if (viewHolder is MultiAdAdapter.VideoViewHolder) {
                viewHolder.frame.post {
                    videoLoader.playExclusive(viewHolder.playerView)
                }
            }
        }
    }

    /**
     * Paints the dot at currentIndex white and all others gray; dots and adapter positions line up
     * one to one because addDotIndicator adds one dot per item in list order.
     */
    private fun updateDots() {
        dotsContainer?.let { dotsLayout ->
            for (i in 0 until dotsLayout.childCount) {
                val dot = dotsLayout.getChildAt(i) as? TextView
                dot?.setTextColor(if (i == currentIndex) Color.WHITE else Color.GRAY)
            }
        }
    }

    /**
     * Binds the cards of one CarouselAd, each into an empty FrameLayout whose content is rebuilt
     * on every bind. Images and videos get separate view types so a recycled holder always matches
     * its card's media. Clicks report the parent ad, the card and its destination, then record the
     * click.
     */
    @OptIn(UnstableApi::class)
    inner class CarouselAdapter(
        private val context: Context,
        private val items: List<CarouselAdElement>,
        private val carouselAd: CarouselAd,
        private val cliUbid: String,
        private val carouselWidth: Int,
        private val carouselHeight: Int,
        private val firstElementWidth: Int,
        private val firstElementHeight: Int,
        private val isClamped: Boolean,
        private val adClickedListener: ((
            Map<String, Any>,
            Map<String, Any>,
            String
        ) -> Unit)?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * View type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        private val TYPE_IMAGE = 0
        private val TYPE_VIDEO = 1

        /**
         * Wraps one card as a standalone ImageAd for ImageLoader: tracking, rank and metadata come
         * from the parent ad, media value, type and destination from the card, and the size from
         * the caller.
         */
        private fun getImageAdObject(carouselAd: CarouselAd, item: CarouselAdElement, width: Int, height: Int) : ImageAd{
            return ImageAd(
                carouselAd.clientId,
                carouselAd.au,
                carouselAd.rank,
                carouselAd.clickTrackingUrl,
                carouselAd.impressionTrackingUrl,
                carouselAd.uclid,
                carouselAd.crt,
                AdElement(
                    value = item.media.value,
                    height = height,
                    width = width,
                    type = item.media.type,
                    destinationUrl = item.destinationUrl,
                ),
                adMetadata = carouselAd.adMetadata,
                cliUbid
            )
        }

        /**
         * Same as getImageAdObject, producing the VideoAd that VideoLoader takes.
         */
        private fun getVideoAdObject(carouselAd: CarouselAd, item: CarouselAdElement, width: Int, height: Int) : VideoAd{
            return VideoAd(
                carouselAd.clientId,
                carouselAd.au,
                carouselAd.rank,
                carouselAd.clickTrackingUrl,
                carouselAd.impressionTrackingUrl,
                carouselAd.uclid,
                carouselAd.crt,
                AdElement(
                    value = item.media.value,
                    height = height,
                    width = width,
                    type = item.media.type,
                    destinationUrl = item.destinationUrl,
                ),
                adMetadata = carouselAd.adMetadata,
                cliUbid
            )
        }

        /**
         * Uses the card's own media width and height, not the capped size it is drawn at.
         */
        private fun createCarouselCardMap(carouselAdElement: CarouselAdElement): Map<String, Any> {
            return mapOf(
                "value" to carouselAdElement.media.value,
                "height" to carouselAdElement.media.height,
                "width" to carouselAdElement.media.width,
                "type" to carouselAdElement.media.type,
                "destination_url" to carouselAdElement.destinationUrl
            )
        }

        override fun getItemViewType(position: Int): Int {
            // Any type other than video, compared without case, is drawn as an image.
            return if (items[position].media.type.equals("video", ignoreCase = true)) TYPE_VIDEO else TYPE_IMAGE
        }

        override fun getItemCount(): Int = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val frame = FrameLayout(context)
            return if (viewType == TYPE_VIDEO) {
                VideoViewHolder(frame)
            } else {
                ImageViewHolder(frame)
            }
        }

        /**
         * Releases the player of a video card before its holder is reused; playerView is assigned
         * on every video bind, which comes before any recycle of that holder.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is VideoViewHolder) {
                videoLoader.safeStopAndReleasePlayer(holder.playerView)
            }
            super.onViewRecycled(holder)
        }

        /**
         * Caps the card at the carousel size in dp, then converts to pixels for the layout params.
         * Example: media 400x300 with carouselWidth 300, carouselHeight 250 and density 2.0 gives
         * 300x250 dp and 600x500 px.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            val finalCardWidth = minOf(item.media.width, carouselWidth)
            val finalCardHeight = minOf(item.media.height, carouselHeight)

            val density = context.resources.displayMetrics.density
            val widthPx = (finalCardWidth * density).toInt()
            val heightPx = (finalCardHeight * density).toInt()

            if (holder is VideoViewHolder) {
                // Removes the previous card's view because the holder is reused across positions.
                holder.frame.removeAllViews()
                val videoAd = getVideoAdObject(carouselAd, item, finalCardWidth, finalCardHeight)
                // A per-card id built from cliUbid and the position is passed to the loader.
                val cardVideoView = videoLoader.createCarouselVideoView(context, videoAd, finalCardWidth, finalCardHeight, "$cliUbid-$position")
                // The loader's view must hold the PlayerView as its first child; the cast throws
                // otherwise.
                holder.playerView = cardVideoView.getChildAt(0) as PlayerView

                holder.frame.setOnClickListener {
                    // The click is tracked only when the ad carries a cliUbid.
                    adClickedListener?.invoke(carouselAd.toMap(), createCarouselCardMap(item), videoAd.elements.destinationUrl.toString())
                    videoAd.cliUbid?.let {
                        adTracker.trackAdClick(videoAd.uclid, it)
                    }
                }

                holder.frame.addView(cardVideoView, FrameLayout.LayoutParams(widthPx, heightPx))

            } else if (holder is ImageViewHolder) {

                holder.frame.removeAllViews()
                // The ImageAd gets the pixel size while the image view below is created from the
                // dp size.
                val imageAd = getImageAdObject(carouselAd, item, widthPx, heightPx)
                val imageView = imageLoader.createImageView(context, finalCardWidth, finalCardHeight, isClamped)
                imageLoader.loadImage(imageAd, imageView, "$cliUbid-$position", true)

                holder.frame.setOnClickListener {
                    adClickedListener?.invoke(carouselAd.toMap(), createCarouselCardMap(item), imageAd.elements.destinationUrl.toString())
                    imageAd.cliUbid?.let {
                        adTracker.trackAdClick(imageAd.uclid, it)
                    }
                }

                holder.frame.addView(imageView, FrameLayout.LayoutParams(widthPx, heightPx))
            }
        }

        inner class ImageViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)
        
        inner class VideoViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
            lateinit var playerView: PlayerView
        }
    }

    /**
     * Binds a list of independent MultiAd entries, each holding its own tracking fields and
     * cliUbid, so no parent ad is needed. Sizing, view types and click tracking follow
     * CarouselAdapter; video cards also release their player whenever their view leaves the
     * window.
     */
    @OptIn(UnstableApi::class)
    inner class MultiAdAdapter(
        private val context: Context,
        private val items: List<MultiAd>,
        private val carouselWidth: Int,
        private val carouselHeight: Int,
        private val firstElementWidth: Int,
        private val firstElementHeight: Int,
        private val isClamped: Boolean,
        private val adClickListener: ((Map<String, Any>) -> Unit)?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val TYPE_IMAGE = 0
        private val TYPE_VIDEO = 1

        override fun getItemViewType(position: Int): Int {
            return if (items[position].elements.type.equals("video", ignoreCase = true)) TYPE_VIDEO else TYPE_IMAGE
        }

        override fun getItemCount(): Int = items.size

        /**
         * Copies the ad with elements resized to the capped dp size; the arguments here come
         * height first, then width.
         */
        private fun getVideoAdObject(multiAd: MultiAd, finalCardHeight: Int, finalCardWidth: Int): VideoAd {
            return VideoAd(
                multiAd.clientId,
                multiAd.au,
                multiAd.rank,
                multiAd.clickTrackingUrl,
                multiAd.impressionTrackingUrl,
                multiAd.uclid,
                multiAd.crt,
                elements = AdElement(
                    multiAd.elements.value,
                    finalCardHeight,
                    finalCardWidth,
                    multiAd.elements.type,
                    multiAd.elements.destinationUrl,
                ),
                adMetadata = multiAd.adMetadata,
                cliUbid = multiAd.cliUbid
            )
        }

        private fun getImageAdObject(multiAd: MultiAd, finalCardHeight: Int, finalCardWidth: Int): ImageAd {
            return ImageAd(
                multiAd.clientId,
                multiAd.au,
                multiAd.rank,
                multiAd.clickTrackingUrl,
                multiAd.impressionTrackingUrl,
                multiAd.uclid,
                multiAd.crt,
                elements = AdElement(
                    multiAd.elements.value,
                    finalCardHeight,
                    finalCardWidth,
                    multiAd.elements.type,
                    multiAd.elements.destinationUrl,
                ),
                adMetadata = multiAd.adMetadata,
                cliUbid = multiAd.cliUbid
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val frame = FrameLayout(context)
            return if (viewType == TYPE_VIDEO) {
                VideoViewHolder(frame)
            } else {
                ImageViewHolder(frame)
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            if (holder is VideoViewHolder) {
                videoLoader.safeStopAndReleasePlayer(holder.playerView)
            }
            super.onViewRecycled(holder)
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            // Same capping as CarouselAdapter, using the size stored on each MultiAd.
            val finalCardWidth = minOf(item.elements.width, carouselWidth)
            val finalCardHeight = minOf(item.elements.height, carouselHeight)

            val density = context.resources.displayMetrics.density
            val widthPx = (finalCardWidth * density).toInt()
            val heightPx = (finalCardHeight * density).toInt()

            if (holder is VideoViewHolder) {
                holder.frame.removeAllViews()
                val videoAd = getVideoAdObject(item, finalCardHeight, finalCardWidth)

                val videoView = videoLoader.createCarouselVideoView(context, videoAd, finalCardWidth, finalCardHeight, "${videoAd.cliUbid}-$position")
                val playerView = videoView.getChildAt(0) as PlayerView
                holder.playerView = playerView

                playerView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    // False until the first detach, so the first attach does not trigger a rebind.
                    private var released = false

                    // A card put back from the view cache is not bound again, so it is rebound here
                    // to replace the player that was released on detach.
                    override fun onViewAttachedToWindow(v: View) {
                        // The notify is posted because RecyclerView rejects adapter changes while
                        // it is computing a layout; the position is read when the posted block
                        // runs.
                        if (released) v.post { notifyItemChanged(holder.bindingAdapterPosition) }
                        released = false
                    }

                    override fun onViewDetachedFromWindow(v: View) {
                        // Every detach releases the player, whether the card scrolled off or the
                        // whole carousel left the window.
                        videoLoader.safeStopAndReleasePlayer(playerView)
                        released = true
                    }
                })

                holder.frame.setOnClickListener {
                    // The listener receives only the ad's own map, with no separate card or
                    // destination argument.
                    adClickListener?.invoke(videoAd.toMap())
                    videoAd.cliUbid?.let {
                        adTracker.trackAdClick(videoAd.uclid, it)
                    }
                }

                holder.frame.addView(videoView, FrameLayout.LayoutParams(widthPx, heightPx))

            } else if (holder is ImageViewHolder) {
                holder.frame.removeAllViews()
                val imageAd = getImageAdObject(item, finalCardHeight, finalCardWidth)

                val imageView = imageLoader.createImageView(context, finalCardWidth, finalCardHeight, isClamped)
                imageLoader.loadImage(imageAd, imageView, "${imageAd.cliUbid}-$position", true)

                holder.frame.setOnClickListener {
                    adClickListener?.invoke(imageAd.toMap())
                    imageAd.cliUbid?.let {
                        adTracker.trackAdClick(imageAd.uclid, it)
                    }
                }

                holder.frame.addView(imageView, FrameLayout.LayoutParams(widthPx, heightPx))
            }
        }


        inner class ImageViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame)

        inner class VideoViewHolder(val frame: FrameLayout) : RecyclerView.ViewHolder(frame) {
            lateinit var playerView: PlayerView
        }
    }

    /**
     * Releases every player the video loader manages; error callbacks stay in place.
     */
    fun releaseAllPlayers() {
        videoLoader.safeReleaseAllPlayers()
    }

    /**
     * Releases all players and clears the image loader's error callback; the video loader's
     * callback is left as set.
     */
    fun cleanup() {
        videoLoader.safeReleaseAllPlayers()
        imageLoader.clearErrorCallback()
    }
}
