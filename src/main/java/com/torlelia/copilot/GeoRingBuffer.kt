/*
 * Keeps a sliding window of recent GPS points whose summed path length stays at or below
 * maxDistanceMeters. addPoint skips points nearer than minPointDistanceMeters to the last kept
 * point, stores each accepted segment length alongside the points, and drops the oldest point and
 * segment until the total fits. toJson and fromJson convert the points to and from a JSON array.
 */
package com.torlelia.copilot

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class GeoRingBuffer(
    val maxDistanceMeters: Double = 20.0,
    private val minPointDistanceMeters: Double = 4.5
) {

    /**
     * Once non-empty, points holds one more entry than segmentDistances; segment i joins point i
     * and point i+1.
     */
    private val points = ArrayDeque<GeoPoint>()
    private val segmentDistances = ArrayDeque<Double>()

    var totalDistance = 0.0
        private set

    fun addPoint(newPoint: GeoPoint) {
        if (points.isEmpty()) {
            points.add(newPoint)
            totalDistance = 0.0

            Log.d("GeoRingBuffer", "Initialer Punkt: 1 Punkt, 0.0 m")
            return
        }

        val last = points.last()
        val distance = GeoUtils.distanceInMeters(last.lat, last.lon, newPoint.lat, newPoint.lon)

        // A too-close point is dropped entirely, so a stationary fix neither grows nor shortens
        // the window.
        if (distance < minPointDistanceMeters) {
            return
        }

        points.add(newPoint)
        segmentDistances.add(distance)
        totalDistance += distance

        // With defaults, segments 8, 8, 8 sum to 24 m > 20, so the first segment and oldest point
        // go, leaving 16 m; a single jump over 20 m leaves only the new point.
        while (totalDistance > maxDistanceMeters && segmentDistances.isNotEmpty()) {
            val removedDistance = segmentDistances.removeFirst()
            points.removeFirst()
            totalDistance -= removedDistance
        }

        // Repeated subtraction can leave floating-point residue, so near-zero totals are snapped
        // back to 0.
        if (kotlin.math.abs(totalDistance) < 0.0001) {
            totalDistance = 0.0
        }

        val formatted = String.format("%.1f", totalDistance)
        Log.d("GeoRingBuffer", "Ringbuffer: ${points.size} Punkte, $formatted m")
    }

    /**
     * Liefert die aktuelle Liste der Punkte als List<GeoPoint>.
     */
    fun getPoints(): List<GeoPoint> {
        return points.toList()
    }

    fun toJson(): String {
        val array = JSONArray()
        for (point in points) {
            val obj = JSONObject()
            obj.put("lat", point.lat)
            obj.put("lon", point.lon)
            obj.put("richtg", point.richtg)
            obj.put("accuracy", point.accuracy)
            obj.put("speed", point.speed)
            array.put(obj)
        }
        return array.toString()
    }

    companion object {
        /**
         * lat and lon are required, since getDouble throws if they are absent; the other fields
         * default to 0.
         */
        fun fromJson(json: String): List<GeoPoint> {
            val result = mutableListOf<GeoPoint>()
            val array = JSONArray(json)

            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                result.add(
                    GeoPoint(
                        lat = obj.getDouble("lat"),
                        lon = obj.getDouble("lon"),
                        richtg = obj.optDouble("richtg", 0.0),
                        accuracy = obj.optDouble("accuracy", 0.0).toFloat(),
                        speed = obj.optDouble("speed", 0.0).toFloat()
                    )
                )
            }

            return result
        }
    }
}
