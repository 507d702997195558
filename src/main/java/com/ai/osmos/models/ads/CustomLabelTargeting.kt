/*
 * Builds targeting for five custom label slots, numbered 0 through 4. The factories store copied
 * value lists under internal "customLabelN" keys. toMap renames each non-empty slot to an
 * "f.custom_label_N" parameter.
 */
package com.ai.osmos.models.ads

class CustomLabelTargeting private constructor(private val parameters: Map<String, Any?>): TargetingParams {
    companion object {
        fun label(index: Int, values: List<String>): CustomLabelTargeting {
            // Only indexes 0..4 match keys that toMap reads, so label(5, listOf("x")) throws
            // IllegalArgumentException before any instance exists.
            require(index in 0..4) { "Label index must be between 0 and 4" }
            return CustomLabelTargeting(mapOf("customLabel$index" to values.toList()))
        }

        fun labels(
            label0: List<String>? = null,
            label1: List<String>? = null,
            label2: List<String>? = null,
            label3: List<String>? = null,
            label4: List<String>? = null
        ): CustomLabelTargeting {
            val map = mutableMapOf<String, Any>()
            // Null labels are left out entirely, so labels() with no arguments gives targeting
            // whose toMap is empty.
            label0?.let { map["customLabel0"] = it.toList() }
            label1?.let { map["customLabel1"] = it.toList() }
            label2?.let { map["customLabel2"] = it.toList() }
            label3?.let { map["customLabel3"] = it.toList() }
            label4?.let { map["customLabel4"] = it.toList() }
            return CustomLabelTargeting(map.toMap())
        }
    }

    /**
     * Each slot is checked on its own, and a slot holding an empty list is omitted. For example,
     * labels(label0 = listOf("a"), label1 = emptyList()) yields only f.custom_label_0 = [a].
     */
    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (parameters["customLabel0"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_0"] = it
        }
        (parameters["customLabel1"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_1"] = it
        }
        (parameters["customLabel2"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_2"] = it
        }
        (parameters["customLabel3"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_3"] = it
        }
        (parameters["customLabel4"] as? List<*>)?.let {
            if (it.isNotEmpty()) result["f.custom_label_4"] = it
        }

        return result
    }
}
