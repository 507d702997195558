/*
 * Holds two path segments; fromString needs an exact, case-sensitive pathName match, otherwise
 * null.
 */
package com.ai.osmos.models.events

/**
 * Event paths for analytics tracking
 */
enum class EventPath(val pathName: String) {
    AD_CLICK("aclick"),
    EVENTS("events");

    companion object {
        fun fromString(string: String): EventPath? {
            return values().find { it.pathName == string }
        }
    }
}
