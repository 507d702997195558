/*
 * Checks how tracking events from a shown banner reach the server. They go through WorkManager and
 * are retried with the same client id; a post that keeps failing is given up after three attempts;
 * a cancelled worker leaves the retry to WorkManager; and with no WorkManager the events are sent
 * directly. The activity is built in a field initializer, so each test sets its own WorkManager
 * state before showBanner starts any tracking.
 */
package com.ai.osmos

import android.app.Activity
import androidx.work.Data
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.ads.views.managers.BannerAdSettings
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.stubs.StandInAdServer
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Job J13: events from the views go through WorkManager, are retried with their client id, or go straight out. */
@RunWith(RobolectricTestRunner::class)
class EventDeliveryTest {

    private val server = StandInAdServer()
    private val errors = RecordingErrorCallback()
    /**
     * Display ads and event tracking share the server, so impressions and clicks appear in
     * server.received next to the fetch.
     */
    private val sdk = OsmosSDK.clientId("client-events").displayAdsHost(server.host).eventTrackingHost(server.host).build()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() = server.close()

    /**
     * Fetches banner_image under ubid-e, shows it with errors as the callback, and attaches it so
     * its impression tracking starts.
     */
    private fun showBanner(): BannerAdView {
        val ad = runBlocking { sdk.adRenderer().fetchBannerAdsWithAu("ubid-e", "HOME", "banner_image")!! }
        val view = sdk.bannerAdView().showAd(activity, ad, BannerAdSettings(errorCallback = errors)) as BannerAdView
        activity.setContentView(view)
        return view
    }

    /**
     * Only impression events count; the fetch and the click requests go to other paths.
     */
    private fun impressions() = server.received("/events").filter { it.query["event_name"] == listOf("funnel_impression") }

    @Test
    fun workManagerDeliversEventsAndRetriesAFailedPostWithTheSameClient() {
        WorkManagerTestInitHelper.initializeTestWorkManager(activity.application)
        // The next /events post fails, so the first impression attempt fails and its retry
        // succeeds: two recorded requests with the same client id and uclid.
        server.failNext("/events")
        val view = showBanner()

        waitUntil { runQueuedWork(activity); impressions().size == 2 }
        assertEquals(listOf("client-events", "client-events"), impressions().map { it.query["client_id"]?.single() })
        assertEquals(listOf("uclid-banner-image", "uclid-banner-image"), impressions().map { it.query["uclid"]?.single() })

        view.getChildAt(0).performClick()
        waitUntil { runQueuedWork(activity); server.received("/aclick").isNotEmpty() }
        assertEquals(listOf("client-events"), server.received("/aclick").single().query["client_id"])
        assertEquals(emptyList<String>(), errors.codes)
    }

    @Test
    fun aPostThatKeepsFailingIsGivenUpAfterThreeAttempts() {
        WorkManagerTestInitHelper.initializeTestWorkManager(activity.application)
        // Ten failures outnumber the attempts allowed, so every attempt fails and the test counts
        // how many were made.
        server.failNext("/events", 10)
        showBanner()

        waitUntil { runQueuedWork(activity); impressions().size == 3 }
        // Five more rounds of running work, each with a 100 ms pause, give any further retry the
        // chance to appear before the count is checked.
        repeat(5) { runQueuedWork(activity); waitUntil { true }; Thread.sleep(100) }
        assertEquals(3, impressions().size)
    }

    @Test
    fun aWorkerStoppedMidRequestLeavesTheRetryToWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(activity.application)
        // The worker's input is built like queued work: the ImpressionData fields plus clientId
        // and eventTrackingHost keys.
        val input = Data.Builder().putAll(ImpressionData("uclid-stopped", "ubid-e").toWorkData())
            .putString("clientId", "client-events").putString("eventTrackingHost", "https://${server.host}").build()
        val worker = TestListenableWorkerBuilder<ImpressionTrackingWorker>(activity, input).build()

        // WorkManager stops a worker by cancelling its coroutine; here that happens once its request has begun.
        runBlocking { launch(start = CoroutineStart.UNDISPATCHED) { worker.doWork() }.cancelAndJoin() }
        // No work tagged impression_tracking means the stopped worker did not enqueue a retry of
        // its own.
        assertEquals(emptyList<Any>(), WorkManager.getInstance(activity).getWorkInfosByTag("impression_tracking").get())
    }

    @Test
    fun withoutWorkManagerTheFallbackTrackerSendsEventsDirectly() {
        // Clearing the delegate leaves no WorkManager instance, so the tracker cannot enqueue and
        // sends the events itself.
        WorkManagerImpl.setDelegate(null)
        showBanner()

        waitUntil { impressions().isNotEmpty() }
        assertEquals(listOf("client-events"), impressions().single().query["client_id"])
        // The tracker reports that it could not queue the event before it falls back.
        assertEquals(listOf("ERROR_UNKNOWN"), errors.codes)
    }
}
