package com.ai.osmos.utils.common

/**
 * Object containing constant values used throughout the SDK.
 * @property CONNECT_TIMEOUT Connection timeout in milliseconds.
 * @property READ_TIMEOUT Read timeout in milliseconds.
 * @property CLOSE_BUTTON_SEC_DEFAULT Default value for close button visibility in seconds.
 * @property VIDEO_PROGRESS_SEC_DEFAULT Default value for video progress time in seconds.
 * @property PIP_AD_WIDTH Width of Picture-in-Picture ad.
 * @property PIP_AD_HEIGHT Height of Picture-in-Picture ad.
 * @property CAROUSEL_AD_WIDTH Width of Carousel ad.
 * @property CAROUSEL_AD_HEIGHT Height of Carousel ad.
 * @property CRT_BANNER_VIDEO Creative path for video type.
 * @property CRT_BANNER_IMAGE Creative path for image type.
 * @property CRT_CAROUSEL Creative path for carousel type - multiple images.
 * @property OS_NAME Name of the operating system.
 */

object Constants {
    // Connection timeout in milliseconds (10 seconds)
    const val CONNECT_TIMEOUT = 10000

    // Read timeout in milliseconds (30 seconds)
    const val READ_TIMEOUT = 30000

    // Default delay before the close button is shown, in seconds
    const val CLOSE_BUTTON_SEC_DEFAULT = 3

    // Video Progress time in Sec
    const val VIDEO_PROGRESS_SEC_DEFAULT = 3

    /**
     * Picture-in-Picture ad size; 180 by 320 keeps a 9:16 portrait ratio.
     */
    const val PIP_AD_WIDTH = 180
    const val PIP_AD_HEIGHT = 320

    /**
     * Carousel ad size; 320 by 120 gives a wide strip of about 8:3.
     */
    const val CAROUSEL_AD_WIDTH = 320
    const val CAROUSEL_AD_HEIGHT = 120

    /**
     * Creative path prefixes end with a slash so a file name can be appended directly.
     */
    const val CRT_BANNER_VIDEO = "osmos_sdk/video/v1/"
    const val CRT_BANNER_IMAGE = "osmos_sdk/image/v1/"
    const val CRT_CAROUSEL = "osmos_sdk/carousel/v1/"

    // Operating system name
    const val OS_NAME = "ANDROID"

    const val SDK_VERSION = "2.0.1"

    const val LOG_TAG = "OSMOS"

    // JSON response keys
    const val JSON_KEY_STATUS = "status"
    const val JSON_KEY_RESPONSE = "response"
    const val JSON_KEY_ERROR = "error"
    const val JSON_KEY_CODE = "code"
    const val JSON_KEY_DATA = "data"
}
