package com.ai.osmos.models.enums

/**
 * Display ad format types
 */
enum class DisplayAdFormat {
    /**
     * Constants are referenced by name; the enum carries no wire string of its own.
     */
    Banner,
    Carousel,
    MultiAdCarousel
}
