/*
 * Contract for any targeting source that can flatten itself into a key-value map.
 */
package com.ai.osmos.models.ads

interface TargetingParams {
    fun toMap(): Map<String, Any>
}
