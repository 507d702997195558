/*
 * Builds keyword context targeting and exposes it as the "f.keyword" request parameter, or as
 * nothing when the keyword list is empty.
 */
package com.ai.osmos.models.ads

class ContextTargeting private constructor(private val parameters: Map<String, Any?>): TargetingParams {
    companion object {
        fun keywords(keywords: List<String>) =
            ContextTargeting(mapOf("keyword" to keywords.toList()))

        fun keyword(keyword: String) =
            ContextTargeting(mapOf("keyword" to listOf(keyword)))
    }

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        (parameters["keyword"] as? List<*>)?.let {
            // An empty keyword list is skipped, so keywords(emptyList()) produces an empty map.
            if (it.isNotEmpty()) result["f.keyword"] = it
        }

        return result
    }
}
