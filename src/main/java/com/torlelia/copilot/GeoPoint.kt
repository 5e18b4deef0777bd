/*
 * A GPS fix; direction, accuracy and speed default to zero.
 */
package com.torlelia.copilot

data class GeoPoint(
    val lat: Double,
    val lon: Double,
    val richtg: Double = 0.0,
    val accuracy: Float = 0f,
    val speed: Float = 0f
)
