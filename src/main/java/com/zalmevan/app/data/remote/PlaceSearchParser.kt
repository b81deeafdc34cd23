/*
 * Turns a Photon GeoJSON response into PlaceSuggestion items and skips any feature that lacks
 * properties, coordinates or a usable name. Invalid JSON or a missing features array yields an
 * empty list rather than an error.
 */
package com.zalmevan.app.data.remote

import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.PlaceSuggestion
import org.json.JSONObject

/** تحليل استجابات البحث الخارجي إلى PlaceSuggestion. */
object PlaceSearchParser {

    /**
     * تحليل GeoJSON الصادر من Photon.
     * الاسم يأتي داخل properties.name وليس في المستوى الأعلى.
     */
    fun parsePhoton(json: String): List<PlaceSuggestion> {
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return emptyList()
        val features = root.optJSONArray("features") ?: return emptyList()

        // mapNotNull drops each rejected feature, so the output can be shorter than the array.
        return (0 until features.length()).mapNotNull { index ->
            val feature = features.optJSONObject(index) ?: return@mapNotNull null
            val props = feature.optJSONObject("properties") ?: return@mapNotNull null
            val coords = feature.optJSONObject("geometry")?.optJSONArray("coordinates") ?: return@mapNotNull null
            if (coords.length() < 2) return@mapNotNull null

            // The title is the first non-blank value of name, street, city and state, so a feature
            // with only a city is titled by that city.
            val title = firstNonBlank(
                props.optString("name", ""),
                props.optString("street", ""),
                props.optString("city", ""),
                props.optString("state", "")
            )
            if (title.isEmpty()) return@mapNotNull null

            // Subtitle parts equal to the title are dropped, so a city used as the title is not
            // repeated.
            val subtitleParts = listOf(
                props.optString("street", ""),
                props.optString("district", ""),
                props.optString("city", ""),
                props.optString("county", ""),
                props.optString("state", "")
            ).map { it.trim() }
                .filter { it.isNotEmpty() && it != title }
                .distinct()

            // GeoJSON stores coordinates as longitude then latitude, so index 1 is the latitude
            // and index 0 the longitude.
            val point = GeoPoint(latitude = coords.optDouble(1), longitude = coords.optDouble(0))
            // A point at exactly latitude 0 and longitude 0 is discarded.
            if (point.latitude == 0.0 && point.longitude == 0.0) return@mapNotNull null

            PlaceSuggestion(
                name = title,
                detail = subtitleParts.joinToString("، "),
                country = props.optString("country", "").trim(),
                point = point,
                source = "photon"
            )
        }
    }

    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }?.trim().orEmpty()
}
