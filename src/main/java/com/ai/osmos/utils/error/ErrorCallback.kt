package com.ai.osmos.utils.error

/**
 * SDK error callback for non-coroutine usage
 */
interface ErrorCallback {
    /**
     * throwable is null when no exception caused the error, so implementations must handle that
     * case.
     */
    fun onError(errorCode: String, errorMessage: String, throwable: Throwable? = null)
}
