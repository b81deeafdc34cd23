/*
 * Persists saved places as a JSON array in an app-private file and rewrites the whole file on
 * every change. Each mutator loads the current list, changes it, saves it and returns the new
 * list, so callers get the updated state without a second read. A missing or unparseable file
 * reads as empty, and write failures are silently ignored.
 */
package com.zalmevan.app.data.local

import android.content.Context
import com.zalmevan.app.domain.model.GeoPoint
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

class PlaceStore(context: Context) {
    private val file = File(context.filesDir, "places.json")

    fun load(): List<Place> {
        if (!file.exists()) return emptyList()
        return try {
            // Non-object entries are skipped. An entry with no id gets a fresh random UUID that is
            // only persisted by a later save, so until then its id differs on each load.
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    Place(
                        id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
                        name = o.optString("name"),
                        point = GeoPoint(o.optDouble("lat"), o.optDouble("lng")),
                        address = o.optString("address").takeIf { it.isNotEmpty() },
                        radiusMeters = o.optInt("radiusMeters", 0),
                    )
                }
            }
        } catch (_: Throwable) {
            // One parse error discards every entry, not just the bad one.
            emptyList()
        }
    }

    fun save(places: List<Place>) {
        val arr = JSONArray()
        for (p in places) {
            // A null address is written as "", which load turns back into null.
            arr.put(
                JSONObject()
                    .put("id", p.id)
                    .put("name", p.name)
                    .put("lat", p.point.latitude)
                    .put("lng", p.point.longitude)
                    .put("address", p.address ?: "")
                    .put("radiusMeters", p.radiusMeters)
            )
        }
        try { file.writeText(arr.toString()) } catch (_: Throwable) {}
    }

    /** 通用保存：把整张地点列表一次性写回。返回写入后的列表。 */
    fun saveAll(places: List<Place>): List<Place> {
        save(places)
        return places
    }

    fun add(place: Place): List<Place> {
        val list = load().toMutableList()
        list.add(0, place) // 新地点放最前
        save(list)
        return list
    }

    fun rename(id: String, newName: String): List<Place> {
        // An unknown id leaves the list unchanged but still rewrites the file.
        val list = load().map { if (it.id == id) it.copy(name = newName) else it }
        save(list); return list
    }

    fun remove(id: String): List<Place> {
        val list = load().filterNot { it.id == id }
        save(list); return list
    }
}
