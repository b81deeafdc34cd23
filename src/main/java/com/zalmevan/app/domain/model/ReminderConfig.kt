/*
 * Holds a trip's alarm settings: a radius plus four reminder distances, read per level through
 * distanceFor and walked in order through levels. isValid checks that the distances strictly
 * descend, and ladderFor builds such a set from any radius.
 */
package com.zalmevan.app.domain.model

/**
 * Alarm configuration for a trip: the alarm radius plus four reminder
 * distances, from the first down to the final one.
 */
data class ReminderConfig(
    val radiusMeters: Int = DEFAULT_RADIUS,
    val firstDistance: Float = 500f,
    val secondDistance: Float = 250f,
    val thirdDistance: Float = 125f,
    val finalDistance: Float = 20f,
    val soundEnabled: Boolean = true,
    val vibrationEnabled: Boolean = true,
    val snoozeSeconds: Int = 60,
) {
    fun distanceFor(level: ReminderLevel): Float = when (level) {
        ReminderLevel.FIRST -> firstDistance
        ReminderLevel.SECOND -> secondDistance
        ReminderLevel.THIRD -> thirdDistance
        ReminderLevel.FINAL -> finalDistance
    }

    /**
     * Ordered from the farthest reminder to the nearest, and a new list is built on each read.
     */
    val levels: List<ReminderLevel>
        get() = listOf(
            ReminderLevel.FIRST,
            ReminderLevel.SECOND,
            ReminderLevel.THIRD,
            ReminderLevel.FINAL,
        )

    /**
     * Equal neighbouring distances fail, as does a final step of zero or less.
     */
    fun isValid(): Boolean =
        firstDistance > secondDistance &&
            secondDistance > thirdDistance &&
            thirdDistance > finalDistance &&
            finalDistance > 0f

    companion object {
        const val DEFAULT_RADIUS = 500
        const val MIN_RADIUS = 300
        const val MAX_RADIUS = 2000

        /** Radius presets. */
        val PRESETS = listOf(300, 500, 750, 1000, 2000)

        /** Seconds of warning before arrival used to scale the radius with speed. */
        const val REACTION_SECONDS = 12.0

        /**
         * The four steps descending from [radiusMeters] down to a fixed 20 m
         * final step. The radius is clamped to the allowed range, the third
         * step is at least 40 m and each step is held at least 20 m above
         * the next.
         */
        fun ladderFor(radiusMeters: Int): FloatArray {
            val radius = radiusMeters.coerceIn(MIN_RADIUS, MAX_RADIUS).toFloat()
            // Example: 300 gives 300, 150, 75, 20 and 2000 gives 2000, 1000, 500, 20. The 40 m
            // floor keeps third at least 20 m above the fixed final step, so the result passes
            // isValid.
            val third = (radius / 4f).coerceAtLeast(40f)
            val second = (radius / 2f).coerceAtLeast(third + 20f)
            val first = radius.coerceAtLeast(second + 20f)
            return floatArrayOf(first, second, third, 20f)
        }
    }
}
