package com.ai.osmos.ads.views

import com.ai.osmos.models.ads.ImageAd

// Callback that ignores image ad events once the view is detached.
internal object NoOpImageAdCallback : (ImageAd, String) -> Unit {
    /**
     * Both arguments are ignored, so late image ad events have no effect.
     */
    override fun invoke(imageAd: ImageAd, cliUbid: String) {
    }
}
