package com.ai.osmos.ads.views

import android.content.Context
import com.ai.osmos.models.ads.BaseAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each outcome (unsupported, shown, no ad, error) is rendered on the main thread; a missing or
 * non-BaseAd "ad" entry shows the no-ad state.
 */
internal suspend fun BannerAdView.loadBannerAd(
    adData: Map<String, Any>,
    context: Context
) {
    try {
        (adData["ad"] as? BaseAd)?.let { ad ->
            val cliUbid = getCliUbid(ad)

            // Creatives that are neither supported image nor video stop here without calling
            // renderAd.
            if (!isSupportedCrtImage(ad.crt) && !isSupportedCrtVideo(ad.crt)) {
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
                return
            }

            withContext(Dispatchers.Main) {
                renderAd(ad, context, cliUbid)
            }
        } ?: withContext(Dispatchers.Main) {
            showEmptyView(context)
        }
    } catch (exc: Exception) {
        withContext(Dispatchers.Main) {
            showEmptyView(context)
        }
    }
}
