/*
 * Builds read-only key-value filter maps for product ad requests, and the private constructor
 * means instances come only from the companion factories. The create and customLabels factories
 * add a key only for each non-null argument, so any omitted argument leaves no key at all. The
 * remaining factories each produce a map with one fixed key, or two keys for priceRange. List
 * arguments are copied with toList, so later changes to a caller's list do not reach the stored
 * filter.
 */
package com.ai.osmos.models.ads

class ProductAdsFilter private constructor(
    private val parameters: Map<String, Any>
) {
    /**
     * Hands back the stored map itself, which every factory has already built as a read-only copy.
     */
    fun toMap(): Map<String, Any> = parameters

    companion object {
        /**
         * Maps label1 through label8 to the keys customLabels1 through customLabels8, and
         * rtlLabel0 to rtlCustomLabels0. For example, customLabels(label2 = listOf("a")) yields
         * {"customLabels2": ["a"]}. Calling it with no arguments yields an empty map.
         */
        fun customLabels(
            label1: List<String>? = null,
            label2: List<String>? = null,
            label3: List<String>? = null,
            label4: List<String>? = null,
            label5: List<String>? = null,
            label6: List<String>? = null,
            label7: List<String>? = null,
            label8: List<String>? = null,
            rtlLabel0: List<String>? = null
        ): ProductAdsFilter {
            val params = mutableMapOf<String, Any>()
            label1?.let { params["customLabels1"] = it.toList() }
            label2?.let { params["customLabels2"] = it.toList() }
            label3?.let { params["customLabels3"] = it.toList() }
            label4?.let { params["customLabels4"] = it.toList() }
            label5?.let { params["customLabels5"] = it.toList() }
            label6?.let { params["customLabels6"] = it.toList() }
            label7?.let { params["customLabels7"] = it.toList() }
            label8?.let { params["customLabels8"] = it.toList() }
            rtlLabel0?.let { params["rtlCustomLabels0"] = it.toList() }
            // Copying the mutable builder map keeps the filter from sharing state with the local
            // params map.
            return ProductAdsFilter(params.toMap())
        }

        /**
         * A non-null but empty list still adds its key with an empty list value. Prices and device
         * are stored as the strings given, without parsing.
         */
        fun create(
            categoryId: String? = null,
            categories: List<String>? = null,
            skuIds: List<String>? = null,
            brands: List<String>? = null,
            minPrice: String? = null,
            maxPrice: String? = null,
            colors: List<String>? = null,
            sizes: List<String>? = null,
            keywords: List<String>? = null,
            storeIds: List<String>? = null,
            device: String? = null
        ): ProductAdsFilter {
            val params = mutableMapOf<String, Any>()
            categoryId?.let { params["categoryId"] = it }
            categories?.let { params["categories"] = it.toList() }
            skuIds?.let { params["skuIds"] = it.toList() }
            brands?.let { params["brands"] = it.toList() }
            minPrice?.let { params["minPrice"] = it }
            maxPrice?.let { params["maxPrice"] = it }
            colors?.let { params["colors"] = it.toList() }
            sizes?.let { params["sizes"] = it.toList() }
            keywords?.let { params["keywords"] = it.toList() }
            storeIds?.let { params["storeIds"] = it.toList() }
            device?.let { params["device"] = it }
            return ProductAdsFilter(params.toMap())
        }
        
        /**
         * mcategoryIds, brandIds, networks and udps are set only through these single-key
         * factories, because create has no parameters for them.
         */
        fun categoryId(categoryId: String): ProductAdsFilter = ProductAdsFilter(mapOf("categoryId" to categoryId))
        fun categories(categories: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("categories" to categories.toList()))
        fun mcategoryIds(mcategoryIds: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("mcategoryIds" to mcategoryIds.toList()))
        fun skuIds(skuIds: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("skuIds" to skuIds.toList()))
        /**
         * Sets both price keys together in one map, whereas minPrice and maxPrice below each set
         * only one of them.
         */
        fun priceRange(minPrice: String, maxPrice: String): ProductAdsFilter = ProductAdsFilter(mapOf("minPrice" to minPrice, "maxPrice" to maxPrice))
        fun minPrice(minPrice: String): ProductAdsFilter = ProductAdsFilter(mapOf("minPrice" to minPrice))
        fun maxPrice(maxPrice: String): ProductAdsFilter = ProductAdsFilter(mapOf("maxPrice" to maxPrice))
        fun colors(colors: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("colors" to colors.toList()))
        fun sizes(sizes: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("sizes" to sizes.toList()))
        fun keywords(keywords: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("keywords" to keywords.toList()))
        /**
         * Wraps the single string in a one-element list under the same "keywords" key, so
         * keyword("x") gives the same shape as keywords(listOf("x")).
         */
        fun keyword(keyword: String): ProductAdsFilter = ProductAdsFilter(mapOf("keywords" to listOf(keyword)))
        fun brands(brands: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("brands" to brands.toList()))
        fun brandIds(brandIds: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("brandIds" to brandIds.toList()))
        fun storeIds(storeIds: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("storeIds" to storeIds.toList()))
        fun networks(networks: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("networks" to networks.toList()))
        fun udps(udps: List<String>): ProductAdsFilter = ProductAdsFilter(mapOf("udps" to udps.toList()))
        fun device(device: String): ProductAdsFilter = ProductAdsFilter(mapOf("device" to device))
    }
}
