/*
 * Rebuilds the radius and reminder ladder through ReminderConfig.ladderFor when the speed needs a
 * wider radius. Sound, vibration and snooze settings are kept.
 */
package com.zalmevan.app.domain.model

/**
 * Speed-adaptive spacing of the four staged reminders: the radius and ladder
 * are raised so that the radius covers ~[ReminderConfig.REACTION_SECONDS]
 * of travel at the current speed.
 *
 * No-op below 1 m/s and whenever the configured radius already covers the
 * reaction window.
 */
fun ReminderConfig.raisedForSpeed(speedMps: Double): ReminderConfig {
    if (speedMps < 1.0) return this
    // At 50 m/s the needed radius is 600, above the default 500, which gives 600, 300, 150, 20. At
    // 200 m/s the 2400 is clamped to 2000.
    val needed = (speedMps * ReminderConfig.REACTION_SECONDS).toInt()
    if (needed <= radiusMeters) return this
    val radius = needed.coerceIn(ReminderConfig.MIN_RADIUS, ReminderConfig.MAX_RADIUS)
    val ladder = ReminderConfig.ladderFor(radius)
    return copy(
        radiusMeters = radius,
        firstDistance = ladder[0],
        secondDistance = ladder[1],
        thirdDistance = ladder[2],
        finalDistance = ladder[3],
    )
}
