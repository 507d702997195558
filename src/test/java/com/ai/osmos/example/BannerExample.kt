package com.ai.osmos.example

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.stubs.StandInAdServer
import com.ai.osmos.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The README's example: an app (played by Robolectric) fetches a banner from the stand-in ad server,
 * shows it in an activity and lets the SDK send its impression. Run with `mvn -B test -Dtest=BannerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class BannerExample {

    @Test
    fun showBanner() = StandInAdServer().use { server ->
        val sdk = OsmosSDK.clientId("example-client").displayAdsHost(server.host).eventTrackingHost(server.host).build()
        val ad = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("shopper-1", "HOME", "banner_image") }
        println("SDK returned: $ad")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A null ad is passed on as an empty map. The !! fails the test if no view comes back.
        val view = sdk.bannerAdView().showAd(activity, ad ?: emptyMap(), BannerAdSettings())!!
        activity.setContentView(view)
        // Waits up to 15 s for a request to /events, idling the main looper meanwhile.
        waitUntil { server.received.any { it.path == "/events" } }

        // This expects the image to be the view's first child.
        val image = ((view as android.view.ViewGroup).getChildAt(0) as ImageView).drawable as BitmapDrawable
        println("View shows: a ${image.bitmap.width}x${image.bitmap.height} image")
        println("Stand-in received:")
        server.received.forEach { println("  ${it.method} ${it.path} ${it.query}") }
    }
}
