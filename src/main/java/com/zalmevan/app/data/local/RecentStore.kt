/*
 * Keeps up to eight recent destinations, newest first, in one JSON file. add reads the file, drops
 * entries at nearly the same coordinates, puts the new entry first with the current time, and
 * writes the list back. load returns an empty list if the file is missing or cannot be parsed.
 */
package com.zalmevan.app.data.local

import android.content.Context
import com.zalmevan.app.domain.model.GeoPoint
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import kotlin.math.abs

/**
 * “历史目的地”——记下地名和坐标，供复用。
 * 单文件 JSON，按坐标去重（同一处只留最新），最多留 [MAX] 条。
 */
class RecentStore(context: Context) {
    private val file = File(context.filesDir, "recent.json")

    fun load(): List<RecentDestination> {
        if (!file.exists()) return emptyList()
        return try {
            val arr = JSONArray(file.readText())
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    RecentDestination(
                        name = o.optString("name"),
                        point = GeoPoint(o.optDouble("lat"), o.optDouble("lng")),
                        at = o.optLong("at"),
                    )
                }
            }
        } catch (_: Throwable) { emptyList() }
    }

    /** 记录/刷新一条最近目的地（同坐标去重，新的放最前，最多 [MAX] 条）。 */
    fun add(name: String, point: GeoPoint) {
        val n = name.trim()
        if (n.isEmpty()) return
        // Example: an existing (31.2300, 121.4700) and a new (31.2301, 121.4701) differ by 0.0001
        // on both axes, which is under 0.0002, so the old entry is dropped even if its name
        // differs.
        val rest = load().filterNot {
            // 同一处：坐标都极近
            abs(it.point.latitude - point.latitude) < 0.0002 &&
                abs(it.point.longitude - point.longitude) < 0.0002
        }
        // take(MAX) trims from the end, so a ninth distinct place pushes out the oldest entry.
        val list = (listOf(RecentDestination(n, point, System.currentTimeMillis())) + rest).take(MAX)
        val arr = JSONArray()
        for (d in list) {
            arr.put(JSONObject().put("name", d.name).put("lat", d.point.latitude).put("lng", d.point.longitude).put("at", d.at))
        }
        try { file.writeText(arr.toString()) } catch (_: Throwable) {}
    }

    private companion object { const val MAX = 8 }
}
