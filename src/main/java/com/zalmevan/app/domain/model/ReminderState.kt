/*
 * Immutable snapshot of reminder progress; distance fields start at Double.MAX_VALUE so any real
 * measured distance is smaller, while sets, flags and counters start empty, false or zero.
 */
package com.zalmevan.app.domain.model

data class ReminderState(
    val triggered: Set<ReminderLevel> = emptySet(),
    val userAwake: Boolean = false,
    val snoozedLevel: ReminderLevel? = null,
    val snoozeUntil: Long = 0L,
    val ringing: ReminderLevel? = null,
    val passedAlertShown: Boolean = false,
    val fireDistance: Double = Double.MAX_VALUE,
    val acknowledged: Boolean = false,
    val minDistance: Double = Double.MAX_VALUE,
    val lastDistance: Double = Double.MAX_VALUE,
    val awayCount: Int = 0
)
