/*
 * Drives the SDK's fetch, event and ad-parsing calls against StandInAdServer and checks what the
 * server recorded: method, path, repeated query values and JSON bodies, along with the results
 * returned. The sdk field points display, product and event hosts at the server and turns debug
 * on. Errors arrive in two ways: ExceptionHandler is thrown by setup calls, while fetch and event
 * calls return null and pass a code to the ErrorCallback. tearDown shuts down OsmosSDK before
 * closing the server, so a global instance made in one test does not carry over into the next.
 */
package com.ai.osmos

import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ContextTargeting
import com.ai.osmos.models.ads.CustomLabelTargeting
import com.ai.osmos.models.ads.GeoTargeting
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.PlatformTargeting
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.enums.DisplayAdFormat
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.models.events.VideoActionType
import com.ai.osmos.stubs.StandInAdServer
import com.ai.osmos.tracking.events.Product
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs J1 to J7: set-up, ad fetching, events and render-ready ads, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class FetchAndEventsTest {

    private val server = StandInAdServer()
    /**
     * Codes are kept in the order they arrive, so tests can check errors.first() and
     * errors.last().
     */
    private val errors = mutableListOf<String>()
    private val errorCallback = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
            errors += errorCode
        }
    }
    private val sdk = OsmosSDK.clientId("client-42").displayAdsHost(server.host).productAdsHost(server.host)
        .eventTrackingHost(server.host).debug().build()

    @After
    fun tearDown() {
        OsmosSDK.shutdown()
        server.close()
    }

    /**
     * Returns the ExceptionHandler's code; if the block does not throw, fail raises an
     * AssertionError, which this catch does not handle. The empty string only gives the try a
     * String type.
     */
    private fun errorCode(block: () -> Unit): String =
        try { block(); fail("expected an SDK error"); "" } catch (e: ExceptionHandler) { e.errorCode }

    @Test
    fun setUpGivesGlobalInstanceOnceAndFailsWithoutClientId() {
        // Before any buildGlobalInstance, globalInstance() throws ERROR_NOT_INITIALIZED, and a
        // Builder with no client id throws at build().
        assertEquals("ERROR_NOT_INITIALIZED", errorCode { OsmosSDK.globalInstance() })
        assertEquals("ERROR_MISSING_CLIENT_ID", errorCode { OsmosSDK.Companion.Builder().displayAdsHost(server.host).build() })

        OsmosSDK.clientId("global-1").eventTrackingHost(server.host).buildGlobalInstance()
        val global = OsmosSDK.globalInstance()
        assertTrue(global === OsmosSDK.globalInstance())
        // A second buildGlobalInstance without a shutdown in between throws, whatever client id it
        // uses.
        assertEquals("ERROR_ALREADY_INITIALIZED", errorCode { OsmosSDK.clientId("global-2").buildGlobalInstance() })

        // Events sent through the global instance carry its client id, here global-1.
        runBlocking { global.registerEvent().registerAdClickEvent("ubid-1", "uclid-1") }
        assertEquals("global-1", server.received.single().query["client_id"]?.single())

        // shutdown() clears the global instance, so a new one can be built and is a different
        // object.
        OsmosSDK.shutdown()
        OsmosSDK.clientId("global-2").buildGlobalInstance()
        assertTrue(global !== OsmosSDK.globalInstance())
    }

    @Test
    fun displayAdsAreFetchedByAdUnitAndByPageType() = runBlocking {
        // Query values are lists because a key can repeat: each ad unit becomes one au[] value and
        // each keyword one f.keyword value.
        val result = sdk.adFetcherSDK().fetchDisplayAdsWithAu(
            "ubid-7", "HOME", 2, listOf("banner_image", "carousel"),
            listOf(ContextTargeting.keywords(listOf("shoes", "socks")))
        )!!
        val request = server.received.single()
        assertEquals("GET", request.method)
        assertEquals("/v2/bsda", request.path)
        assertEquals(listOf("banner_image", "carousel"), request.query["au[]"])
        assertEquals(listOf("shoes", "socks"), request.query["f.keyword"])
        assertEquals(
            mapOf("pt" to "HOME", "pcnt_au" to "2", "cli_ubid" to "ubid-7", "client_id" to "client-42", "os_name" to "ANDROID"),
            request.query.filterKeys { it in setOf("pt", "pcnt_au", "cli_ubid", "client_id", "os_name") }.mapValues { it.value.single() }
        )
        assertEquals(true, result["status"])
        // The result map holds status true plus a response map whose data is the raw JSON text;
        // the ads object inside it is keyed by ad unit name.
        val response = result["response"] as Map<*, *>
        assertEquals(200, response["code"])
        val ads = JSONObject(response["data"] as String).getJSONObject("ads")
        assertEquals(setOf("banner_image", "carousel"), ads.keys().asSequence().toSet())

        // Fetching by page type goes to /v2/bsda/pt and sends no au[] parameter.
        val byPage = sdk.adFetcherSDK().fetchDisplayAdsWithPt("ubid-7", "PRODUCT", 1)!!
        val ptRequest = server.received.last()
        assertEquals("/v2/bsda/pt", ptRequest.path)
        assertNull(ptRequest.query["au[]"])
        val ptAds = JSONObject((byPage["response"] as Map<*, *>)["data"] as String).getJSONObject("ads")
        assertEquals(setOf("banner_video"), ptAds.keys().asSequence().toSet())
    }

    @Test
    fun serverErrorGivesNullAndBadStatus() = runBlocking {
        // When the server answers with a failure status, the fetch returns null and reports
        // ERROR_BAD_STATUS.
        server.failNext("/v2/bsda")
        val result = sdk.adFetcherSDK().fetchDisplayAdsWithAu("ubid-7", "HOME", 1, listOf("banner_image"), null, errorCallback)
        assertNull(result)
        assertEquals(listOf("ERROR_BAD_STATUS"), errors)
    }

    @Test
    fun productAdsSendPageTypeAndFiltersAsLists() = runBlocking {
        // All five product-page calls are GET /sda. page_type comes from the method, pcnt is sent
        // as text, and each page's values go under its own key: brands[] from the filter,
        // keywords[], categories[] or skuIds[].
        val fetcher = sdk.adFetcherSDK()
        fetcher.fetchPlaAds("ubid-3", PlaPageType.HOME, 2, "home", ProductAdsFilter.brands(listOf("acme", "zenith")))
        fetcher.fetchPlaSearchPageAds("ubid-3", 5, "boots", "search")
        fetcher.fetchPlaCategoryPageAds("ubid-3", 5, listOf("outdoor", "rain"), "category")
        fetcher.fetchPlaProductPageAds("ubid-3", 5, listOf("sku-100"), "pdp")
        val purchase = fetcher.fetchPlaPurchasePageAds("ubid-3", 5, listOf("sku-300", "sku-100"), "thanks")!!

        val requests = server.received
        assertTrue(requests.all { it.path == "/sda" && it.method == "GET" && it.query["client_id"] == listOf("client-42") })
        assertEquals(listOf("HOME", "SEARCH", "CATEGORY", "PRODUCT", "PURCHASE"), requests.map { it.query["page_type"]?.single() })
        assertEquals(listOf("home", "search", "category", "pdp", "thanks"), requests.map { it.query["page_name"]?.single() })
        assertEquals(listOf("2", "5", "5", "5", "5"), requests.map { it.query["pcnt"]?.single() })
        assertEquals(listOf("acme", "zenith"), requests[0].query["brands[]"])
        assertEquals(listOf("boots"), requests[1].query["keywords[]"])
        assertEquals(listOf("outdoor", "rain"), requests[2].query["categories[]"])
        assertEquals(listOf("sku-100"), requests[3].query["skuIds[]"])
        assertEquals(listOf("sku-300", "sku-100"), requests[4].query["skuIds[]"])
        // The products array is read from the response's data string, the same way as the display
        // ads.
        val products = JSONObject((purchase["response"] as Map<*, *>)["data"] as String).getJSONArray("products")
        assertEquals("sku-300", products.getJSONObject(0).getString("sku_id"))
    }

    @Test
    fun tpaAdsPostTheirParametersInTheBody() = runBlocking {
        // TPA ads are POSTed to /sda/v1 with every parameter, lists as JSON arrays, in the body
        // and an empty query.
        val result = sdk.adFetcherSDK().fetchTpaPageAds("ubid-9", 4, listOf("sku-300", "sku-200"), "tpa-page",
            ProductAdsFilter.brands(listOf("acme")))!!
        val request = server.received.single()
        assertEquals("POST" to "/sda/v1", request.method to request.path)
        assertTrue(request.query.isEmpty())
        val body = JSONObject(request.body)
        assertEquals("ubid-9", body.getString("cli_ubid"))
        assertEquals(4, body.getInt("pcnt"))
        assertEquals("TPA", body.getString("page_type"))
        assertEquals("client-42", body.getString("client_id"))
        assertEquals("tpa-page", body.getString("page_name"))
        assertEquals("[\"sku-300\",\"sku-200\"]", body.getJSONArray("sku_ids").toString())
        assertEquals("[\"acme\"]", body.getJSONArray("brands").toString())
        val products = JSONObject((result["response"] as Map<*, *>)["data"] as String).getJSONArray("products")
        assertEquals(listOf("sku-200", "sku-300"), (0 until products.length()).map { products.getJSONObject(it).getString("sku_id") })
    }

    @Test
    fun shopperEventsPostProductFields() = runBlocking {
        // Each shopper event is a POST to /events with its fields in the query; a viewed product
        // with no quantity is sent with quantity 1.
        val events = sdk.registerEvent()
        events.registerViewProductEvent("ubid-5", "sku-100", 89.5f, "merchant-1")
        // Nulls for price and seller still produce an add-to-cart event.
        events.registerAdd2CartEvent("ubid-5", "sku-200", null, null)
        // For a purchase, each product field is joined with "|" in product order: sku-300 then
        // sku-100 gives sku_id "sku-300|sku-100", and prices print as floats, 15.0 and 89.5.
        val result = events.registerPurchaseEvent("ubid-5", 225, "order-77",
            listOf(Product("sku-300", 15.0f, 3), Product("sku-100", 89.5f, 2, "merchant-1")))

        val (view, cart, purchase) = server.received.map { it.query.mapValues { (_, v) -> v.single() } }
        assertTrue(server.received.all { it.method == "POST" && it.path == "/events" })
        assertEquals("viewproduct", view["event_name"])
        assertEquals(listOf("client-42", "ubid-5", "sku-100", "89.5", "merchant-1", "1"),
            listOf(view["client_id"], view["cli_ubid"], view["sku_id"], view["product_prices"], view["seller_id"], view["product_quantities"]))
        assertTrue(view["event_time"]!!.toLong() > 0)
        assertEquals("funnel_add2cart", cart["event_name"])
        assertEquals("sku-200", cart["sku_id"])
        assertEquals("funnel_salecomplete", purchase["event_name"])
        // A product without a merchant id keeps its place in seller_id.
        assertEquals(listOf("sku-300|sku-100", "15.0|89.5", "3|2", "|merchant-1", "225", "order-77"),
            listOf(purchase["sku_id"], purchase["product_prices"], purchase["product_quantities"], purchase["seller_id"],
                purchase["sales"], purchase["item_identifier"]))
        assertEquals(true, result!!["status"])
    }

    @Test
    fun adEventsPostClickWithoutEventNameAndOthersToEvents() = runBlocking {
        // The ad click goes to /aclick with no event_name; impression, progress and action events
        // go to /events with funnel_ names, and float seconds are sent as text such as 4.0.
        val events = sdk.registerEvent()
        events.registerAdClickEvent("ubid-6", "uclid-a")
        events.registerAdImpressionEvent("ubid-6", "uclid-b", 3)
        events.registerVideoProgressEvent("ubid-6", "uclid-c", 4f, 10f)
        events.registerVideoActionEvent("ubid-6", "uclid-d", 2f, VideoActionType.UNMUTE)

        val (click, impression, progress, action) = server.received.toList()
        assertEquals("/aclick", click.path)
        assertNull(click.query["event_name"])
        assertEquals(listOf("uclid-a"), click.query["uclid"])
        assertEquals(listOf("/events", "/events", "/events"), listOf(impression.path, progress.path, action.path))
        assertEquals(listOf("funnel_impression", "uclid-b", "3"),
            listOf(impression.query["event_name"], impression.query["uclid"], impression.query["position"]).map { it?.single() })
        assertEquals(listOf("funnel_video_progress", "4.0", "10.0"),
            listOf(progress.query["event_name"], progress.query["video_view_sec"], progress.query["video_duration_sec"]).map { it?.single() })
        assertEquals(listOf("funnel_video_action", "unmute", "2.0"),
            listOf(action.query["event_name"], action.query["action_type"], action.query["video_view_sec"]).map { it?.single() })
    }

    @Test
    fun rendererParsesEachAdFormatFromTheReply() = runBlocking {
        // Each renderer call returns a map whose "ad" entry has the type for its format: ImageAd,
        // VideoAd, CarouselAd or a list of MultiAd.
        val renderer = sdk.adRenderer()
        val banner = renderer.fetchBannerAdsWithAu("ubid-8", "HOME", "banner_image")!!["ad"] as ImageAd
        assertEquals(listOf("uclid-banner-image", "ubid-8", "https://${server.host}/media/banner-320x50.png"),
            listOf(banner.uclid, banner.cliUbid, banner.elements.value))
        assertEquals(320 to 50, banner.elements.width to banner.elements.height)
        // A banner fetch asks for one ad per unit, while the multi-ad fetch below sends its count
        // of 3 as pcnt_au.
        assertEquals(listOf("1"), server.received.single().query["pcnt_au"])

        val video = renderer.fetchBannerAdsWithAu("ubid-8", "HOME", "banner_video")!!["ad"] as VideoAd
        assertEquals(1, video.elements.videoProgressSec)

        val carousel = renderer.fetchCarouselAdWithAu("ubid-8", "HOME", "carousel")!!["ad"] as CarouselAd
        assertEquals(listOf("IMAGE", "VIDEO", "IMAGE"), carousel.elements.carouselCards.map { it.media.type })
        assertEquals("https://shop.example/card/2", carousel.elements.carouselCards[1].destinationUrl)
        assertEquals("ubid-8", carousel.cliUbid)

        @Suppress("UNCHECKED_CAST")
        val multi = renderer.fetchMultiAdCarouselWithAu("ubid-8", "HOME", "multi_ad", 3)!!["ad"] as List<MultiAd>
        assertEquals(listOf("uclid-multi-1", "uclid-multi-2", "uclid-multi-3"), multi.map { it.uclid })
        assertTrue(multi.all { it.cliUbid == "ubid-8" })
        assertEquals(listOf("3"), server.received.last().query["pcnt_au"])

        // parseDisplayAdResponse works on raw JSON with no request: the lowercase "video" element
        // yields a VideoAd, and cliUbid is the argument passed, not anything from the JSON.
        val parsed = renderer.parseDisplayAdResponse(
            """{"ads":{"slot":[{"uclid":"u-9","crt":"osmos_sdk/video/v1/x","elements":{"type":"video","value":"v.mp4","width":4,"height":3}}]}}""",
            "ubid-given", DisplayAdFormat.Banner
        )["ad"] as VideoAd
        assertEquals(listOf("u-9", "ubid-given", "v.mp4"), listOf(parsed.uclid, parsed.cliUbid, parsed.elements.value))
        // Text that is only blank parses to an empty map.
        assertTrue(renderer.parseDisplayAdResponse("  ", "ubid", DisplayAdFormat.Banner).isEmpty())
    }

    @Test
    fun rendererGivesEmptyMapForUnknownUnitAndNullOnServerError() = runBlocking {
        // An unknown ad unit gives an empty map, not null; null is only returned after a server
        // error, together with the callback.
        assertTrue(sdk.adRenderer().fetchBannerAdsWithAu("ubid-8", "HOME", "no_such_unit")!!.isEmpty())
        server.failNext("/v2/bsda")
        assertNull(sdk.adRenderer().fetchCarouselAdWithAu("ubid-8", "HOME", "carousel", null, errorCallback))
        assertEquals("ERROR_BAD_STATUS", errors.first())
    }

    @Test
    fun targetingTypesMapToFilterKeysAndLaterValuesWin() = runBlocking {
        // Targeting becomes f. keys: city and country from the location, f.custom_label_1 from
        // label 1. With two device entries only the later, tablet, is kept; an empty keyword list
        // and an unset state send no key.
        sdk.adFetcherSDK().fetchDisplayAdsWithAu("ubid-t", "HOME", 1, listOf("banner_image"), listOf(
            GeoTargeting.location(city = "Pune", country = "IN"), CustomLabelTargeting.label(1, listOf("sale")),
            PlatformTargeting.device("phone"), PlatformTargeting.device("tablet"), ContextTargeting.keywords(emptyList())
        ))
        val query = server.received.single().query
        assertEquals(listOf("Pune", "IN", "sale", "tablet"), listOf("f.city", "f.country", "f.custom_label_1", "f.device").map { query[it]?.single() })
        assertNull(query["f.state"])
        assertNull(query["f.keyword"])
        // A custom label index of 5 is rejected with IllegalArgumentException.
        try { CustomLabelTargeting.label(5, listOf("x")); fail("label 5 accepted") } catch (e: IllegalArgumentException) {}
    }

    @Test
    fun explicitFiltersReplaceThePageDefaultFilter() = runBlocking {
        // A filter given explicitly replaces the search page's keyword default, so "boots" is not
        // sent as keywords[].
        sdk.adFetcherSDK().fetchPlaSearchPageAds("ubid-3", 2, "boots", "search", ProductAdsFilter.brands(listOf("acme")))
        val query = server.received.single().query
        assertNull(query["keywords[]"])
        assertEquals(listOf("acme"), query["brands[]"])
    }

    @Test
    fun unreachableHostGivesNetworkFailureAndMalformedHostBadUrl() = runBlocking {
        // Port 1 on localhost cannot be reached, which gives ERROR_NETWORK_FAILURE; "bad host"
        // contains a space and cannot form a URL, which gives ERROR_BAD_URL.
        val offline = OsmosSDK.clientId("client-42").displayAdsHost("localhost:1").eventTrackingHost("bad host").build()
        assertNull(offline.adFetcherSDK().fetchDisplayAdsWithAu("ubid", "HOME", 1, listOf("banner_image"), null, errorCallback))
        assertNull(offline.registerEvent().registerAdClickEvent("ubid", "uclid", null, errorCallback))
        assertEquals("ERROR_NETWORK_FAILURE", errors.first())
        assertEquals("ERROR_BAD_URL", errors.last())
    }

    @Test
    fun parserSkipsAdsWithoutElementsOrKnownTypeAndMergesMultiAdSlots() {
        val renderer = sdk.adRenderer()
        // Slot a holds one ad with no elements, one HTML ad and one carousel ad; slot b holds two
        // ads. The card that has only a destination_url has no media.
        val reply = """{"ads":{
            "a":[{"uclid":"no-elements"},{"uclid":"odd","elements":{"type":"HTML","value":"x"}},
                 {"uclid":"cards","elements":{"type":"IMAGE","carousel_cards":[{"media":{"type":"IMAGE","value":"c.png"}},{"destination_url":"d"}]}}],
            "b":[{"uclid":"b-1","elements":{"type":"IMAGE","value":"1.png"}},{"uclid":"b-2","elements":{"type":"VIDEO","value":"2.mp4"}}]}}"""
        // For the multi-ad format, slots are merged in order and only the ad with no elements is
        // dropped: odd, cards, b-1, b-2.
        @Suppress("UNCHECKED_CAST")
        val multi = renderer.parseDisplayAdResponse(reply, "ubid", DisplayAdFormat.MultiAdCarousel)["ad"] as List<Any>
        // In a slot of several ads every ad with elements is a MultiAd, whatever its type.
        assertEquals(listOf("odd", "cards", "b-1", "b-2"), multi.map { (it as MultiAd).uclid })
        val single = """{"ads":{"a":[{"uclid":"cards","elements":{"type":"IMAGE","carousel_cards":[{"media":{"type":"IMAGE","value":"c.png"}},{"destination_url":"d"}]}}]}}"""
        // For the carousel format, the card without media is left out, so only c.png remains.
        val carousel = renderer.parseDisplayAdResponse(single, "ubid", DisplayAdFormat.Carousel)["ad"] as CarouselAd
        assertEquals(listOf("c.png"), carousel.elements.carouselCards.map { it.media.value })
        // For the banner format, an HTML element is no known type, so a slot holding only that ad
        // gives an empty map.
        assertTrue(renderer.parseDisplayAdResponse("""{"ads":{"a":[{"uclid":"odd","elements":{"type":"HTML"}}]}}""", "u", DisplayAdFormat.Banner).isEmpty())
    }
}
