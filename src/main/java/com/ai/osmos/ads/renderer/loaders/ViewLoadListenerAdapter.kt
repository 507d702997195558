/*
 * Wraps a two-argument lambda in a class implementing the same function type and forwards each
 * call unchanged.
 */
package com.ai.osmos.ads.renderer.loaders

import com.ai.osmos.models.ads.ImageAd

internal class ViewLoadListenerAdapter(private val listener: (ImageAd, String) -> Unit) :
    (ImageAd, String) -> Unit {
    override fun invoke(imageAd: ImageAd, cliUbid: String) {
        listener(imageAd, cliUbid)
    }
}
