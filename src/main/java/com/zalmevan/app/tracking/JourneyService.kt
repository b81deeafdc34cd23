/*
 * Runs one journey at a time as a location-type foreground service: GPS fixes from the tracker
 * pass through the filter, become a route or straight-line distance and an ETA, and feed the
 * reminder engine, whose decisions ring alarms, post notifications and are saved to the store
 * after each change. Intents from the companion helpers, notification buttons and sticky restarts
 * all enter through onStartCommand; an action that arrives with no journey in memory first tries
 * to restore the persisted one. All mutable fields are per-journey state that startJourney resets
 * and endJourney clears. Every change ends in publish to the bus and, while a journey exists, a
 * refreshed live notification.
 */
package com.zalmevan.app.tracking

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.zalmevan.app.R
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.data.preferences.SettingsRepository
import com.zalmevan.app.data.remote.RouteFetcher
import com.zalmevan.app.domain.engine.DistanceCalculator
import com.zalmevan.app.domain.engine.EtaCalculator
import com.zalmevan.app.domain.engine.FixQuality
import com.zalmevan.app.domain.engine.GpsFilter
import com.zalmevan.app.domain.engine.LocationFix
import com.zalmevan.app.domain.engine.ReminderEngine
import com.zalmevan.app.domain.engine.RouteProgress
import com.zalmevan.app.domain.model.Destination
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.Journey
import com.zalmevan.app.domain.model.JourneyRecord
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.domain.model.ReminderState
import com.zalmevan.app.domain.model.Route
import com.zalmevan.app.domain.model.raisedForSpeed
import com.zalmevan.app.location.LocationTracker
import com.zalmevan.app.presentation.AlarmActivity
import com.zalmevan.app.reminders.AlarmPlayer
import com.zalmevan.app.reminders.Notifications
import java.util.UUID

/**
 * The journey engine — a foreground service (location type).
 *
 * Keeps GPS + reminders alive with the UI closed, processing fixes through the
 * [ReminderEngine]. Publishes state to [JourneyBus] for the
 * UI and survives process death by restoring from [JourneyStore].
 */
class JourneyService : Service() {

    private lateinit var store: JourneyStore
    private lateinit var settings: SettingsRepository
    private lateinit var tracker: LocationTracker
    private lateinit var alarms: AlarmPlayer
    private lateinit var notifier: Notifications

    /**
     * Holds no reference to the previous fix itself; the previous accepted fix is passed in as
     * lastFix on every classify call.
     */
    private val gpsFilter = GpsFilter()
    /**
     * Main-looper handler that runs the watchdog and the alert auto-silence, and receives
     * background route results, so those all touch the fields below on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var journey: Journey? = null
    private var reminderState = ReminderState()
    /**
     * Null until the first processed fix; the notification shows "waiting for GPS" and history
     * records -1 while it is null.
     */
    private var lastDistance: Double? = null
    /**
     * Last fix the filter accepted; rejected fixes never replace it, so each new fix is judged
     * against the last usable one.
     */
    private var lastFix: LocationFix? = null
    /**
     * elapsedRealtime of the last accepted fix, which wall-clock changes cannot shift; 0 means no
     * fix yet, and the watchdog stays quiet then.
     */
    private var lastFixElapsed = 0L
    private var lastPoorAccuracy = false
    private var wakeLock: PowerManager.WakeLock? = null
    /** Last interval requested from the tracker. */
    private var requestedIntervalMs = 5_000L
    /**
     * Set the first time adaptInterval runs in a journey so the system proximity alert is
     * registered only once; endJourney clears it.
     */
    private var proximityArmed = false
    /**
     * Never reset by startJourney, so the low-battery warning appears at most once per service
     * instance.
     */
    private var batteryWarned = false
    /** Active recommended route + where it was fetched from (re-route when moved). */
    private var route: Route? = null
    private var routeAnchor: GeoPoint? = null
    /**
     * True while a background fetch is in flight; it blocks overlapping fetches until the posted
     * result clears it.
     */
    private var routeFetching = false
    /**
     * Wall-clock time of the last fetch attempt, successful or not, which drives the
     * ROUTE_RETRY_MS cooldown.
     */
    private var lastRouteAttempt = 0L
    /** Smoothed speed for ETA, and the fix it was last updated at. */
    private var smoothedSpeed = 0.0
    private var lastSpeedFix: LocationFix? = null
    /**
     * Null until a fix has been processed; it is recomputed on every non-rejected fix of an active
     * journey.
     */
    private var etaSeconds: Long? = null

