/*
 * Drives the history and settings screens under Robolectric and checks what they show, what they
 * store and what they start. Each test builds an activity with setup(), acts through real clicks
 * and dialogs, then reads values back through JourneyStore or SettingsRepository, so a screen
 * passes only if its choices reach storage. Toasts, dialogs, started intents, the vibrator and
 * MediaPlayer are observed through Robolectric shadows. The private helpers walk the view tree to
 * find controls the test does not reach by id, such as radius options and dialog edit fields.
 */
package com.zalmevan.app.presentation

import android.media.RingtoneManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalmevan.app.R
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.data.preferences.SettingsRepository
import com.zalmevan.app.domain.model.JourneyRecord
import com.zalmevan.app.domain.model.JourneyStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun historyListsRecordsOrShowsEmptyText() {
        // A fresh test starts with an empty store, so the empty text is shown and the list is
        // hidden.
        var activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.txtEmpty).visibility)
        assertEquals(View.GONE, activity.findViewById<ListView>(R.id.listHistory).visibility)

        val store = JourneyStore(context)
        store.addHistory(JourneyRecord("1", "Ramses Station", 0, 600_000, 42.0, JourneyStatus.COMPLETED))
        store.addHistory(JourneyRecord("2", "Tahrir Square", 0, 1_200_000, 1500.0, JourneyStatus.CANCELLED))
        // A second activity is built so its list is filled from the store after both records were
        // added.
        activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.listHistory)
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.txtEmpty).visibility)
        assertEquals(2, list.adapter.count)
        // Item 0 is the record added last, so the list runs newest first; its 0 to 1_200_000 ms
        // span is expected as 20 min and 1500.0 as 1.50 km, while 42.0 stays in metres.
        val newest = list.adapter.getItem(0) as String
        assertTrue(newest, newest.startsWith("Tahrir Square") && "20 min" in newest && "1.50 km" in newest)
        assertTrue("42 m" in list.adapter.getItem(1) as String)
    }

    @Test
    fun settingsRadiusSnoozeSoundAndValidation() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val settings = SettingsRepository(activity)
        // Radius options are matched by label prefix; picking the 1000 option both saves 1000 m
        // and fills inputFirst with 1000.
        textView(activity.window.decorView, activity.getString(R.string.radius_1000_name)).performClick()
        assertEquals(1000, settings.load().radiusMeters)
        assertEquals("1000", activity.findViewById<EditText>(R.id.inputFirst).text.toString())

        textView(activity.window.decorView, activity.getString(R.string.radius_custom)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Text that is not a number must be refused with a toast, leaving the saved 1000 m radius
        // unchanged.
        findEdit(dialog.window!!.decorView).setText("many")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the tasks the positive click queued on the main looper before the toast and storage
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.radius_custom_invalid), ShadowToast.getTextOfLatestToast())
        assertEquals(1000, settings.load().radiusMeters)

        // An empty snooze field makes Save refuse with the thresholds toast and keeps the screen
        // open.
        activity.findViewById<EditText>(R.id.inputSnooze).setText("")
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertEquals(activity.getString(R.string.invalid_thresholds), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)

        // A snooze of 5 is expected to be saved as 10 seconds, and the earlier 1000 m radius must
        // survive the save.
        activity.findViewById<EditText>(R.id.inputSnooze).setText("5")
        activity.findViewById<Switch>(R.id.switchSound).isChecked = false
        activity.findViewById<View>(R.id.btnSave).performClick()
        assertTrue(activity.isFinishing)
        val saved = settings.load()
        assertEquals(10, saved.snoozeSeconds)
        assertFalse(saved.soundEnabled)
        assertEquals(1000, saved.radiusMeters)
    }

    @Test
    fun customRadiusIsClampedAndSystemButtonsOpenSettings() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        textView(activity.window.decorView, activity.getString(R.string.radius_custom)).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // An entry of 5000 is expected to be cut to 2000 m rather than refused.
        findEdit(dialog.window!!.decorView).setText("5000")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2000, SettingsRepository(context).load().radiusMeters)

        // nextStartedActivity hands back started intents in order; the second is the app details
        // page for this package.
        activity.findViewById<View>(R.id.btnBattery).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        activity.findViewById<View>(R.id.btnBackground).performClick()
        val details = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:com.zalmevan.app", details.dataString)
    }

    @Test
    fun testAlarmRingsThenStopsAndHonoursSwitches() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val vibrator = shadowOf(context.getSystemService(android.os.Vibrator::class.java))
        val players = mutableListOf<ShadowMediaPlayer>()
        // Gives the default alarm sound a 5 000 ms length in ShadowMediaPlayer so a player can
        // load it; the listener keeps the shadow of every player created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), ShadowMediaPlayer.MediaInfo(5_000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        activity.findViewById<View>(R.id.btnTest).performClick()
        assertTrue(vibrator.isVibrating)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        // After 5 s of simulated time the test sound must have stopped vibrating and released its
        // player, which then reports END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(vibrator.isVibrating)
        assertEquals(ShadowMediaPlayer.State.END, players.single().state)

        // With both switches off the test button must neither vibrate nor create a player, so the
        // list still holds only the first one.
        activity.findViewById<Switch>(R.id.switchVibration).isChecked = false
        activity.findViewById<Switch>(R.id.switchSound).isChecked = false
        activity.findViewById<View>(R.id.btnTest).performClick()
        assertFalse(vibrator.isVibrating)
        assertEquals(1, players.size)
    }

    /**
     * Returns the first TextView in depth-first order whose text starts with prefix; first throws
     * when none matches.
     */
    private fun textView(root: View, prefix: String): TextView = all(root).filterIsInstance<TextView>().first { it.text.startsWith(prefix) }

    private fun findEdit(root: View): EditText = all(root).filterIsInstance<EditText>().first()

    /**
     * Lists the view and all of its descendants depth first, each parent before its children.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
}
