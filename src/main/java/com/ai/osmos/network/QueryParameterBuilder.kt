/*
 * Assembles the request parameter maps for display, PLA and TPA ad calls. Each builder starts from
 * a fixed set of client keys and then layers optional values on top. Caller-supplied targeting or
 * filter maps are added last, so their keys override the defaults. addQueryParam stores list
 * values under a bracketed key for display ad units and PLA filters, while the TPA builder puts
 * sku_ids and filters in unchanged.
 */
package com.ai.osmos.network

import com.ai.osmos.utils.common.Constants

/**
 * Builder for constructing query parameters for ad requests
 */
object QueryParameterBuilder {

    /**
     * Build parameters for display ads (banner, carousel, multi-ad carousel)
     */
    fun buildDisplayAdParams(
        clientId: String,
        isDisplayAuAds: Boolean,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>? = null,
        targetingParams: Map<String, Any>? = emptyMap(),
        functionName: String? = null
    ): Map<String, Any> {
        // Here pcnt_au stays an Int, whereas the PLA builder stores pcnt as a String.
        val params = mutableMapOf<String, Any>(
            "pt" to pageType,
            "pcnt_au" to productCount,
            "cli_ubid" to cliUbid,
            "client_id" to clientId,
            "os_name" to Constants.OS_NAME,
            "os_version" to Constants.SDK_VERSION
        )

        functionName?.let { params["f_name"] = it }

        // Add ad unit IDs only for display AU ads
        if (!adUnits.isNullOrEmpty() && isDisplayAuAds) {
            // The list goes in under au[]; for example, ["a1","a2"] becomes au[] = [a1, a2]. It is
            // skipped for non-AU ads or an empty list.
            addQueryParam(params,"au", adUnits)
        }

        // Add optional targeting parameters
        targetingParams?.let {
            // These are added after the defaults, so a targeting key such as pt replaces the page
            // type set above.
            params.putAll(it)
        }

        return params
    }

    /**
     * Build parameters for PLA ads
     */
    fun buildPlaAdParams(
        clientId: String,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        pageName: String? = null,
        filters: Map<String, Any>? = emptyMap(),
        functionName: String? = null
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>(
            "cli_ubid" to cliUbid,
            "page_type" to pageType,
            "pcnt" to productCount.toString(),
            "client_id" to clientId,
            "os_name" to Constants.OS_NAME,
            "os_version" to Constants.SDK_VERSION
        )

        functionName?.let {
            // An empty function name is dropped here, whereas the display builder keeps an empty
            // f_name.
            if (it.isNotEmpty()) params["f_name"] = it
        }
        pageName?.let {
            if (it.isNotEmpty()) params["page_name"] = it
        }

        // Add filter parameters
        filters?.forEach { (key, value) ->
            addQueryParam(params, key, value)
        }

        return params
    }

    /**
     * Build parameters for TPA ads
     */
    fun buildTpaAdData(
        clientId: String,
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String? = null,
        filters: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>(
            "cli_ubid" to cliUbid,
            "pcnt" to productCount,
            "page_type" to "TPA",
            "client_id" to clientId,
            "sku_ids" to skuIds
        )

        pageName?.let { params["page_name"] = it }
        filters?.let { params.putAll(it) }

        return params
    }

    /**
     * Merge multiple parameter maps
     */
    fun mergeParams(
        baseParams: Map<String, Any>?,
        newParams: Map<String, Any>
    ): Map<String, Any> {
        // A null base yields a fresh map, and newParams win on duplicate keys.
        val merged = baseParams?.toMutableMap() ?: mutableMapOf()
        merged.putAll(newParams)
        return merged
    }

    /**
     * Add a parameter; list values are stored under "key[]"
     */
    private fun addQueryParam(params: MutableMap<String, Any>, key: String, value: Any) {
        if (value is List<*>) {
            params["$key[]"] = value
        } else {
            params[key] = value
        }
    }
}
