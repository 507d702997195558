package com.ai.osmos.utils.common

/**
 * Enum class representing HTTP methods.
 * @property method The string representation of the HTTP method.
 */

enum class HttpMethod(val method: String) {
    /**
     * The string matches the enum name and is the exact token expected as an HTTP request method.
     */
    GET("GET"),
    POST("POST")
}