    /**
     * Posted only for intermediate alerts; every handler that stops an alert removes it first, so
     * a stale silence cannot fire after the user has already responded.
     */
    private val silenceRunnable = Runnable { silenceCurrentAlert() }

    /**
     * Checks every GPS_CHECK_MS and warns once fixes have been missing for longer than
     * GPS_TIMEOUT_MS. With a fix 100 s ago, 100 000 > 90 000 and the warning is published. If the
     * journey is not ACTIVE, run returns without reposting, so the watchdog ends itself and must
     * be posted again on resume or restore.
     */
    private val gpsWatchdog = object : Runnable {
        override fun run() {
            if (journey?.status != JourneyStatus.ACTIVE) return
            val silentFor = SystemClock.elapsedRealtime() - lastFixElapsed
            if (lastFixElapsed > 0 && silentFor > GPS_TIMEOUT_MS) {
                publish(gpsWarning = getString(R.string.gps_lost))
            }
            handler.postDelayed(this, GPS_CHECK_MS)
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = JourneyStore(this)
        settings = SettingsRepository(this)
        tracker = LocationTracker(this)
        alarms = AlarmPlayer(this)
        notifier = Notifications(this)
        notifier.createChannels()
        // Callbacks are wired before any command arrives, so the prime-from-last-known fix in
        // startJourney already reaches handleFix.
        tracker.onFix = { handleFix(it) }
        tracker.onProblem = { handleTrackerProblem(it) }
    }

    /**
     * A sticky restart delivers a null intent, which falls to the else branch and restores from
     * the store. ACTION_RESTORE has no branch of its own and takes the same path. Every other
     * action first restores the persisted journey when none is held in memory, then acts on it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startJourney(intent)
            Notifications.ACTION_STOP -> if (journey != null || restoreOrStop()) endJourney(JourneyStatus.CANCELLED)
            "com.zalmevan.app.action.ARRIVED" -> if (journey != null || restoreOrStop()) endJourney(JourneyStatus.COMPLETED)
            Notifications.ACTION_AWAKE -> if (journey != null || restoreOrStop()) handleAwake()
            Notifications.ACTION_SNOOZE -> if (journey != null || restoreOrStop()) handleSnooze()
            Notifications.ACTION_PAUSE -> if (journey != null || restoreOrStop()) handlePause()
            Notifications.ACTION_RESUME -> if (journey != null || restoreOrStop()) handleResume()
            Notifications.ACTION_STOP_ALARM -> if (journey != null || restoreOrStop()) handleStopAlarm()
            // A ping only switches the tracker to the nearest-range 2.5 s interval; the next
            // adaptInterval call replaces it based on distance.
            ACTION_PING -> if (journey != null || restoreOrStop()) tracker.start(2_500L)
            else -> restoreOrStop()
        }
        // Sticky, so the system recreates the service after process death; the null intent then
        // leads to restoreOrStop.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Cancels every handler post, including the watchdog, silence and pending route results, but
     * leaves the store untouched so a later restart can restore the journey.
     */
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        tracker.stop()
        alarms.stop()
        releaseWakeLock()
        super.onDestroy()
    }

    // ---------- lifecycle ----------

    private fun startJourney(intent: Intent) {
        // Missing coordinate extras read as NaN, which cannot be a real latitude or longitude, so
        // a start without a destination stops the service at once.
        val name = intent.getStringExtra(EXTRA_NAME) ?: getString(R.string.destination)
        val lat = intent.getDoubleExtra(EXTRA_LAT, Double.NaN)
        val lng = intent.getDoubleExtra(EXTRA_LNG, Double.NaN)
        if (lat.isNaN() || lng.isNaN()) {
            stopSelf()
            return
        }
        val destination = Destination(name, GeoPoint(lat, lng))
        journey = Journey(
            id = UUID.randomUUID().toString(),
            destination = destination,
            startTime = System.currentTimeMillis(),
            status = JourneyStatus.ACTIVE,
        )
        // Resets all per-journey state so nothing carries over from a previous journey in the same
        // service instance; only batteryWarned and the route cooldown survive. An alert of the
        // previous journey that is still ringing is stopped first.
        handler.removeCallbacks(silenceRunnable)
        alarms.stop()
        releaseWakeLock()
        notifier.cancelAlert()
        reminderState = ReminderState()
        lastFix = null
        lastFixElapsed = 0L
        lastDistance = null
        lastPoorAccuracy = false
        route = null
        routeAnchor = null
        smoothedSpeed = 0.0
        lastSpeedFix = null
        etaSeconds = null
        proximityArmed = false

        val j = journey ?: return
        // Saved before going foreground so a process death right after start can still be restored
        // as ACTIVE.
        store.save(j, reminderState)
        startForegroundWithNotification(buildJourneyNotification())
        // Prime from the last known fix so the UI shows distance without waiting.
        tracker.lastKnownFix()?.let { handleFix(it) }
        // Starts slow at FAR_INTERVAL_MS; the first processed fix runs adaptInterval, which
        // tightens the interval by distance.
        tracker.start(intervalMillis = FAR_INTERVAL_MS)
        handler.removeCallbacks(gpsWatchdog)
        handler.postDelayed(gpsWatchdog, GPS_CHECK_MS)
        publish()
    }

