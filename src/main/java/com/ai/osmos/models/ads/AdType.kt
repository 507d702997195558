/*
 * Lists the ad kinds and parses type strings into them.
 */
package com.ai.osmos.models.ads

enum class AdType {
    IMAGE,
    VIDEO,
    CAROUSEL,
    MULTI_AD,
    UNKNOWN;

    companion object {
        fun fromString(type: String?): AdType {
            // Upper-cases before matching, so "video" gives VIDEO; null or any other string gives
            // UNKNOWN.
            return when (type?.uppercase()) {
                "IMAGE" -> IMAGE
                "VIDEO" -> VIDEO
                "CAROUSEL" -> CAROUSEL
                "MULTI_AD" -> MULTI_AD
                else -> UNKNOWN
            }
        }
    }
}
