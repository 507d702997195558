/*
 * Holds one media asset's value, height, width and type; only code in this module can construct
 * it.
 */
package com.ai.osmos.models.ads

data class MediaElement
internal constructor(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String
)
