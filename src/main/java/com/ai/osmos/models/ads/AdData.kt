package com.ai.osmos.models.ads

// Data class to structure the ad data
data class AdData(
    val ads: Map<String, List<BaseAd>>,
    val imageAdList: List<ImageAd> = listOf(),
    val videoAdList: List<VideoAd> = listOf(),
    val carouselAdList: List<CarouselAd> = listOf()
)
