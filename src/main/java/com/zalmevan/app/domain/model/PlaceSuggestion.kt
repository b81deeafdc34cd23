package com.zalmevan.app.domain.model

import com.zalmevan.app.domain.engine.DistanceCalculator

/** A destination suggestion. */
data class PlaceSuggestion(
    val name: String,
    val detail: String,
    val country: String,
    val point: GeoPoint,
    val source: String = "",
) {
    /** Non-empty trimmed parts of name, detail and country joined with " · ". */
    fun label(): String =
        listOf(name, detail, country)
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString(" · ")

    /** Whether two suggestions are the same place:
     *  coordinates within [toleranceMeters]. */
    fun isSamePlaceAs(other: PlaceSuggestion, toleranceMeters: Double): Boolean =
        DistanceCalculator.distanceMeters(point, other.point) <= toleranceMeters
}
