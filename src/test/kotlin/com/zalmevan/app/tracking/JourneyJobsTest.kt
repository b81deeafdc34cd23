/*
 * Runs the journey flow end to end under Robolectric: each test starts JourneyService through its
 * own start helper, feeds simulated GPS fixes to the shadow LocationManager, and checks the state
 * published on JourneyBus together with notifications, the vibrator, MediaPlayer shadows and the
 * screens. Intents the app sends to the service wait in Robolectric's queue until deliver() drains
 * them into one ServiceController, so the click and notification-action helpers call deliver()
 * themselves. Time moves only through the main looper, ten seconds before each fix, which paces
 * the alert timeouts and the GPS watchdog. JourneyBus is reset before each test and every opened
 * activity is torn down after it.
 */
package com.zalmevan.app.tracking

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.media.RingtoneManager
import android.os.BatteryManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.zalmevan.app.R
import com.zalmevan.app.StubServers
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.domain.model.Destination
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.presentation.AlarmActivity
import com.zalmevan.app.presentation.MainActivity
import com.zalmevan.app.reminders.Notifications
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Jobs 4–6 driven as the app drives them: its own intents, simulated GPS fixes, real screens. */
@RunWith(RobolectricTestRunner::class)
class JourneyJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val lm = app.getSystemService(LocationManager::class.java)
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * Shadow of the system vibrator; isVibrating tells whether an alert is still buzzing.
     */
    private val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * Shadows of every MediaPlayer created, in creation order, filled by the listener set in
     * setUp; players.last() is the newest.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()
    /**
     * Every activity opened through open(), so tearDown can pause, stop and destroy each one.
     */
    private val activities = mutableListOf<ActivityController<*>>()
    /**
     * One controller shared by all deliveries; null until the first intent arrives or after a test
     * destroys the service.
     */
    private var service: ServiceController<JourneyService>? = null
    /**
     * Start ids passed to onStartCommand, counting up from 1 with each delivered intent.
     */
    private var startId = 0
    private val warnings = mutableListOf<String>()
    /**
     * Appends the non-null gpsWarning of each published state; it is registered only in the
     * proximity test, so warnings stays empty in the others.
     */
    private val warningListener: (JourneyUiState) -> Unit = { s -> s.gpsWarning?.let { warnings += it } }

    @Before fun setUp() {
        StubServers.start()
        // JourneyBus is reached statically and can keep state from an earlier test, so each test
        // begins from a default state.
        JourneyBus.publish(JourneyUiState())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val alarmSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        // Gives the default alarm sound a 5 000 ms length so the players the app creates can load
        // it.
        ShadowMediaPlayer.addMediaInfo(alarmSound, ShadowMediaPlayer.MediaInfo(5_000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
    }

    @After fun tearDown() {
        JourneyBus.removeListener(warningListener)
        activities.forEach { it.pause().stop().destroy() }
    }

    /** Hands every intent the app sent to JourneyService (helpers, notification actions, receiver) to one instance. */
    private fun deliver(): JourneyService {
        // Idles first so intents posted from queued main-looper work are already in the queue when
        // it is drained.
        idle()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            // The first intent creates the service with that intent; later ones reuse the same
            // instance, so its state carries across steps, each with the next start id, e.g. 1, 2,
            // 3.
            service = (service ?: Robolectric.buildService(JourneyService::class.java, intent).create())
                .withIntent(intent).startCommand(0, ++startId)
        }
        // Idles again so work the service posted while handling the intents runs before the test
        // reads state.
        idle()
        // Throws if no intent has ever been delivered and no service exists.
        return service!!.get()
    }

    /**
     * With the default 0 it runs only tasks already due; with n it moves the looper clock n
     * seconds, firing any delayed tasks due in that span.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** One GPS fix [metres] south of the destination, 10 s after the previous one. */
    private fun fix(metres: Double, accuracy: Float = 10f) {
        idle(10)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            // One degree of latitude is taken as 111 195 m, so 1 000 m gives 52.0 − 0.00899 ≈
            // 51.99101 at the destination's longitude.
            latitude = 52.0 - metres / 111_195.0; longitude = 5.0; this.accuracy = accuracy
            // Both time fields come from the simulated clocks, so each fix carries the same time
            // the app sees.
            time = ShadowSystem.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }

    private fun startJourney(): JourneyService {
        // This destination is the point fix() measures from, so fix(d) puts the device d metres
        // from it in a straight line.
        JourneyService.start(app, Destination("Harbour", GeoPoint(52.0, 5.0)))
        return deliver()
    }

    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls, intent).also { activities += it }.setup().get()

    /**
     * A click can send intents to the service, so they are delivered before the test checks state.
     */
    private fun click(activity: Activity, id: Int) { activity.findViewById<View>(id).performClick(); deliver() }

    /**
     * Titles of the alert notification's actions, or null when no alert is posted, which tells the
     * tests an alert was withdrawn.
     */
    private fun alertActions() = shadowOf(nm).getNotification(Notifications.NOTIF_ALERT)?.actions?.map { it.title.toString() }

    private fun sendAction(notificationId: Int, title: String) {
        // Picks the action by exact title and fires its PendingIntent as the notification would;
        // first throws if no such action exists.
        shadowOf(nm).getNotification(notificationId).actions.first { it.title == title }.actionIntent.send()
        deliver()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun dialogTitle() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()

    @Test fun `job 4 - tracking follows the route and rings staged reminders through AlarmPlayer`() {
        val svc = startJourney()
        assertNotNull(shadowOf(svc).lastForegroundNotification)
        fix(1_000.0)
        // The route arrives asynchronously: up to 100 tries of a 50 ms real sleep plus an idle,
        // about 5 s at most, before it must be present.
        repeat(100) { if (JourneyBus.state.route == null) { Thread.sleep(50); idle() } }
        assertNotNull(JourneyBus.state.route)
        fix(800.0)
        // Distance is the straight-line gap, 800 m within 2 m; the ETA check below traces as 1 000
        // / 13.9 ≈ 71.9 s × 800/1000 ≈ 57.5 s.
        assertEquals(800.0, JourneyBus.state.distanceMeters!!, 2.0)
        // ETA scales the stub route's duration (1 km at 13.9 m/s ≈ 72 s) by the share left.
        assertEquals(57.0, JourneyBus.state.etaSeconds!!.toDouble(), 1.0)
        // GpsFilter: a fix with 2 km accuracy is rejected and changes nothing but the warning.
        fix(100.0, accuracy = 2_000f)
        assertEquals(app.getString(R.string.gps_too_rough), JourneyBus.state.gpsWarning)
        assertEquals(800.0, JourneyBus.state.distanceMeters!!, 2.0)

        // Back to 10 m accuracy at 450 m, the first reminder level is expected to ring.
        fix(450.0)
        assertEquals(ReminderLevel.FIRST, JourneyBus.state.ringing)
        // The newest player is the one this alert started; the same object is later checked to
        // have reached END.
        val player = players.last()
        assertEquals(ShadowMediaPlayer.State.STARTED, player.state)
        assertTrue(vibrator.isVibrating)
        assertEquals(listOf("I'm awake", "Snooze"), alertActions())
        // An intermediate alert silences itself after 12 s.
        idle(13)
        assertNull(JourneyBus.state.ringing)
        assertEquals(ShadowMediaPlayer.State.END, player.state)
        assertFalse(vibrator.isVibrating)
        // Null actions show the alert notification was removed along with the sound.
        assertNull(alertActions())

        // A coarse fix is shown but never alerts.
        fix(15.0, accuracy = 100f)
        assertTrue(JourneyBus.state.poorAccuracy)
        assertNull(JourneyBus.state.ringing)
        fix(15.0)
        assertEquals(ReminderLevel.FINAL, JourneyBus.state.ringing)
        assertEquals(AlarmActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertEquals(listOf("Stop alarm", "Snooze"), alertActions())
    }

    @Test fun `job 4 - proximity alert, GPS watchdog and battery warning`() {
        startJourney()
        JourneyBus.addListener(warningListener)
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        // Capacity 12 is expected to trigger the battery warning, formatted with 12 and read from
        // the resume notification's android.text extra, its main text.
        battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 12)
        fix(3_000.0)
        val warning = app.getString(R.string.battery_low, 12)
        assertEquals(warning, shadowOf(nm).getNotification(Notifications.NOTIF_RESUME).extras.getString("android.text"))
        fix(2_800.0)
        // Two fixes gave one warning, so the battery warning is not repeated per fix; at 2.8 km
        // the GPS request interval is 30 s.
        assertEquals("warned once", listOf(warning), warnings)
        assertEquals(30_000L, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).last().intervalMillis)

        // The system fires the armed proximity alert; ProximityReceiver pings the service to poll fast.
        val armed = PendingIntent.getBroadcast(app, 77, Intent(app, ProximityReceiver::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE)
        // FLAG_NO_CREATE returns null unless a matching PendingIntent, request code 77 to
        // ProximityReceiver, already exists, so non-null shows the app registered one.
        assertNotNull(armed)
        armed.send()
        idle()
        // peek leaves the ping queued, so the deliver() below still hands it to the service, which
        // must then ask for fixes every 2.5 s.
        assertEquals(JourneyService.ACTION_PING, shadowOf(app).peekNextStartedService().action)
        deliver()
        assertEquals(2_500L, shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).last().intervalMillis)

        // No fix for over 90 s: the watchdog warns that GPS is lost.
        idle(60)
        // Sixty seconds without a fix must not yet count as lost; after 120 s the gps_lost text
        // follows the battery warning.
        assertEquals(listOf(warning), warnings)
        idle(60)
        assertEquals(listOf(warning, app.getString(R.string.gps_lost)), warnings)
    }

    @Test fun `job 4 - restore after restart and the interrupted-journey offer`() {
        startJourney()
        // FIRST rings at 450 m before the kill, so the restored journey must remember that this
        // level already fired.
        fix(450.0)
        assertEquals(ReminderLevel.FIRST, JourneyBus.state.ringing)
        // Process death: the service goes, the store stays, the bus starts empty.
        service!!.destroy(); service = null
        JourneyBus.publish(JourneyUiState())
        // Sticky restart with a null intent restores the journey, with nothing ringing.
        service = Robolectric.buildService(JourneyService::class.java, null).create().startCommand(0, 1)
        idle()
        assertEquals(JourneyStatus.ACTIVE, JourneyBus.state.status)
        assertEquals("Harbour", JourneyBus.state.destinationName)
        // The restored distance comes from the saved journey, whose last fix was at 450 m.
        assertEquals(450.0, JourneyBus.state.distanceMeters!!, 2.0)
        assertNull(JourneyBus.state.ringing)
        fix(400.0)
        assertNull("FIRST already fired before the restart", JourneyBus.state.ringing)

        // Killed again with no restart: six minutes later the app offers the interrupted journey.
        service!!.destroy(); service = null
        JourneyBus.publish(JourneyUiState())
        // Backdates savedAt in the saved journey file by 6 × 60 000 = 360 000 ms, so MainActivity
        // sees a journey left six minutes ago.
        val saved = java.io.File(app.filesDir, "journey.json")
        saved.writeText(org.json.JSONObject(saved.readText()).put("savedAt", System.currentTimeMillis() - 6 * 60_000).toString())
        open(MainActivity::class.java)
        assertEquals(app.getString(R.string.interrupted_text, "Harbour"),
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The saved journey is already gone once the offer is shown, before the user answers it.
        assertNull(JourneyStore(app).load())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting the offer leads to the already-here dialog, identified by its title.
        assertEquals(app.getString(R.string.already_here_title), dialogTitle())
    }

    @Test fun `job 4 - the boot broadcast restores a saved active journey`() {
        startJourney()
        service!!.destroy(); service = null
        JourneyBus.publish(JourneyUiState())
        // Clearing notifications first makes the journey notification checked below evidence of
        // the restore.
        nm.cancelAll()
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // The start intent sent on boot reaches the service only through deliver().
        deliver()
        assertEquals(JourneyStatus.ACTIVE, JourneyBus.state.status)
        assertEquals("Harbour", JourneyBus.state.destinationName)
        assertNotNull(shadowOf(nm).getNotification(Notifications.NOTIF_JOURNEY))
    }

    @Test fun `job 5 - awake, snooze, pause, resume, stop alarm and stop from buttons, notification and AlarmActivity`() {
        startJourney()
        val main = open(MainActivity::class.java)
        // The same approach as the first test, 1 000 m then 450 m, rings FIRST.
        fix(1_000.0)
        fix(450.0)
        assertEquals(ReminderLevel.FIRST, JourneyBus.state.ringing)
        // Snooze from MainActivity's panel.
        click(main, R.id.btnSnooze)
        assertNull(JourneyBus.state.ringing)
        // Snoozing silences the alert and sets snoozeUntil into the simulated future.
        assertTrue(JourneyBus.state.snoozeUntil > ShadowSystem.currentTimeMillis())
        assertFalse(vibrator.isVibrating)
        // A closer level still rings while snoozed; "I'm awake" from the notification acknowledges it.
        fix(200.0)
        assertNotNull(JourneyBus.state.ringing)
        sendAction(Notifications.NOTIF_ALERT, "I'm awake")
        assertTrue(JourneyBus.state.awake)
        assertNull(JourneyBus.state.ringing)
        // Pause from the panel, resume from the journey notification.
        click(main, R.id.btnPause)
        assertEquals(JourneyStatus.PAUSED, JourneyBus.state.status)
        assertEquals(app.getString(R.string.resume_journey), main.findViewById<Button>(R.id.btnPause).text)
        // While paused the journey notification offers Resume, and its action sets the status back
        // to ACTIVE.
        sendAction(Notifications.NOTIF_JOURNEY, "Resume")
        assertEquals(JourneyStatus.ACTIVE, JourneyBus.state.status)

        // The final alarm opens AlarmActivity; its button stops the alarm and offers an undo.
        fix(15.0)
        assertEquals(ReminderLevel.FINAL, JourneyBus.state.ringing)
        // The alarm screen is opened with the very intent the service started.
        val alarm = open(AlarmActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals("Stop alarm", alarm.findViewById<Button>(R.id.btnAlarmAwake).text)
        click(alarm, R.id.btnAlarmAwake)
        assertNull(JourneyBus.state.ringing)
        assertFalse(vibrator.isVibrating)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick() // Undo: the journey is armed anew
        deliver()
        // The alarm screen closes after the undo, and a fresh 15 m fix rings FINAL again.
        assertTrue(alarm.isFinishing)
        fix(15.0)
        assertEquals(ReminderLevel.FINAL, JourneyBus.state.ringing)

        // Stop from the panel, after its confirmation.
        click(main, R.id.btnPrimary)
        // The primary button asks for confirmation first; only the positive button cancels the
        // journey, moves it to history and clears the store.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        deliver()
        assertEquals(JourneyStatus.CANCELLED, JourneyBus.state.status)
        assertFalse(vibrator.isVibrating)
        assertNull(JourneyStore(app).load())
        assertEquals(JourneyStatus.CANCELLED, JourneyStore(app).history().first().status)
    }

    @Test fun `job 6 - alarm overlay, passed alert, arrived and the summary`() {
        startJourney()
        val main = open(MainActivity::class.java)
        fix(1_000.0)
        fix(450.0)
        assertTrue(main.findViewById<View>(R.id.alarmOverlay).visibility == View.VISIBLE)
        assertEquals(app.getString(R.string.alert_first), main.findViewById<TextView>(R.id.alarmTitle).text)
        assertEquals(app.getString(R.string.im_awake), main.findViewById<Button>(R.id.alarmAwake).text)
        click(main, R.id.alarmAwake)
        assertTrue(main.findViewById<View>(R.id.alarmOverlay).visibility != View.VISIBLE)
        fix(15.0)
        // For FINAL the same overlay button reads stop_alarm, and AlarmActivity must show the same
        // distance text as the overlay.
        assertEquals(app.getString(R.string.stop_alarm), main.findViewById<Button>(R.id.alarmAwake).text)
        val alarm = open(AlarmActivity::class.java, shadowOf(app).nextStartedActivity)
        assertEquals(app.getString(R.string.alert_final), alarm.findViewById<TextView>(R.id.txtAlarmTitle).text)
        assertEquals("Harbour", alarm.findViewById<TextView>(R.id.txtAlarmDest).text)
        assertEquals(main.findViewById<TextView>(R.id.alarmDistance).text, alarm.findViewById<TextView>(R.id.txtAlarmDistance).text)
        click(main, R.id.alarmAwake) // stops the final alarm
        assertNull(JourneyBus.state.ringing)

        // Moving away again after the closest point: the passed-destination alert.
        fix(60.0)
        fix(150.0)
        // After the 15 m low point, fixes at 60 m and then 150 m move away, which flags the
        // destination as passed and shows txtPassed.
        assertTrue(JourneyBus.state.passed)
        assertTrue(main.findViewById<View>(R.id.txtPassed).visibility == View.VISIBLE)
        // The passed alert offers Pause where the reminders offer Snooze.
        assertEquals(listOf("I'm awake", "Pause"), alertActions())

        // "Arrived" ends the journey as completed; MainActivity shows the summary of the stored record.
        click(main, R.id.btnArrived)
        assertEquals(JourneyStatus.COMPLETED, JourneyBus.state.status)
        val record = JourneyStore(app).history().first()
        assertEquals(JourneyStatus.COMPLETED, record.status)
        // The record keeps 15 m, the distance at which FINAL rang, within 2 m, and is marked
        // acknowledged after that alarm was stopped.
        assertEquals(15.0, record.triggerDistanceMeters, 2.0)
        assertTrue(record.acknowledged)
        assertEquals(app.getString(R.string.summary_title), dialogTitle())
    }
}
