/*
 * Keeps the first of any suggestions that isSamePlaceAs judges to be the same place within the
 * tolerance, so earlier entries win over later ones.
 */
package com.zalmevan.app.domain.engine

import com.zalmevan.app.domain.model.PlaceSuggestion

/** Merges place suggestion lists without duplicate places. */
object PlaceSearchMerger {

    const val SAME_PLACE_METERS = 120.0

    fun dedupe(
        suggestions: List<PlaceSuggestion>,
        toleranceMeters: Double = SAME_PLACE_METERS,
    ): List<PlaceSuggestion> {
        val kept = mutableListOf<PlaceSuggestion>()
        for (suggestion in suggestions) {
            if (kept.any { it.isSamePlaceAs(suggestion, toleranceMeters) }) continue
            kept.add(suggestion)
        }
        return kept
    }

    /**
     * Dedupe runs before take, so the limit counts distinct places, and primary entries survive
     * their duplicates.
     */
    fun merge(
        primary: List<PlaceSuggestion>,
        secondary: List<PlaceSuggestion>,
        limit: Int = 12,
    ): List<PlaceSuggestion> = dedupe(primary + secondary).take(limit)
}
