/*
 * Builds a routing request from the two points, reads the reply over HTTP and turns the first
 * route's GeoJSON line into a Route. Every failure ends in null: a non-200 status, a reply code
 * other than "Ok", a missing route or geometry, or fewer than two usable points. Any exception
 * thrown on the way, including a missing distance or duration, is caught by runCatching and also
 * becomes null.
 */
package com.zalmevan.app.data.remote

import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.Route
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Fetches the driving route between two points from OSRM. */
object RouteFetcher {

    private val BASE_URL: String
        get() = System.getProperty("zalmevan.routeUrl", "https://router.project-osrm.org") + "/route/v1/driving/"

    /** Returns the driving route from [from] to [to], or null if it can't be fetched. */
    fun fetch(from: GeoPoint, to: GeoPoint): Route? = runCatching {
        // Each point is written longitude first, and the two points are joined by ";". The query
        // asks for the full geometry as GeoJSON and no turn steps.
        val url = BASE_URL +
            "${from.longitude},${from.latitude};${to.longitude},${to.latitude}" +
            "?overview=full&geometries=geojson&steps=false"

        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("User-Agent", "ZalmeVan/1.2 (Android)")
        }
        // A non-200 status is treated as a failure without reading the body.
        if (connection.responseCode != 200) {
            connection.disconnect()
            return@runCatching null
        }

        val body = connection.inputStream.bufferedReader().use { it.readText() }
        connection.disconnect()

        val json = JSONObject(body)
        // A reply whose code field is not "Ok" counts as a failure even when the HTTP status was
        // 200.
        if (json.optString("code") != "Ok") return@runCatching null
        val routes = json.optJSONArray("routes") ?: return@runCatching null
        val route = routes.optJSONObject(0) ?: return@runCatching null

        val coordinates = route.optJSONObject("geometry")?.optJSONArray("coordinates")
            ?: return@runCatching null
        if (coordinates.length() < 2) return@runCatching null

        val points = buildList {
            for (i in 0 until coordinates.length()) {
                // Entries that are not arrays are skipped, so the list can end up shorter than the
                // reply; the size check after the loop covers that.
                val pair = coordinates.optJSONArray(i) ?: continue
                // GeoJSON is [longitude, latitude].
                add(GeoPoint(latitude = pair.getDouble(1), longitude = pair.getDouble(0)))
            }
        }
        if (points.size < 2) return@runCatching null

        // fetchedAt is wall-clock epoch milliseconds, and destination records the destination the
        // route was fetched for.
        Route(
            points = points,
            distanceMeters = route.getDouble("distance"),
            durationSeconds = route.getDouble("duration"),
            fetchedAt = System.currentTimeMillis(),
            destination = to,
        )
    }.getOrNull()
}
