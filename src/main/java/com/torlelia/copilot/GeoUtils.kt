package com.torlelia.copilot

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {

    /**
     * Prüft, ob sich ein Punkt "auf dem Weg" zwischen zwei GeoPoints (p1) und (p2) befindet.
     *
     * @param pos Zu prüfende Position
     * @param p1 Startpunkt des Weges
     * @param p2 Zielpunkt des Weges
     * @param ignore_winkel 'n' = nur innerhalb ±60° erlaubt, sonst Richtungsabweichung ignorieren
     * @param punktradius maximale Toleranz in Metern
     * @return pos, wenn Punkt auf dem Weg liegt – sonst null
     */
    fun getOrtAufWeg(
        pos: GeoPoint,
        p1: GeoPoint,
        p2: GeoPoint,
        ignore_winkel: Char = 'j',
        punktradius: Double = 3.0
    ): GeoPoint? {
        // A zero-length segment has no direction to walk along, so it never matches.
        if (p1.lat == p2.lat && p1.lon == p2.lon) return null

        // Winkelabweichung prüfen (nur wenn nicht ignoriert)
        if (ignore_winkel == 'n') {
            // Only the direction of p1 is compared, never that of p2.
            val wDiff = angleDifference(pos.richtg, p1.richtg)
            if (wDiff > 60) return null
        }

        val deltaX = p2.lat - p1.lat
        val deltaY = p2.lon - p1.lon
        val dist = sqrt(deltaX * deltaX + deltaY * deltaY)
        // Steps are 0.00002 degrees long, so a segment 0.001 degrees long gives 50 steps.
        val gesamt = dist / 0.00002  // Schrittauflösung

        val stepX = deltaX / gesamt
        val stepY = deltaY / gesamt
        val stepDist = dist / gesamt

        val newDist = sqrt(stepX * stepX + stepY * stepY)

        // newDist equals dist / gesamt; it is below dist only when the segment is longer than one
        // step, otherwise just the endpoints are checked.
        if (newDist < dist) {
            // Bewege dich punktweise entlang des Weges und prüfe Abstand
            var current = GeoPoint(p1.lat, p1.lon, p1.richtg)
            var walked = 0.0
            // Stopping half a step early keeps rounding from adding an extra step past p2.
            while (walked < dist - 0.00002 / 2) {
                val dRes = distanceInMeters(pos.lat, pos.lon, current.lat, current.lon)
                if (dRes < punktradius) return pos
                current = GeoPoint(current.lat + stepX, current.lon + stepY, current.richtg)
                walked += stepDist
            }
        } else {
            // Prüfe Abstand zu Anfangs- und Endpunkt
            val dAlt1 = distanceInMeters(pos.lat, pos.lon, p1.lat, p1.lon)
            if (dAlt1 < punktradius) return pos
            val dAlt2 = distanceInMeters(pos.lat, pos.lon, p2.lat, p2.lon)
            if (dAlt2 < punktradius) return pos
        }

        return null
    }

    /**
     * Haversine distance on a sphere of radius 6371 km, returned in meters.
     */
    fun distanceInMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val earthRadius = 6371.0 // in km
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return earthRadius * c * 1000 // in Meter
    }

    private fun angleDifference(a: Double, b: Double): Double {
        var diff = (a - b) % 360
        if (diff < 0) diff += 360
        // Folds the result into 0..180, e.g. 350° and 10° give 20.
        return if (diff > 180) 360 - diff else diff
    }
}
