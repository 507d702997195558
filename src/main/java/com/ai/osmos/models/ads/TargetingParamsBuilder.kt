/*
 * Merges several TargetingParams into one flat map. The list of sources is fixed when a companion
 * factory copies it in.
 */
package com.ai.osmos.models.ads

class TargetingParamsBuilder private constructor(
    private val targetingParams: List<TargetingParams>
) {
    /**
     * Entries are copied in list order, so on a duplicate key a later source overwrites an earlier
     * one. For example, from(a, b) where both hold "device" keeps b's value. An empty builder
     * yields an empty map.
     */
    fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        targetingParams.forEach { params: TargetingParams ->
            params.toMap().forEach { (key: String, value: Any) -> 
                result[key] = value 
            }
        }
        return result.toMap()
    }

    companion object {
        fun from(vararg targetingParams: TargetingParams): TargetingParamsBuilder {
            return TargetingParamsBuilder(targetingParams.toList())
        }

        fun from(targetingParams: List<TargetingParams>): TargetingParamsBuilder {
            return TargetingParamsBuilder(targetingParams.toList())
        }
        
        fun empty(): TargetingParamsBuilder {
            return TargetingParamsBuilder(emptyList())
        }
    }
}
