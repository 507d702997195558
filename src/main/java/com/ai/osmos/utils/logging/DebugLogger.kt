package com.ai.osmos.utils.logging

import android.util.Log

/**
 * Debug logging utility for the SDK
 */
object DebugLogger {
    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads.
     */
    @Volatile
    private var isDebugEnabled: Boolean = false
    
    /**
     * Enable or disable debug logging
     */
    fun setDebugEnabled(enabled: Boolean) {
        isDebugEnabled = enabled
    }
    
    /**
     * Log a debug message
     */
    fun log(message: String) {
        // Logging stays off until setDebugEnabled(true) is called.
        if (isDebugEnabled) {
            Log.d("OSMOS_SDK", message)
        }
    }
    
    /**
     * Log a debug message with tag
     */
    fun log(tag: String, message: String) {
        // The caller's tag replaces the default "OSMOS_SDK" tag.
        if (isDebugEnabled) {
            Log.d(tag, message)
        }
    }
}
