/*
 * Grades each fix by its reported accuracy and, when there is a previous fix, by the speed needed
 * to travel between the two.
 */
package com.zalmevan.app.domain.engine

/**
 * Classifies fixes by their reported accuracy and by the speed implied
 * by the distance from the previous fix.
 */
class GpsFilter(
    private val goodAccuracyMeters: Float = 60f,
    private val rejectAccuracyMeters: Float = 1500f,
    /** ~324 km/h. */
    private val maxImpliedSpeedMps: Double = 90.0,
) {
    fun classify(previous: LocationFix?, fix: LocationFix): FixQuality {
        // NaN fails every comparison, so it is tested explicitly; otherwise it would be graded
        // POOR.
        if (fix.accuracyMeters.isNaN() || fix.accuracyMeters > rejectAccuracyMeters) {
            return FixQuality.REJECT
        }
        if (previous != null) {
            val dtSeconds = (fix.timeMillis - previous.timeMillis) / 1000.0
            // Gaps of 0.5 s or less, including equal or backward timestamps, skip the speed test.
            // For example, 1 km in 10 s is 100 m/s and is rejected.
            if (dtSeconds > 0.5) {
                val impliedSpeed = DistanceCalculator.distanceMeters(previous.point, fix.point) / dtSeconds
                if (impliedSpeed > maxImpliedSpeedMps) return FixQuality.REJECT
            }
        }
        return if (fix.accuracyMeters <= goodAccuracyMeters) FixQuality.GOOD else FixQuality.POOR
    }
}