    /**
     * Restore persisted journey after a sticky restart / process death; returns whether one was
     * restored.
     */
    private fun restoreOrStop(): Boolean {
        val persisted = store.load()
        // Only ACTIVE or PAUSED journeys are resumed. Anything else, or an empty store, still
        // briefly goes foreground, likely to meet the foreground-start requirement of
        // startForegroundService, then cancels the journey notification and stops.
        if (persisted == null || persisted.journey.status != JourneyStatus.ACTIVE && persisted.journey.status != JourneyStatus.PAUSED) {
            // Nothing to resume — start/refresh as a harmless idle foreground service.
            startForegroundWithNotification(buildIdleNotification())
            notifier.cancelJourney()
            stopSelf()
            return false
        }
        journey = persisted.journey
        reminderState = persisted.state.copy(
            // Nothing is ringing after a restart.
            ringing = null,
        )
        // The stored state uses Double.MAX_VALUE for "no distance yet"; it maps back to null here
        // so the UI shows waiting rather than a huge number.
        lastDistance = persisted.state.lastDistance.takeIf { it != Double.MAX_VALUE }
        startForegroundWithNotification(buildJourneyNotification())
        // A restored PAUSED journey gets no tracker or watchdog; handleResume starts both later.
        // Route, speed and ETA start empty and rebuild from new fixes.
        if (persisted.journey.status == JourneyStatus.ACTIVE) {
            tracker.start(intervalMillis = FAR_INTERVAL_MS)
            handler.removeCallbacks(gpsWatchdog)
            handler.postDelayed(gpsWatchdog, GPS_CHECK_MS)
        }
        publish()
        return true
    }

