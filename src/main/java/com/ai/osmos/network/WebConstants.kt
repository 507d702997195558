package com.ai.osmos.network

import android.net.Uri

/**
 * Builds request URLs with encoded query strings
 */
object WebConstants {
    fun buildUrl(baseUrl: String, params: Map<String, Any?>): String {
        // A list repeats its key, e.g. "au[]" to [x,y] gives "au[]=x&au[]=y"; keys themselves are
        // not encoded.
        val query = params.entries.joinToString("&") { (key, value) ->
            if (value is List<*>) {
                // Each list element becomes its own key=value pair
                value.joinToString("&") { "$key=${Uri.encode(it.toString())}" }
            } else {
                "$key=${Uri.encode(value.toString())}"
            }
        }
        // An empty map still appends "?", giving "base?".
        return "$baseUrl?$query"
    }
}
