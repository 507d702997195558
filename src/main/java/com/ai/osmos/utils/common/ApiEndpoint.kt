package com.ai.osmos.utils.common

/**
 * Enum class representing API endpoints.
 * @property endpoint The URL path of the API endpoint.
 */

enum class ApiEndpoint(val endpoint: String) {
    /**
     * Paths are relative and begin with a slash, so the base URL they are joined to should not end
     * with one.
     */
    DISPLAY_ADS("/v2/bsda"),
    DISPLAY_ADS_PT("/v2/bsda/pt"),
    PLA_ADS("/sda"),
    TPA_ADS("/sda/v1"),
    AD_CLICK("/aclick"),
    AD_TRACKING("/events")
}
