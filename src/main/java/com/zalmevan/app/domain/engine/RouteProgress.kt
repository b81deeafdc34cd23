/*
 * Measures a position against a polyline. cumulativeLengths holds running lengths from
 * DistanceCalculator. project flattens each segment into local meters around its start point to
 * find the closest point. remainingMeters combines the best segment's fraction with those running
 * lengths. distanceToRouteMeters keeps the smallest offset.
 */
package com.zalmevan.app.domain.engine

import com.zalmevan.app.domain.model.GeoPoint
import kotlin.math.cos
import kotlin.math.sqrt

object RouteProgress {

    private const val METERS_PER_DEGREE_LAT = 110_540.0
    private const val METERS_PER_DEGREE_LNG_EQUATOR = 111_320.0

    /** Returns the distance from [p] to segment a-b and the fraction along the segment of the closest point. */
    private fun project(p: GeoPoint, a: GeoPoint, b: GeoPoint): Pair<Double, Double> {
        // Longitude degrees are scaled by the cosine of the segment start's latitude, which is a
        // flat approximation suited to short segments.
        val cosLat = cos(Math.toRadians(a.latitude))
        fun lonM(point: GeoPoint) = (point.longitude - a.longitude) * METERS_PER_DEGREE_LNG_EQUATOR * cosLat
        fun latM(point: GeoPoint) = (point.latitude - a.latitude) * METERS_PER_DEGREE_LAT

        val px = lonM(p)
        val py = latM(p)
        val bx = lonM(b)
        val by = latM(b)

        val lengthSq = bx * bx + by * by
        if (lengthSq < 1e-9) {
            return sqrt(px * px + py * py) to 0.0
        }
        // The clamp makes positions beyond either end project onto that endpoint.
        val t = ((px * bx + py * by) / lengthSq).coerceIn(0.0, 1.0)
        val dx = px - t * bx
        val dy = py - t * by
        return sqrt(dx * dx + dy * dy) to t
    }

    fun cumulativeLengths(points: List<GeoPoint>): DoubleArray {
        val out = DoubleArray(points.size)
        for (i in 1 until points.size) {
            out[i] = out[i - 1] + DistanceCalculator.distanceMeters(points[i - 1], points[i])
        }
        return out
    }

    fun length(points: List<GeoPoint>): Double =
        if (points.size < 2) 0.0 else cumulativeLengths(points).last()

    fun distanceToRouteMeters(points: List<GeoPoint>, position: GeoPoint): Double {
        // Fewer than two points gives MAX_VALUE, meaning there is no route to measure against.
        if (points.size < 2) return Double.MAX_VALUE
        var best = Double.MAX_VALUE
        for (i in 0 until points.size - 1) {
            best = minOf(best, pointToSegmentMeters(position, points[i], points[i + 1]))
        }
        return best
    }

    fun remainingMeters(points: List<GeoPoint>, position: GeoPoint): Double {
        if (points.size < 2) return 0.0
        val cumulative = cumulativeLengths(points)
        val totalLength = cumulative.last()
        var bestDistance = Double.MAX_VALUE
        var bestFraction = 0.0
        var bestSegIndex = 0

        for (i in 0 until points.size - 1) {
            val (dist, t) = project(position, points[i], points[i + 1])
            // The strict comparison keeps the earlier segment when distances tie.
            if (dist < bestDistance) {
                bestDistance = dist
                bestFraction = t
                bestSegIndex = i
            }
        }

        val segLength = cumulative[bestSegIndex + 1] - cumulative[bestSegIndex]
        // Example: with cumulative lengths [0, 400, 1000], segment 1 and a fraction of 0.25, the
        // result is 0.75·600 + 0 = 450 m. The fraction comes from the flat projection, and the
        // clamp keeps the result within the route length.
        val remaining = (1.0 - bestFraction) * segLength + (totalLength - cumulative[bestSegIndex + 1])
        return remaining.coerceIn(0.0, totalLength)
    }

    private fun pointToSegmentMeters(p: GeoPoint, a: GeoPoint, b: GeoPoint): Double {
        return project(p, a, b).first
    }
}
