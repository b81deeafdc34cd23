package com.zalmevan.app.domain.model

/** A journey-in-progress value object. */
data class Journey(
    val id: String,
    val destination: Destination,
    val startTime: Long,
    val status: JourneyStatus = JourneyStatus.ACTIVE,
    val endTime: Long? = null,
    val finalDistanceMeters: Double? = null,
)
