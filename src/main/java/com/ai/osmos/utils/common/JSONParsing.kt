/*
 * Turns an ad-server JSON response into a map from slot key to parsed ad objects. parseAdData
 * walks the "ads" object, picks a type for each ad item from its "elements" block, and hands the
 * item to one of four private parsers. Each parser builds the matching ad model from the shared
 * top-level fields, its own element fields and the caller's cliUbid. safeString and safeInt give
 * defaults for missing keys. Nothing is kept between calls, and any exception ends parsing,
 * returning the slots already stored.
 */
package com.ai.osmos.utils.common

import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.AdType
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.CarouselAdElementsWrapper
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.MediaElement
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.models.ads.VideoAd
import org.json.JSONArray
import org.json.JSONObject

class JSONParsing {

    companion object {

        /**
         * Returns the default when the key is absent, and otherwise whatever optString gives with
         * the same fallback.
         */
        private fun safeString(obj: JSONObject, key: String, default: String = ""): String =
            if (obj.has(key)) obj.optString(key, default) else default

        /**
         * Returns the default (0 unless given) when the key is absent or its value cannot be read
         * as an int.
         */
        private fun safeInt(obj: JSONObject, key: String, default: Int = 0): Int =
            if (obj.has(key)) obj.optInt(key, default) else default

        /**
         * Returns null when "elements" is missing or not an object. getInt on close_button_sec
         * throws if that value is not numeric, and the exception reaches the catch in parseAdData,
         * which ends parsing of the whole response.
         */
        private fun parseImageAd(adObject: JSONObject,cliUbid:String): ImageAd? {
            val elementsObject = adObject.optJSONObject("elements") ?: return null
            // destinationUrl stays null when destination_url is absent. closeButtonSec stays null
            // when close_button_sec is absent. landingProductList starts as a new empty list.
            val adElement = AdElement(
                value = safeString(elementsObject, "value"),
                height = safeInt(elementsObject, "height"),
                width = safeInt(elementsObject, "width"),
                type = safeString(elementsObject, "type"),
                destinationUrl = elementsObject.optString("destination_url", null),
                landingProductList = mutableListOf(),
                closeButtonSec = if (elementsObject.has("close_button_sec"))
                    elementsObject.getInt("close_button_sec") else null
            )
            // The top-level opt calls never throw, so missing fields become 0 or an empty string.
            return ImageAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = adElement,
                cliUbid = cliUbid
            )
        }

