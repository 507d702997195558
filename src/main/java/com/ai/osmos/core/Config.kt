/*
 * Immutable settings that OsmosSDK.Builder fills in and passes to each SDK service.
 */
package com.ai.osmos.core

data class Config (
    val clientId: String,
    val debug: Boolean,
    val displayAdsHost: String,
    val productAdsHost: String,
    val eventTrackingHost: String,
)
