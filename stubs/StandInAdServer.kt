/*
 * Stand-in for the ad and event servers that the SDK calls (display ads, product ads and event tracking),
 * which cannot be had here. It is not the real service: one HTTPS server on loopback answers the
 * SDK's requests from the inventory in stubs/inventory.json, serves that inventory's media (solid
 * PNG images, and a short raw-PCM WAV under a .mp4 name for video, which ExoPlayer plays under
 * Robolectric without a decoder), and records every request it receives.
 */
package com.ai.osmos.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.awt.Color
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class StandInAdServer : AutoCloseable {

    /** One request as the stand-in received it. */
    data class Received(val method: String, val path: String, val query: Map<String, List<String>>, val body: String)

    private val server = MockWebServer()
    private val inventoryText = javaClass.getResource("/inventory.json")!!.readText()
    private val inventory = JSONObject(inventoryText)
    private val failures = ConcurrentHashMap<String, Int>()
    val received = CopyOnWriteArrayList<Received>()

    /** The host to give the SDK's builder, e.g. "localhost:43121". */
    val host: String get() = "localhost:${server.port}"

    init {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start()
    }

    /** The next [times] requests to [path] are answered with HTTP 500. */
    fun failNext(path: String, times: Int = 1) {
        failures[path] = times
    }

    fun received(path: String): List<Received> = received.filter { it.path == path }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val query = url.queryParameterNames.associateWith { url.queryParameterValues(it).filterNotNull() }
        val path = url.encodedPath
        val body = request.body.readUtf8()
        if (!path.startsWith("/media/")) received += Received(request.method!!, path, query, body)
        if ((failures[path] ?: 0) > 0) {
            failures.merge(path, -1, Int::plus)
            return MockResponse().setResponseCode(500).setBody("stand-in failure")
        }
        return when (path) {
            "/v2/bsda" -> json(ads(query["au[]"].orEmpty()))
            "/v2/bsda/pt" -> json(ads(inventory.getJSONObject("page_types").optJSONArray(query["pt"]?.first()).strings()))
            "/sda" -> json(JSONObject().put("products", products(query["pcnt"]?.first()?.toInt()) {
                it.getJSONArray("page_types").strings().contains(query["page_type"]?.first())
            }))
            "/sda/v1" -> {
                val request = JSONObject(body)
                val skuIds = request.getJSONArray("sku_ids").strings()
                json(JSONObject().put("products", products(request.optInt("pcnt")) { it.getString("sku_id") in skuIds }))
            }
            "/events", "/aclick" -> json(JSONObject().put("status", "recorded"))
            else -> when {
                // Only media that the inventory names are served.
                !path.startsWith("/media/") || !inventoryText.contains("{host}$path") -> MockResponse().setResponseCode(404)
                path.endsWith(".png") -> media(png(path), "image/png")
                path.endsWith(".mp4") -> media(wav(), "audio/wav")
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /** {"ads": {unit: [ad, ...]}} for each requested unit the inventory holds. */
    private fun ads(adUnits: List<String>): JSONObject {
        val units = inventory.getJSONObject("units")
        val ads = JSONObject()
        adUnits.filter { units.has(it) }.forEach { ads.put(it, JSONArray(withHost(units.getJSONArray(it).toString()))) }
        return JSONObject().put("ads", ads)
    }

    private fun products(count: Int?, keep: (JSONObject) -> Boolean): JSONArray {
        val all = inventory.getJSONArray("products")
        val picked = (0 until all.length()).map { all.getJSONObject(it) }.filter(keep)
        return JSONArray(picked.take(count ?: picked.size))
    }

    private fun withHost(text: String) = text.replace("{host}", "https://$host")

    private fun json(body: JSONObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun media(bytes: ByteArray, type: String) =
        MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes))

    /** A solid PNG whose name ends in WIDTHxHEIGHT, e.g. /media/banner-320x50.png. */
    private fun png(path: String): ByteArray {
        val (width, height) = Regex("(\\d+)x(\\d+)\\.png$").find(path)!!.destructured
        val image = BufferedImage(width.toInt(), height.toInt(), BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(0x1E88E5); fillRect(0, 0, image.width, image.height) }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /** Two seconds of 8 kHz 16-bit mono silence as a WAV file. */
    private fun wav(): ByteArray {
        val samples = 8000 * 2
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples * 2); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000)
            putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples * 2)
        }.array()
    }

    private fun JSONArray?.strings(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }

    companion object {
        /**
         * One certificate for "localhost" per JVM, kept in a system property so that every
         * Robolectric sandbox serves the one the JVM's trust store (set on first use) holds.
         */
        private val certificate: HeldCertificate by lazy {
            System.getProperty("osmos.standin.pem")?.let { return@lazy HeldCertificate.decode(it) }
            val held = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
            val store = KeyStore.getInstance("PKCS12").apply { load(null, null) }
            store.setCertificateEntry("stand-in", held.certificate)
            val file = File.createTempFile("stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, "stand-in".toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("osmos.standin.pem", held.certificatePem() + held.privateKeyPkcs8Pem())
            held
        }
    }
}
