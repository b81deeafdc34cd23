/*
 * Two stateless functions share the caller's speed value: smoothSpeed folds each new fix into the
 * previous smoothed speed, and etaSeconds uses that speed only when no usable route duration is
 * given. The caller keeps the returned speed and passes it back on the next fix.
 */
package com.zalmevan.app.domain.engine

/**
 * Estimates arrival time. Preferred source is the route's own duration, scaled
 * by how much of the route is left. Only when there is no route (or it has no
 * duration) do we fall back to the user's own smoothed speed.
 */
object EtaCalculator {

    /** Below this we treat the user as effectively stationary (no fallback ETA). */
    const val MIN_SPEED_MPS = 0.5

    /**
     * @param remainingMeters distance left to the destination
     * @param routeDurationSeconds total route duration (road-based), if any
     * @param routeDistanceMeters total route length, if any
     * @param smoothedSpeedMps the user's own estimated speed (fallback)
     * @return ETA in seconds, or null if it can't be estimated
     */
    fun etaSeconds(
        remainingMeters: Double,
        routeDurationSeconds: Double?,
        routeDistanceMeters: Double?,
        smoothedSpeedMps: Double,
    ): Long? {
        // A remaining distance that is NaN, zero or negative returns null, so there is no ETA once
        // the remaining distance reaches zero.
        if (remainingMeters.isNaN() || remainingMeters <= 0) return null

        // Road-based: scale the route duration by the fraction of distance left.
        if (routeDurationSeconds != null && routeDistanceMeters != null &&
            routeDurationSeconds > 0 && routeDistanceMeters > 0
        ) {
            // Example: a 10,000 m route taking 1,200 s, with 2,500 m left, gives a fraction of
            // 0.25 and an ETA of 300 s. The clamp caps the ETA at the full route duration when the
            // remaining distance exceeds the route length.
            val fraction = (remainingMeters / routeDistanceMeters).coerceIn(0.0, 1.0)
            val eta = routeDurationSeconds * fraction
            // An ETA under 1 s or over six hours is not returned here and drops through to the
            // speed fallback.
            if (eta in 1.0..(6 * 3600.0)) return eta.toLong()
        }

        // Fallback: the user's own smoothed speed.
        if (smoothedSpeedMps >= MIN_SPEED_MPS) {
            // Example: 900 m left at 3 m/s gives 300 s. toLong truncates the fraction.
            val eta = remainingMeters / smoothedSpeedMps
            if (eta in 1.0..(6 * 3600.0)) return eta.toLong()
        }
        return null
    }

    /**
     * Updates the exponentially-smoothed fallback speed.
     */
    fun smoothSpeed(previousMps: Double, fixSpeedMps: Float, movedMeters: Double?, seconds: Double?): Double {
        // Prefer the fix's own speed; otherwise derive it from the distance
        // moved between consecutive fixes.
        val instant = when {
            // Fix speeds of 0.3 m/s or less are ignored, and the speed is then taken from the
            // movement between fixes.
            fixSpeedMps > 0.3f -> fixSpeedMps.toDouble()
            // This needs a gap of more than one second. Otherwise the instant speed is 0, which
            // pulls the average down.
            movedMeters != null && seconds != null && seconds > 1 -> (movedMeters / seconds)
            else -> 0.0
        }
        val alpha = 0.3
        // Example: a previous speed of 10 m/s and an instant speed of 4 m/s give 0.3·4 + 0.7·10 =
        // 8.2 m/s.
        val smoothed = alpha * instant + (1 - alpha) * previousMps
        // Snapping anything under MIN_SPEED_MPS to 0 makes the etaSeconds fallback return null.
        // Example: a previous speed of 0.6 with an instant speed of 0 gives 0.42, which becomes 0.
        return if (smoothed < MIN_SPEED_MPS) 0.0 else smoothed
    }
}
