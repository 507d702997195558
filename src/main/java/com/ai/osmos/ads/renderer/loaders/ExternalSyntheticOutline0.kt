/*
 * Combines three integers by adding the first two and multiplying by the third.
 */
package com.ai.osmos.ads.renderer.loaders

internal object ExternalSyntheticOutline0 {
    @JvmStatic
    fun m(i: Int, i2: Int, i3: Int): Int {
        // Int.hashCode() is the value itself, so m(2, 3, 4) gives 20.
        return (i.hashCode() + i2) * i3
    }
}
