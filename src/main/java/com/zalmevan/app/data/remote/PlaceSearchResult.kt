/*
 * Result of a place search: Found carries the suggestions, Empty means nothing matched, and
 * Unreachable means no source could be queried.
 */
package com.zalmevan.app.data.remote

import com.zalmevan.app.domain.model.PlaceSuggestion

/** نتيجة البحث الحقيقي عن الأماكن. */
sealed class PlaceSearchResult {
    data class Found(val suggestions: List<PlaceSuggestion>) : PlaceSearchResult()
    object Empty : PlaceSearchResult()
    object Unreachable : PlaceSearchResult()   // الجهاز لا يدعم Geocoder والخدمة الاحتياطية غير متاحة
}