        /**
         * Built like parseImageAd, but with the optional video_progress_sec read the same way as
         * close_button_sec, and with no landingProductList argument.
         */
        private fun parseVideoAd(adObject: JSONObject,cliUbid:String): VideoAd? {
            val elementsObject = adObject.optJSONObject("elements") ?: return null
            val adElement = AdElement(
                value = safeString(elementsObject, "value"),
                height = safeInt(elementsObject, "height"),
                width = safeInt(elementsObject, "width"),
                type = safeString(elementsObject, "type"),
                destinationUrl = elementsObject.optString("destination_url", null),
                videoProgressSec = if (elementsObject.has("video_progress_sec"))
                    elementsObject.getInt("video_progress_sec") else null,
                closeButtonSec = if (elementsObject.has("close_button_sec"))
                    elementsObject.getInt("close_button_sec") else null
            )
            return VideoAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = adElement,
                cliUbid = cliUbid
            )
        }

        /**
         * Returns null when "elements" or its "carousel_cards" array is missing. Cards that are
         * not objects, or that have no "media" object, are skipped. The result can therefore hold
         * an empty card list.
         */
        private fun parseCarouselAd(adObject: JSONObject,cliUbid:String): CarouselAd? {
            val elementsObject = adObject.optJSONObject("elements") ?: return null
            val carouselCardsArray: JSONArray = elementsObject.optJSONArray("carousel_cards") ?: return null
            val cardsList = mutableListOf<CarouselAdElement>()
            for (i in 0 until carouselCardsArray.length()) {
                val cardObj = carouselCardsArray.optJSONObject(i) ?: continue
                val mediaObj = cardObj.optJSONObject("media") ?: continue
                val media = MediaElement(
                    value = mediaObj.optString("value"),
                    height = mediaObj.optInt("height"),
                    width = mediaObj.optInt("width"),
                    type = mediaObj.optString("type")
                )
                // Unlike the other parsers, a missing destination_url gives an empty string here
                // rather than null.
                val destUrl = cardObj.optString("destination_url")
                cardsList.add(CarouselAdElement(media, destUrl))
            }
            return CarouselAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = CarouselAdElementsWrapper(carouselCards = cardsList),
                cliUbid = cliUbid
            )
        }

        /**
         * Reads the same element fields as parseVideoAd. Carousel cards are not read here, even
         * when they are present.
         */
        private fun parseMultiAd(adObject: JSONObject,cliUbid:String): MultiAd? {
            val elementsObject = adObject.optJSONObject("elements") ?: return null
            val adElement = AdElement(
                value = safeString(elementsObject, "value"),
                height = safeInt(elementsObject, "height"),
                width = safeInt(elementsObject, "width"),
                type = safeString(elementsObject, "type"),
                destinationUrl = elementsObject.optString("destination_url", null),
                videoProgressSec = if (elementsObject.has("video_progress_sec"))
                    elementsObject.getInt("video_progress_sec") else null,
                closeButtonSec = if (elementsObject.has("close_button_sec"))
                    elementsObject.getInt("close_button_sec") else null
            )
            return MultiAd(
                clientId = adObject.optLong("client_id"),
                au = adObject.optString("au"),
                rank = adObject.optInt("rank"),
                clickTrackingUrl = adObject.optString("click_tracking_url"),
                impressionTrackingUrl = adObject.optString("impression_tracking_url"),
                uclid = adObject.optString("uclid"),
                crt = adObject.optString("crt"),
                elements = adElement,
                cliUbid = cliUbid
            )
        }

        /**
         * Parses a JSON string and returns a map of ad positions to lists of BaseAd objects.
         */
        fun parseAdData(response: String,cliUbid:String): MutableMap<String, List<BaseAd>> {
            // This map is returned on every path, including a failure part-way through the
            // response.
            val resultMap = mutableMapOf<String, List<BaseAd>>()
            try {
                val root = JSONObject(response)
                // A response with no "ads" object gives an empty map.
                val adsObject = root.optJSONObject("ads") ?: return resultMap
                // getJSONArray throws when a slot's value is not an array. The catch then returns
                // only the slots stored before that key.
                adsObject.keys().forEach { key ->
                    val adArray = adsObject.getJSONArray(key)
                    val adsList = mutableListOf<BaseAd>()
                    for (i in 0 until adArray.length()) {
                        val adItem = adArray.getJSONObject(i)
                        // Items without an "elements" object are dropped from the slot.
                        val elementsObject = adItem.optJSONObject("elements") ?: continue
                        // A missing type falls back to "IMAGE" before conversion. The later checks
                        // override in order: carousel_cards forces CAROUSEL, then a slot size
                        // above one forces MULTI_AD. For example, a slot holding two items that
                        // both have carousel_cards sends both to parseMultiAd.
                        var detectedType = AdType.fromString(elementsObject.optString("type", "IMAGE"))
                        if (elementsObject.has("carousel_cards")) {
                            detectedType = AdType.CAROUSEL
                        }
                        // More than one ad in a slot is treated as a multi ad
                        if (adArray.length() > 1) {
                            detectedType = AdType.MULTI_AD
                        }
                        // Each branch adds the ad only when its parser returns non-null, so a
                        // malformed item is skipped and does not end the slot.
                        when (detectedType) {
                            AdType.IMAGE -> {
                                parseImageAd(adItem,cliUbid)?.let { adsList.add(it) }
                            }
                            AdType.VIDEO -> {
                                parseVideoAd(adItem,cliUbid)?.let { adsList.add(it) }
                            }
                            AdType.CAROUSEL -> {
                                parseCarouselAd(adItem,cliUbid)?.let { adsList.add(it) }
                            }
                            AdType.MULTI_AD -> {
                                parseMultiAd(adItem,cliUbid)?.let { adsList.add(it) }
                            }
                            // UNKNOWN items are dropped silently.
                            AdType.UNKNOWN -> {
                                // Skip unknown types
                            }
                        }
                    }
                    // The key is stored even when every item was skipped, which leaves an empty
                    // list for that slot.
                    resultMap[key] = adsList
                }
            } catch (e: Exception) {
                // Any JSON or parser exception lands here, returning what is already in the map
                // rather than rethrowing.
                return resultMap
            }
            return resultMap
        }
    }
}
