/*
 * Exercises the ad views that one SDK instance builds, inside a Robolectric activity, against
 * StandInAdServer. Each test fetches an ad through the SDK's renderer and passes the result map to
 * a view manager's showAd. It then attaches the view, waits for rendering, and checks layout,
 * listener callbacks and the requests the server recorded. JUnit makes a new instance of the class
 * for every test, so the server, the error recorder and the SDK start empty each time. setUp
 * installs the test WorkManager before any view is shown, and tearDown closes the server.
 */
package com.ai.osmos

import android.app.Activity
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.ads.renderer.loaders.VideoLoader
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InAppPIPView
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.ads.views.managers.CarouselAdSettings
import com.ai.osmos.ads.views.managers.InterstitialAdSettings
import com.ai.osmos.ads.views.managers.MultiAdCarouselSettings
import com.ai.osmos.ads.views.managers.PIPAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.stubs.StandInAdServer
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.shadows.ShadowDialog

/** Jobs J8 to J11: the banner, interstitial, carousel and multi-ad carousel views. */
@RunWith(RobolectricTestRunner::class)
class AdViewsTest {

    /**
     * Both ad fetches and tracking requests land here, so server.received holds everything the
     * views sent during the test.
     */
    private val server = StandInAdServer()
    /**
     * Passed as errorCallback in the settings of some tests; its codes list keeps the reported
     * codes in the order they arrived.
     */
    private val errors = RecordingErrorCallback()
    /**
     * Display ads and event tracking both point at the same server, so one recorder can check a
     * fetch and the events it causes.
     */
    private val sdk = OsmosSDK.clientId("client-views").displayAdsHost(server.host)
        .eventTrackingHost(server.host).build()
    /**
     * lateinit because the activity may only be built after setUp has initialised WorkManager.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Must run before any view is shown, since events from the views are queued as WorkManager
        // work; without WorkManager the tracker takes a fallback path that reports an error code.
        WorkManagerTestInitHelper.initializeTestWorkManager(org.robolectric.RuntimeEnvironment.getApplication())
        // setup() moves the activity through create, start and resume, so views given to
        // setContentView are attached and laid out.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = server.close()

    /**
     * runBlocking because the fetch suspends; the !! fails the test at once if the fetch returned
     * null, as it does on a server error. Every banner uses ubid-v and page type HOME.
     */
    private fun banner(unit: String) = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("ubid-v", "HOME", unit)!! }

    /**
     * Keeps the recorded requests to one path; when eventName is given, a request matches only if
     * its event_name query list is exactly that one value.
     */
    private fun events(path: String, eventName: String? = null) = server.received(path)
        .filter { eventName == null || it.query["event_name"] == listOf(eventName) }

    /**
     * Runs queued work on every check, so tracking requests waiting in WorkManager actually reach
     * the server before the condition is tested.
     */
    private fun awaitEvent(path: String, eventName: String? = null) = waitUntil {
        runQueuedWork(activity)
        events(path, eventName).isNotEmpty()
    }

    /**
     * The shape a manager returns when it has nothing to render: a FrameLayout whose only child is
     * a TextView set to GONE.
     */
    private fun isEmptyView(view: View) =
        view is FrameLayout && view.childCount == 1 && (view.getChildAt(0) as? TextView)?.visibility == View.GONE

    @Test
    fun bannerShowsFetchedImageSendsOneImpressionAndReportsClicks() {
        val clicks = mutableListOf<Map<String, Any>>()
        // Width and height in BannerAdSettings are in dp: the ImageView gets 200 and 60 times the
        // display density, while the bitmap keeps the creative's 320 by 50 pixels.
        val view = sdk.bannerAdView().showAd(activity, banner("banner_image"), BannerAdSettings(width = 200, height = 60)) as BannerAdView
        view.setAdClickListener { clicks += it }
        activity.setContentView(view)

        // The image loads asynchronously, so the test waits until the ImageView at index 0 holds a
        // drawable.
        waitUntil { (view.getChildAt(0) as? ImageView)?.drawable != null }
        val image = view.getChildAt(0) as ImageView
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        assertEquals(320 to 50, bitmap.width to bitmap.height)
        val density = activity.resources.displayMetrics.density
        assertEquals((200 * density).toInt() to (60 * density).toInt(), image.layoutParams.width to image.layoutParams.height)

        awaitEvent("/events", "funnel_impression")
        // single() also proves that, at this point, the impression is the only request sent to
        // /events.
        val impression = events("/events").single()
        assertEquals(listOf("uclid-banner-image", "ubid-v", "client-views"),
            listOf(impression.query["uclid"], impression.query["cli_ubid"], impression.query["client_id"]).map { it?.single() })

        // The listener gets the ad's map synchronously, but the /aclick request is sent separately
        // and has to be awaited.
        image.performClick()
        assertEquals("uclid-banner-image", clicks.single()["uclid"])
        awaitEvent("/aclick")
        assertEquals(listOf("uclid-banner-image"), events("/aclick").single().query["uclid"])
        // After the click there is still exactly one impression, so a click does not send a second
        // impression.
        assertEquals(1, events("/events", "funnel_impression").size)
        assertTrue(errors.codes.isEmpty())
    }

    @Test
    fun bannerShowsEmptyViewForNoAdUnsupportedCreativeAndFormat() {
        val manager = sdk.bannerAdView()
        // With an empty ad map, showAd returns the empty view at once, with nothing to wait for.
        assertTrue(isEmptyView(manager.showAd(activity, emptyMap(), BannerAdSettings(errorCallback = errors))!!))

        // An HTML creative ends up as the empty view without any error code, while an SVG creative
        // below ends up the same way but reports ERROR_UNSUPPORTED_IMAGE_FORMAT.
        val html = manager.showAd(activity, banner("banner_html"), BannerAdSettings(errorCallback = errors))!!
        waitUntil { isEmptyView(html) }
        assertTrue(errors.codes.isEmpty())

        val svg = manager.showAd(activity, banner("banner_svg"), BannerAdSettings(errorCallback = errors))!!
        waitUntil { isEmptyView(svg) }
        // errors.codes collects codes across both calls, so this list shows that only the SVG
        // reported an error.
        assertEquals(listOf("ERROR_UNSUPPORTED_IMAGE_FORMAT"), errors.codes)
    }

    @Test
    fun aViewInALifecycleOwnerActivityStopsItsWorkWhenTheActivityIsDestroyed() {
        // A ComponentActivity is a LifecycleOwner; the view's coroutineScope is active while it is
        // shown and inactive once controller.destroy() runs.
        val controller = Robolectric.buildActivity(androidx.core.app.ComponentActivity::class.java).setup()
        val view = sdk.bannerAdView().showAd(controller.get(), banner("banner_image"), BannerAdSettings()) as BannerAdView
        controller.get().setContentView(view)
        waitUntil { (view.getChildAt(0) as? ImageView)?.drawable != null }
        assertTrue(view.coroutineScope.isActive)

        controller.destroy()
        assertFalse(view.coroutineScope.isActive)
    }

    @Test
    fun interstitialOpensPopupWhoseCloseButtonAppearsAfterItsDelay() {
        val clicks = mutableListOf<Map<String, Any>>()
        // Taken before showAd, so the measured delay covers the whole show.
        val shownAt = SystemClock.uptimeMillis()
        val view = sdk.interstitialAdView().showAd(activity, banner("banner_image"), InterstitialAdSettings(width = 280, height = 200))
        (view as InterstitialAdView).setAdClickListener { clicks += it }
        // The interstitial appears as a dialog, which ShadowDialog.getLatestDialog returns once it
        // is showing.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        // Inside the dialog's content frame, the root LinearLayout holds the close button at index
        // 0 and the image at index 1.
        val root = dialog.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val close = root.getChildAt(0) as ImageButton
        val image = root.getChildAt(1) as ImageView
        waitUntil { image.drawable != null }
        // Checked right after the image loads: the close button is still INVISIBLE until its delay
        // has passed.
        assertEquals(View.INVISIBLE, close.visibility)
        // 280 is wider than 80% of the screen, so the popup is clamped to that, in pixels.
        assertEquals((Resources.getSystem().displayMetrics.widthPixels * 0.8f).toInt(), image.layoutParams.width)

        waitUntil { close.visibility == View.VISIBLE }
        // The button becomes visible after at least 2000 ms of uptime; the upper bound of 2999
        // leaves up to a second for waitUntil to notice.
        assertTrue(SystemClock.uptimeMillis() - shownAt in 2000..2999)
        image.performClick()
        assertEquals("uclid-banner-image", clicks.single()["uclid"])
        awaitEvent("/aclick")

        // Clicking close dismisses the dialog synchronously, so isShowing is false right away.
        close.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun carouselShowsOneCardPerElementAndReportsCardClicks() {
        // The carousel is fetched under ubid-c, the value the /aclick request has to carry later.
        val ad = runBlocking { sdk.adRenderer().fetchCarouselAdWithAu("ubid-c", "HOME", "carousel")!! }
        val clicks = mutableListOf<Triple<Map<String, Any>, Map<String, Any>, String>>()
        val view = sdk.carouselAdView().showAd(activity, ad, CarouselAdSettings(height = 150)) as CarouselAdView
        view.setAdItemClickListener { adMap, card, url -> clicks += Triple(adMap, card, url) }
        activity.setContentView(view)

        // The carousel view has one FrameLayout child holding the RecyclerView at index 0 and, at
        // index 1, a LinearLayout with one child per card.
        waitUntil { view.childCount == 1 && ((view.getChildAt(0) as FrameLayout).getChildAt(0) as RecyclerView).childCount > 0 }
        val frame = view.getChildAt(0) as FrameLayout
        val list = frame.getChildAt(0) as RecyclerView
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals(3, (frame.getChildAt(1) as LinearLayout).childCount)
        // Without a width, the first card's width (200) bounds the wider third card (240).
        val third = list.adapter!!.createViewHolder(list, list.adapter!!.getItemViewType(2))
        list.adapter!!.bindViewHolder(third, 2)
        assertEquals((200 * activity.resources.displayMetrics.density).toInt(), (third.itemView as FrameLayout).getChildAt(0).layoutParams.width)

        // A card click passes three values to the listener: the ad's map, the card's media map
        // (whose value is the image URL) and the card's destination URL.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val (adMap, card, url) = clicks.single()
        assertEquals("uclid-carousel", adMap["uclid"])
        assertEquals("https://${server.host}/media/card-one-200x150.png", card["value"])
        assertEquals("https://shop.example/card/1", url)
        awaitEvent("/aclick")
        assertEquals(listOf("ubid-c"), events("/aclick").single().query["cli_ubid"])
    }

    @Test
    fun multiAdCarouselShowsOneItemPerAdAndReportsAdClicks() {
        // The count of 3 asks for up to three ads; the adapter then has one item for each ad
        // returned.
        val ads = runBlocking { sdk.adRenderer().fetchMultiAdCarouselWithAu("ubid-m", "HOME", "multi_ad", 3)!! }
        val clicks = mutableListOf<Map<String, Any>>()
        val view = sdk.multiAdCarouselView().showAd(activity, ads, MultiAdCarouselSettings(width = 300, height = 120)) as MultiAdCarouselView
        view.setAdClickListener { clicks += it }
        activity.setContentView(view)

        // Waits for more than one laid-out child so that a holder exists for position 1.
        waitUntil { view.childCount == 1 && ((view.getChildAt(0) as FrameLayout).getChildAt(0) as RecyclerView).childCount > 1 }
        val list = (view.getChildAt(0) as FrameLayout).getChildAt(0) as RecyclerView
        assertEquals(3, list.adapter!!.itemCount)

        // Clicking position 1 reports the second ad's own map, so clicks identify the ad in that
        // item, not the carousel as a whole.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("uclid-multi-2", clicks.single()["uclid"])
        awaitEvent("/aclick")
        assertEquals(listOf("uclid-multi-2"), events("/aclick").single().query["uclid"])
    }

    @Test
    fun multiAdVideoScrolledOffAndBackGetsAPlayerAgain() {
        val ads = runBlocking { sdk.adRenderer().fetchMultiAdCarouselWithAu("ubid-m", "HOME", "multi_ad_video", 3)!! }
        // Width 160 keeps the cards narrow enough that scrolling by 1000 pixels takes the first
        // card off screen.
        val view = sdk.multiAdCarouselView().showAd(activity, ads, MultiAdCarouselSettings(width = 160, height = 120)) as MultiAdCarouselView
        activity.setContentView(view)
        waitUntil { view.childCount == 1 && ((view.getChildAt(0) as FrameLayout).getChildAt(0) as RecyclerView).childCount > 1 }
        val list = (view.getChildAt(0) as FrameLayout).getChildAt(0) as RecyclerView
        // Walks card FrameLayout, inner FrameLayout, PlayerView to the player; the result is null
        // while the card is detached or before a player is set.
        fun firstPlayer() = ((list.findViewHolderForAdapterPosition(0)?.itemView as? FrameLayout)?.getChildAt(0) as? FrameLayout)
            ?.let { (it.getChildAt(0) as PlayerView).player }
        waitUntil { firstPlayer() != null }

        // Scrolled back, the first card comes from the view cache with the player it lost on detach.
        list.scrollBy(1000, 0)
        // No holder for position 0 means the first card has been scrolled off and detached.
        waitUntil { list.findViewHolderForAdapterPosition(0) == null }
        list.scrollBy(-1000, 0)
        waitUntil { firstPlayer() != null }
    }

    @Test
    fun pictureInPicturePlaysMutedTracksAndClosesCleanly() {
        val ad = banner("banner_video")
        val clicks = mutableListOf<Map<String, Any>>()
        val decor = activity.window.decorView as ViewGroup
        // Width and height are applied to the PIP's layout params as given, without density
        // scaling, and the coordinates become translationX and translationY.
        val pipAdView = sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 180, height = 320, coordinates = Coordinates(20, 40), errorCallback = errors)) as PIPAdView
        pipAdView.setAdClickListener { clicks += it }

        // The PIP window is added to the activity's decor view, not inside the returned PIPAdView,
        // so the test searches the decor's children.
        waitUntil { decor.children.any { it is InAppPIPView } }
        val pip = decor.children.single { it is InAppPIPView } as InAppPIPView
        val playerView = pip.getChildAt(0) as PlayerView
        // Children of the PIP: PlayerView at index 0, close button at 1, mute button at 2.
        val (close, mute) = pip.getChildAt(1) as ImageButton to pip.getChildAt(2) as ImageButton
        assertEquals(listOf(180f, 320f, 20f, 40f), listOf(pip.layoutParams.width.toFloat(), pip.layoutParams.height.toFloat(), pip.translationX, pip.translationY))
        // Either READY or ENDED shows that the media loaded.
        waitUntil { playerView.player?.playbackState == Player.STATE_READY || playerView.player?.playbackState == Player.STATE_ENDED }
        // Playback starts muted, with volume 0.
        assertEquals(0f, playerView.player!!.volume)
        assertTrue(mute.drawable != null)

        awaitEvent("/events", "funnel_impression")
        awaitEvent("/events", "funnel_video_progress")
        assertEquals(listOf("uclid-banner-video"), events("/events", "funnel_video_progress").first().query["uclid"])

        // One tap unmutes: volume becomes 1 and a funnel_video_action event with action_type
        // unmute is sent.
        mute.performClick()
        assertEquals(1f, playerView.player!!.volume)
        awaitEvent("/events", "funnel_video_action")
        assertEquals(listOf("unmute"), events("/events", "funnel_video_action").single().query["action_type"])

        // A tap on the PIP container itself, not on either button, is what reports the ad click.
        pip.performClick()
        assertEquals("uclid-banner-video", clicks.single()["uclid"])
        awaitEvent("/aclick")

        // Closing removes the PIP from the decor view and detaches its player at once.
        close.performClick()
        assertFalse(decor.children.any { it is InAppPIPView })
        assertNull(playerView.player)
        // Repeats until runQueuedWork returns false, so the progress events queued before close
        // are counted.
        waitUntil { !runQueuedWork(activity) }
        val progressSentAtClose = events("/events", "funnel_video_progress").size
        // Moves the main looper 5 seconds ahead; an unchanged count afterwards shows that progress
        // reporting stopped when the PIP closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        waitUntil { !runQueuedWork(activity) }
        assertEquals(progressSentAtClose, events("/events", "funnel_video_progress").size)
        assertTrue(errors.codes.isEmpty())
    }

    @Test
    fun showingThePictureInPictureAgainReplacesTheFirst() {
        val ad = banner("banner_video")
        val decor = activity.window.decorView as ViewGroup
        val pipAdView = sdk.pipAdView().showAd(activity, ad, PIPAdSettings(width = 180, height = 320)) as PIPAdView
        waitUntil { decor.children.any { it is InAppPIPView } }
        val first = decor.children.single { it is InAppPIPView }

        // Loading the same ad again on the same PIPAdView adds a new InAppPIPView and removes the
        // first, so exactly one remains.
        pipAdView.loadAd(ad, activity)
        waitUntil { decor.children.any { it is InAppPIPView && it !== first } }
        assertEquals(1, decor.children.count { it is InAppPIPView })
    }

    @Test
    fun eachCarouselVideoMuteButtonShowsItsOwnPlayersState() {
        // The banner map's "ad" entry holds the parsed ad, a VideoAd for the banner_video unit.
        val video = banner("banner_video")["ad"] as VideoAd
        // The empty map only provides a CarouselAdView whose coroutineScope and adTracker can
        // drive a VideoLoader.
        val host = sdk.carouselAdView().showAd(activity, emptyMap(), CarouselAdSettings()) as CarouselAdView
        val loader = VideoLoader(host.coroutineScope, host.adTracker)
        // Two carousel video cards built from the same ad, each with its own ubid; the mute button
        // is child 1 of each card.
        val cards = List(2) { loader.createCarouselVideoView(activity, video, 200, 150, "ubid-v-$it") }
        val muteButtons = cards.map { it.getChildAt(1) as ImageButton }

        muteButtons[0].performClick()
        // Only the tapped card changes to the unmute drawable; the second card still shows mute,
        // so every button follows its own player.
        assertEquals(listOf(R.drawable.unmute, R.drawable.mute), muteButtons.map { shadowOf(it.drawable).createdFromResId })
    }

    @Test
    fun bannerVideoStartsMutedShowsMuteButtonWhenReadyAndReportsMissingMedia() {
        val view = sdk.bannerAdView().showAd(activity, banner("banner_video"), BannerAdSettings(errorCallback = errors)) as BannerAdView
        activity.setContentView(view)
        // A video banner's first child becomes a FrameLayout holding the PlayerView at index 0 and
        // the mute button at index 1.
        waitUntil { view.getChildAt(0) is FrameLayout }
        val container = view.getChildAt(0) as FrameLayout
        val playerView = container.getChildAt(0) as PlayerView
        val mute = container.getChildAt(1) as ImageButton
        waitUntil { playerView.player != null }
        assertEquals(0f, playerView.player!!.volume)
        // The mute button only becomes visible later, once the player is ready.
        waitUntil { mute.visibility == View.VISIBLE }
        // No size is set in these settings; the container's layout params are 180 by 320, not
        // multiplied by the density.
        assertEquals(180 to 320, container.layoutParams.width to container.layoutParams.height)

        // Media that cannot be loaded for the video_gone unit is reported through the callback as
        // ERROR_UNKNOWN.
        val gone = sdk.bannerAdView().showAd(activity, banner("video_gone"), BannerAdSettings(errorCallback = errors))!!
        activity.setContentView(gone)
        waitUntil { errors.codes.isNotEmpty() }
        assertEquals(listOf("ERROR_UNKNOWN"), errors.codes)
    }
}
