/*
 * Saves one in-progress journey and its reminder state as a JSON file in the app's private files
 * directory, and keeps a capped, newest-first list of finished journey records in a second file.
 * save overwrites the whole journey file on each call, load rebuilds the journey and its state
 * from that file, and clear deletes it. addHistory reads the stored list, puts the new record in
 * front and rewrites the file. All file and parse errors are swallowed, so readers get null or an
 * empty list instead of an exception.
 */
package com.zalmevan.app.data.local

import android.content.Context
import com.zalmevan.app.domain.model.Destination
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.Journey
import com.zalmevan.app.domain.model.JourneyRecord
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.domain.model.ReminderState
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * 行程与提醒状态的轻量持久化（JSON 文件）。
 * 用来恢复"正在进行的行程"与已触发的提醒级别，并保存行程历史。
 */
class JourneyStore(context: Context) {

    private val journeyFile = File(context.filesDir, "journey.json")
    private val historyFile = File(context.filesDir, "history.json")

    /** 保存当前进行中的行程 + 其提醒状态。 */
    fun save(journey: Journey, state: ReminderState) {
        val obj = JSONObject().apply {
            put("id", journey.id)
            put("name", journey.destination.name)
            put("lat", journey.destination.point.latitude)
            put("lng", journey.destination.point.longitude)
            put("startTime", journey.startTime)
            put("status", journey.status.name)
            // A null final distance is stored as -1.0, and load turns any negative value back into
            // null.
            put("finalDistance", journey.finalDistanceMeters ?: -1.0)
            put("state", state.toJson())
            put("savedAt", System.currentTimeMillis())
        }
        // If the write fails, the error is dropped, and the caller cannot tell whether the save
        // succeeded.
        runCatching { journeyFile.writeText(obj.toString()) }
    }

    /** 读取进行中的行程；没有或损坏则返回 null。 */
    fun load(): SavedJourney? {
        if (!journeyFile.exists()) return null
        // A missing key, a wrong type or an unknown status name throws inside runCatching, so load
        // returns null rather than partial data.
        return runCatching {
            val obj = JSONObject(journeyFile.readText())
            val destination = Destination(
                name = obj.getString("name"),
                point = GeoPoint(obj.getDouble("lat"), obj.getDouble("lng")),
            )
            val journey = Journey(
                id = obj.getString("id"),
                destination = destination,
                startTime = obj.getLong("startTime"),
                status = JourneyStatus.valueOf(obj.getString("status")),
                finalDistanceMeters = obj.optDouble("finalDistance", -1.0).let { if (it >= 0) it else null },
            )
            val state = obj.getJSONObject("state").toReminderState()
            // savedAt is the wall-clock time of the last save in milliseconds, or 0 if the field
            // is missing.
            SavedJourney(journey, state, savedAt = obj.optLong("savedAt", 0))
        }.getOrNull()
    }

    /** 删除 journey.json。 */
    fun clear() {
        runCatching { journeyFile.delete() }
    }

    /** 追加一条历史记录（保留最近 MAX_HISTORY 条）。 */
    fun addHistory(record: JourneyRecord) {
        // The new record goes first and at most 49 older ones follow, so with 50 stored the last,
        // oldest entry is dropped. Because history() returns an empty list for an unreadable file,
        // adding to a corrupt file replaces it with just this record.
        val all = (listOf(record) + history()).take(MAX_HISTORY)
        val arr = JSONArray()
        all.forEach { r ->
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("name", r.destinationName)
                put("startTime", r.startTime)
                put("endTime", r.endTime)
                put("finalDistance", r.finalDistanceMeters)
                put("status", r.status.name)
                put("triggerDistance", r.triggerDistanceMeters)
                put("acknowledged", r.acknowledged)
            })
        }
        runCatching { historyFile.writeText(arr.toString()) }
    }

    /** 读取历史（最近添加的在前，与写入顺序一致）；没有或损坏则返回空列表。 */
    fun history(): List<JourneyRecord> {
        if (!historyFile.exists()) return emptyList()
        return runCatching {
            val arr = JSONArray(historyFile.readText())
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // triggerDistance and acknowledged are optional, so entries without them still
                // load. finalDistance, id, times and status are required, and one bad entry
                // empties the whole result.
                JourneyRecord(
                    id = o.getString("id"),
                    destinationName = o.getString("name"),
                    startTime = o.getLong("startTime"),
                    endTime = o.getLong("endTime"),
                    finalDistanceMeters = o.getDouble("finalDistance"),
                    status = JourneyStatus.valueOf(o.getString("status")),
                    triggerDistanceMeters = o.optDouble("triggerDistance", -1.0),
                    acknowledged = o.optBoolean("acknowledged", false),
                )
            }
        }.getOrDefault(emptyList())
    }

    /**
     * In this encoding, Double.MAX_VALUE means no distance yet and is written as -1.0, and a null
     * level is written as an empty string. toReminderState reverses both.
     */
    private fun ReminderState.toJson(): JSONObject = JSONObject().apply {
        put("triggered", JSONArray(triggered.map { it.name }))
        put("awake", userAwake)
        put("snoozedLevel", snoozedLevel?.name ?: "")
        put("snoozeUntil", snoozeUntil)
        put("ringing", ringing?.name ?: "")
        put("passedShown", passedAlertShown)
        // Example: a minDistance of 320.0 is stored as 320.0, while an untouched MAX_VALUE is
        // stored as -1.0.
        put("minDistance", if (minDistance == Double.MAX_VALUE) -1.0 else minDistance)
        put("lastDistance", if (lastDistance == Double.MAX_VALUE) -1.0 else lastDistance)
        // 抵达判定累计次数
        put("awayCount", awayCount)
        // 无值（MAX_VALUE）时存 -1
        put("fireDistance", if (fireDistance == Double.MAX_VALUE) -1.0 else fireDistance)
        put("acknowledged", acknowledged)
    }

    private fun JSONObject.toReminderState(): ReminderState {
        val arr = optJSONArray("triggered") ?: JSONArray()
        // Unknown level names are skipped one by one, so one bad name does not fail the whole
        // load.
        val triggered = (0 until arr.length()).mapNotNull {
            runCatching { ReminderLevel.valueOf(arr.getString(it)) }.getOrNull()
        }.toSet()
        val minD = optDouble("minDistance", -1.0)
        val lastD = optDouble("lastDistance", -1.0)
        return ReminderState(
            triggered = triggered,
            userAwake = optBoolean("awake", false),
            snoozedLevel = optString("snoozedLevel").takeIf { it.isNotEmpty() }
                ?.let { runCatching { ReminderLevel.valueOf(it) }.getOrNull() },
            // ringing 不从存盘恢复
            ringing = null,
            snoozeUntil = optLong("snoozeUntil", 0L),
            passedAlertShown = optBoolean("passedShown", false),
            minDistance = if (minD >= 0) minD else Double.MAX_VALUE,
            lastDistance = if (lastD >= 0) lastD else Double.MAX_VALUE,
            // 字段缺失时取 0
            awayCount = optInt("awayCount", 0),
            fireDistance = run { val f = optDouble("fireDistance", -1.0); if (f >= 0) f else Double.MAX_VALUE },
            // 字段缺失时取 false
            acknowledged = optBoolean("acknowledged", false),
        )
    }

    data class SavedJourney(val journey: Journey, val state: ReminderState, val savedAt: Long = 0)

    private companion object {
        /**
         * This cap on the number of history records is enforced only in addHistory.
         */
        const val MAX_HISTORY = 50
    }
}
