package com.ai.osmos.utils.error

/**
 * SDK exception with error code and message
 */
internal class ExceptionHandler(
    val errorCode: String,
    val errorMessage: String,
    cause: Throwable? = null
) : Exception("$errorCode: $errorMessage", cause) {
    
    /**
     * Uses the enum's code and default message, so the Exception text reads e.g. "ERROR_TIMEOUT:
     * Request timeout".
     */
    constructor(error: OsmosError, cause: Throwable? = null) : this(error.code, error.message, cause)
    
    /**
     * Keeps the enum's code but replaces its default message with errorMessage.
     */
    constructor(error: OsmosError, errorMessage: String, ex: Throwable? = null) : this(error.code, errorMessage, ex)
}
