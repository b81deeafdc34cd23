package com.zalmevan.app.domain.engine

import com.zalmevan.app.domain.model.GeoPoint

/** One GPS fix. */
data class LocationFix(
    val point: GeoPoint,
    val accuracyMeters: Float,
    val timeMillis: Long,
    val speedMps: Float = 0f,
)
