/*
 * Lays down the PIP ad view contract: load a string-keyed ad map through a Context or Activity,
 * register click, item click, load and error callbacks, and return the View to place on screen.
 */
package com.ai.osmos.ads.views.interfaces

import android.app.Activity
import android.content.Context
import android.view.View
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.utils.error.ErrorCallback

interface PIPAdViewInterface {
    // Load ad data
    fun loadAd(adData: Map<String, Any>, context: Context)
    fun loadAd(adData: Map<String, Any>, activity: Activity)

    // Set listeners
    fun setAdClickListener(listener: (Map<String, Any>) -> Unit)

    fun setViewLoadListener(listener: (ImageAd?, String) -> Unit)

    fun setAdItemClickListener(listener: (Map<String, Any>, Map<String, Any>, String) -> Unit)

    // Error handling
    fun setErrorCallback(callback: ErrorCallback)

    fun clearErrorCallback()

    // Get the Android view
    fun getView(): View
}
