/*
 * Stores reminder settings in a private SharedPreferences file and rebuilds a ReminderConfig from
 * them. load reads the radius and derives the four alert distances from it. loadWith then fills
 * the sound, vibration and snooze fields from their own keys, with defaults. save writes every
 * field through one editor.
 */
package com.zalmevan.app.data.preferences

import android.content.Context
import android.content.SharedPreferences
import com.zalmevan.app.domain.model.ReminderConfig

/**
 * يحفظ إعدادات التطبيق.
 */
class SettingsRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("zalmevan_settings", Context.MODE_PRIVATE)

    fun load(): ReminderConfig {
        // With no stored radius the default is 500 metres, so a fresh install gets the ladder for
        // 500.
        val radius = prefs.getInt(KEY_RADIUS, ReminderConfig.DEFAULT_RADIUS)
        // loadWith reads indexes 0 to 3, so ladderFor must return at least four values or load
        // throws.
        val ladder = ReminderConfig.ladderFor(radius)   // مسافات التنبيه محسوبة من نصف القطر
        return loadWith(radius, ladder)
    }

    fun setRadius(radiusMeters: Int) {
        // The radius is clamped before it is stored: 100 is saved as 300 and 5000 as 2000.
        prefs.edit().putInt(KEY_RADIUS, radiusMeters.coerceIn(ReminderConfig.MIN_RADIUS, ReminderConfig.MAX_RADIUS)).apply()
    }

    private fun loadWith(radius: Int, ladder: FloatArray): ReminderConfig = ReminderConfig(
        radiusMeters = radius,
        firstDistance = ladder[0],
        secondDistance = ladder[1],
        thirdDistance = ladder[2],
        finalDistance = ladder[3],
        soundEnabled = prefs.getBoolean(KEY_SOUND, true),
        vibrationEnabled = prefs.getBoolean(KEY_VIBRATION, true),
        snoozeSeconds = prefs.getInt(KEY_SNOOZE, 60)
    )

    fun save(config: ReminderConfig) {
        // apply queues the write asynchronously, and all eight values are committed together as
        // one edit.
        prefs.edit()
            .putInt(KEY_RADIUS, config.radiusMeters)
            .putFloat(KEY_FIRST, config.firstDistance)
            .putFloat(KEY_SECOND, config.secondDistance)
            .putFloat(KEY_THIRD, config.thirdDistance)
            .putFloat(KEY_FINAL, config.finalDistance)
            .putBoolean(KEY_SOUND, config.soundEnabled)
            .putBoolean(KEY_VIBRATION, config.vibrationEnabled)
            .putInt(KEY_SNOOZE, config.snoozeSeconds)
            .apply()
    }

    /** هل سبق عرض تنبيه إعدادات البطارية؟ */
    fun isBatteryPromptShown(): Boolean = prefs.getBoolean(KEY_BATTERY_PROMPT, false)

    fun setBatteryPromptShown(shown: Boolean) {
        prefs.edit().putBoolean(KEY_BATTERY_PROMPT, shown).apply()
    }

    /**
     * These strings are the stored keys; renaming one makes earlier saved values unreadable, so
     * the defaults apply instead.
     */
    private companion object {
        const val KEY_BATTERY_PROMPT = "battery_prompt_shown"
        const val KEY_RADIUS = "radius_meters"
        const val KEY_FIRST = "first_distance"
        const val KEY_SECOND = "second_distance"
        const val KEY_THIRD = "third_distance"
        const val KEY_FINAL = "final_distance"
        const val KEY_SOUND = "sound_enabled"
        const val KEY_VIBRATION = "vibration_enabled"
        const val KEY_SNOOZE = "snooze_seconds"
    }
}
