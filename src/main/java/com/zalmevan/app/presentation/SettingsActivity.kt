/*
 * Shows and edits the saved reminder settings from SettingsRepository, lets the user pick a
 * proximity radius, and plays a short test alarm. onCreate binds the views, fills them from
 * settings.load(), then builds the radius section and makes the four threshold fields read-only. A
 * preset chip or the custom-radius dialog writes the radius straight to the repository and refills
 * the form. save() combines the form with the stored radius, validates it, persists it and closes
 * the screen. The shared handler only schedules the test alarm's stop, and onDestroy cancels it.
 */
package com.zalmevan.app.presentation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.zalmevan.app.R
import com.zalmevan.app.data.preferences.SettingsRepository
import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.reminders.AlarmPlayer

class SettingsActivity : AppCompatActivity() {
    private lateinit var settings: SettingsRepository
    private lateinit var alarms: AlarmPlayer
    private lateinit var inputFirst: EditText
    private lateinit var inputSecond: EditText
    private lateinit var inputThird: EditText
    private lateinit var inputFinal: EditText
    private lateinit var inputSnooze: EditText
    private lateinit var switchSound: Switch
    private lateinit var switchVibration: Switch
    private lateinit var txtBackground: TextView
    /**
     * Bound to the main looper so the delayed alarm stop runs on the UI thread; its pending
     * callbacks are cleared in onDestroy.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        settings = SettingsRepository(this)
        alarms = AlarmPlayer(this)
        inputFirst = findViewById(R.id.inputFirst)
        inputSecond = findViewById(R.id.inputSecond)
        inputThird = findViewById(R.id.inputThird)
        inputFinal = findViewById(R.id.inputFinal)
        inputSnooze = findViewById(R.id.inputSnooze)
        switchSound = findViewById(R.id.switchSound)
        switchVibration = findViewById(R.id.switchVibration)
        txtBackground = findViewById(R.id.txtBackground)
        // Must run after every findViewById above, because it writes into those views;
        // setupRadiusChips comes next because it needs inputFirst already attached to its parent.
        fillFields(settings.load())
        setupRadiusChips()
        findViewById<Button>(R.id.btnSave).setOnClickListener { save() }
        findViewById<Button>(R.id.btnTest).setOnClickListener { testAlarm() }
        // runCatching swallows the ActivityNotFoundException thrown when no app handles the
        // intent, so the tap silently does nothing instead of crashing.
        findViewById<Button>(R.id.btnVolume).setOnClickListener { runCatching { startActivity(Intent(Settings.ACTION_SOUND_SETTINGS)) } }
        findViewById<Button>(R.id.btnBackground).setOnClickListener { openAppSettings() }
        findViewById<Button>(R.id.btnPrivacy).setOnClickListener { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_url)))) } }
        findViewById<Button>(R.id.btnBattery).setOnClickListener { runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) } }
    }

    override fun onResume() {
        super.onResume()
        // Below Android 10 (Q) there is no separate background-location permission, so location is
        // counted as allowed in the background.
        val background = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Recomputed in onResume so the note updates after the user returns from the app details
        // page opened by btnBackground.
        txtBackground.text = getString(
            R.string.background_note,
            getString(
                if (background) R.string.background_allowed else R.string.background_while_using,
            ),
        )
    }

    override fun onDestroy() {
        // Drops any queued stop posted by testAlarm before the activity goes away, then stops a
        // test that may still be playing.
        handler.removeCallbacksAndMessages(null)
        alarms.stop()
        super.onDestroy()
    }

    /** Adds quick-pick chips for the proximity radius and a custom option. */
    private fun setupRadiusChips() {
        // If inputFirst is not inside a LinearLayout, the method returns here: no chips are added
        // and the threshold fields stay editable.
        val parent = inputFirst.parent as? LinearLayout ?: return
        // Insert one position before the first threshold field.
        val anchorIndex = (parent.indexOfChild(inputFirst) - 1).coerceAtLeast(0)

        val section = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
        }
        val title = TextView(this).apply {
            text = getString(R.string.radius_title)
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.text_secondary))
            textSize = 12f
            setPadding(0, 0, 0, 6)
        }
        section.addView(title)

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        // Each chip's click listener captures this list, so one tap can reset every chip's colour;
        // the loop fills it completely before any tap can happen.
        val chips = mutableListOf<TextView>()
        ReminderConfig.PRESETS.forEach { metres ->
            val chip = TextView(this).apply {
                text = labelForRadius(metres)
                gravity = Gravity.CENTER
                textSize = 13f
                setPadding(dp(10), dp(10), dp(10), dp(10))
                isClickable = true
                // Zero width with weight 1 makes all preset chips share the row width equally.
                layoutParams = LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f,
                ).apply { marginEnd = dp(6) }
                setOnClickListener {
                    // The radius is saved at once, without pressing Save. fillFields then shows
                    // the thresholds derived from it, but also resets snooze and both switches to
                    // their saved values, discarding unsaved edits.
                    settings.setRadius(metres)
                    fillFields(settings.load())
                    chips.forEach {
                        it.setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.text_primary))
                    }
                    setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.accent))
                }
            }
            chips += chip
            row.addView(chip)
        }
        section.addView(row)

        val custom = TextView(this).apply {
            text = getString(R.string.radius_custom)
            gravity = Gravity.CENTER
            textSize = 13f
            setPadding(dp(10), dp(10), dp(10), dp(10))
            isClickable = true
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.accent))
            setOnClickListener { showCustomRadiusDialog() }
        }
        section.addView(custom)

        val note = TextView(this).apply {
            text = getString(R.string.radius_note)
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.text_secondary))
            textSize = 11f
            setPadding(0, dp(6), 0, 0)
        }
        section.addView(note)

        parent.addView(section, anchorIndex)

        // Highlight the currently saved radius.
        val current = settings.load().radiusMeters
        // A saved radius that is not a preset, such as a custom 600, gives indexOf −1, so no chip
        // is highlighted.
        val idx = ReminderConfig.PRESETS.indexOf(current)
        chips.getOrNull(idx)?.setTextColor(ContextCompat.getColor(this, R.color.accent))

        // The four distance thresholds are derived from the radius, so make the fields read-only.
        listOf(inputFirst, inputSecond, inputThird, inputFinal).forEach {
            it.isEnabled = false
            it.alpha = 0.75f
        }
    }

    /**
     * Any value other than 300, 500, 750 or 1000 falls to the else branches and gets the 2000 name
     * and distance strings.
     */
    private fun labelForRadius(metres: Int): String {
        val name = when (metres) {
            300 -> R.string.radius_300_name
            500 -> R.string.radius_500_name
            750 -> R.string.radius_750_name
            1000 -> R.string.radius_1000_name
            else -> R.string.radius_2000_name
        }
        val dist = when (metres) {
            300 -> R.string.radius_300
            500 -> R.string.radius_500
            750 -> R.string.radius_750
            1000 -> R.string.radius_1km
            else -> R.string.radius_2km
        }
        // The newline stacks the name above the distance inside the chip.
        return "${getString(name)}\n${getString(dist)}"
    }

    private fun showCustomRadiusDialog() {
        val edit = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = getString(R.string.radius_custom_hint)
            setText(settings.load().radiusMeters.toString())
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.radius_custom_title)
            .setView(edit)
            .setPositiveButton(R.string.save) { _, _ ->
                val value = edit.text.toString().trim().toIntOrNull()
                if (value == null) {
                    Toast.makeText(this, R.string.radius_custom_invalid, Toast.LENGTH_LONG).show()
                } else {
                    // Limits the radius to 300–2000: for example 150 becomes 300, 5000 becomes
                    // 2000, and 600 is kept.
                    val clamped = value.coerceIn(ReminderConfig.MIN_RADIUS, ReminderConfig.MAX_RADIUS)
                    settings.setRadius(clamped)
                    fillFields(settings.load())
                    Toast.makeText(this, getString(R.string.radius_saved, clamped.toString()), Toast.LENGTH_SHORT).show()
                    // Recreating the activity reruns setupRadiusChips, so the chip highlight
                    // matches the new radius; a non-preset value highlights none.
                    recreate()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    /**
     * toInt() truncates the stored distances, so 412.7 is shown as 412.
     */
    private fun fillFields(config: ReminderConfig) {
        inputFirst.setText(config.firstDistance.toInt().toString())
        inputSecond.setText(config.secondDistance.toInt().toString())
        inputThird.setText(config.thirdDistance.toInt().toString())
        inputFinal.setText(config.finalDistance.toInt().toString())
        inputSnooze.setText(config.snoozeSeconds.toString())
        switchSound.isChecked = config.soundEnabled
        switchVibration.isChecked = config.vibrationEnabled
    }

    private fun save() {
        // The threshold fields are disabled but still hold the text from fillFields, so save()
        // re-reads those truncated whole numbers.
        val first = inputFirst.text.toString().trim().toFloatOrNull()
        val second = inputSecond.text.toString().trim().toFloatOrNull()
        val third = inputThird.text.toString().trim().toFloatOrNull()
        val final = inputFinal.text.toString().trim().toFloatOrNull()
        val snooze = inputSnooze.text.toString().trim().toIntOrNull()
        
        // A blank or non-numeric field stops here with nothing saved and the screen left open.
        if (first == null || second == null || third == null || final == null || snooze == null) {
            Toast.makeText(this, R.string.invalid_thresholds, Toast.LENGTH_LONG).show()
            return
        }
        // Keep the radius that is already saved.
        val radius = settings.load().radiusMeters
        val config = ReminderConfig(
            radiusMeters = radius,
            firstDistance = first,
            secondDistance = second,
            thirdDistance = third,
            finalDistance = final,
            soundEnabled = switchSound.isChecked,
            vibrationEnabled = switchVibration.isChecked,
            snoozeSeconds = snooze.coerceIn(10, 600),
        )
        if (!config.isValid()) {
            Toast.makeText(this, R.string.invalid_thresholds, Toast.LENGTH_LONG).show()
            return
        }
        settings.save(config)
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        // The screen closes only after a successful save; both failure paths return earlier and
        // keep it open.
        finish()
    }

    /** Plays the final-level alarm for a few seconds using the saved settings. */
    private fun testAlarm() {
        val current = settings.load()
        // copy keeps the saved distances and snooze, and replaces only the two toggles with their
        // current on-screen state.
        val test = current.copy(
            // Apply the toggles being tested so a disabled channel stays silent.
            soundEnabled = switchSound.isChecked,
            vibrationEnabled = switchVibration.isChecked,
        )
        alarms.start(ReminderLevel.FINAL, test)
        // The test is stopped 4 seconds later by the shared handler; a stop still queued from an
        // earlier test is dropped so it cannot cut this one short.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ alarms.stop() }, 4_000)
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // A "package:" URI with this app's package name opens this app's own details page,
            // where location permission can be changed.
            data = Uri.fromParts("package", packageName, null)
        }
        runCatching { startActivity(intent) }
    }
}
