/*
 * Defines the SDK's error catalogue, in which each entry pairs a stable string code with a default
 * readable message. ExceptionHandler can be built from an entry, taking its code and either its
 * message or a replacement. StandardErrorHandler reports those values through ErrorCallback and
 * falls back to UNKNOWN for unexpected exceptions. fromCode turns a reported code string back into
 * its entry.
 */
package com.ai.osmos.utils.error

/**
 * Standard error codes for OSMOS SDK
 * 
 * These error codes provide consistent error identification and categorization
 * across network requests, media processing, and video playback operations.
 */
enum class OsmosError(val code: String, val message: String) {
    // Network-related errors
    BAD_URL("ERROR_BAD_URL", "Invalid or malformed URL"),
    INVALID_REQUEST("ERROR_INVALID_REQUEST", "Invalid request format or missing parameters"),
    BAD_RESPONSE("ERROR_BAD_RESPONSE", "Network error or invalid server response"),
    BAD_STATUS("ERROR_BAD_STATUS", "Unsuccessful HTTP status code"),
    FAILED_TO_DECODE_RESPONSE("ERROR_FAILED_TO_DECODE_RESPONSE", "Failed to decode or parse server response"),
    TIMEOUT("ERROR_TIMEOUT", "Request timeout"),
    NETWORK_FAILURE("ERROR_NETWORK_FAILURE", "Network connection failed"),

    
    // Parsing-related errors
    PARSING_ERROR("ERROR_PARSING_AD_DATA", "Error parsing ad data"),
    
    // Configuration-related errors
    CONFIGURATION_ERROR("ERROR_CONFIGURATION", "SDK configuration error"),
    /**
     * Separate from NOT_INITIALIZED further down; the codes differ, so callers matching on code
     * see these as two distinct errors.
     */
    SDK_NOT_INITIALIZED("ERROR_SDK_NOT_INITIALIZED", "OsmosSDK is not initialized. Call initialize() first."),
    DISPLAY_ADS_NOT_CONFIGURED("ERROR_DISPLAY_ADS_NOT_CONFIGURED", "Display Ads parameters not configured at time of SDK initialization"),
    PLA_ADS_NOT_CONFIGURED("ERROR_PLA_ADS_NOT_CONFIGURED", "PLA Ads parameters not configured at time of SDK initialization."),
    REGISTER_EVENT_NOT_CONFIGURED("ERROR_REGISTER_EVENT_NOT_CONFIGURED", "Register event parameters not configured at time of SDK initialization"),
    
    // General errors
    UNKNOWN("ERROR_UNKNOWN", "Unknown error occurred"),

    // Initialization (Builder API)
    NOT_INITIALIZED("ERROR_NOT_INITIALIZED", "OSMOS SDK not initialized. Please initialize OSMOS SDK using `OsmosSDK.buildGlobalInstance()`."),
    ALREADY_INITIALIZED("ERROR_ALREADY_INITIALIZED", "OSMOS global instance can only be built once. Use existing instance by OsmosSDK.globalInstance()."),
    /**
     * The escaped quotes keep literal quote marks around your_client_id inside the message text.
     */
    MISSING_CLIENT_ID("ERROR_MISSING_CLIENT_ID", "OsmosSDK.Builder: clientId is required. Call .clientId(\"your_client_id\") before .build()."),

    // ExoPlayer-related errors
    EXOPLAYER_CORE_MISSING("ERROR_EXOPLAYER_CORE_MISSING", "ExoPlayer core is missing. Please include 'media3-exoplayer' dependency in your app."),
    EXOPLAYER_UI_MISSING("ERROR_EXOPLAYER_UI_MISSING", "ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app."),
    HLS_SUPPORT_MISSING("ERROR_HLS_SUPPORT_MISSING", "HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app."),
    DASH_SUPPORT_MISSING("ERROR_DASH_SUPPORT_MISSING", "DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app."),

    // Media format support
    UNSUPPORTED_VIDEO_FORMAT("ERROR_UNSUPPORTED_VIDEO_FORMAT", "Unsupported video format"),

    /**
     * The semicolon closes the entry list; Kotlin needs it before the companion object can follow.
     */
    UNSUPPORTED_IMAGE_FORMAT("ERROR_UNSUPPORTED_IMAGE_FORMAT", "Unsupported image format");
    
    companion object {
        /**
         * Maps a code string back to its entry by exact, case-sensitive comparison, scanning
         * entries in declaration order; e.g. "ERROR_TIMEOUT" gives TIMEOUT, while "error_timeout",
         * an unlisted code or null all give null.
         */
        fun fromCode(code: String?): OsmosError? {
            if (code == null) return null
            return entries.find { it.code == code }
        }
    }
}
