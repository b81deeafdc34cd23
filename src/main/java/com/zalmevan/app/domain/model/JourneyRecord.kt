package com.zalmevan.app.domain.model

/**
 * An item of the journey archive.
 */
data class JourneyRecord(
    val id: String,
    val destinationName: String,
    val startTime: Long,
    val endTime: Long,
    val finalDistanceMeters: Double,
    val status: JourneyStatus,
    /**
     * Alarm distance that applied to this journey.
     * -1 = unknown.
     */
    val triggerDistanceMeters: Double = -1.0,
    /** Whether the arrival alarm was acknowledged. */
    val acknowledged: Boolean = false,
)
