package com.zalmevan.app.domain.model

/** A position in degrees: latitude north, longitude east. */
data class GeoPoint(
    val latitude: Double,
    val longitude: Double,
)
