/*
 * Runs the map-and-journey screen: osmdroid draws OpenStreetMap tiles, and the user picks a
 * destination by tapping the map, searching, typing coordinates, using the map centre or choosing
 * a saved place. After a readiness check, the chosen Destination goes to JourneyService. The panel
 * is fed from two sources. While a journey is active, JourneyBus pushes JourneyUiState into
 * render; before one, LocationTracker fixes arrive in onLocalFix and drive a local preview. Both
 * paths, plus a one-second ticker, end in refreshStatus, which rebuilds distance, ETA, radius
 * line, status, accuracy and the single banner from JourneyBus.state and the fix fields.
 * Background threads (tile probe, route preview, reverse geocoding) post results back through
 * runOnUiThread and drop them if the destination has changed meanwhile.
 */
package com.zalmevan.app.presentation

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.zalmevan.app.R
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.data.local.Place
import com.zalmevan.app.data.local.PlaceStore
import com.zalmevan.app.data.local.RecentStore
import com.zalmevan.app.data.preferences.SettingsRepository
import com.zalmevan.app.data.remote.RouteFetcher
import com.zalmevan.app.domain.engine.DistanceCalculator
import com.zalmevan.app.domain.engine.EtaCalculator
import com.zalmevan.app.domain.engine.LocationFix
import com.zalmevan.app.domain.engine.RouteProgress
import com.zalmevan.app.domain.model.Destination
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.domain.model.ReminderConfig
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.domain.model.Route
import com.zalmevan.app.domain.model.raisedForSpeed
import com.zalmevan.app.location.LocationTracker
import com.zalmevan.app.tracking.JourneyBus
import com.zalmevan.app.tracking.JourneyService
import com.zalmevan.app.tracking.JourneyUiState
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.cos
import kotlin.math.sin
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline

/*
 * Holds timing limits: a five-minute interrupt delay and a 90-second stale-fix cutoff.
 */

private const val INTERRUPT_AFTER_MS = 5 * 60 * 1000L

/** A location fix older than this counts as stale. */
private const val STALE_FIX_SECONDS = 90L

