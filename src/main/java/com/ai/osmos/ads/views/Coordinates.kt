/*
 * Holds an immutable pair of integer x and y values.
 */
package com.ai.osmos.ads.views

data class Coordinates(val x: Int, val y: Int)