    private fun endJourney(status: JourneyStatus) {
        val j = journey
        if (j != null) {
            // History takes -1 for an unknown final distance and for a reminder that never fired,
            // which the engine state marks with Double.MAX_VALUE.
            store.addHistory(
                JourneyRecord(
                    id = j.id,
                    destinationName = j.destination.name,
                    startTime = j.startTime,
                    endTime = System.currentTimeMillis(),
                    finalDistanceMeters = lastDistance ?: -1.0,
                    status = status,
                    triggerDistanceMeters = reminderState.fireDistance.takeIf { it != Double.MAX_VALUE } ?: -1.0,
                    acknowledged = reminderState.acknowledged,
                )
            )
        }
        // Disarms with the same PendingIntent identity used when arming, so the system alert
        // registered for this journey is the one removed.
        disarmProximity()
        proximityArmed = false
        store.clear()
        journey = null
        reminderState = ReminderState()
        tracker.stop()
        alarms.stop()
        releaseWakeLock()
        handler.removeCallbacksAndMessages(null)
        notifier.cancelJourney()
        // A final state is published after the fields are cleared, carrying the end status and
        // destination so the UI can show how the journey ended; publish cannot do this because
        // journey is already null.
        JourneyBus.publish(
            JourneyUiState(
                status = status,
                destinationName = j?.destination?.name,
                destination = j?.destination?.point,
                completedAt = System.currentTimeMillis(),
            )
        )
        // Leaves the foreground and removes its notification before stopping, so no stale journey
        // notification stays behind.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    // ---------- actions from the alarm screen / notification ----------

    private fun handlePause() {
        // Only an ACTIVE journey can pause; a repeated pause or a pause after end does nothing.
        val j = journey ?: return
        if (j.status != JourneyStatus.ACTIVE) return
        journey = j.copy(status = JourneyStatus.PAUSED)
        // Paused means the user is safe and knows it: stop everything audible and let
        // the engine reset its state for the pause.
        handler.removeCallbacks(silenceRunnable)
        alarms.stop()
        releaseWakeLock()
        notifier.cancelAlert()
        // The engine decides how its state changes for a pause; the result is saved so a restart
        // restores a paused journey without ringing.
        reminderState = ReminderEngine.onPause(reminderState)
        // The watchdog is left posted; its next run sees PAUSED and stops rescheduling itself.
        tracker.stop()
        journey?.let { store.save(it, reminderState) }
        publish()
        updateJourneyNotification()
    }

    private fun handleResume() {
        val j = journey ?: return
        if (j.status != JourneyStatus.PAUSED) return
        journey = j.copy(status = JourneyStatus.ACTIVE)
        // Saved before any fix is handled so the stored status is ACTIVE even if the primed fix
        // below changes nothing.
        store.save(journey!!, reminderState)
        // Primes only from a fix under FRESH_FIX_MS old: a fix taken 45 s ago is processed, one
        // from 2 min ago is ignored so a stale position cannot trigger or skip an alert.
        tracker.lastKnownFix()?.let { if (System.currentTimeMillis() - it.timeMillis < FRESH_FIX_MS) handleFix(it) }
        tracker.start(intervalMillis = FAR_INTERVAL_MS)
        handler.removeCallbacks(gpsWatchdog)
        handler.postDelayed(gpsWatchdog, GPS_CHECK_MS)
        publish()
        updateJourneyNotification()
    }

    /**
     * Awake, snooze and stop-alarm share one teardown: cancel the pending auto-silence, stop
     * sound, release the CPU lock and clear the alert notification. Only the engine transition
     * that follows differs, and each persists its result.
     */
    private fun handleAwake() {
        handler.removeCallbacks(silenceRunnable)
        alarms.stop()
        releaseWakeLock()
        notifier.cancelAlert()
        reminderState = ReminderEngine.acknowledge(reminderState)
        journey?.let { store.save(it, reminderState) }
        publish()
        updateJourneyNotification()
    }

    private fun handleSnooze() {
        handler.removeCallbacks(silenceRunnable)
        alarms.stop()
        releaseWakeLock()
        notifier.cancelAlert()
        // Snooze needs the current settings and time because the engine sets the snooze end from
        // them.
        reminderState = ReminderEngine.snooze(reminderState, settings.load(), System.currentTimeMillis())
        journey?.let { store.save(it, reminderState) }
        publish()
        updateJourneyNotification()
    }

    private fun handleStopAlarm() {
        handler.removeCallbacks(silenceRunnable)
        alarms.stop()
        releaseWakeLock()
        notifier.cancelAlert()
        reminderState = ReminderEngine.stopAlarm(reminderState)
        journey?.let { store.save(it, reminderState) }
        publish()
        updateJourneyNotification()
    }

    // ---------- engine ----------

    internal fun handleFix(fix: LocationFix) {
        // Classification compares against the last accepted fix, or against nothing for the first
        // one. A REJECT only publishes a warning; it updates no timing, so the watchdog still
        // counts from the last good fix.
        val quality = gpsFilter.classify(lastFix, fix)
        if (quality == FixQuality.REJECT) {
            publish(gpsWarning = getString(R.string.gps_too_rough))
            return
        }
        lastFix = fix
        lastFixElapsed = SystemClock.elapsedRealtime()
        // Fixes that arrive with no journey or a paused one still update the accuracy and the
        // watchdog timer, then only publish.
        val j = journey ?: run {
            publish()
            return
        }
        if (j.status != JourneyStatus.ACTIVE) {
            publish()
            return
        }

        val straightLine = DistanceCalculator.distanceMeters(fix.point, j.destination.point)

        // Follow the recommended route if we are near it; far from it, or without one,
        // fall back to straight-line distance.
        val prior = lastSpeedFix
        // Speed comes from the distance and time since the previous processed fix. For example,
        // 100 m over 10 s gives a 10 m/s sample, which the calculator blends with the fix's own
        // speed into the running value.
        val segmentDist = prior?.let { DistanceCalculator.distanceMeters(it.point, fix.point) }
        val segmentSec = prior?.let { (fix.timeMillis - it.timeMillis) / 1000.0 }
        smoothedSpeed = EtaCalculator.smoothSpeed(smoothedSpeed, fix.speedMps, segmentDist, segmentSec)
        // Every fix that reaches this point, POOR ones included, becomes the base for the next
        // speed segment.
        lastSpeedFix = fix
        // The route counts only while the fix is within OFF_ROUTE_METERS of its polyline. At 250 m
        // away the remaining route distance is used; at 400 m the straight line is used instead.
        val followingRoute = route?.takeIf {
            RouteProgress.distanceToRouteMeters(it.points, fix.point) <= OFF_ROUTE_METERS
        }
        val distance = followingRoute?.let { RouteProgress.remainingMeters(it.points, fix.point) } ?: straightLine
        lastDistance = distance
        lastPoorAccuracy = quality == FixQuality.POOR
        // The route's own duration and length are passed only while following it, so off-route ETA
        // depends on distance and smoothed speed alone.
        etaSeconds = EtaCalculator.etaSeconds(distance, followingRoute?.durationSeconds, followingRoute?.distanceMeters, smoothedSpeed)
        // Receives the straight-line distance rather than the route distance, so staleness is
        // judged by how far the destination really is.
        maybeRefreshRoute(fix.point, j, straightLine)

        // POOR fixes update display, ETA and polling interval but skip the engine and the store
        // save, so reminder state changes only on good fixes.
        if (quality == FixQuality.POOR) {
            // Coarse fix: show it, but never alert off it.
            publish()
            updateJourneyNotification()
            adaptInterval(distance)
            return
        }

        val config = settings.load().raisedForSpeed(smoothedSpeed)
        // Expected progress between fixes at the smoothed speed, capped.
        val expectedProgressMeters = (smoothedSpeed * (requestedIntervalMs / 1000.0)).coerceIn(0.0, 150.0)
        val decision = ReminderEngine.evaluate(
            state = reminderState,
            config = config,
            distanceMeters = distance,
            nowMillis = System.currentTimeMillis(),
            lookaheadMeters = expectedProgressMeters,
        )
        reminderState = decision.state
        // Rings with the same speed-raised config the engine evaluated, so alarm style matches the
        // thresholds that triggered it.
        decision.fire?.let { ring(it, distance, config) }
        if (decision.passed) onPassed(distance)

        // Saved after every evaluated fix so a restart resumes with the same fired levels and
        // snooze.
        store.save(j, reminderState)
        publish()
        updateJourneyNotification()
        adaptInterval(distance)
    }

    /** Fetch (and re-fetch when the user leaves the route) the recommended path. Failures
     *  keep us on straight-line distance and retry after a cooldown. */
    private fun maybeRefreshRoute(position: GeoPoint, current: Journey, straightMeters: Double) {
        // Needs a route when there is none, the stored route targets another point, the user is
        // over 300 m off it, has moved over 500 m from where it was fetched, or it is older than 4
        // min while the destination is still over 500 m away. Even then, attempts are spaced at
        // least ROUTE_RETRY_MS apart.
        if (routeFetching) return
        val currentRoute = route
        val now = System.currentTimeMillis()
        val offRoute = currentRoute?.let { RouteProgress.distanceToRouteMeters(it.points, position) > OFF_ROUTE_METERS } == true
        val movedEnough = currentRoute != null && routeAnchor?.let { DistanceCalculator.distanceMeters(it, position) > ROUTE_REFRESH_MOVE_METERS } == true
        val stale = currentRoute != null && now - currentRoute.fetchedAt > ROUTE_MAX_AGE_MS && straightMeters > ROUTE_REFRESH_MOVE_METERS
        val needsRoute = currentRoute == null || currentRoute.destination != current.destination.point || offRoute || movedEnough || stale
        // The cooldown applies to successes too; since lastRouteAttempt starts at 0, the first
        // check of the service always passes it.
        if (!needsRoute || now - lastRouteAttempt < ROUTE_RETRY_MS) return
        routeFetching = true
        lastRouteAttempt = now
        // The fetch runs off the main thread; its result is posted back to the handler so route
        // fields are only changed on the main looper.
        Thread {
            val fetched = RouteFetcher.fetch(position, current.destination.point)
            handler.post {
                routeFetching = false
                // A failed fetch leaves the old route and anchor as they were; handleFix then
                // falls back to straight-line distance whenever the fix is off that route.
                if (fetched != null) {
                    route = fetched
                    routeAnchor = position
                }
                updateJourneyNotification()
                publish()
            }
        }.start()
    }

    // ---------- proximity + battery ----------

    /** Arm a system proximity alert at the destination. Best-effort: failures are ignored. */
    private fun armProximity(destination: GeoPoint, radiusMeters: Float) {
        val manager = getSystemService(LocationManager::class.java) ?: return
        // Request code and intent match disarmProximity exactly, since that is how the system
        // finds the same PendingIntent to remove.
        val pi = PendingIntent.getBroadcast(
            this,
            77,
            Intent(this, ProximityReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Expiration -1 keeps the alert until it is removed; any exception, such as a missing
        // location permission, is swallowed.
        runCatching {
            manager.addProximityAlert(destination.latitude, destination.longitude, radiusMeters, -1L, pi)
        }
    }

    private fun disarmProximity() {
        val manager = getSystemService(LocationManager::class.java) ?: return
        val pi = PendingIntent.getBroadcast(
            this,
            77,
            Intent(this, ProximityReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        runCatching { manager.removeProximityAlert(pi) }
    }

    /** Warn once when the battery is low — a dead phone cannot wake anyone. */
    private fun warnIfBatteryLow() {
        if (batteryWarned) return
        val manager = getSystemService(BatteryManager::class.java) ?: return
        // Negative or out-of-range readings fall outside 0..15 and never warn; at 12 % the warning
        // is published and shown as a notification.
        val level = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        if (level in 0..15) {
            batteryWarned = true
            val text = getString(R.string.battery_low, level)
            publish(gpsWarning = text)
            notifier.showPermissionProblem(text)
        }
    }

    /**
     * Runs on every processed fix, so it also serves as the periodic battery check.
     */
    private fun adaptInterval(distanceMeters: Double) {
        warnIfBatteryLow()
        // The proximity alert is armed once per journey.
        journey?.let { j ->
            val config = settings.load().raisedForSpeed(smoothedSpeed)
            if (!proximityArmed) {
                // The alert radius is the speed-raised first-reminder distance at the moment it is
                // armed and is not updated later in the journey.
                armProximity(j.destination.point, config.firstDistance)
                proximityArmed = true
            }
        }
        // Closer means faster polling: 2500 m gives 30 s, 1500 m gives 10 s, 800 m gives 5 s, and
        // exactly 300 m gives 2.5 s because every comparison is strict.
        val interval = when {
            distanceMeters > 2000 -> 30_000L
            distanceMeters > 1000 -> 10_000L
            distanceMeters > 300 -> 5_000L
            else -> 2_500L
        }
        // Stored for the next fix, where it sets the expected progress passed to the engine.
        requestedIntervalMs = interval
        tracker.start(intervalMillis = interval)
    }

    /** Fire a reminder. [config] is the speed-raised configuration the engine used. */
    private fun ring(level: ReminderLevel, distanceMeters: Double, config: ReminderConfig) {
        // A partial wake lock is taken with the sound so the CPU stays awake while the alert plays
        // with the screen off.
        alarms.start(level, config)
        acquireWakeLock()
        // The final alert offers stop-alarm instead of awake, matching the actions the engine
        // expects at that level.
        val actions = if (level == ReminderLevel.FINAL) {
            listOf(Notifications.ACTION_STOP_ALARM, Notifications.ACTION_SNOOZE)
        } else {
            listOf(Notifications.ACTION_AWAKE, Notifications.ACTION_SNOOZE)
        }
        notifier.showAlert(messageFor(level), DistanceCalculator.format(distanceMeters), actions)

        // Open the full-screen alarm on the final alert; a refused start is ignored.
        if (level == ReminderLevel.FINAL) {
            runCatching {
                startActivity(Intent(this, AlarmActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        // Intermediate alerts silence themselves after a fixed duration.
        if (level != ReminderLevel.FINAL) {
            handler.removeCallbacks(silenceRunnable)
            handler.postDelayed(silenceRunnable, durationFor(level))
        }
    }

    private fun durationFor(level: ReminderLevel): Long = when (level) {
        ReminderLevel.FIRST -> 12_000L
        ReminderLevel.SECOND -> 16_000L
        ReminderLevel.THIRD -> 20_000L
        // Never used for scheduling, since only non-FINAL levels are posted; it exists so the when
        // stays exhaustive.
        ReminderLevel.FINAL -> 0L
    }

    /** Intermediate alert auto-silence: stop ringing but keep the journey running. */
    private fun silenceCurrentAlert() {
        // Does nothing if nothing is ringing, for example when the user already acknowledged the
        // alert.
        if (reminderState.ringing == null) return
        alarms.stop()
        releaseWakeLock()
        reminderState = ReminderEngine.silence(reminderState)
        notifier.cancelAlert()
        journey?.let { store.save(it, reminderState) }
        publish()
        updateJourneyNotification()
    }

    /**
     * Offers awake and pause, because after passing the destination the user either confirms or
     * stops tracking; handleFix saves the state again right after this.
     */
    private fun onPassed(distanceMeters: Double) {
        val message = getString(R.string.alert_passed)
        notifier.showAlert(
            message,
            DistanceCalculator.format(distanceMeters),
            listOf(Notifications.ACTION_AWAKE, Notifications.ACTION_PAUSE),
        )
        journey?.let { store.save(it, reminderState) }
    }

    private fun messageFor(level: ReminderLevel): String = when (level) {
        ReminderLevel.FIRST -> getString(R.string.alert_first)
        ReminderLevel.SECOND -> getString(R.string.alert_second)
        ReminderLevel.THIRD -> getString(R.string.alert_third)
        ReminderLevel.FINAL -> getString(R.string.alert_final)
    }

    private fun acquireWakeLock() {
        // Created once and reused for later alerts in the same service instance. Not reference
        // counted, so one release ends it however many alerts acquired it.
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalmevan:alarm").apply { setReferenceCounted(false) }
        }
        // Defensive timeout so a wedged alarm can never pin the CPU all night.
        runCatching { wakeLock?.acquire(10 * 60 * 1000L) }
    }

    private fun releaseWakeLock() {
        // Checks isHeld first because releasing a lock that is not held throws.
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
    }

    // ---------- notifications ----------

    /** Tracker is requesting GPS but the OS/provider refused — tell the user, don't sit silent. */
    internal fun handleTrackerProblem(message: String) {
        // Sent to both the UI and a notification so the problem is visible even with the app
        // closed.
        publish(gpsWarning = message)
        notifier.showPermissionProblem(message)
    }

    private fun startForegroundWithNotification(notification: Notification) {
        // The location type is passed only on API 29 and up, where foreground service types exist;
        // older versions get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        // A refused foreground start must never crash the process.
        runCatching { ServiceCompat.startForeground(this, Notifications.NOTIF_JOURNEY, notification, type) }
    }

    /** Context-correct action set for the live notification — no dead buttons. */
    private fun journeyActions(): List<String> = when {
        // Checked in priority order: a ringing alert beats pause, and pause beats the awake flag.
        // A paused journey whose user is awake therefore shows resume and stop.
        reminderState.ringing == ReminderLevel.FINAL ->
            listOf(Notifications.ACTION_STOP_ALARM, Notifications.ACTION_STOP)
        reminderState.ringing != null ->
            listOf(Notifications.ACTION_AWAKE, Notifications.ACTION_SNOOZE, Notifications.ACTION_STOP)
        journey?.status == JourneyStatus.PAUSED ->
            listOf(Notifications.ACTION_RESUME, Notifications.ACTION_STOP)
        reminderState.userAwake ->
            listOf(Notifications.ACTION_PAUSE, Notifications.ACTION_STOP)
        else ->
            listOf(Notifications.ACTION_AWAKE, Notifications.ACTION_PAUSE, Notifications.ACTION_STOP)
    }

    private fun buildJourneyNotification(): Notification {
        val name = journey?.destination?.name ?: getString(R.string.app_name)
        val distanceText = DistanceCalculator.format(lastDistance)
        // Same priority order as the actions, with snooze checked against the current time so an
        // expired snooze falls through to awake or tracking text.
        val status = when {
            reminderState.ringing == ReminderLevel.FINAL -> getString(R.string.notif_alarm_ringing)
            reminderState.ringing != null -> getString(R.string.notif_alerting)
            journey?.status == JourneyStatus.PAUSED -> getString(R.string.notif_paused, distanceText)
            reminderState.snoozeUntil > System.currentTimeMillis() -> getString(R.string.notif_snoozed, distanceText)
            reminderState.userAwake -> getString(R.string.notif_awake, distanceText)
            lastDistance == null -> getString(R.string.notif_waiting_gps)
            else -> getString(R.string.notif_tracking, distanceText)
        }
        return notifier.journeyNotification(name, status, journeyActions())
    }

    private fun buildIdleNotification(): Notification =
        notifier.journeyNotification(getString(R.string.app_name), getString(R.string.notif_idle), emptyList())

    private fun updateJourneyNotification() {
        // With no journey the notification is left alone, so a late route result or silence cannot
        // re-post a journey that has already ended.
        if (journey == null) return
        notifier.showJourney(buildJourneyNotification())
    }

    /** Push state to the UI (and, transitively, the in-process alarm screen). */
    private fun publish(gpsWarning: String? = null) {
        // The warning is one-shot: any publish without an argument sends null, so the UI shows a
        // warning only until the next state update.
        val j = journey
        val config = settings.load()
        JourneyBus.publish(
            JourneyUiState(
                status = j?.status ?: JourneyStatus.IDLE,
                destinationName = j?.destination?.name,
                destination = j?.destination?.point,
                distanceMeters = lastDistance,
                accuracyMeters = lastFix?.accuracyMeters,
                poorAccuracy = lastPoorAccuracy,
                ringing = reminderState.ringing,
                snoozeUntil = reminderState.snoozeUntil.takeIf { it > System.currentTimeMillis() } ?: 0L,
                awake = reminderState.userAwake,
                passed = reminderState.passedAlertShown,
                arrived =
                    lastDistance != null && j != null && lastDistance!! <= config.finalDistance,
                gpsWarning = gpsWarning,
                route = route,
                etaSeconds = etaSeconds,
                speedMps = smoothedSpeed,
            )
        )
    }

    companion object {
        const val ACTION_START = "com.zalmevan.app.action.START"
        const val ACTION_PING = "com.zalmevan.app.action.PING"
        const val ACTION_RESTORE = "com.zalmevan.app.action.RESTORE"

        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_LAT = "extra_lat"
        private const val EXTRA_LNG = "extra_lng"
        private const val GPS_CHECK_MS = 30_000L
        private const val GPS_TIMEOUT_MS = 90_000L

        /** Fix interval used while far away or just starting. */
        private const val FAR_INTERVAL_MS = 30_000L

        /** A fix newer than this is treated as still-good when resuming from pause. */
        private const val FRESH_FIX_MS = 60_000L

        /** Too far off the recommended route → trust straight-line distance instead. */
        private const val OFF_ROUTE_METERS = 300.0

        /** Re-route once the user has moved this far from where the current route was fetched. */
        private const val ROUTE_REFRESH_MOVE_METERS = 500.0

        /** Routes older than this get refreshed when still far away. */
        private const val ROUTE_MAX_AGE_MS = 4 * 60_000L

        /** Minimum gap between route fetch attempts (failure/throttle cooldown). */
        private const val ROUTE_RETRY_MS = 30_000L

        /**
         * Uses startForegroundService because the START branch always goes foreground unless the
         * coordinates are missing.
         */
        fun start(context: Context, destination: Destination) {
            val intent = Intent(context, JourneyService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_NAME, destination.name)
                .putExtra(EXTRA_LAT, destination.point.latitude)
                .putExtra(EXTRA_LNG, destination.point.longitude)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stop(context: Context) = sendAction(context, Notifications.ACTION_STOP)
        fun arrived(context: Context) = sendAction(context, "com.zalmevan.app.action.ARRIVED")
        fun acknowledge(context: Context) = sendAction(context, Notifications.ACTION_AWAKE)
        fun snooze(context: Context) = sendAction(context, Notifications.ACTION_SNOOZE)
        fun pause(context: Context) = sendAction(context, Notifications.ACTION_PAUSE)
        fun resume(context: Context) = sendAction(context, Notifications.ACTION_RESUME)
        fun stopAlarm(context: Context) = sendAction(context, Notifications.ACTION_STOP_ALARM)

        /**
         * Starts the service so it can restore a persisted journey; returns whether the
         * foreground-service start succeeded.
         */
        fun restore(context: Context): Boolean {
            val intent = Intent(context, JourneyService::class.java).setAction(ACTION_RESTORE)
            return runCatching {
                ContextCompat.startForegroundService(context, intent)
                true
            }.getOrDefault(false)
        }

        /**
         * Uses plain startService for actions on a journey that may already be running in the
         * foreground.
         */
        private fun sendAction(context: Context, action: String) {
            val intent = Intent(context, JourneyService::class.java).setAction(action)
            // A refused start is ignored so a stale notification button never crashes the process.
            runCatching { context.startService(intent) }
        }
    }
}
