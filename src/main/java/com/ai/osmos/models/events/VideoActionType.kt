/*
 * Lists video player actions used in tracking; fromString needs the exact lowercase action string
 * and returns null otherwise.
 */
package com.ai.osmos.models.events

/**
 * Video action types for tracking
 */
enum class VideoActionType(val actionType: String) {
    MUTE("mute"),
    UNMUTE("unmute"),
    PAUSE("pause"),
    PLAY("play"),
    FULLSCREEN("fullscreen"),
    MINIMIZE("minimize");

    companion object {
        fun fromString(string: String): VideoActionType? {
            return values().find { it.actionType == string }
        }
    }
}
