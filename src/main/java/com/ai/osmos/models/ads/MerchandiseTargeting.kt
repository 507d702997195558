/*
 * Builds merchandise targeting filters: each factory stores its value under an internal key, and
 * toMap renames the keys that are present to their f.-prefixed parameter names. Absent keys are
 * skipped, and empty lists are dropped.
 */
package com.ai.osmos.models.ads

class MerchandiseTargeting private constructor(private val parameters: Map<String, Any>) : TargetingParams {

    /**
     * Returns a fresh map on each call, so callers can merge or change it without touching this
     * instance's parameters.
     */
    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        parameters["skuId"]?.let { result["f.sku_id"] = it }

        parameters["categoryId"]?.let { result["f.category_id"] = it }

        (parameters["brands"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { result["f.brand"] = it }

        parameters["categoryL1"]?.let { result["f.category_l1"] = it }
        parameters["categoryL2"]?.let { result["f.category_l2"] = it }
        parameters["categoryL3"]?.let { result["f.category_l3"] = it }

        (parameters["udps"] as? List<*>)?.takeIf { it.isNotEmpty() }?.let { result["f.udp"] = it }

        return result
    }

    companion object {
        fun skuId(skuId: String) = MerchandiseTargeting(mapOf("skuId" to skuId))

        fun categoryId(categoryId: String) = MerchandiseTargeting(mapOf("categoryId" to categoryId))

        /**
         * toList copies the caller's list, so later edits to it don't change this instance; an
         * empty list yields no f.brand entry.
         */
        fun brands(brands: List<String>) = MerchandiseTargeting(mapOf("brands" to brands.toList()))

        /**
         * Only non-null levels are stored: categories(l1 = "a") maps to just f.category_l1, and
         * with no arguments toMap returns an empty map.
         */
        fun categories(l1: String? = null, l2: String? = null, l3: String? = null) = MerchandiseTargeting(
            mutableMapOf<String, Any>().apply {
                l1?.let { put("categoryL1", it) }
                l2?.let { put("categoryL2", it) }
                l3?.let { put("categoryL3", it) }
            }.toMap()
        )

        /**
         * As with brands, an empty list produces no f.udp entry.
         */
        fun udps(udps: List<String>) = MerchandiseTargeting(mapOf("udps" to udps.toList()))
    }
}
