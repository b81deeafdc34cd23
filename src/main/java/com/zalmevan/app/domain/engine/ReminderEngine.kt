/*
 * evaluate runs once per distance reading. It returns a copied state together with the decision.
 * The other functions are user-action transitions that return copied states. The caller must keep
 * each returned state and pass it into the next call, because nothing is stored here.
 */
package com.zalmevan.app.domain.engine

import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderDecision
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.domain.model.ReminderState
import kotlin.math.min

/**
 * Pure alert logic. Everything time-related is passed in as [nowMillis] so the
 * whole engine is deterministic.
 *
 *  - alerts fire once the distance, reduced by [lookaheadMeters], reaches a level's distance;
 *  - [ReminderLevel.FINAL] stays armed while awake;
 *  - snooze remembers the ringing (or farthest triggered) level and, while snoozed,
 *    only levels closer than it can fire;
 *  - pause stops a ringing alarm and marks that level as triggered.
 */
object ReminderEngine {

    private const val TREND_EPSILON_METERS = 5.0
    private const val OVERSHOOT_FIXES = 2
    private const val OVERSHOOT_MARGIN_METERS = 120.0

    fun evaluate(
        state: ReminderState,
        config: ReminderConfig,
        distanceMeters: Double,
        nowMillis: Long,
        lookaheadMeters: Double = 0.0,
    ): ReminderDecision {
        var s = state

        // A lastDistance of MAX_VALUE means there was no earlier reading, so the first reading
        // starts no trend. Changes within ±5 m leave awayCount unchanged.
        if (s.lastDistance != Double.MAX_VALUE) {
            when {
                // Example: with a last distance of 500, a reading of 506 adds one to awayCount and
                // a reading of 494 resets it to 0.
                distanceMeters > s.lastDistance + TREND_EPSILON_METERS -> s = s.copy(awayCount = s.awayCount + 1)
                distanceMeters < s.lastDistance - TREND_EPSILON_METERS -> s = s.copy(awayCount = 0)
            }
        }
        s = s.copy(
            minDistance = min(s.minDistance, distanceMeters),
            lastDistance = distanceMeters,
        )

        val isSnoozed = nowMillis < s.snoozeUntil
        val snoozedLevel = s.snoozedLevel
        // Example: at 1,200 m with a 300 m lookahead, thresholds are tested against 900 m. The
        // result never goes below 0.
        val effectiveDistance = (distanceMeters - lookaheadMeters).coerceAtLeast(0.0)

        // FINAL also needs the raw distance to be within finalDistance, so the lookahead can't
        // fire it early. While snoozed, only levels closer than the snoozed level pass.
        val candidates = config.levels
            .filter { level -> effectiveDistance <= config.distanceFor(level) }
            .filter { level -> level != ReminderLevel.FINAL || distanceMeters <= config.finalDistance }
            .filterNot { it in s.triggered }
            .filter { isAllowed(it, s) }
            .filter { candidate ->
                !(isSnoozed && snoozedLevel != null &&
                    config.distanceFor(candidate) >= config.distanceFor(snoozedLevel))
            }

        // Only the closest eligible level fires, so one reading raises one alert even when several
        // thresholds are crossed at once.
        val newlyTriggered = candidates.minByOrNull { config.distanceFor(it) }
        if (newlyTriggered != null) {
            // Every level at or beyond the fired distance is marked triggered, so farther levels
            // that were skipped never ring later. Firing also ends any snooze.
            val coveredLevels = config.levels.filter {
                config.distanceFor(it) >= config.distanceFor(newlyTriggered)
            }
            s = s.copy(
                triggered = s.triggered + coveredLevels,
                snoozedLevel = null,
                snoozeUntil = 0L,
                ringing = newlyTriggered,
                fireDistance = distanceMeters,
            )
        }

        // Example: with thirdDistance 300, a minimum of 150, awayCount 2 and a current distance of
        // 280, 280 ≥ 150 + 120 shows the alert, once only.
        val overshootAlert = !s.passedAlertShown &&
            s.minDistance <= config.thirdDistance &&
            s.awayCount >= OVERSHOOT_FIXES &&
            distanceMeters >= s.minDistance + OVERSHOOT_MARGIN_METERS
        if (overshootAlert) s = s.copy(passedAlertShown = true)

        // Uses the raw distance, whether or not FINAL fired.
        val arrived = distanceMeters <= config.finalDistance

        return ReminderDecision(
            state = s,
            fire = newlyTriggered,
            passed = overshootAlert,
            arrived = arrived,
        )
    }

    /**
     * After acknowledge sets userAwake, only FINAL can fire.
     */
    private fun isAllowed(level: ReminderLevel, state: ReminderState): Boolean = when {
        level == ReminderLevel.FINAL -> true
        state.userAwake -> false
        else -> true
    }

    /**
     * FINAL is left untriggered, so it stays armed.
     */
    fun acknowledge(state: ReminderState): ReminderState = state.copy(
        triggered = state.triggered + listOf(ReminderLevel.FIRST, ReminderLevel.SECOND, ReminderLevel.THIRD),
        userAwake = true,
        ringing = null,
        snoozeUntil = 0L,
        snoozedLevel = null,
        acknowledged = true,
    )

    /**
     * userAwake is not set here.
     */
    fun stopAlarm(state: ReminderState): ReminderState = state.copy(
        triggered = state.triggered + ReminderLevel.FINAL,
        ringing = null,
        snoozeUntil = 0L,
        snoozedLevel = null,
        acknowledged = true,
    )

    fun snooze(state: ReminderState, config: ReminderConfig, nowMillis: Long): ReminderState {
        // If nothing is ringing, the farthest triggered level is snoozed instead. Removing it from
        // triggered lets it fire again once the snooze ends.
        val ringing = state.ringing ?: state.triggered.maxByOrNull { config.distanceFor(it) }
        return state.copy(
            triggered = if (ringing != null) state.triggered - ringing else state.triggered,
            snoozedLevel = ringing,
            snoozeUntil = nowMillis + config.snoozeSeconds * 1000L,
            ringing = null,
        )
    }

    /**
     * Unlike snooze, the ringing level stays triggered.
     */
    fun onPause(state: ReminderState): ReminderState = state.copy(
        triggered = state.ringing?.let { state.triggered + it } ?: state.triggered,
        ringing = null,
        snoozeUntil = 0L,
        snoozedLevel = null,
    )

    /**
     * Only ringing is cleared. Triggered levels and the snooze are untouched.
     */
    fun silence(state: ReminderState): ReminderState =
        state.copy(ringing = null)

}
