/*
 * Round-trip tests for the on-disk stores and the settings repository, run under Robolectric so
 * each store gets a real application context and files directory. Each test writes through one
 * instance and often reads back through a fresh one, which shows the data lives in storage rather
 * than in memory. The file-backed stores then have their backing JSON overwritten, to show that a
 * bad file loads as empty instead of throwing.
 */
package com.zalmevan.app.data

import android.content.Context
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.data.local.Place
import com.zalmevan.app.data.local.PlaceStore
import com.zalmevan.app.data.local.RecentStore
import com.zalmevan.app.data.preferences.SettingsRepository
import com.zalmevan.app.domain.model.Destination
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.Journey
import com.zalmevan.app.domain.model.JourneyRecord
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.domain.model.ReminderState
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun placeStoreRoundTripsPlacesWithRadiusAndEditsThem() {
        val store = PlaceStore(ctx)
        // A null address and a non-default radius of 750 must both survive the round trip, since
        // data-class equality compares every field.
        val home = Place("h", "Home", GeoPoint(59.9, 10.7), address = null, radiusMeters = 750)
        store.save(listOf(home))
        assertEquals(listOf(home), store.load())
        val work = Place("w", "Work", GeoPoint(60.0, 10.8), "Street 1")
        // add returns the updated list with the new place first: "w" ahead of the older "h".
        assertEquals(listOf("w", "h"), store.add(work).map { it.id })
        store.rename("h", "House")
        // Rename changes only the name and leaves the order and the other fields as they were.
        assertEquals(listOf(work, home.copy(name = "House")), store.load())
        store.remove("w")
        // A new PlaceStore sees the removal, so it was written to places.json and not only kept in
        // the first instance.
        assertEquals(listOf(home.copy(name = "House")), PlaceStore(ctx).load())
        // Unparseable JSON must come back as an empty list.
        File(ctx.filesDir, "places.json").writeText("{broken")
        assertTrue(store.load().isEmpty())
    }

    @Test
    fun recentStoreKeepsNewestFirstOnePerSpotAndAtMostEight() {
        val store = RecentStore(ctx)
        // A name that is blank after trimming is not recorded.
        store.add("  ", GeoPoint(1.0, 1.0))
        assertTrue(store.load().isEmpty())
        // The two points are about 15 m apart, so the store treats them as one spot: the newer
        // entry replaces the older one, and its name is trimmed.
        store.add("Old name", GeoPoint(31.2300, 121.4700))
        store.add(" Quay ", GeoPoint(31.2301, 121.4701))
        assertEquals(listOf("Quay"), store.load().map { it.name })
        // Eight newer distinct points push "Quay" out: the list holds at most eight, newest first.
        for (i in 1..8) store.add("P$i", GeoPoint(i.toDouble(), 0.0))
        assertEquals((8 downTo 1).map { "P$it" }, store.load().map { it.name })
    }

    @Test
    fun journeyStoreRestoresTheJourneyAndItsReminderState() {
        val store = JourneyStore(ctx)
        assertNull(store.load())
        val journey = Journey("j1", Destination("Quay", GeoPoint(59.9, 10.7)), startTime = 1_000, status = JourneyStatus.PAUSED)
        // Every field has a non-default value so the round trip checks each one.
        val state = ReminderState(
            triggered = setOf(ReminderLevel.FIRST, ReminderLevel.SECOND), userAwake = true,
            snoozedLevel = ReminderLevel.THIRD, snoozeUntil = 9_000, ringing = ReminderLevel.SECOND,
            passedAlertShown = true, fireDistance = 240.0, acknowledged = true,
            minDistance = 230.0, awayCount = 1,
        )
        store.save(journey, state)
        val saved = JourneyStore(ctx).load()!!
        assertEquals(journey, saved.journey)
        // ringing is not restored; an untouched lastDistance stays "none".
        assertEquals(state.copy(ringing = null), saved.state)
        // savedAt is stamped by save; the test checks only that it was set.
        assertTrue(saved.savedAt > 0)
        store.clear()
        assertNull(store.load())
    }

    @Test
    fun journeyStoreHistoryIsNewestFirstCappedAndSurvivesCorruption() {
        val store = JourneyStore(ctx)
        // Timestamps rise with i, so rec(51) is the newest.
        fun rec(i: Int) = JourneyRecord("r$i", "Dest $i", i * 10L, i * 10L + 5, 12.5, JourneyStatus.COMPLETED, 500.0, true)
        store.addHistory(rec(1))
        store.addHistory(rec(2))
        assertEquals(listOf(rec(2), rec(1)), store.history())
        // That makes 51 records against a cap of 50: rec(1), the oldest, is dropped, so the last
        // entry is r2.
        for (i in 3..51) store.addHistory(rec(i))
        assertEquals(50, store.history().size)
        assertEquals("r51", store.history().first().id)
        assertEquals("r2", store.history().last().id)
        // A record with only an id fails to parse, and then the whole history reads as empty
        // rather than partly.
        File(ctx.filesDir, "history.json").writeText("[{\"id\":\"x\"}]")
        assertTrue(store.history().isEmpty())
    }

    @Test
    fun settingsDeriveThresholdsFromTheSavedRadiusAndKeepTheOtherFields() {
        val repo = SettingsRepository(ctx)
        assertEquals(ReminderConfig(), repo.load())
        // Only the radius is given; the loaded config must derive the thresholds from it.
        repo.save(ReminderConfig(radiusMeters = 750, soundEnabled = false, vibrationEnabled = false, snoozeSeconds = 120))
        val loaded = SettingsRepository(ctx).load()
        // Radius 750 gives 750, 375, 187.5 and 20 m: the first equals the radius, each of the next
        // two halves it, and the final stays at 20 m.
        assertEquals(ReminderConfig(750, 750f, 375f, 187.5f, 20f, false, false, 120), loaded)
        assertTrue(loaded.isValid())
        // 100 is below the allowed range and is stored as 300.
        repo.setRadius(100)
        assertEquals(300, repo.load().radiusMeters)
        // 5000 is capped, so the first threshold becomes 2000.
        repo.setRadius(5000)
        assertEquals(2000f, repo.load().firstDistance)
    }

    @Test
    fun thresholdValidationRejectsNonDescendingOrNonPositiveSteps() {
        assertTrue(ReminderConfig(firstDistance = 900f, secondDistance = 400f, thirdDistance = 100f, finalDistance = 10f).isValid())
        // The defaults are 500, 250, 125 and 20. Setting second to 500 makes it equal to first,
        // and equal steps fail.
        assertFalse(ReminderConfig(secondDistance = 500f).isValid())
        // 300 is above the second threshold of 250.
        assertFalse(ReminderConfig(thirdDistance = 300f).isValid())
        assertFalse(ReminderConfig(finalDistance = 125f).isValid())
        // A zero final step is rejected even though the order holds.
        assertFalse(ReminderConfig(finalDistance = 0f).isValid())
    }
}
