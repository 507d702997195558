package com.ai.osmos.utils.error

import kotlinx.coroutines.CancellationException

/**
 * Standardized error handler for consistent error management across the SDK
 */
internal object StandardErrorHandler {
    
    /**
     * Execute a block of code with standardized error handling
     * 
     * @param errorCallback Optional callback for error reporting
     * @param operation The operation to execute
     * @return Result of the operation or null if it failed
     */
    suspend fun <T> executeWithErrorHandling(
        errorCallback: ErrorCallback? = null,
        operation: suspend () -> T
    ): T? {
        // Failures are reported through the callback and turned into null, so a null result cannot
        // be told apart from an operation that returned null.
        return try {
            operation()
        } catch (e: ExceptionHandler) {
            // The more specific ExceptionHandler is caught first so that its own code and message
            // are kept.
            errorCallback?.onError(e.errorCode, e.errorMessage, e)
            null
        } catch (e: CancellationException) {
            // Cancellation is passed on, so a cancelled caller is not handed a failed result.
            throw e
        } catch (e: Exception) {
            val error = OsmosError.UNKNOWN
            // Any other Exception is reported as UNKNOWN, using its own message when it has one.
            errorCallback?.onError(error.code, e.message ?: error.message, e)
            null
        }
    }

    /**
     * Throw an [ExceptionHandler] with the given error if the check yields null
     */
    fun validateConfiguration(configCheck: () -> Any?, error: OsmosError) {
        // Only null fails the check; false, zero or an empty string pass.
        if (configCheck() == null) {
            throw ExceptionHandler(error)
        }
    }
    
    /**
     * Execute a parsing operation with standardized error handling
     */
    fun <T> executeWithParsingErrorHandling(operation: () -> T): T {
        return try {
            operation()
        } catch (e: Exception) {
            // Wraps every Exception, including an ExceptionHandler, as PARSING_ERROR with the
            // original as cause.
            throw ExceptionHandler(OsmosError.PARSING_ERROR, e)
        }
    }

}
