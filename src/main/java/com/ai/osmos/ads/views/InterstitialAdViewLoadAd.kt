package com.ai.osmos.ads.views

import android.content.Context
import com.ai.osmos.models.ads.BaseAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every branch renders on the main dispatcher, so callers may invoke this from a background
 * coroutine.
 */
internal suspend fun loadInterstitialAd(adData: Map<String, Any?>, interstitialAdView: InterstitialAdView, context: Context) {
    try {
        // A missing or non-BaseAd "ad" entry takes the missing-ad path rather than throwing.
        val ad = adData["ad"] as? BaseAd
        if (ad != null) {
            val cliUbid = interstitialAdView.getCliUbid(ad)
            if (interstitialAdView.isSupportedCrtImage(ad.crt) || interstitialAdView.isSupportedCrtVideo(ad.crt)) {
                withContext(Dispatchers.Main) {
                    interstitialAdView.renderAd(ad, context, cliUbid)
                }
            } else {
                withContext(Dispatchers.Main) {
                    interstitialAdView.showEmptyView(context)
                }
            }
        } else {
            withContext(Dispatchers.Main) {
                interstitialAdView.showEmptyView(context)
            }
        }
    } catch (e: Exception) {
        // Any exception from the lookup or rendering ends in the error view instead of
        // propagating.
        withContext(Dispatchers.Main) {
            interstitialAdView.showEmptyView(context)
        }
    }
}