/**
 * The map and journey screen.
 *
 * OpenStreetMap renders through osmdroid; a panel overlays the map. Tapping the map sets the
 * destination, a translucent circle shows the reminder radius, and a full-screen overlay shows the
 * alarm. Active progress is taken from [JourneyBus]; before a journey the screen follows a local fix
 * from [LocationTracker], and OSM tiles are checked so a blank map gets an explanation.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Every lateinit view is assigned in bindViews, so any method touching one must run after
     * onCreate has called it. Reading one earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var map: MapView
    private lateinit var txtStatus: TextView
    private lateinit var txtBanner: TextView
    private lateinit var txtDestName: TextView
    private lateinit var txtDistance: TextView
    private lateinit var txtEta: TextView
    private lateinit var txtRoute: TextView
    private lateinit var txtAccuracy: TextView
    private lateinit var txtPassed: TextView
    private lateinit var btnPrimary: Button
    private lateinit var btnAwake: Button
    private lateinit var btnSnooze: Button
    private lateinit var btnPause: Button
    private lateinit var rowPlaces: LinearLayout
    private lateinit var btnLocate: ImageButton
    private lateinit var adView: AdView
    private lateinit var rowPick: LinearLayout
    private lateinit var rowActions: LinearLayout
    private lateinit var alarmOverlay: LinearLayout
    private lateinit var alarmTitle: TextView
    private lateinit var alarmDistance: TextView
    private lateinit var btnBackground: TextView
    private lateinit var txtRadius: TextView
    private lateinit var sheetDetailsTop: LinearLayout
    private lateinit var sheetDetailsBottom: LinearLayout
    private lateinit var btnSheetToggle: TextView
    private lateinit var btnArrived: TextView

    /**
     * Created in onCreate before bindViews. settings.load() is called afresh at each use, so a
     * radius changed in SettingsActivity shows up at the next refresh without any reload step.
     */
    private lateinit var settings: SettingsRepository
    private lateinit var placeStore: PlaceStore
    private lateinit var store: JourneyStore
    private lateinit var tracker: LocationTracker

    /**
     * Cached copy of the saved places. Each placeStore mutation returns the new list, which
     * replaces this field before renderPlaces redraws the chips.
     */
    private var places: List<Place> = emptyList()

    /**
     * Not saved in any bundle, so the sheet comes back expanded whenever the activity is
     * recreated.
     */
    private var sheetCollapsed = false

    /**
     * Both markers are created once in setupMap and only moved afterwards. They stay null if
     * setupMap has not run, hence the safe calls.
     */
    private var myMarker: Marker? = null
    private var destMarker: Marker? = null
    /**
     * Created lazily by updateRadiusOverlay and removed when there is no destination.
     */
    private var radiusOverlay: Polygon? = null
    /**
     * Compared by identity in updateRouteOverlay, so handing over the same Route object again does
     * not redraw the polyline.
     */
    private var drawnRoute: Route? = null

    /**
     * Null until the user picks a point. While a journey runs, render overwrites it from the bus
     * state so the pin follows the service's destination.
     */
    private var destination: Destination? = null
    /**
     * Route fetched for the current pick before a journey. Only results whose point still matches
     * destination are kept.
     */
    private var previewRoute: Route? = null
    /**
     * Set while a preview fetch is in flight. A call to fetchPreviewRoute made meanwhile returns
     * without starting another thread.
     */
    private var previewFetching = false
    private var polyline: Polyline? = null
    /**
     * Becomes true on the first local fix. From then on new fixes move only the dot, not the
     * camera, so the user's panning is not undone.
     */
    private var centredOnUser = false
    /**
     * Set by the ad listener. refreshAdVisibility combines it with the journey state.
     */
    private var adLoaded = false
    /**
     * Limits the background-location prompt to once per activity instance.
     */
    private var backgroundDialogShown = false
    /**
     * Last local fix point. It is the origin for preview routes, straight-line distance and the
     * already-inside-radius check.
     */
    private var lastKnown: GeoPoint? = null
    private var tilesOk: Boolean? = null // null = not probed yet
    /**
     * Makes probeTiles run once per instance unless it is forced from the banner.
     */
    private var tilesChecked = false

    /** When the last fix arrived (elapsedRealtime ms), its real accuracy, and whether it was poor. */
    private var lastFixElapsed: Long = 0L
    private var lastAccuracy: Float? = null
    /**
     * True when the fix reported more than 60 m of accuracy. For example, 75 m is poor and 60 m is
     * not.
     */
    private var lastFixPoor: Boolean = false

    /** The most recent problem the tracker reported, shown until a fresh fix clears it. */
    private var lastProblem: String? = null

    /**
     * onResume runs on every return to the screen. This flag limits the interrupted-journey offer
     * to the first resume of this instance.
     */
    private var interruptedChecked = false

    /** The open readiness dialog, so a row's fix action can dismiss it. */
    private var readinessDialog: AlertDialog? = null

    /**
     * Bound to the main looper, so ticker runs on the UI thread and may touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1 000 ms, so fix-age and staleness readouts advance even when no new
     * fix or bus update arrives. The loop ends only when the callbacks are removed.
     */
    private val ticker = object : Runnable {
        override fun run() { refreshStatus(); handler.postDelayed(this, 1_000) }
    }

    /**
     * Every bus update is moved onto the UI thread before render, whichever thread JourneyBus
     * calls from.
     */
    private val busListener: (JourneyUiState) -> Unit = { state ->
        runOnUiThread { render(state) }
    }

    /**
     * Called with the user's answer to the fine-plus-coarse request. It re-reads permission state
     * through the tracker rather than inspecting results.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        // Fine or approximate both allow local tracking; with nothing granted, point to the settings.
        when {
            tracker.hasFinePermission() -> startLocalTracking()
            tracker.hasAnyPermission() -> startLocalTracking()
            else -> showPermissionDialog()
        }
        // Refreshes at once so the permission banner reflects the new grant state.
        refreshStatus()
    }

    /**
     * The answer is not used here. notificationsAllowed re-reads the permission the next time the
     * readiness dialog is built.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ -> /* ignore */ }

    /**
     * Setup order matters. Stores and tracker exist before any view code reads them, views are
     * bound before the map and buttons are configured, and tracker callbacks are installed before
     * tracking starts so its fixes have somewhere to go.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        settings = SettingsRepository(this)
        placeStore = PlaceStore(this)
        places = placeStore.load()
        store = JourneyStore(this)
        tracker = LocationTracker(this)

        bindViews()
        // The window now draws behind the system bars, so applyWindowInsets has to add their sizes
        // back as margins on the floating panels.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applyWindowInsets()
        applySheetState()
        setupMap()
        setupActions()
        // Tracker callbacks are wrapped in runOnUiThread, so onLocalFix and refreshStatus always
        // touch views on the main thread.
        tracker.onFix = { fix -> runOnUiThread { onLocalFix(fix) } }
        // A reported problem is held in lastProblem. It shows as the banner only when no
        // higher-priority banner applies, and the next fix clears it.
        tracker.onProblem = { msg -> runOnUiThread { lastProblem = msg; refreshStatus() } }

        // With no location permission yet, the system dialog is shown. Its result comes back
        // through locationPermissionLauncher.
        if (tracker.hasAnyPermission()) startLocalTracking() else requestLocationPermissions()

        // First call of the instance, so the tile probe actually runs. Later unforced calls return
        // early.
        probeTiles()
        setupBannerAd()
        refreshStatus()
    }

    /**
     * Bus updates reach render only between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        JourneyBus.addListener(busListener)
        if (tracker.hasAnyPermission()) startLocalTracking()
        // The ticker is removed before it is posted so that returning to the screen never stacks a
        // second one-second loop.
        handler.removeCallbacks(ticker)
        handler.post(ticker)
    }

    /**
     * Unsubscribing and stopping the ticker and local tracker mean no render or refresh work runs
     * while the screen is hidden.
     */
    override fun onStop() {
        JourneyBus.removeListener(busListener)
        handler.removeCallbacks(ticker)
        tracker.stop()
        super.onStop()
    }

    /**
     * map.onResume and the ad resume pair with the onPause calls. Tracking is restarted here as
     * well, since the user may have granted permission or enabled location in Settings while away.
     */
    override fun onResume() {
        super.onResume()
        map.onResume()
        if (::adView.isInitialized) adView.resume()
        if (tracker.hasAnyPermission()) startLocalTracking()
        refreshStatus()
        // Sits in onResume, but interruptedChecked limits it to one run per instance.
        checkInterruptedJourney()
    }

    /**
     * Pauses the map and ad, the counterparts of the onResume calls.
     */
    override fun onPause() {
        map.onPause()
        if (::adView.isInitialized) adView.pause()
        super.onPause()
    }

    /**
     * The ad is torn down first. removeCallbacksAndMessages(null) drops the ticker and anything
     * else posted on this handler, and the map is detached last.
     */
    override fun onDestroy() {
        if (::adView.isInitialized) adView.destroy()
        handler.removeCallbacksAndMessages(null)
        tracker.stop()
        map.onDetach()
        super.onDestroy()
    }

    // ----- setup -----

    private fun bindViews() {
        map = findViewById(R.id.map)
        txtStatus = findViewById(R.id.txtStatus)
        txtBanner = findViewById(R.id.txtBanner)
        txtDestName = findViewById(R.id.txtDestName)
        txtDistance = findViewById(R.id.txtDistance)
        txtEta = findViewById(R.id.txtEta)
        txtRoute = findViewById(R.id.txtRoute)
        txtAccuracy = findViewById(R.id.txtAccuracy)
        txtPassed = findViewById(R.id.txtPassed)
        btnPrimary = findViewById(R.id.btnPrimary)
        btnAwake = findViewById(R.id.btnAwake)
        btnSnooze = findViewById(R.id.btnSnooze)
        btnPause = findViewById(R.id.btnPause)
        rowPlaces = findViewById(R.id.rowPlaces)
        btnLocate = findViewById(R.id.btnLocate)
        adView = findViewById(R.id.adView)
        rowPick = findViewById(R.id.rowPick)
        rowActions = findViewById(R.id.rowActions)
        alarmOverlay = findViewById(R.id.alarmOverlay)
        alarmTitle = findViewById(R.id.alarmTitle)
        alarmDistance = findViewById(R.id.alarmDistance)
        btnBackground = findViewById(R.id.btnBackground)
        txtRadius = findViewById(R.id.txtRadius)
        sheetDetailsTop = findViewById(R.id.sheetDetailsTop)
        sheetDetailsBottom = findViewById(R.id.sheetDetailsBottom)
        btnSheetToggle = findViewById(R.id.btnSheetToggle)
        btnArrived = findViewById(R.id.btnArrived)
    }

    /** Collapse/expand hides the extra readouts; the alarm overlay is not affected. */
    private fun applySheetState() {
        val visibility = if (sheetCollapsed) View.GONE else View.VISIBLE
        sheetDetailsTop.visibility = visibility
        sheetDetailsBottom.visibility = visibility
        // Collapsed, the destination name is cut to one line with an ellipsis at its end.
        // Expanded, it may wrap to three lines without truncation marks.
        txtDestName.maxLines = if (sheetCollapsed) 1 else 3
        txtDestName.ellipsize = if (sheetCollapsed) TextUtils.TruncateAt.END else null
        btnSheetToggle.setText(if (sheetCollapsed) R.string.sheet_expand else R.string.sheet_collapse)
    }

    /** Keep the floating panels clear of the status bar and the gesture/navigation bar. */
    private fun applyWindowInsets() {
        // The listener sits on the content root, so it receives the system-bar insets for the
        // whole window.
        val content = findViewById<View>(android.R.id.content)
        ViewCompat.setOnApplyWindowInsetsListener(content) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val topCard = findViewById<View>(R.id.topCard)
            val bottomPanel = findViewById<View>(R.id.bottomPanel)
            // topCard takes the top inset and bottomPanel the bottom one, and both take the side
            // insets. For example, at density 3 with a 72 px status bar, topCard's top margin
            // becomes 36 + 72 = 108 px.
            for ((view, inset) in listOf(topCard to bars.top, bottomPanel to bars.bottom)) {
                // Views whose params lack margins are skipped, since there is nothing to adjust.
                val lp = view.layoutParams as? ViewGroup.MarginLayoutParams ?: continue
                lp.topMargin = if (view === topCard) dp(12) + inset else lp.topMargin
                lp.bottomMargin = if (view === bottomPanel) dp(12) + inset else lp.bottomMargin
                lp.leftMargin = dp(12) + bars.left
                lp.rightMargin = dp(12) + bars.right
                view.layoutParams = lp
            }
            // The insets are returned unchanged rather than consumed, so child views still receive
            // them.
            insets
        }
    }

    /**
     * Overlays are added in a fixed order, and osmdroid draws them in list order. The route line
     * goes under the tap receiver, and the markers go on top.
     */
    private fun setupMap() {
        // MAPNIK is osmdroid's standard OpenStreetMap tile source, the same server probeTiles
        // checks.
        map.setTileSource(TileSourceFactory.MAPNIK)
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        // Zoom is limited to the range 3 to 19.
        map.minZoomLevel = 3.0
        map.maxZoomLevel = 19.0
        // Scale tiles to the screen density.
        map.isTilesScaledToDpi = true
        // Initial view until the first real GPS fix takes over in onLocalFix().
        map.setExpectedCenter(org.osmdroid.util.GeoPoint(30.0444, 31.2357))
        map.controller.setZoom(15.0)

        // Tap the map to pick a destination; long-press for the same.
        val receiver = object : MapEventsReceiver {
            // While a journey is active, returning false ignores the tap so the destination cannot
            // change. With a null point the tap is also ignored.
            override fun singleTapConfirmedHelper(p: org.osmdroid.util.GeoPoint?): Boolean {
                if (p == null || JourneyBus.state.active) return false
                setDestination(GeoPoint(p.latitude, p.longitude), null)
                return true
            }
            // A long press behaves the same as a tap.
            override fun longPressHelper(p: org.osmdroid.util.GeoPoint?): Boolean {
                if (p == null || JourneyBus.state.active) return false
                setDestination(GeoPoint(p.latitude, p.longitude), null)
                return true
            }
        }

        // The polyline exists from the start with no points. updateRouteOverlay fills or empties
        // it.
        polyline = Polyline(map).apply {
            setColor(ContextCompat.getColor(this@MainActivity, R.color.accent))
            setWidth(9f)
        }
        map.overlays.add(polyline)

        // Tap-to-pick listener first, then the pins on top.
        map.overlays.add(MapEventsOverlay(receiver))

        // The location dot is centred on its point, and a null infoWindow stops a tap from opening
        // a bubble.
        myMarker = Marker(map).apply {
            icon = ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_my_location)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            infoWindow = null
        }
        // The pin is anchored at bottom centre, so its tip marks the chosen point.
        destMarker = Marker(map).apply {
            icon = ContextCompat.getDrawable(this@MainActivity, R.drawable.ic_pin_destination)
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            infoWindow = null
        }
        map.overlays.add(myMarker)
        map.overlays.add(destMarker)
    }

    /**
     * Every click handler reads JourneyBus.state at click time rather than a cached value, so it
     * acts on the service's current phase.
     */
    private fun setupActions() {
        btnPrimary.setOnClickListener {
            // One button serves both phases: during a journey it asks to confirm stopping,
            // otherwise it starts one.
            if (JourneyBus.state.active) confirmStop() else startJourney()
        }
        // The panel copy always acknowledges, while the overlay copy below stops the alarm at the
        // FINAL level.
        btnAwake.setOnClickListener { JourneyService.acknowledge(this) }
        // The awake button exists both in the bottom panel and on the alarm overlay; wire the overlay
        // copy here.
        findViewById<Button>(R.id.alarmAwake).setOnClickListener {
            // The final alarm is stopped; earlier ones are acknowledged.
            if (JourneyBus.state.ringing == ReminderLevel.FINAL) JourneyService.stopAlarm(this)
            else JourneyService.acknowledge(this)
        }
        btnSnooze.setOnClickListener { JourneyService.snooze(this) }
        findViewById<Button>(R.id.alarmSnooze).setOnClickListener { JourneyService.snooze(this) }
        // The same button toggles pause and resume, and render keeps its label in step.
        btnPause.setOnClickListener {
            if (JourneyBus.state.paused) JourneyService.resume(this) else JourneyService.pause(this)
        }
        btnLocate.setOnClickListener { centreOnMe() }
        txtBanner.setOnClickListener { onBannerClick() }
        findViewById<TextView>(R.id.btnDiagnostics).setOnClickListener { showDiagnostics() }
        findViewById<TextView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<TextView>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<TextView>(R.id.btnSearch).setOnClickListener { showSearchDialog() }
        findViewById<TextView>(R.id.btnCoords).setOnClickListener { showCoordsDialog() }
        // Put a pin at the map's current centre instead of tapping.
        findViewById<TextView>(R.id.btnCenter).setOnClickListener {
            // Uses the map's current centre as the destination point, with no name, so it gets
            // reverse-geocoded like a tap.
            val center = map.mapCenter
            setDestination(GeoPoint(center.latitude, center.longitude), null)
        }
        btnBackground.setOnClickListener { openAppSettings() }
        // Only the local flag flips. applySheetState applies it to the views.
        btnSheetToggle.setOnClickListener { sheetCollapsed = !sheetCollapsed; applySheetState() }
        // Stops the service outright. The resulting bus update hides the journey controls through
        // render.
        btnArrived.setOnClickListener {
            JourneyService.arrived(this)
            Toast.makeText(this, R.string.arrived_now, Toast.LENGTH_SHORT).show()
        }
    }

    // ----- local location (before/during tracking) -----

    private fun requestLocationPermissions() {
        // Asking for fine and coarse together lets the user grant only approximate location. The
        // launcher's callback treats either as enough to track.
        locationPermissionLauncher.launch(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        )
    }

    /**
     * Ask again while Android still shows a rationale; otherwise the only way forward is the
     * app-settings page.
     */
    fun requestOrOpenSettings() {
        if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) openAppSettings()
        else requestLocationPermissions()
    }

    /**
     * Runtime notification permission exists only on Android 13 and later. On older versions, or
     * when it is already granted, nothing is asked.
     */
    fun requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Before Android 10 there is no separate background permission, so this reports true.
     */
    private fun hasBackgroundLocation(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Reached when the launcher returns with no location permission. It offers the app-settings
     * page or dismissal.
     */
    private fun showPermissionDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.permission_text)
            .setPositiveButton(R.string.open_settings) { _, _ -> openAppSettings() }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /** Ask once for "all the time" location, pointing to the app settings page. */
    private fun maybeAskBackgroundLocation() {
        // Returns at once when background location is already held or the prompt has been shown in
        // this instance.
        if (hasBackgroundLocation() || backgroundDialogShown) return
        backgroundDialogShown = true
        AlertDialog.Builder(this)
            .setTitle(R.string.background_title)
            .setMessage(R.string.background_text)
            .setPositiveButton(R.string.open_settings) { _, _ -> openAppSettings() }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * Opens this app's details page. runCatching absorbs the failure if no activity handles the
     * intent.
     */
    fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", packageName, null)
        }
        runCatching { startActivity(intent) }
    }

    /**
     * Opens the system location-sources screen, again ignoring a failure to launch.
     */
    fun openLocationSettings() {
        runCatching { startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) }
    }

    /** The banner is the one place every "why is the map blank" answer funnels through. */
    private fun onBannerClick() {
        // The cases are checked in priority order. An approximate-only grant falls into the first
        // branch, because fine permission is missing.
        when {
            !tracker.hasFinePermission() -> requestOrOpenSettings()
            !tracker.isLocationEnabled() -> openLocationSettings()
            tilesOk == false -> probeTiles(force = true)
            else -> startLocalTracking()
        }
    }

    // ----- ads -----

    private fun setupBannerAd() {
        // Stays hidden until a banner loads.
        adView.visibility = View.GONE
        // refreshAdVisibility makes the visibility decision when a banner arrives. On a failed
        // load the view simply stays hidden.
        adView.adListener = object : AdListener() {
            override fun onAdLoaded() { adLoaded = true; refreshAdVisibility() }
            override fun onAdFailedToLoad(error: LoadAdError) { adLoaded = false; adView.visibility = View.GONE }
        }
        // A throwing loadAd is absorbed, leaving the banner hidden.
        runCatching { adView.loadAd(AdRequest.Builder().build()) }
    }

    /** The banner never shows over a journey or the alarm. */
    private fun refreshAdVisibility() {
        // Guarded because render can call this before setupBannerAd has run.
        if (!::adView.isInitialized) return
        val ui = JourneyBus.state
        // For example, a loaded banner during an active journey, or while any reminder rings,
        // stays GONE.
        val show = adLoaded && !ui.active && ui.ringing == null
        adView.visibility = if (show) View.VISIBLE else View.GONE
    }

    // ----- location -----

    private fun startLocalTracking() {
        // Any cached last-known fix is applied at once, so the dot and distance appear before the
        // tracker delivers a fresh one.
        tracker.lastKnownFix()?.let { onLocalFix(it) }
        // Tracking is not started while device location is off. The banner then shows the
        // location-off message.
        if (tracker.isLocationEnabled()) tracker.start(5_000L)
        refreshStatus()
    }

    /** A new local GPS fix: move the "you are here" dot. */
    private fun onLocalFix(fix: LocationFix) {
        // Each fix records its point, arrival time and accuracy. refreshStatus derives ages and
        // banners from these fields.
        lastKnown = fix.point
        lastFixElapsed = SystemClock.elapsedRealtime()
        lastAccuracy = fix.accuracyMeters
        lastFixPoor = fix.accuracyMeters > 60f
        // A fresh fix counts as proof the tracker works, so any earlier reported problem is
        // cleared.
        lastProblem = null
        myMarker?.position = org.osmdroid.util.GeoPoint(fix.point.latitude, fix.point.longitude)
        map.invalidate()
        // Only the first fix moves the camera. It zooms to 15 during a journey and 16 otherwise.
        if (!centredOnUser) {
            centredOnUser = true
            map.controller.setZoom(if (JourneyBus.state.active) 15.0 else 16.0)
            map.controller.animateTo(org.osmdroid.util.GeoPoint(fix.point.latitude, fix.point.longitude))
        }
        refreshStatus()
    }

    private fun centreOnMe() {
        // With no fix yet there is nothing to centre on, so tracking is (re)started and the user
        // is told it is locating.
        val here = lastKnown
        if (here == null) {
            Toast.makeText(this, R.string.locating_now, Toast.LENGTH_SHORT).show()
            startLocalTracking()
            return
        }
        map.controller.setZoom(16.0)
        map.controller.animateTo(org.osmdroid.util.GeoPoint(here.latitude, here.longitude))
    }

    // ----- map-provider validation -----

    /** Check whether OSM tiles load, so the banner can explain a blank map. */
    private fun probeTiles(force: Boolean = false) {
        // Repeat calls are ignored unless forced. The banner tap forces a re-check after a
        // failure.
        if (tilesChecked && !force) return
        tilesChecked = true
        // The probe runs on its own thread, because Android forbids network access on the main
        // thread.
        Thread {
            val ok = runCatching {
                // Requests the single zoom-0 tile. Only HTTP 200 counts as success; any other
                // code, timeout or exception yields false.
                val connection = (URL("https://tile.openstreetmap.org/0/0/0.png").openConnection()
                    as HttpURLConnection).apply {
                    connectTimeout = 8_000
                    readTimeout = 8_000
                    // The request carries the app's package name as its User-Agent.
                    setRequestProperty("User-Agent", packageName)
                }
                val code = connection.responseCode
                connection.disconnect()
                code == 200
            }.getOrDefault(false)
            // Reports whether any active network exists. If the lookup throws, it defaults to
            // true.
            val online = runCatching {
                val manager = getSystemService(ConnectivityManager::class.java)
                manager?.activeNetwork != null
            }.getOrDefault(true)
            runOnUiThread {
                // The probe result decides tilesOk, and false brings up the tiles-failed banner in
                // refreshStatus.
                tilesOk = ok
                if (!ok && !online) tilesOk = false
                refreshStatus()
            }
        }.start()
    }

    // ----- destination -----

    /**
     * Set the destination. [name] is unknown (a map tap) until reverse-geocoded; until then the pin
     * shows coordinates.
     */
    private fun setDestination(point: GeoPoint, name: String?) {
        // The destination is locked during a journey. render keeps it in sync with the service
        // instead.
        if (JourneyBus.state.active) {
            Toast.makeText(this, R.string.destination_changed_locked, Toast.LENGTH_SHORT).show()
            return
        }
        // An unnamed pick is labelled with its coordinates, for example 51.5, -0.12 becomes
        // "51.50000, -0.12000".
        val destName = name ?: formatCoords(point)
        destination = Destination(destName, point)
        destMarker?.position = org.osmdroid.util.GeoPoint(point.latitude, point.longitude)
        destMarker?.title = destName
        map.invalidate()
        txtDestName.text = destName
        // Enables starting once there is a destination.
        btnPrimary.isEnabled = true
        updateRadiusOverlay()
        // Remember it as a recent destination.
        RecentStore(this).add(destName, point)
        // Only unnamed picks are reverse-geocoded. Named ones from search, places or coordinates
        // keep their label.
        if (name == null) reverseGeocode(point)
        // The preview route is requested for every pick. Without a fix, or with a fetch already
        // running, fetchPreviewRoute returns early.
        fetchPreviewRoute(point)
        refreshStatus()
        renderPlaces()
    }

    /**
     * As soon as a destination exists and we know where the user is, fetch the route in the
     * background so the choosing phase can already show progress along it. Runs off the UI thread;
     * the result is handed back through [runOnUiThread].
     */
    private fun fetchPreviewRoute(point: GeoPoint) {
        // No local fix means no origin, so no preview is fetched and refreshStatus falls back to
        // straight-line distance.
        val origin = lastKnown ?: return
        if (previewFetching) return
        previewFetching = true
        Thread {
            // RouteFetcher.fetch runs on this worker thread, and its result is posted back to the
            // UI thread.
            val route = RouteFetcher.fetch(origin, point)
            runOnUiThread {
                previewFetching = false
                // Ignore the result if the destination changed while we were fetching.
                if (destination?.point == point) {
                    previewRoute = route
                    updateRouteOverlay(route)
                    refreshStatus()
                }
            }
        }.start()
    }

    /**
     * Draw (or clear) the route polyline. Shared by the preview route and the active journey's route.
     * No-ops when nothing changed.
     */
    private fun updateRouteOverlay(route: Route?) {
        // Identity comparison. render runs on every bus update and usually passes the same Route
        // object, which returns here without touching the map.
        if (route === drawnRoute) return
        drawnRoute = route
        val line = polyline ?: return
        // A null route empties the polyline, removing the line from the map.
        line.setPoints(route?.points?.map { org.osmdroid.util.GeoPoint(it.latitude, it.longitude) } ?: emptyList())
        map.invalidate()
    }

    /**
     * Null gives an empty string. For example, 45 s gives the under-a-minute text, 125 s gives 2
     * minutes, and 3 725 s gives 1 hour 2 minutes (remaining seconds dropped).
     */
    private fun formatEta(seconds: Long?): String {
        if (seconds == null) return ""
        return when {
            seconds < 60 -> getString(R.string.eta_under_minute)
            seconds < 3600 -> getString(R.string.eta_minutes, (seconds / 60).toInt())
            else -> getString(R.string.eta_hours, (seconds / 3600).toInt(), ((seconds % 3600) / 60).toInt())
        }
    }

    /**
     * Turn a dropped pin into something human. Off the main thread (it can do network IO), and
     * tolerant of the device having no geocoder at all — the coordinates stay, nothing breaks.
     */
    @Suppress("DEPRECATION")
    private fun reverseGeocode(point: GeoPoint) {
        // On devices without a Geocoder the coordinate label simply stays.
        if (!Geocoder.isPresent()) return
        Thread {
            val name = runCatching {
                // The call is synchronous and may do network IO, hence the worker thread.
                // runCatching turns any exception into a null name.
                Geocoder(this, Locale.getDefault())
                    .getFromLocation(point.latitude, point.longitude, 1)
                    ?.firstOrNull()?.getAddressLine(0)
            }.getOrNull()
            // Null or blank names are dropped without touching the UI.
            if (!name.isNullOrBlank()) {
                runOnUiThread {
                    // Only apply it if the user has not picked somewhere else meanwhile.
                    val current = destination ?: return@runOnUiThread
                    // The name is applied only while the pin is still at the geocoded point.
                    if (current.point == point) {
                        // destination is immutable, so a renamed copy replaces it. The RecentStore
                        // entry keeps its coordinate label.
                        destination = current.copy(name = name)
                        txtDestName.text = name
                        destMarker?.title = name
                    }
                }
            }
        }.start()
    }

    // ----- search -----

    /**
     * Find a place by name. It does not create a journey: it drops the destination pin on that
     * place. [setDestination] keeps the rest of the flow behaving exactly as a map tap.
     */
    private fun showSearchDialog() {
        // The callback takes the chosen result's point and label, makes it the named destination,
        // then zooms to 16 and pans there.
        SearchDialog(this, "") { result ->
            setDestination(result.point, result.label())
            map.controller.setZoom(16.0)
            map.controller.animateTo(
                org.osmdroid.util.GeoPoint(result.point.latitude, result.point.longitude)
            )
        }.show()
    }

    // ----- coordinates -----

    private fun showCoordsDialog() {
        // The dialog is built in code: a vertical container holding two numeric fields.
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 30, 40, 10)
        }
        val latField = EditText(this).apply {
            hint = getString(R.string.lat_hint)
            // Allows a minus sign and a decimal point, which southern and western coordinates
            // need.
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        val lngField = EditText(this).apply {
            hint = getString(R.string.lng_hint)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or
                InputType.TYPE_NUMBER_FLAG_SIGNED
        }
        container.addView(latField); container.addView(lngField)
        AlertDialog.Builder(this)
            .setTitle(R.string.coords_title)
            .setView(container)
            .setPositiveButton(R.string.ok) { _, _ ->
                val lat = latField.text.toString().trim().toDoubleOrNull()
                val lng = lngField.text.toString().trim().toDoubleOrNull()
                // Both values must parse and lie within latitude −90..90 and longitude −180..180.
                // For example, "91" as latitude gets the invalid-coordinates toast, while "-33.9,
                // 151.2" is accepted.
                if (lat != null && lng != null && lat in -90.0..90.0 && lng in -180.0..180.0) {
                    // An explicit coordinate name is passed, so setDestination skips reverse
                    // geocoding.
                    setDestination(GeoPoint(lat, lng), formatCoords(GeoPoint(lat, lng)))
                    map.controller.setZoom(16.0)
                    map.controller.animateTo(org.osmdroid.util.GeoPoint(lat, lng))
                } else {
                    Toast.makeText(this, R.string.invalid_coords, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Locale.US forces a dot as the decimal separator on every device, so the label can be
     * compared with other formatCoords output, as showSavePlaceDialog does.
     */
    private fun formatCoords(point: GeoPoint): String = String.format(Locale.US, "%.5f, %.5f", point.latitude, point.longitude)

    // ----- summary / diagnostics -----

    private fun showSummary() {
        // Takes the first entry of store.history(). With an empty history no dialog appears.
        val last = store.history().firstOrNull() ?: return
        // Arrival time comes from the entry's endTime in 24-hour hours and minutes.
        val arrivedAt = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(last.endTime))
        // A negative trigger distance means none was recorded and is shown as unknown.
        val triggerDist = if (last.triggerDistanceMeters >= 0)
            DistanceCalculator.format(last.triggerDistanceMeters) else getString(R.string.unknown_distance)
        val ack = if (last.acknowledged) getString(R.string.summary_ack_yes) else getString(R.string.summary_ack_no)
        AlertDialog.Builder(this)
            .setTitle(R.string.summary_title)
            .setMessage(getString(R.string.summary_text, last.destinationName, arrivedAt, triggerDist, ack))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    /** Ten plain facts, so a field failure is diagnosable instead of guessed at. */
    private fun showDiagnostics() {
        // Everything is read once when the dialog opens. The text does not update while it stays
        // open.
        val ui = JourneyBus.state
        // −1 marks "never had a fix". Otherwise it is whole seconds since the last local fix, for
        // example 42 500 ms gives 42.
        val fixAge = if (lastFixElapsed == 0L) -1L
        else (SystemClock.elapsedRealtime() - lastFixElapsed) / 1000
        // −1 if the battery service or property is unavailable, shown as "--".
        val battery = getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        // The radius line shows the result of raisedForSpeed applied to the saved settings and
        // current speed, so it can differ from the saved radius.
        val effective = settings.load().raisedForSpeed(ui.speedMps)

        val lines = listOf(
            getString(R.string.diag_service,
                getString(if (ui.active) R.string.diag_running else R.string.diag_idle)),
            getString(R.string.diag_fix_age, if (fixAge < 0) getString(R.string.diag_never) else fixAge.toString()),
            getString(R.string.diag_accuracy, ui.accuracyMeters?.toInt()?.toString() ?: "--"),
            getString(R.string.diag_speed, "%.1f".format(Locale.US, ui.speedMps)),
            getString(R.string.diag_distance,
                ui.distanceMeters?.let { DistanceCalculator.format(it) } ?: "--"),
            getString(R.string.diag_radius, labelForRadius(effective.radiusMeters)),
            getString(R.string.diag_route, getString(if (ui.route != null) R.string.diag_on else R.string.diag_off)),
            getString(R.string.diag_battery, if (battery >= 0) "$battery%" else "--"),
            getString(R.string.diag_permissions, listOf(
                getString(R.string.chk_location) to tracker.hasFinePermission(),
                getString(R.string.chk_background) to hasBackgroundLocation(),
                getString(R.string.chk_battery) to batteryUnrestricted()
            ).joinToString(" \u00b7 ") { (name, ok) ->
                "$name ${if (ok) "ok" else "--"}"
            }),
            getString(R.string.diag_warning, ui.gpsWarning ?: getString(R.string.diag_none))
        )
        // One fact per line, joined with newlines into the dialog message.
        AlertDialog.Builder(this)
            .setTitle(R.string.diag_title)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun confirmStop() {
        // The remaining distance comes from the service's state. The radius label uses the saved
        // setting.
        val ui = JourneyBus.state
        val remaining = ui.distanceMeters?.let { DistanceCalculator.format(it) } ?: getString(R.string.unknown_distance)
        val radius = labelForRadius(settings.load().radiusMeters)
        AlertDialog.Builder(this)
            .setTitle(R.string.stop_confirm_title)
            .setMessage(getString(R.string.stop_confirm_text, remaining, radius))
            .setPositiveButton(R.string.stop_confirm_yes) { _, _ -> JourneyService.stop(this) }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * Offer to restart a journey that was still active when the app was killed. We do not know
     * whether the user has arrived, so we ask rather than guess.
     */
    private fun checkInterruptedJourney() {
        // The flag is set before any early return, so the check never repeats in this instance.
        if (interruptedChecked) return
        interruptedChecked = true
        // A running journey is not treated as interrupted.
        if (JourneyBus.state.active) return // the service is alive; nothing to recover
        val saved = store.load() ?: return
        // A saved record whose status is not ACTIVE is stale and is deleted without asking.
        if (saved.journey.status != JourneyStatus.ACTIVE) { store.clear(); return } // already ended
        // Age in wall-clock milliseconds, since savedAt is compared with currentTimeMillis.
        val ageMs = System.currentTimeMillis() - saved.savedAt
        // Consume it either way, so it is offered only once.
        store.clear()
        // No offer is made without a timestamp or when the record is under 300 000 ms (five
        // minutes) old. For example, one saved two minutes ago is dropped silently, already
        // cleared above.
        if (saved.savedAt <= 0 || ageMs < INTERRUPT_AFTER_MS) return
        AlertDialog.Builder(this)
            .setTitle(R.string.interrupted_title)
            .setMessage(getString(R.string.interrupted_text, saved.journey.destination.name))
            .setPositiveButton(R.string.interrupted_start) { _, _ ->
                setDestination(saved.journey.destination.point, saved.journey.destination.name)
                // The pin is restored first because startJourney reads destination.
                startJourney()
            }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    // ----- journey control -----

    private fun startJourney() {
        // Without a destination only a hint toast appears.
        val dest = destination ?: run {
            Toast.makeText(this, R.string.dest_hint, Toast.LENGTH_SHORT).show()
            return
        }
        // Invalid thresholds send the user to SettingsActivity instead of starting.
        if (!settings.load().isValid()) {
            Toast.makeText(this, R.string.invalid_thresholds, Toast.LENGTH_LONG).show()
            startActivity(Intent(this, SettingsActivity::class.java))
            return
        }
        // Already inside the radius? Starting is still allowed, after a warning.
        val origin = lastKnown
        // The saved radius, not the speed-raised one, decides "already here".
        val radiusM = settings.load().radiusMeters.toDouble()
        // Straight-line distance from the last fix. For example, 400 m away with a 500 m radius
        // triggers the warning first. Without a fix the check is skipped.
        if (origin != null && DistanceCalculator.distanceMeters(origin, dest.point) <= radiusM) {
            AlertDialog.Builder(this)
                .setTitle(R.string.already_here_title)
                .setMessage(getString(R.string.already_here_text, labelForRadius(radiusM.toInt())))
                .setPositiveButton(R.string.already_here_start) { _, _ -> showReadiness(dest) }
                .setNegativeButton(R.string.later, null)
                .show()
            return
        }
        // Outside the radius, or with no fix, the readiness dialog follows directly.
        showReadiness(dest)
    }

    /**
     * Tell the user every failure mode before starting. Each row is a fact we can ask Android about;
     * tapping an unticked row goes and fixes it. The two location rows are hard requirements; the
     * rest are worth knowing but not blocking.
     */
    private fun showReadiness(dest: Destination) {
        // The row order is significant, because canStart reads items[0] and items[1] by index.
        // Each row's ok value is sampled once, when the dialog is built.
        val items = listOf(
            ReadyItem(getString(R.string.chk_location), tracker.hasFinePermission()) {
                explain(R.string.perm_location_title, R.string.perm_location_text, RequestOrOpenSettingsAction(this))
            },
            ReadyItem(getString(R.string.chk_location_on), tracker.isLocationEnabled()) {
                explain(R.string.perm_location_on_title, R.string.perm_location_on_text, OpenLocationSettingsAction(this))
            },
            ReadyItem(getString(R.string.chk_notifications), notificationsAllowed()) {
                explain(R.string.perm_notif_title, R.string.perm_notif_text, RequestNotificationPermissionAction(this))
            },
            ReadyItem(getString(R.string.chk_background), hasBackgroundLocation()) {
                explain(R.string.perm_background_title, R.string.perm_background_text, OpenAppSettingsAction(this))
            },
            ReadyItem(getString(R.string.chk_battery), batteryUnrestricted()) {
                explain(R.string.perm_battery_title, R.string.perm_battery_text, OpenBatterySettingsAction(this))
            }
        )

        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        items.forEach { item ->
            container.addView(TextView(this).apply {
                // Satisfied rows get a tick and the OK text. Others get a bullet and the fix
                // prompt, in secondary colour.
                text = if (item.ok) "\u2713  ${item.label} — ${getString(R.string.chk_ok)}"
                else "\u2022  ${item.label} — ${getString(R.string.chk_fix)}"
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, if (item.ok) R.color.state_awake else R.color.text_secondary))
                setPadding(0, dp(11), 0, dp(11))
                isClickable = true
                // Tapping a satisfied row does nothing. An unsatisfied row closes this dialog
                // before running its fix, so the user must press start again to see updated ticks.
                setOnClickListener {
                    if (!item.ok) {
                        readinessDialog?.dismiss()
                        item.fix()
                    }
                }
            })
        }

        // Only the two location rows block starting.
        val canStart = items[0].ok && items[1].ok

        // Kept in a field so the row click handlers can dismiss it.
        readinessDialog = AlertDialog.Builder(this)
            .setTitle(R.string.readiness_title)
            .setView(container)
            .setPositiveButton(R.string.readiness_start) { _, _ -> beginJourney(dest) }
            .setNegativeButton(R.string.later, null)
            .create()
            .also {
                // Dialog buttons exist only after show, so enabling the start button happens in
                // the show listener.
                it.setOnShowListener { _ ->
                    it.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = canStart
                    if (!canStart) Toast.makeText(this, R.string.readiness_blocked, Toast.LENGTH_LONG).show()
                }
                it.show()
            }
    }

    private fun beginJourney(dest: Destination) {
        // The notification request is fired and its answer is not awaited, so the journey starts
        // whether or not it is granted.
        requestNotificationPermissionIfNeeded()
        JourneyService.start(this, dest)
    }

    /** Explain first; "Continue" runs the action. */
    private fun explain(title: Int, text: Int, then: () -> Unit) {
        // Shared two-step pattern: an explanation dialog whose Continue runs the fix, while Later
        // does nothing.
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(text)
            .setPositiveButton(R.string.perm_continue) { _, _ -> then() }
            .setNegativeButton(R.string.later, null)
            .show()
    }

    /**
     * Below Android 13 notifications need no runtime grant, so this reports true.
     */
    private fun notificationsAllowed(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Reports false when the PowerManager is unavailable.
     */
    private fun batteryUnrestricted(): Boolean =
        getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(packageName) ?: false

    /**
     * Opens the system list of battery-optimisation exemptions. Launch failures are absorbed.
     */
    fun openBatterySettings() {
        runCatching { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }

    // ----- rendering -----

    private fun labelForRadius(metres: Int): String = when (metres) {
        // Only the four exact values get their own labels. Any other value, for example 1 500,
        // falls to the 2 km label.
        300 -> getString(R.string.radius_300)
        500 -> getString(R.string.radius_500)
        750 -> getString(R.string.radius_750)
        1_000 -> getString(R.string.radius_1km)
        else -> getString(R.string.radius_2km)
    }

    /** Draw/refresh the reminder-radius circle around the selected destination. */
    private fun updateRadiusOverlay() {
        // With no destination the circle is removed from the map and forgotten.
        val dest = destination
        if (dest == null) {
            radiusOverlay?.let { map.overlays.remove(it) }
            radiusOverlay = null
            return
        }
        // The radius is re-read on every call, so a changed setting or a place's radius takes
        // effect at the next render.
        val radius = settings.load().radiusMeters.toDouble()
        // Built once and reused. Later calls only replace its points.
        val overlay = radiusOverlay ?: Polygon().apply {
            setFillColor(0x1A8AB4E8)               // very transparent blue fill
            outlinePaint.color = 0x668AB4E8        // light blue stroke
            outlinePaint.strokeWidth = 2f
        }.also { radiusOverlay = it; map.overlays.add(0, it) } // bottom of the stack, under pins
        // Points are recomputed around the current destination each time, so a moved pin moves the
        // circle.
        overlay.points = circlePoints(dest.point, radius)
        map.invalidate()
    }

    /** Approximate a lat/lng circle as a polygon (osmdroid Polygon takes points, not a radius). */
    private fun circlePoints(centre: GeoPoint, radiusMeters: Double): List<org.osmdroid.util.GeoPoint> {
        // 72 steps puts a point every 5°. The range 0..steps yields 73 points, the last repeating
        // the first to close the ring.
        val steps = 72
        // Earth radius in metres for converting metres to angles.
        val earthR = 6_378_137.0
        val lat = Math.toRadians(centre.latitude)
        return (0..steps).map { i ->
            val bearing = Math.toRadians(i * 360.0 / steps)
            // Example: a 500 m radius gives 500 / 6 378 137 ≈ 7.84e−5 rad, about 0.00449° of
            // latitude at the northern point.
            val dLat = radiusMeters / earthR * cos(bearing)
            // Longitude is divided by cos(lat) because meridians converge. At 60° latitude cos is
            // 0.5, so the same 500 m spans about 0.00898° of longitude.
            val dLng = radiusMeters / (earthR * cos(lat)) * sin(bearing)
            org.osmdroid.util.GeoPoint(
                centre.latitude + Math.toDegrees(dLat),
                centre.longitude + Math.toDegrees(dLng)
            )
        }
    }

    /**
     * Called on the UI thread for every JourneyBus update. It sets control visibility from the
     * journey phase, then hands the readouts to refreshStatus.
     */
    private fun render(state: JourneyUiState) {
        val active = state.active
        val dest = state.destination
        val ringing = state.ringing

        // Keep the destination marker / radius circle in sync with the running journey.
        if (active && dest != null) {
            // The local destination is replaced only when the service's point differs. A missing
            // name falls back to the generic destination string.
            if (destination?.point != dest) {
                destination = Destination(state.destinationName ?: getString(R.string.destination), dest)
                destMarker?.position = org.osmdroid.util.GeoPoint(dest.latitude, dest.longitude)
                destMarker?.title = destination?.name
                map.invalidate()
            }
            txtDestName.text = destination?.name
            // Until a local fix has centred the camera, each active render points it at the
            // destination.
            if (!centredOnUser) {
                map.controller.setZoom(15.0)
                map.controller.animateTo(org.osmdroid.util.GeoPoint(dest.latitude, dest.longitude))
            }
        } else if (!active) {
            // A cleared JourneyBus must not leave stale placeholders on a reopened app.
            if (destination == null) {
                // The hint is restored only when nothing is picked, so an idle pick keeps its
                // name.
                txtDestName.text = getString(R.string.dest_hint)
            }
        }

        // The start row belongs to the choosing phase.
        rowPick.isVisible = !active

        btnPrimary.text = getString(if (active) R.string.end_journey else R.string.start_journey)
        // Starting requires a destination, while ending is always possible during a journey.
        btnPrimary.isEnabled = active || destination != null

        // Awake / Snooze only have something to do while they can change the outcome.
        val now = System.currentTimeMillis()
        // Snooze counts as active while snoozeUntil lies in the future in wall-clock milliseconds.
        val snoozing = state.snoozeUntil > now
        // The awake/snooze row appears only during a journey that is ringing, snoozing or already
        // awake.
        rowActions.isVisible = active && (ringing != null || snoozing || state.awake)
        btnAwake.isVisible = !state.awake
        btnSnooze.isVisible = ringing != null

        btnPause.isVisible = active
        btnPause.text = getString(if (state.paused) R.string.resume_journey else R.string.pause_journey)
        // The background-location shortcut appears only during a journey when that permission is
        // missing.
        btnBackground.isVisible = active && !hasBackgroundLocation()

        // Full-screen alarm overlay while a reminder is ringing.
        if (ringing != null) {
            alarmOverlay.isVisible = true
            alarmTitle.text = messageFor(ringing)
            // Only the FINAL level uses the arriving colour and the stop-alarm label.
            val severe = ringing == ReminderLevel.FINAL
            alarmDistance.setTextColor(
                ContextCompat.getColor(this, if (severe) R.color.state_arriving else R.color.accent)
            )
            // The final alarm reads STOP ALARM, not I'M AWAKE.
            findViewById<Button>(R.id.alarmAwake).text =
                getString(if (severe) R.string.stop_alarm else R.string.im_awake)
        } else {
            alarmOverlay.isVisible = false
        }

        // The passed notice shows only during an active journey that the state marks as passed.
        txtPassed.isVisible = active && state.passed

        // Must run before alarmDistance copies txtDistance below, so the overlay shows the
        // distance refreshStatus has just written.
        refreshStatus()

        // Route line: the journey's route while active (if known), else the preview route.
        val route = when {
            // During a journey the service's route wins, with the preview as fallback. Idle, only
            // the preview is drawn.
            active -> state.route ?: previewRoute
            else -> previewRoute
        }
        updateRouteOverlay(route)

        // The chips are rebuilt on every update, so the save chip disappears as soon as a journey
        // becomes active.
        renderPlaces()
        refreshAdVisibility()
        // Keep the alarm overlay's distance readout in step with the panel's.
        alarmDistance.text = txtDistance.text

        // The manual arrival button exists only while there is a journey to end.
        btnArrived.isVisible = active

        // Watches the active-to-inactive transition. The summary appears only on the update that
        // ends a journey this instance saw running.
        if (active) {
            wasActiveJourney = true
        } else if (wasActiveJourney) {
            wasActiveJourney = false
            // Only a completed journey gets a summary; a stopped one does not.
            if (state.status == JourneyStatus.COMPLETED) showSummary()
        }
        // Runs last, so the circle matches any destination render just adopted from the service.
        updateRadiusOverlay()
    }

    /**
     * Starts false, so a COMPLETED state delivered to a freshly created activity does not pop a
     * summary.
     */
    private var wasActiveJourney = false

    /**
     * Recomputes every readout from JourneyBus.state and the local fix fields. The ticker calls it
     * each second, as do fixes, problems and render.
     */
    private fun refreshStatus() {
        val ui = JourneyBus.state
        val active = ui.active
        val hasDest = destination != null

        // Distance: the service's figure while active; otherwise a local preview once there is a
        // destination and a fix.
        val here = lastKnown
        // Age in seconds of the last local fix, or −1 if none has arrived. Staleness, accuracy
        // text and the waiting banner all key off it.
        val fixAge: Long = if (lastFixElapsed == 0L) -1L
        else (SystemClock.elapsedRealtime() - lastFixElapsed) / 1000
        // Before a journey, prefer the distance along a fetched route; without one, use the straight
        // line.
        val currentRoute = previewRoute
        val dist: Double? = when {
            active -> ui.distanceMeters
            hasDest -> when {
                // With a preview route and a fix, the distance is what remains along the route
                // from the current position.
                currentRoute != null && here != null -> RouteProgress.remainingMeters(currentRoute.points, here)
                // hasDest guarantees destination is set here, since all of this runs on the UI
                // thread.
                here != null -> DistanceCalculator.distanceMeters(here, destination!!.point)
                else -> null // still waiting for a fix
            }
            else -> null
        }

        txtDistance.text = if (dist != null) DistanceCalculator.format(dist) else "--"
        // The colour follows priority: a FINAL alarm beats pause, pause beats awake, otherwise the
        // accent colour.
        txtDistance.setTextColor(
            ContextCompat.getColor(
                this,
                when {
                    ui.ringing == ReminderLevel.FINAL -> R.color.state_arriving
                    ui.paused -> R.color.state_paused
                    ui.awake -> R.color.state_awake
                    else -> R.color.accent
                }
            )
        )

        // ETA: the service's figure while active, else estimated from the preview route.
        val etaSeconds: Long? = when {
            active -> ui.etaSeconds
            // Idle with a preview route, the ETA is estimated from the remaining distance and the
            // route's own duration and length. With no route it stays blank.
            currentRoute != null && dist != null ->
                EtaCalculator.etaSeconds(dist, currentRoute.durationSeconds, currentRoute.distanceMeters, 0.0)
            else -> null
        }
        txtEta.text = formatEta(etaSeconds)

        // Radius line: the reminder radius, plus roughly when it will be reached at the current speed.
        val radius = settings.load().radiusMeters
        val radiusLabel = getString(R.string.radius_line, labelForRadius(radius))
        // Time until the radius is reached at the current speed. For example, 2 500 m left, a 500
        // m radius and 10 m/s give 200 s, shown as 3 minutes.
        val radiusForEta: String? = when {
            !active || dist == null -> null
            ui.speedMps < 1.0 -> null                       // not moving -> no honest estimate
            dist <= radius -> null                          // already inside the radius
            else -> formatEta(((dist - radius) / ui.speedMps).toLong())
        }
        // A local fix older than 90 s during a journey replaces the radius line with a stale-GPS
        // warning in the arriving colour.
        val staleGps = active && fixAge > STALE_FIX_SECONDS
        txtRadius.text = when {
            // A stale fix takes precedence.
            staleGps -> getString(R.string.stale_warning, fixAge.toString())
            radiusForEta != null -> "$radiusLabel \u00b7 ${getString(R.string.radius_lead, radiusForEta)}"
            else -> radiusLabel
        }
        txtRadius.setTextColor(ContextCompat.getColor(
            this, if (staleGps) R.color.state_arriving else R.color.text_secondary
        ))

        // Route row: whether a road route is known for the current destination.
        val showRoute = if (active) ui.route ?: currentRoute else currentRoute
        // The route row shows only with a destination, stating whether a road route is known for
        // it.
        if (destination != null) {
            txtRoute.isVisible = true
            txtRoute.text = getString(if (showRoute != null) R.string.route_on else R.string.route_off)
        } else {
            txtRoute.isVisible = false
        }

        // Status line reflects the journey's current phase.
        val snoozed = ui.snoozeUntil > System.currentTimeMillis()
        // The first matching phase wins. Paused beats ringing, ringing beats snoozed, and the
        // arrived text appears only when none of the earlier states applies and a distance is
        // known.
        txtStatus.text = when {
            !active && ui.status == JourneyStatus.COMPLETED -> getString(R.string.status_completed)
            !active -> getString(R.string.status_no_journey)
            ui.paused -> getString(R.string.status_paused, DistanceCalculator.format(dist))
            ui.ringing != null -> getString(R.string.notif_alerting)
            snoozed -> getString(R.string.status_snoozed, DistanceCalculator.format(dist))
            ui.awake -> getString(R.string.status_awake, DistanceCalculator.format(dist))
            dist == null -> getString(R.string.status_waiting_fix)
            ui.arrived -> getString(R.string.arrived)
            else -> getString(R.string.status_tracking, DistanceCalculator.format(dist))
        }
        // Status colour: paused first, then awake, otherwise secondary text.
        txtStatus.setTextColor(
            ContextCompat.getColor(
                this,
                when {
                    ui.paused -> R.color.state_paused
                    ui.awake -> R.color.state_awake
                    else -> R.color.text_secondary
                }
            )
        )

        // GPS accuracy of the last local fix, shown only while a location permission is held.
        if (!tracker.hasAnyPermission()) {
            // Without any location permission the accuracy line is hidden and the banner explains
            // instead.
            txtAccuracy.isVisible = false
        } else {
            txtAccuracy.isVisible = true
            val acc = lastAccuracy
            // Checked in order. For example, 80 m accuracy at 10 s reads rough, 20 m at 70 s reads
            // stale, and 20 m at 5 s reads ok.
            txtAccuracy.text = when {
                fixAge < 0 -> getString(R.string.gps_waiting)
                acc == null -> getString(R.string.gps_waiting)
                lastFixPoor -> getString(R.string.gps_rough, acc.toInt(), fixAge)
                fixAge > 60 -> getString(R.string.gps_stale, fixAge)
                else -> getString(R.string.gps_ok, acc.toInt(), fixAge)
            }
        }

        // One banner with the most important problem.
        val banner = when {
            // Banner priority: approximate-only permission, no permission, location off, failed
            // tiles, no fix yet, then the tracker's last problem. The first that applies is shown.
            !tracker.hasFinePermission() && tracker.hasAnyPermission() -> getString(R.string.banner_approximate)
            !tracker.hasAnyPermission() -> getString(R.string.banner_permission)
            !tracker.isLocationEnabled() -> getString(R.string.banner_location_off)
            tilesOk == false -> getString(R.string.banner_tiles_failed)
            fixAge < 0 -> getString(R.string.banner_waiting_fix)
            else -> lastProblem
        }
        // When none applies, lastProblem is null and the banner hides.
        if (banner == null) {
            txtBanner.isVisible = false
        } else {
            txtBanner.isVisible = true
            txtBanner.text = banner
        }
    }

    /** Saved-place chips: tap to select, long-press for more actions. */
    private fun renderPlaces() {
        // Rebuilt from scratch each time, so old click handlers never outlive their place.
        rowPlaces.removeAllViews()
        places.forEach { place ->
            rowPlaces.addView(makeChip(place.name).apply {
                setOnClickListener {
                    // Checked at click time, because a chip rendered before a journey may still be
                    // tapped during one.
                    if (JourneyBus.state.active) {
                        Toast.makeText(context, R.string.destination_changed_locked, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // A place's saved reminder radius comes back with it.
                    if (place.radiusMeters > 0) settings.setRadius(place.radiusMeters)
                    setDestination(place.point, place.name)
                    map.controller.setZoom(16.0)
                    map.controller.animateTo(org.osmdroid.util.GeoPoint(place.point.latitude, place.point.longitude))
                }
                // Returning true consumes the long press, so the normal click does not also fire.
                setOnLongClickListener { showPlaceActions(place); true }
            })
        }
        // When a destination is set, offer to save it; hide when the row would be empty.
        destination?.let { current ->
            if (!JourneyBus.state.active) {
                // The save chip is offered only while idle and a destination exists, and it
                // captures that destination.
                rowPlaces.addView(makeChip(getString(R.string.save_place), accent = true).apply {
                    setOnClickListener { showSavePlaceDialog(current) }
                })
            }
        }
        // The row hides when there are no places and no save chip.
        rowPlaces.isVisible = rowPlaces.childCount > 0
    }

    private fun makeChip(label: String, accent: Boolean = false): TextView = TextView(this).apply {
        text = label
        setTextColor(ContextCompat.getColor(context, if (accent) R.color.accent else R.color.text_primary))
        textSize = 13f
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.bg_button_secondary)
        setPadding(dp(14), dp(9), dp(14), dp(9))
        layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            marginEnd = dp(8)
        }
    }

    /**
     * Converts dp to whole pixels, truncating. For example, density 2.75 makes dp(12) equal 33 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun showSavePlaceDialog(destination: Destination) {
        // Coordinate text for this point, used to tell whether the destination has a real name.
        val coordinates = formatCoords(destination.point)
        val field = EditText(this).apply {
            hint = getString(R.string.place_name_hint)
            setSingleLine()
            // The field is pre-filled only for a real name of at most 40 characters. Coordinate
            // labels and long addresses start empty.
            if (destination.name.length <= 40 && destination.name != coordinates) {
                setText(destination.name)
            }
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.save_place)
            .setView(field)
            .setPositiveButton(R.string.save) { _, _ ->
                val name = field.text.toString().trim().ifEmpty { coordinates }
                // Keep the geocoded name apart from the display name, and store the current radius.
                val geocoded = destination.name.takeIf { it != coordinates }
                // Stores the current global radius with the new place. The returned list becomes
                // the cached places.
                places = placeStore.add(
                    Place(
                        id = UUID.randomUUID().toString(),
                        name = name,
                        point = destination.point,
                        address = geocoded,
                        radiusMeters = settings.load().radiusMeters
                    )
                )
                Toast.makeText(this, R.string.place_saved, Toast.LENGTH_SHORT).show()
                renderPlaces()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Remember a reminder radius per place. */
    private fun showPlaceRadiusDialog(place: Place) {
        // The options are the ReminderConfig presets, labelled through radiusNameRes.
        val presets = ReminderConfig.PRESETS
        val labels = presets.map { getString(radiusNameRes(it)) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.place_radius_title, place.name))
            .setItems(labels) { _, which ->
                val metres = presets[which]
                // Only the place with the matching id changes. The global radius setting is left
                // as it is.
                val updated = places.map { if (it.id == place.id) it.copy(radiusMeters = metres) else it }
                places = placeStore.saveAll(updated)
                Toast.makeText(
                    this, getString(R.string.place_radius_saved, labelForRadius(metres)), Toast.LENGTH_SHORT
                ).show()
                renderPlaces()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Like labelForRadius, any value other than the four listed maps to the 2 000 m name.
     */
    private fun radiusNameRes(metres: Int): Int = when (metres) {
        300 -> R.string.radius_300_name
        500 -> R.string.radius_500_name
        750 -> R.string.radius_750_name
        1_000 -> R.string.radius_1000_name
        else -> R.string.radius_2000_name
    }

    /** Long-press a place chip: start a journey to it, rename, change its radius, or delete. */
    private fun showPlaceActions(place: Place) {
        // The handler's indices follow this array: 0 start, 1 rename, 2 radius, anything else
        // delete.
        val actions = arrayOf<CharSequence>(
            getString(R.string.place_start),
            getString(R.string.place_rename),
            getString(R.string.place_radius),
            getString(R.string.place_delete)
        )
        AlertDialog.Builder(this)
            .setTitle(place.name)
            .setItems(actions) { _, which ->
                when (which) {
                    0 -> {
                        // Refused during a journey, like a chip tap.
                        if (JourneyBus.state.active) {
                            Toast.makeText(this, R.string.destination_changed_locked, Toast.LENGTH_SHORT).show()
                        } else {
                            setDestination(place.point, place.name)
                            startJourney() // sets the destination then walks the readiness check
                        }
                    }
                    1 -> showRenameDialog(place)
                    2 -> showPlaceRadiusDialog(place)
                    else -> {
                        // Deletes at once with no confirmation, then redraws the chips from the
                        // returned list.
                        places = placeStore.remove(place.id)
                        Toast.makeText(this, R.string.place_deleted, Toast.LENGTH_SHORT).show()
                        renderPlaces()
                    }
                }
            }
            .show()
    }

    /**
     * The field opens pre-filled with the current name.
     */
    private fun showRenameDialog(place: Place) {
        val field = EditText(this).apply {
            setText(place.name)
            setSingleLine()
            setPadding(dp(20), dp(14), dp(20), dp(14))
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.place_rename)
            .setView(field)
            .setPositiveButton(R.string.save) { _, _ ->
                val newName = field.text.toString().trim()
                // A blank or whitespace-only name leaves the place unchanged.
                if (newName.isNotEmpty()) {
                    places = placeStore.rename(place.id, newName)
                    renderPlaces()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Maps each of the four reminder levels to its alarm text. Being exhaustive, adding a level to
     * ReminderLevel fails compilation here until it is handled.
     */
    private fun messageFor(level: ReminderLevel): String = when (level) {
        ReminderLevel.FIRST -> getString(R.string.alert_first)
        ReminderLevel.SECOND -> getString(R.string.alert_second)
        ReminderLevel.THIRD -> getString(R.string.alert_third)
        ReminderLevel.FINAL -> getString(R.string.alert_final)
    }

    /** One row of the readiness dialog: its label, whether it is satisfied, and how to fix it. */
    private data class ReadyItem(val label: String, val ok: Boolean, val fix: () -> Unit)
}
