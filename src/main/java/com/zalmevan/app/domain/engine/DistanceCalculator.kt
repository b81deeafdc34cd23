/*
 * Works out the great-circle distance and initial compass bearing between two GeoPoints on a
 * spherical Earth, and turns a distance that may be absent into a short display string.
 */
package com.zalmevan.app.domain.engine

import com.zalmevan.app.domain.model.GeoPoint
import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** Great-circle, bearing and display formatting helpers. */
object DistanceCalculator {

    /**
     * This is the Earth's mean radius, and every distance scales linearly with it.
     */
    private const val EARTH_RADIUS_METERS = 6_371_000.0

    /** Haversine distance between two points in meters. */
    fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLat = lat2 - lat1
        val dLon = Math.toRadians(b.longitude - a.longitude)
        val h = sin(dLat / 2).pow(2) + cos(lat1) * cos(lat2) * sin(dLon / 2).pow(2)
        // The min clamps sqrt(h) to 1, because rounding can push it just past 1 for near-antipodal
        // points, and asin would then return NaN.
        return 2 * EARTH_RADIUS_METERS * asin(min(1.0, sqrt(h)))
    }

    /** Initial bearing from [from] to [to] in degrees, 0 = north. */
    fun bearingDegrees(from: GeoPoint, to: GeoPoint): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val dLon = Math.toRadians(to.longitude - from.longitude)
        val y = sin(dLon) * cos(lat2)
        val x = cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLon)
        // atan2 returns a value in -180..180, and adding 360 before the remainder maps it to
        // 0..360. For example, -90 (due west) becomes 270.
        return (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
    }

    /** Human readable distance: meters below 1 km, kilometers above. */
    fun format(distanceMeters: Double?): String {
        // Both null and NaN show as a placeholder instead of a number.
        if (distanceMeters == null || distanceMeters.isNaN()) return "--"
        // A value of 999.6 is below 1000 and rounds to "1000 m". Locale.US keeps a dot as the
        // decimal separator, so 1500 gives "1.50 km".
        return if (distanceMeters < 1000) {
            "${distanceMeters.roundToInt()} m"
        } else {
            "%.2f km".format(Locale.US, distanceMeters / 1000.0)
        }
    }
}
