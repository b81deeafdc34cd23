/*
 * Immutable value pairing a route's point path with its destination and metrics.
 */
package com.zalmevan.app.domain.model

data class Route(
    val points: List<GeoPoint>,
    val distanceMeters: Double,
    val durationSeconds: Double,
    val fetchedAt: Long,
    val destination: GeoPoint
)
