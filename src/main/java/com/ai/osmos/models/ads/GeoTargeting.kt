/*
 * Builds geographic targeting from store IDs, networks, or a city/state/country location. Each
 * factory copies its input into a private map under internal keys. toMap turns these into
 * "f."-prefixed request parameters.
 */
package com.ai.osmos.models.ads

class GeoTargeting private constructor(private val parameters: Map<String, Any?>): TargetingParams {

    companion object {
        fun storeIds(storeIds: List<String>) =
            GeoTargeting(mapOf("storeIds" to storeIds.toList()))

        fun networks(networks: List<String>) =
            GeoTargeting(mapOf("networks" to networks.toList()))

        fun city(city: String) =
            GeoTargeting(mapOf("city" to city))

        fun state(state: String) =
            GeoTargeting(mapOf("state" to state))

        fun country(country: String) =
            GeoTargeting(mapOf("country" to country))

        /**
         * Null arguments are not stored, so location(city = "Pune") carries only the city key and
         * toMap emits just f.city.
         */
        fun location(city: String? = null, state: String? = null, country: String? = null): GeoTargeting {
            val map = mutableMapOf<String, Any?>()
            city?.let { map["city"] = it }
            state?.let { map["state"] = it }
            country?.let { map["country"] = it }
            return GeoTargeting(map.toMap())
        }
    }

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (parameters["storeIds"] as? List<*>)?.let {
            // List criteria are emitted only when non-empty, so storeIds(emptyList()) contributes
            // nothing.
            if (it.isNotEmpty()) result["f.store_id"] = it
        }

        (parameters["networks"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.network"] = it
        }

        // String fields pass through unchanged, even when blank; only keys never set are skipped.
        parameters["city"]?.let { result["f.city"] = it }
        parameters["state"]?.let { result["f.state"] = it }
        parameters["country"]?.let { result["f.country"] = it }

        return result
    }
}
