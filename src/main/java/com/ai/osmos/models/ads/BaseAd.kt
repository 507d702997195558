/*
 * Declares what every ad kind exposes: kind, crt, cliUbid and metadata.
 */
package com.ai.osmos.models.ads

abstract class BaseAd {
    abstract val elementsType: AdType
    abstract val crt: String
    abstract val cliUbid: String?
    abstract val adMetadata: Map<String, Any?>?
}
