/*
 * Shows the ringing reminder over the lock screen and turns its three buttons into commands for
 * JourneyService. onCreate sets up the window and wires the buttons once. onResume rereads the
 * shared JourneyBus state each time the screen comes forward: it closes the screen when nothing
 * rings, and otherwise fills in the title, destination and distance. The awake button also reads
 * that shared state at click time. On the final reminder it stops the alarm and offers an undo; on
 * earlier ones it acknowledges.
 */
package com.zalmevan.app.presentation

import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.zalmevan.app.R
import com.zalmevan.app.domain.engine.DistanceCalculator
import com.zalmevan.app.domain.model.Destination
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.tracking.JourneyBus
import com.zalmevan.app.tracking.JourneyService

/**
 * Full-screen alarm screen shown over the lock screen while a reminder rings. "Arrived" stops the
 * journey, "snooze" snoozes it, and the awake button acknowledges a reminder or, on the final one,
 * stops the alarm and offers to undo.
 */
class AlarmActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm)

        // setShowWhenLocked and setTurnScreenOn exist from API 27 on, so older releases get the
        // same behaviour through the deprecated window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Keeps the display lit while this window is visible, which the lock-screen flags above do
        // not do by themselves.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Full immersion: hide the status and navigation bars. A swipe from the edge brings the bars
        // back temporarily.
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())

        findViewById<Button>(R.id.btnAlarmArrived).setOnClickListener {
            JourneyService.arrived(this)
            finish()
        }

        findViewById<Button>(R.id.btnAlarmSnooze).setOnClickListener {
            JourneyService.snooze(this)
            finish()
        }

        // On the final reminder the awake button stops the alarm and offers to re-arm the journey;
        // on earlier reminders it acknowledges the reminder and keeps tracking.
        findViewById<Button>(R.id.btnAlarmAwake).setOnClickListener {
            // State is read when the button is pressed, not when it is wired up, so the branch
            // follows whichever level is ringing now. Destination and name are taken before
            // stopAlarm runs and handed to offerUndo.
            val ringing = JourneyBus.state.ringing
            val destination = JourneyBus.state.destination
            val name = JourneyBus.state.destinationName
            if (ringing == ReminderLevel.FINAL) {
                // The activity is not finished here; offerUndo finishes it after the user answers,
                // or at once when there is no destination.
                JourneyService.stopAlarm(this)
                offerUndo(destination, name)
            } else {
                JourneyService.acknowledge(this)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val state = JourneyBus.state
        val ringing = state.ringing
        // onResume runs on every return to the foreground, so an alarm that ended in the meantime
        // closes this screen instead of leaving stale text up.
        if (ringing == null) {
            finish()
            return
        }

        findViewById<TextView>(R.id.txtAlarmTitle).text = messageFor(ringing)
        findViewById<TextView>(R.id.txtAlarmDest).text =
            state.destinationName ?: getString(R.string.destination)

        // Without a known distance the field shows "--" rather than a formatted value.
        val distance = state.distanceMeters?.let { DistanceCalculator.format(it) } ?: "--"
        findViewById<TextView>(R.id.txtAlarmDistance).text = distance

        // The awake button is always shown; on the final reminder it acts as the alarm stop.
        findViewById<Button>(R.id.btnAlarmAwake).apply {
            visibility = View.VISIBLE
            text = getString(
                if (ringing == ReminderLevel.FINAL) R.string.stop_alarm else R.string.im_awake,
            )
        }
    }

    /** After a stop: offer to re-arm the cancelled journey or simply close the alarm. */
    private fun offerUndo(destination: GeoPoint?, name: String?) {
        // Without a saved point there is nothing to re-arm, so the screen simply closes.
        if (destination == null) {
            finish()
            return
        }
        // The dialog cannot be cancelled, so the activity stays open until one of the two buttons
        // finishes it.
        AlertDialog.Builder(this)
            .setTitle(R.string.alarm_stopped_title)
            .setMessage(R.string.alarm_stopped_text)
            .setPositiveButton(R.string.alarm_undo) { _, _ ->
                JourneyService.start(this, Destination(name ?: getString(R.string.destination), destination))
                finish()
            }
            .setNegativeButton(R.string.alarm_undo_no) { _, _ -> finish() }
            .setCancelable(false)
            .show()
    }

    /**
     * The when has no else branch, so every ReminderLevel must be mapped to a title string for
     * this to compile.
     */
    private fun messageFor(level: ReminderLevel) = getString(
        when (level) {
            ReminderLevel.FIRST -> R.string.alert_first
            ReminderLevel.SECOND -> R.string.alert_second
            ReminderLevel.THIRD -> R.string.alert_third
            ReminderLevel.FINAL -> R.string.alert_final
        },
    )
}
