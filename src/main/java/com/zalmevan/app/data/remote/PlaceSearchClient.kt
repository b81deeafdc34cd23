/*
 * Searches places by free text with the device Geocoder first. It calls the Photon web API only
 * when the device returns fewer than three results. Both sources are mapped to PlaceSuggestion,
 * and when the fallback runs PlaceSearchMerger combines the two lists up to the limit. The result
 * is Found, Empty or Unreachable, the last only when neither source could be used. The
 * photonReachable flag is state shared between the network call and that final decision.
 */
package com.zalmevan.app.data.remote

import android.content.Context
import android.location.Address
import android.location.Geocoder
import com.zalmevan.app.domain.engine.PlaceSearchMerger
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.PlaceSuggestion
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale

/**
 * البحث عن المواقع بنصّ واحد.
 *
 * المصدر الأساسي Android Geocoder إذا كان متوفراً على الجهاز.
 * إذا كانت النتائج قليلة، نستخدم Photon كمصدر إضافي ثم ندمج النتائج.
 */
class PlaceSearchClient(private val context: Context) {

    /** Whether the latest Photon request got a 200 response; each request resets it first. */
    private var photonReachable: Boolean = false

    fun search(query: String, limit: Int = 10): PlaceSearchResult {
        val cleanQuery = query.trim()
        // A query under two characters after trimming, such as " a ", returns Empty without any
        // lookup.
        if (cleanQuery.length < 2) return PlaceSearchResult.Empty

        val localResults = searchWithGeocoder(cleanQuery, limit)

        // إذا كانت نتائج الجهاز كافية نكتفي بها دون تشغيل الشبكة.
        if (localResults.size >= 3) {
            return PlaceSearchResult.Found(PlaceSearchMerger.dedupe(localResults).take(limit))
        }

        val remoteResults = searchWithPhoton(cleanQuery, limit)
        val merged = PlaceSearchMerger.merge(localResults, remoteResults, limit)

        return when {
            merged.isNotEmpty() -> PlaceSearchResult.Found(merged)
            // Reached only when neither source gave results, the device has no Geocoder, and this
            // search's Photon request got no 200 response.
            localResults.isEmpty() && remoteResults.isEmpty() && !geocoderPresent() && !photonReachable -> PlaceSearchResult.Unreachable
            else -> PlaceSearchResult.Empty
        }
    }

    private fun geocoderPresent(): Boolean = runCatching {
        Geocoder.isPresent()
    }.getOrElse { false }

    private fun searchWithGeocoder(query: String, limit: Int): List<PlaceSuggestion> {
        if (!geocoderPresent()) return emptyList()

        // Any exception from the Geocoder, such as a network failure, becomes an empty list.
        val raw = runCatching {
            @Suppress("DEPRECATION")
            Geocoder(context, Locale.getDefault()).getFromLocationName(query, limit)
        }.getOrNull().orEmpty()

        return raw.mapNotNull { address -> address.toSuggestion() }
    }

    private fun Address.toSuggestion(): PlaceSuggestion? {
        val line = runCatching { getAddressLine(0) }.getOrNull().orEmpty()
        val title = firstNonBlank(
            featureName,
            thoroughfare,
            locality,
            subAdminArea,
            adminArea
        )
        if (title.isEmpty() && line.isEmpty()) return null

        // With no usable name the title is the first address line up to its first comma, e.g.
        // "Main St, Springfield" gives "Main St".
        val safeTitle = title.ifEmpty { line.substringBefore(",").trim() }
        val subtitle = listOfNotNull(
            subLocality,
            subAdminArea,
            locality,
            adminArea
        ).map { it.trim() }
            .filter { it.isNotEmpty() && it != safeTitle }
            .distinct()
            .joinToString("، ")

        return PlaceSuggestion(
            name = safeTitle,
            detail = subtitle,
            country = countryName?.trim().orEmpty(),
            point = GeoPoint(latitude, longitude),
            source = "geocoder"
        )
    }

    private fun searchWithPhoton(query: String, limit: Int): List<PlaceSuggestion> {
        val encoded = URLEncoder.encode(query, "UTF-8")
        val url = System.getProperty("zalmevan.searchUrl", "https://photon.komoot.io") + "/api/?q=$encoded&limit=$limit"

        photonReachable = false
        return runCatching {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 7000
                readTimeout = 7000
                setRequestProperty("User-Agent", "ZalmeVan/1.3 (Android)")
            }
            // This return leaves searchWithPhoton itself, because the lambda passed to runCatching
            // is inline.
            if (conn.responseCode != 200) {
                conn.disconnect()
                return emptyList()
            }

            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            photonReachable = true
            PlaceSearchParser.parsePhoton(body)
        }.getOrElse { emptyList() }
    }

    private fun firstNonBlank(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
}
