package com.ai.osmos.ads.renderer.loaders

/**
 * Forwards view-load callbacks to the listener set by the publisher
 */
class ViewLoadListener(
    private val listener: (Map<String, Any>, String) -> Unit
) : (Map<String, Any>, String) -> Unit {
    /**
     * Being a function type itself, an instance fits wherever a (Map, String) -> Unit callback is
     * taken.
     */
    override fun invoke(adMetadata: Map<String, Any>, cliUbid: String) {
        // Arguments are passed through unchanged.
        listener(adMetadata, cliUbid)
    }
}
