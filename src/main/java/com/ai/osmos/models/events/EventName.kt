/*
 * Pairs each tracking event constant with the string name it is sent under.
 */
package com.ai.osmos.models.events

/**
 * Event names for conversion and tracking
 */
enum class EventName(val eventName: String) {
    VIEW_PRODUCT("viewproduct"),
    ADD_TO_CART("funnel_add2cart"),
    SALE_COMPLETE("funnel_salecomplete"),
    IMPRESSION("funnel_impression"),
    VIDEO_PROGRESS("funnel_video_progress"),
    VIDEO_ACTION("funnel_video_action");

    companion object {
        fun fromString(string: String): EventName? {
            // The match is exact and case-sensitive on the event string, not the constant name, so
            // "VIEW_PRODUCT" returns null.
            return values().find { it.eventName == string }
        }
    }
}
