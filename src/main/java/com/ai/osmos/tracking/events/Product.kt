package com.ai.osmos.tracking.events

/**
 * Product data class.
 */
data class Product(
    val skuId: String,
    val price: Float,
    val quantity: Int,
    val merchantId: String? = null
)
