/*
 * Holds one Config and hands out services built from it. Event registration, ad fetching and ad
 * rendering are created once per SDK instance, while each view-manager call builds a new manager.
 * The companion's Builder turns bare host names into https URLs. It either returns a standalone
 * instance from build or stores a single shared one through buildGlobalInstance, which
 * globalInstance reads until shutdown clears it.
 */
package com.ai.osmos.core

import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.ads.renderer.AdRenderer
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.ads.views.managers.BannerAdViewManager
import com.ai.osmos.ads.views.managers.CarouselAdViewManager
import com.ai.osmos.ads.views.managers.InterstitialAdViewManager
import com.ai.osmos.ads.views.managers.MultiAdCarouselViewManager
import com.ai.osmos.ads.views.managers.PIPAdViewManager
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.events.RegisterEventInterface
import com.ai.osmos.utils.error.ErrorCallback
import com.ai.osmos.utils.error.ExceptionHandler
import com.ai.osmos.utils.error.OsmosError
import com.ai.osmos.utils.logging.DebugLogger
import java.lang.ref.WeakReference

class OsmosSDK internal constructor(
    private val config: Config
) {
    /**
     * Each lazy service is constructed on the first call to its accessor, and that same object is
     * returned afterwards.
     */
    private val registerEventInstance: RegisterEvent by lazy { RegisterEvent(config) }
    private val adFetcherSDKInstance: AdFetcherSDK by lazy { AdFetcherSDK(config) }
    private val adRendererInstance: AdRenderer by lazy { AdRenderer(config) }

    fun registerEvent(): RegisterEventInterface {
        return registerEventInstance
    }

    fun adFetcherSDK(): AdFetcherSDKInterface {
        return adFetcherSDKInstance
    }

    fun adRenderer(): AdRendererInterface {
        return adRendererInstance
    }

    /**
     * Unlike the lazy services, every call here constructs a new manager, so two calls give two
     * separate objects.
     */
    fun bannerAdView(): BannerAdViewManager {
        return BannerAdViewManager(config)
    }

    fun interstitialAdView(): InterstitialAdViewManager {
        return InterstitialAdViewManager(config)
    }

    fun carouselAdView(): CarouselAdViewManager {
        return CarouselAdViewManager(config)
    }

    fun multiAdCarouselView(): MultiAdCarouselViewManager {
        return MultiAdCarouselViewManager(config)
    }

    fun pipAdView(): PIPAdViewManager {
        return PIPAdViewManager(config)
    }

    /**
     * Runs on every construction, including build(), so DebugLogger last receives the debug flag
     * of the most recently created instance.
     */
    init {
        DebugLogger.setDebugEnabled(config.debug)
    }

    companion object {

        /**
         * Volatile lets the unlocked check in initialize and the read in globalInstance see an
         * instance written by another thread.
         */
        @Volatile
        private var sdkInstance: OsmosSDK? = null

        // Creates the shared instance once; a second call fails with ALREADY_INITIALIZED.
        private fun initialize(config: Config, errorCallback: WeakReference<ErrorCallback>? = null) {
            // Checked again inside the lock, so when two threads race past the first check, only
            // one creates the instance and the other gets ALREADY_INITIALIZED.
            if (sdkInstance == null) {
                synchronized(this) {
                    if (sdkInstance == null) {
                        sdkInstance = OsmosSDK(config)
                    } else {
                        throw ExceptionHandler(OsmosError.ALREADY_INITIALIZED)
                    }
                }
            } else {
                throw ExceptionHandler(OsmosError.ALREADY_INITIALIZED)
            }
        }

        fun clientId(clientId: String): Builder {
            return Builder().clientId(clientId)
        }

        fun globalInstance(): OsmosSDK {
            // Throws NOT_INITIALIZED before buildGlobalInstance has run or after shutdown.
            return sdkInstance ?: throw ExceptionHandler(OsmosError.NOT_INITIALIZED)
        }

        fun shutdown() {
            // Only drops the stored reference, so a later buildGlobalInstance can succeed;
            // instances callers already hold are not touched here.
            sdkInstance = null
        }

        class Builder {
            private var builderClientId: String? = null
            private var builderProductAdsHost: String = "product-ads.example"
            private var builderDisplayAdsHost: String = "display-ads.example"
            private var builderEventTrackingHost: String = "event-tracking.example"
            private var builderDebug: Boolean = false
            private var builderErrorCallback: WeakReference<ErrorCallback>? = null

            fun clientId(clientId: String) = apply { this.builderClientId = clientId }
            fun productAdsHost(host: String) = apply { this.builderProductAdsHost = host }
            fun displayAdsHost(host: String) = apply { this.builderDisplayAdsHost = host }
            fun eventTrackingHost(host: String) = apply { this.builderEventTrackingHost = host }
            /**
             * With no argument this turns debug on; debug(false) turns it off.
             */
            fun debug(debug: Boolean = true) = apply { this.builderDebug = debug }
            fun errorCallback(callback: WeakReference<ErrorCallback>) = apply { this.builderErrorCallback = callback }

            fun build(): OsmosSDK {
                // clientId is the only setting without a default.
                val clientIdValue = builderClientId ?: throw ExceptionHandler(OsmosError.MISSING_CLIENT_ID)

                val config = Config(
                    clientId =  clientIdValue,
                    debug = builderDebug,
                    displayAdsHost =  "https://$builderDisplayAdsHost",
                    productAdsHost = "https://$builderProductAdsHost",
                    eventTrackingHost = "https://$builderEventTrackingHost",
                )
                
                // This instance is not stored in sdkInstance, so globalInstance never returns it
                // and several can coexist.
                return OsmosSDK(config)
            }

            fun buildGlobalInstance(){
                val clientIdValue = builderClientId ?: throw ExceptionHandler(OsmosError.MISSING_CLIENT_ID)
                
                val config = Config(
                    clientId =  clientIdValue,
                    debug = builderDebug,
                    displayAdsHost =  "https://$builderDisplayAdsHost",
                    productAdsHost = "https://$builderProductAdsHost",
                    eventTrackingHost = "https://$builderEventTrackingHost",
                )

                // Throws ALREADY_INITIALIZED while a global instance exists, leaving that instance
                // in place; shutdown must run first to replace it.
                OsmosSDK.initialize(config,builderErrorCallback)
            }
        }
    }
}
