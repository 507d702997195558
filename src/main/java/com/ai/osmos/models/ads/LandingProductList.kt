/*
 * Carries one product entry's SKU, currency and image link.
 */
package com.ai.osmos.models.ads

data class LandingProductList (
    val skuId: String,
    val currency: String,
    val imageLink: String
)
