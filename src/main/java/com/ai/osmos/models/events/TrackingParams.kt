/*
 * Collects tracking fields through a Builder and wraps the resulting map in TrackingParams, which
 * hands it out through toMap. Each Builder setter writes one fixed key and returns the builder, so
 * calls can be chained. Setters that take a nullable value skip null and leave the key absent.
 * build copies the builder's map, so later builder calls don't change an instance that is already
 * built. merge returns a new instance rather than changing this one.
 */
package com.ai.osmos.models.events

/**
 * Tracking parameters used in ad events
 */
class TrackingParams private constructor(private val params: Map<String, Any>) {

    /**
     * Convert to a Map for SDK consumption
     */
    fun toMap(): Map<String, Any> = params

    /**
     * Merge with another tracking params
     */
    fun merge(other: Map<String, Any>): TrackingParams {
        // The map is copied first so this instance stays as it was. On a key clash other wins:
        // sku_id "A" merged with sku_id "B" gives "B".
        val merged = params.toMutableMap()
        merged.putAll(other)
        return TrackingParams(merged)
    }

    /**
     * Builder class for constructing TrackingParams
     */
    class Builder {
        private val params = mutableMapOf<String, Any>()

        fun skuId(value: String) = apply {
            params["sku_id"] = value
        }

        fun productPrices(value: String?) = apply {
            // A null price leaves product_prices absent, since the map only holds non-null values.
            value?.let { params["product_prices"] = it }
        }

        fun productQuantities(value: String) = apply {
            params["product_quantities"] = value
        }

        fun sellerId(value: String?) = apply {
            value?.let { params["seller_id"] = it }
        }

        fun storeId(value: String) = apply {
            params["store_id"] = value
        }

        fun uclid(value: String) = apply {
            params["uclid"] = value
        }

        fun position(value: Int?) = apply {
            value?.let { params["position"] = it }
        }

        fun videoViewSec(value: Float) = apply {
            params["video_view_sec"] = value
        }

        fun videoDurationSec(value: Float) = apply {
            params["video_duration_sec"] = value
        }

        fun actionType(value: VideoActionType) = apply {
            params["action_type"] = value.actionType
        }

        fun source(value: String) = apply {
            params["source"] = value
        }

        fun add(key: String, value: Any) = apply {
            params[key] = value
        }

        fun merge(dictionary: Map<String, Any>) = apply {
            dictionary.forEach { (key, value) ->
                params[key] = value
            }
        }

        /**
         * Returns a copy, so a caller can't change the builder's state through it.
         */
        fun toMap(): Map<String, Any> = params.toMap()

        fun build(): TrackingParams = TrackingParams(params.toMap())
    }

    companion object {
        /**
         * Create a new builder instance
         */
        @JvmStatic
        fun builder() = Builder()

        /**
         * Create an empty TrackingParams
         */
        @JvmStatic
        fun empty() = TrackingParams(emptyMap())
    }
}
