/*
 * Sends GET or POST requests through one lazily built OkHttp client on the IO dispatcher, and
 * turns each successful reply into a map holding status, HTTP code and body text.
 * callApiWithException logs the call and asks buildRequest for a Request carrying an Accept
 * header, the caller's headers and, for POST, a JSON body. It then executes the request and wraps
 * a 2xx result with createResponse. A non-2xx reply, and any exception met along the way, leaves
 * as an ExceptionHandler tagged with an OsmosError category.
 */
package com.ai.osmos.network

import com.ai.osmos.utils.common.Constants
import com.ai.osmos.utils.common.HttpMethod
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.logging.DebugLogger
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP client for making REST API requests.
 * Supports both GET and POST methods with JSON serialization.
 *
 * @suppress Internal SDK class - not intended for direct use by SDK consumers.
 */
internal class WebService {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Shared OkHttpClient with configured timeouts.
     * Lazy initialization ensures the client is only created once when first accessed.
     */
    private val okHttpClient: OkHttpClient by lazy {
        // Connect and read timeouts come from Constants in milliseconds, while the write timeout
        // is fixed at 30000 ms (30 s); retryOnConnectionFailure lets OkHttp retry some connection
        // failures without the caller seeing them.
        OkHttpClient.Builder()
            .connectTimeout(Constants.CONNECT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(Constants.READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(30000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    /**
     * Performs an HTTP request with full exception handling.
     */
    internal suspend fun callApiWithException(
        apiUrl: String,
        methodType: HttpMethod,
        requestHeaders: Map<String, Any>? = null,
        requestBody: Map<String, Any>? = null
    ): Map<String, Any> = withContext(Dispatchers.IO) {
        // Catch order matters: SocketTimeoutException and MalformedURLException are IOException
        // subclasses, so they must precede the IOException clause, and the ExceptionHandler clause
        // sits before the catch-all so a BAD_STATUS raised inside passes through unchanged.
        try {
            DebugLogger.log("🌐 HTTP ${methodType.method}: $apiUrl")
            requestBody?.let {
                DebugLogger.log("📦 BODY: ${JSONObject(it)}")
            }

            val request = buildRequest(apiUrl, methodType.method, requestHeaders, requestBody)

            // use closes the response once the body has been read, on both the return and throw
            // paths.
            okHttpClient.newCall(request).execute().use { response ->
                val code = response.code
                // The body stream can be consumed only once, so it is read here into a string; a
                // null body becomes "". It is a var so the error branch can replace it.
                var responseString = response.body?.string() ?: ""
                val emptyResponseCodes = setOf(204, 205, 304)
                // A 500-character body is logged as its first 200 characters followed by "...".
                val responsePreview = if (responseString.length > 200) {
                    responseString.take(200) + "..."
                } else {
                    responseString
                }
                DebugLogger.log("📡 RESPONSE $code: $responsePreview")

                if (response.isSuccessful) {
                    // For example, 200 with a JSON body returns that text as data, while 204, or a
                    // 200 with an empty body, returns data "".
                    if (code !in emptyResponseCodes && responseString.isNotEmpty()) {
                        return@withContext createResponse(
                            status = true,
                            code = code,
                            data = responseString,
                            error = null
                        )
                    } else {
                        return@withContext createResponse(
                            status = true,
                            code = code,
                            data = "",
                            error = null
                        )
                    }
                } else {
                    // An empty error body is replaced with the status line, e.g. "HTTP 503:
                    // Service Unavailable", so the thrown message is never blank.
                    if (responseString.isEmpty()) {
                        responseString = "HTTP $code: ${response.message}"
                    }
                    throw ExceptionHandler(
                        error = OsmosError.BAD_STATUS,
                        errorMessage = responseString
                    )
                }
            }
        } catch (e: MalformedURLException) {
            throw ExceptionHandler(OsmosError.BAD_URL, e.message ?: OsmosError.BAD_URL.message, e)
        } catch (e: SocketTimeoutException) {
            throw ExceptionHandler(OsmosError.TIMEOUT, e.message ?: OsmosError.TIMEOUT.message, e)
        } catch (e: IOException) {
            throw ExceptionHandler(OsmosError.NETWORK_FAILURE, e.message ?: OsmosError.NETWORK_FAILURE.message, e)
        } catch (e: IllegalArgumentException) {
            // Request.Builder.url throws IllegalArgumentException for an unparseable URL, and
            // buildRequest throws it for an unsupported method; both end up here.
            throw ExceptionHandler(OsmosError.BAD_URL, e.message ?: OsmosError.BAD_URL.message, e)
        } catch (e: JSONException) {
            throw ExceptionHandler(OsmosError.INVALID_REQUEST, e.message ?: OsmosError.INVALID_REQUEST.message, e)
        } catch (e: ExceptionHandler) {
            throw e
        } catch (e: Exception) {
            throw ExceptionHandler(OsmosError.UNKNOWN, e.message ?: OsmosError.UNKNOWN.message, e)
        }
    }

    private fun buildRequest(
        apiUrl: String,
        methodType: String,
        requestHeaders: Map<String, Any>?,
        requestBody: Map<String, Any>?
    ): Request {
        val requestBuilder = Request.Builder()
            .url(apiUrl)
            .addHeader("Accept", "application/json")

        requestHeaders?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value.toString())
        }

        // Any method other than GET or POST throws IllegalArgumentException, which the caller maps
        // to BAD_URL.
        when (methodType.uppercase()) {
            HttpMethod.GET.method -> requestBuilder.get()
            HttpMethod.POST.method -> {
                // A null or empty map still sends "{}", so every POST carries a JSON object body.
                val body = if (requestBody.isNullOrEmpty()) {
                    RequestBody.create(JSON_MEDIA_TYPE, "{}")
                } else {
                    RequestBody.create(JSON_MEDIA_TYPE, JSONObject(requestBody).toString())
                }
                requestBuilder.post(body)
            }
            else -> throw IllegalArgumentException("Unsupported HTTP method: $methodType")
        }

        return requestBuilder.build()
    }

    private fun createResponse(
        status: Boolean,
        code: Int,
        data: String?,
        error: String?
    ): Map<String, Any> {
        // The error slot uses JSONObject.NULL instead of null because Map<String, Any> cannot hold
        // null values.
        return mapOf(
            "status" to status,
            "response" to mapOf(
                "code" to code,
                "data" to (data ?: "")
            ),
            "error" to (error ?: JSONObject.NULL)
        )
    }
}
