/*
 * Wraps a device value and emits it as the single f.device parameter.
 */
package com.ai.osmos.models.ads

class PlatformTargeting private constructor(private val parameters: Map<String, Any>) : TargetingParams {

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        parameters["device"]?.let { result["f.device"] = it }

        return result
    }

    companion object {
        /**
         * The string is passed through unchanged, and no check is made on its content.
         */
        fun device(device: String) = PlatformTargeting(mapOf("device" to device))
    }
}
