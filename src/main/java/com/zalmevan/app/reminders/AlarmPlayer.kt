/*
 * Rings a reminder: loops the device's default alarm sound on the alarm stream when the config has
 * sound on, and repeats a vibration pattern when it has vibration on, until stop ends both. The
 * nearer the level, the longer each vibration pulse and the shorter the pause between pulses.
 */
package com.zalmevan.app.reminders

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderLevel

/** Plays the alarm sound and vibration for one reminder level. */
class AlarmPlayer(private val context: Context) {

    private val vibrator = context.getSystemService(Vibrator::class.java)
    private var player: MediaPlayer? = null

    fun start(level: ReminderLevel, config: ReminderConfig) {
        // A new alert replaces whatever is still ringing.
        stop()
        if (config.soundEnabled) {
            // A device without a playable alarm sound still vibrates.
            player = runCatching {
                MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    setDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
                    isLooping = true
                    prepare()
                    start()
                }
            }.getOrNull()
        }
        if (config.vibrationEnabled) {
            // FIRST pulses 300 ms every 900 ms, FINAL 900 ms every 1 200 ms; index 0 repeats it.
            val pulse = 300L + 200L * level.ordinal
            val pause = 600L - 100L * level.ordinal
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0L, pulse, pause), 0))
        }
    }

    fun stop() {
        player?.let { runCatching { it.stop() }; it.release() }
        player = null
        vibrator?.cancel()
    }
}
