/*
 * Tests for ReminderEngine's threshold ladder with the default config. Each evaluate call takes
 * the previous ReminderState, a distance, a clock time and a lookahead. It returns a decision
 * holding the next state, the level to fire, and flags for arrival and passing. The helpers thread
 * that state through a series of distances, so each assertion depends on everything the engine
 * recorded in the earlier steps.
 */
package com.zalmevan.app.domain.engine

import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderDecision
import com.zalmevan.app.domain.model.ReminderLevel.FINAL
import com.zalmevan.app.domain.model.ReminderLevel.FIRST
import com.zalmevan.app.domain.model.ReminderLevel.SECOND
import com.zalmevan.app.domain.model.ReminderLevel.THIRD
import com.zalmevan.app.domain.model.ReminderState
import com.zalmevan.app.domain.model.raisedForSpeed
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ReminderEngineTest {
    private val config = ReminderConfig() // 500, 250, 125, 20 m; snooze 60 s

    /**
     * Defaults to time 0 and no lookahead, so in most cases only the distance drives the result.
     */
    private fun ReminderState.at(d: Double, now: Long = 0L, lookahead: Double = 0.0): ReminderDecision =
        ReminderEngine.evaluate(this, config, d, now, lookahead)

    /** Feeds the readings in turn and returns what fired at each. */
    private fun run(state: ReminderState, vararg ds: Double): Pair<ReminderState, List<Any?>> {
        var s = state
        // Each reading sees the state left by the one before it.
        val fired = ds.map { d -> s.at(d).also { s = it.state }.fire }
        return s to fired
    }

    @Test
    fun levelsFireOneByOneAsDistanceShrinksAndFinalMeansArrived() {
        val (s, fired) = run(ReminderState(), 600.0, 480.0, 470.0, 240.0, 120.0, 30.0, 15.0)
        // 600 is outside; 480 fires FIRST; 470 is already covered; 240 and 120 fire SECOND and
        // THIRD; 30 is still over 20 m; 15 fires FINAL.
        assertEquals(listOf(null, FIRST, null, SECOND, THIRD, null, FINAL), fired)
        assertEquals(setOf(FIRST, SECOND, THIRD, FINAL), s.triggered)
        assertEquals(FINAL, s.ringing)
        // fireDistance keeps the distance at which the last level fired.
        assertEquals(15.0, s.fireDistance, 0.0)
        assertFalse(ReminderState().at(30.0).arrived)
        // Arrival is inclusive: exactly 20 m counts.
        assertTrue(ReminderState().at(20.0).arrived)
    }

    @Test
    fun crossingSeveralThresholdsAtOnceFiresOnlyTheClosestAndCoversTheFartherOnes() {
        val (s, fired) = run(ReminderState(), 100.0, 200.0, 400.0)
        // At 100 m the first three thresholds are all crossed, but only THIRD rings. FIRST and
        // SECOND are marked as well, so drifting back out to 200 or 400 m rings nothing.
        assertEquals(listOf(THIRD, null, null), fired)
        assertEquals(setOf(FIRST, SECOND, THIRD), s.triggered)
    }

    @Test
    fun lookaheadBringsLevelsForwardButNeverFinal() {
        // 700 − 300 = 400 m effective, which is inside the 500 m FIRST threshold.
        assertEquals(FIRST, ReminderState().at(700.0, lookahead = 300.0).fire)
        // effective distance 0, yet FINAL still needs the raw distance within 20 m
        assertEquals(THIRD, ReminderState().at(100.0, lookahead = 150.0).fire)
    }

    @Test
    fun acknowledgeSilencesEveryLevelButFinal() {
        val ringing = ReminderState().at(480.0).state
        val awake = ReminderEngine.acknowledge(ringing)
        // Acknowledging clears ringing and marks the traveller as awake.
        assertNull(awake.ringing)
        assertTrue(awake.userAwake && awake.acknowledged)
        // With triggered cleared, 240 and 100 would normally fire SECOND and THIRD, but after
        // acknowledge they stay silent. FINAL at 10 m still rings.
        val (s, fired) = run(awake.copy(triggered = emptySet()), 240.0, 100.0, 10.0)
        assertEquals(listOf(null, null, FINAL), fired)
        assertEquals(FINAL, s.ringing)
    }

    @Test
    fun snoozeBlocksTheSnoozedAndFartherLevelsUntilItEndsOrACloserLevelFires() {
        val snoozed = ReminderEngine.snooze(ReminderState().at(480.0).state, config, nowMillis = 1_000)
        assertEquals(FIRST, snoozed.snoozedLevel)
        // 1 000 ms plus the 60 s snooze gives 61 000.
        assertEquals(61_000L, snoozed.snoozeUntil)
        // The snoozed level is removed from triggered so it can ring again later.
        assertFalse(FIRST in snoozed.triggered)
        assertNull(snoozed.at(470.0, now = 30_000).fire)
        // At exactly snoozeUntil the snooze is over.
        assertEquals(FIRST, snoozed.at(470.0, now = 61_000).fire)
        // A closer level during the snooze rings and clears the snooze.
        val closer = snoozed.at(240.0, now = 30_000)
        assertEquals(SECOND, closer.fire)
        assertNull(closer.state.snoozedLevel)
        assertEquals(0L, closer.state.snoozeUntil)
        // Nothing ringing: the farthest triggered level is snoozed.
        val quiet = ReminderEngine.silence(ReminderState().at(100.0).state)
        assertEquals(FIRST, ReminderEngine.snooze(quiet, config, 0).snoozedLevel)
    }

    @Test
    fun pauseKeepsTheRingingLevelTriggeredAndStopAlarmDisarmsFinal() {
        // Pausing drops ringing, but FIRST stays triggered, so 470 m rings nothing.
        val paused = ReminderEngine.onPause(ReminderState().at(480.0).state)
        assertNull(paused.ringing)
        assertNull(paused.at(470.0).fire)
        // stopAlarm keeps acknowledged and disarms FINAL, so even 10 m rings nothing.
        val stopped = ReminderEngine.stopAlarm(ReminderEngine.acknowledge(ReminderState()))
        assertTrue(stopped.acknowledged)
        assertNull(stopped.at(10.0).fire)
    }

    @Test
    fun passingTheDestinationAlertsOnceAfterTwoFixesMovingAway() {
        var s = ReminderState()
        val passed = listOf(100.0, 103.0, 250.0, 400.0, 500.0).map { d -> s.at(d).also { s = it.state }.passed }
        // 103 is within the 5 m trend band; 250 is one fix away; 400 is the second and ≥ 100 + 120.
        assertEquals(listOf(false, false, false, true, false), passed)
        // passedAlertShown stays set, which is why 500 m gave false.
        assertTrue(s.passedAlertShown)
        // Never came within the third threshold: no passed alert.
        var far = ReminderState()
        // 300 m never reaches the 125 m third threshold.
        assertFalse(listOf(300.0, 400.0, 500.0, 600.0).map { far.at(it).also { d -> far = d.state }.passed }.any { it })
    }

    @Test
    fun ladderAndSpeedRaiseKeepDescendingThresholdsWithinTheRadiusLimits() {
        // 100 is raised to the 300 m minimum and then halved twice; 5000 is capped at 2000; the
        // final step stays at 20.
        assertArrayEquals(floatArrayOf(300f, 150f, 75f, 20f), ReminderConfig.ladderFor(100), 0f)
        assertArrayEquals(floatArrayOf(2000f, 1000f, 500f, 20f), ReminderConfig.ladderFor(5000), 0f)
        // When the config already reaches far enough, the same instance comes back.
        assertSame(config, config.raisedForSpeed(0.5))
        assertSame(config, config.raisedForSpeed(30.0)) // 360 m needed, 500 m already
        // 360 m at 30 m/s and 600 m at 50 m/s are both 12 s of travel. 600 m exceeds 500, so the
        // radius becomes 600 with the ladder 600, 300, 150, 20.
        val fast = config.raisedForSpeed(50.0)
        assertEquals(listOf(600, 600f, 300f, 150f, 20f),
            listOf(fast.radiusMeters, fast.firstDistance, fast.secondDistance, fast.thirdDistance, fast.finalDistance))
        // 200 m/s would need 2400 m, which is capped at 2000.
        assertEquals(2000, config.raisedForSpeed(200.0).radiusMeters)
        assertTrue(fast.isValid())
    }
}
