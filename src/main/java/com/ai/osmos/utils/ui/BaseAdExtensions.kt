/*
 * Turns ad model objects into plain string-keyed maps. toMap reads the shared fields, then adds
 * the creative content: image, video and multi ads nest the map from mapAdElement under
 * "elements", while carousel ads get a list of per-card maps under "carousel_cards". toMapList
 * applies toMap to each MultiAd in a list.
 */
package com.ai.osmos.utils.ui

import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd

/**
 * Null fields stay in this map; the null filter in toMap only acts on top-level entries, not on
 * nested element or card maps.
 */
fun mapAdElement(element: AdElement): Map<String, Any?> = mapOf(
    "value" to element.value,
    "height" to element.height,
    "width" to element.width,
    "type" to element.type,
    "destination_url" to element.destinationUrl,
    "landing_product_list" to element.landingProductList,
    "video_progress_sec" to element.videoProgressSec,
    "close_button_sec" to element.closeButtonSec,
)

fun BaseAd.toMap(): Map<String, Any> {
    // client_id, au, rank and uclid are read through a cast to each of the four subtypes; any
    // other BaseAd gives null, so the final filter drops that key.
    val map = mutableMapOf<String, Any?>(
        "client_id" to when (this) {
            is ImageAd -> clientId
            is VideoAd -> clientId
            is CarouselAd -> clientId
            is MultiAd -> clientId
            else -> null
        },
        "au" to when (this) {
            is ImageAd -> au
            is VideoAd -> au
            is CarouselAd -> au
            is MultiAd -> au
            else -> null
        },
        "rank" to when (this) {
            is ImageAd -> rank
            is VideoAd -> rank
            is CarouselAd -> rank
            is MultiAd -> rank
            else -> null
        },
        "uclid" to when (this) {
            is ImageAd -> uclid
            is VideoAd -> uclid
            is CarouselAd -> uclid
            is MultiAd -> uclid
            else -> null
        },
        "crt" to crt,
        "cli_ubid" to cliUbid,
        "adMetadata" to adMetadata,
        "elementsType" to elementsType.name,
    )

    // Each listed subtype sets exactly one of "elements" or "carousel_cards"; any other subtype
    // gets neither key.
    when (this) {
        is ImageAd -> map["elements"] = mapAdElement(elements)
        is VideoAd -> map["elements"] = mapAdElement(elements)
        is MultiAd -> map["elements"] = mapAdElement(elements)
        is CarouselAd -> map["carousel_cards"] = elements.carouselCards.map { card ->
            mapOf(
                "media" to mapOf(
                    "value" to card.media.value,
                    "height" to card.media.height,
                    "width" to card.media.width,
                    "type" to card.media.type,
                ),
                "destination_url" to card.destinationUrl,
            )
        }
        else -> Unit
    }

    // Filter out null values
    return map.filterValues { it != null } as Map<String, Any>
}

/**
 * Each entry comes from toMap, so no top-level value is null despite the nullable value type.
 */
fun List<MultiAd>.toMapList(): List<Map<String, Any?>> = map { it.toMap() }
