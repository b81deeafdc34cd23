/*
 * Robolectric UI tests that drive MainActivity through user jobs. They cover picking a destination
 * on the map, by coordinates, by search, from recents and from saved-place chips; naming and
 * previewing it; starting a journey through the readiness dialogs; diagnostics; saved places;
 * banners; and the ad banner. The activity runs against shadowed location and permissions,
 * FakeTiles in place of HTTPS, NamingGeocoder where configured, and StubServers for route and
 * search. Journey state reaches the activity only through JourneyBus.publish. Most helpers idle
 * the main looper after each action so posted UI work has run before the assertions.
 */
package com.zalmevan.app.presentation

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.zalmevan.app.R
import com.zalmevan.app.StubServers
import com.zalmevan.app.data.local.Place
import com.zalmevan.app.data.local.PlaceStore
import com.zalmevan.app.data.local.RecentStore
import com.zalmevan.app.domain.engine.DistanceCalculator
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.tracking.JourneyBus
import com.zalmevan.app.tracking.JourneyService
import com.zalmevan.app.tracking.JourneyUiState
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.MapEventsOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Answers the tile probe (and osmdroid) without the internet: 200 while [ok], else an IOException. */
object FakeTiles : URLStreamHandler() {
    /**
     * Volatile because the test flips it on the test thread while connections may be opened on
     * other threads.
     */
    @Volatile var ok = true
    override fun openConnection(u: URL) = object : HttpURLConnection(u) {
        // Even while ok, only the tile host answers; any other https host fails as offline.
        override fun connect() { if (!ok || u.host != "tile.openstreetmap.org") throw IOException("offline") }
        // Reporting a status first calls connect, so going offline shows up here too.
        override fun getResponseCode(): Int { connect(); return 200 }
        // The body is empty; connect runs after the stream is built, so an offline state still
        // throws.
        override fun getInputStream() = java.io.ByteArrayInputStream(ByteArray(0)).also { connect() }
        override fun disconnect() = Unit
        override fun usingProxy() = false
    }
    /**
     * The JVM accepts one URL handler factory, and setting another throws an Error, which
     * runCatching swallows. Only "https" is taken over; other protocols get null and keep their
     * default handlers. This init runs the first time FakeTiles is touched, which setUp does
     * before any launch.
     */
    init { runCatching { URL.setURLStreamHandlerFactory { if (it == "https") this else null } } }
}

/** The device geocoder names every point and finds no place by name. */
@Implements(Geocoder::class)
class NamingGeocoder {
    /**
     * Every reverse lookup gets one fixed address whose coordinates are the ones asked for.
     */
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int): List<Address> =
        listOf(Address(Locale.US).apply { setAddressLine(0, "Ramses Square, Cairo"); latitude = lat; longitude = lng })

    /**
     * Name search returns nothing, so search results in these tests come only from the search
     * stub.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = emptyList()

    companion object {
        // Reported as present so the activity treats a device geocoder as available.
        @JvmStatic @Implementation fun isPresent() = true
    }
}

@RunWith(RobolectricTestRunner::class)
class MainActivityJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Its shadow lets the tests switch location and providers on and off and inject readings.
     */
    private val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Always the current controller's activity, since several tests launch more than once.
     */
    private val act get() = controller.get()

    /**
     * Each test starts with precise and approximate location granted, location on with both
     * providers, and tiles answering.
     */
    @Before fun setUp() {
        FakeTiles.ok = true
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    /**
     * Publishing a default state replaces any journey a test left on the bus before the next test
     * runs.
     */
    @After fun tearDown() { JourneyBus.publish(JourneyUiState()) }

    /**
     * setup() takes the activity through create, start and resume until it is visible.
     */
    private fun launch() { controller = Robolectric.buildActivity(MainActivity::class.java).setup() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Background work such as network calls finishes in real time. This polls for up to 15 s,
     * idling the main looper between tries so results posted back to it get handled.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            idle(); Thread.sleep(10)
        }
    }
    private fun text(id: Int) = act.findViewById<TextView>(id).text.toString()
    private fun str(id: Int, vararg args: Any) = act.getString(id, *args)
    private fun click(id: Int) { act.findViewById<View>(id).performClick(); idle() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * A depth-first list of a view and all its descendants.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun edits(d: AlertDialog) = views(d.window!!.decorView).filterIsInstance<EditText>()
    private fun positive(d: AlertDialog) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle() }
    private fun item(d: AlertDialog, i: Int) { d.listView.performItemClick(null, i, i.toLong()); idle() }
    /**
     * Title and message are read through the ids that AppCompat and the platform use inside
     * AlertDialog.
     */
    private fun title(d: AlertDialog) = d.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun message(d: AlertDialog) = d.findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * The coordinates dialog has two text fields, latitude then longitude.
     */
    private fun coords(lat: String, lng: String) {
        click(R.id.btnCoords)
        val d = dialog(); edits(d)[0].setText(lat); edits(d)[1].setText(lng); positive(d)
    }
    /**
     * Null when no chip has exactly this text.
     */
    private fun chip(label: String) = views(act.findViewById(R.id.rowPlaces)).filterIsInstance<TextView>().firstOrNull { it.text == label }
    /**
     * A 10 m accuracy and current wall-clock and elapsed-realtime times make the activity see a
     * fresh, accurate reading.
     */
    private fun fix(lat: Double, lng: Double) {
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 10f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        idle()
    }
    /**
     * The activity's label for a picked point: five decimals, with the US locale forcing a dot as
     * the decimal mark.
     */
    private fun label(lat: Double, lng: Double) = String.format(Locale.US, "%.5f, %.5f", lat, lng)

    /** Job 1a: map tap, long-press, map centre and the coordinates dialog. */
    @Test fun picksDestinationOnTheMap() {
        launch()
        // With no destination, the hint shows and the start button is disabled.
        assertEquals(str(R.string.dest_hint), text(R.id.txtDestName))
        assertFalse(act.findViewById<View>(R.id.btnPrimary).isEnabled)
        val map = act.findViewById<MapView>(R.id.map)
        // The handlers are called directly on the single events overlay rather than through
        // dispatched touches.
        val receiver = map.overlays.filterIsInstance<MapEventsOverlay>().single()
        val (w, h) = map.width.toFloat() to map.height.toFloat()
        assertTrue("map is laid out", w > 0 && h > 0)

        // The expected point comes from the same projection at the same pixel as the tap.
        val tap = map.projection.fromPixels((w / 4).toInt(), (h / 4).toInt())
        assertTrue(receiver.onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, w / 4, h / 4, 0), map))
        idle()
        assertEquals(label(tap.latitude, tap.longitude), text(R.id.txtDestName))
        assertTrue(act.findViewById<View>(R.id.btnPrimary).isEnabled)
        // Each pick is recorded first in recents under its label.
        assertEquals(text(R.id.txtDestName), RecentStore(app).load().first().name)

        val press = map.projection.fromPixels((3 * w / 4).toInt(), (3 * h / 4).toInt())
        assertTrue(receiver.onLongPress(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 3 * w / 4, 3 * h / 4, 0), map))
        idle()
        assertEquals(label(press.latitude, press.longitude), text(R.id.txtDestName))

        // btnCenter picks whatever point the map is centred on.
        map.setExpectedCenter(org.osmdroid.util.GeoPoint(48.8584, 2.2945))
        click(R.id.btnCenter)
        assertEquals(label(map.mapCenter.latitude, map.mapCenter.longitude), text(R.id.txtDestName))
        assertEquals(48.8584, RecentStore(app).load().first().point.latitude, 1e-4)

        val before = text(R.id.txtDestName)
        // Latitude 91 is outside ±90, so a toast shows and the destination stays as it was.
        coords("91", "10")
        assertEquals(str(R.string.invalid_coords), ShadowToast.getTextOfLatestToast())
        assertEquals(before, text(R.id.txtDestName))
        coords("-33.9", "151.2")
        assertEquals("-33.90000, 151.20000", text(R.id.txtDestName))
    }

    /** Job 1b: search dialog against the place stub, recent destinations, saved-place chips. */
    @Config(shadows = [NamingGeocoder::class])
    @Test fun picksDestinationFromSearchRecentsAndChips() {
        StubServers.start()
        // A saved place with its own 750 m radius, shown later as a chip.
        PlaceStore(app).add(Place("gym", "Gym", GeoPoint(30.05, 31.24), radiusMeters = 750))
        launch()
        // Two coordinate picks fill recents. The second is the newest, so position 1 holds the
        // first pick.
        coords("30.0444", "31.2357"); coords("52.3731", "4.893")

        click(R.id.btnSearch)
        val search = ShadowDialog.getLatestDialog()
        val list = search.findViewById<ListView>(R.id.searchResults)
        // With no query typed, the dialog lists recents under their title.
        assertEquals(str(R.string.recents_title), search.findViewById<TextView>(R.id.searchStatus).text.toString())
        assertEquals(2, list.adapter.count)
        list.performItemClick(null, 1, 1); idle()
        assertFalse(search.isShowing)
        // Only the start of the text is checked, since more text can follow the label.
        assertTrue(text(R.id.txtDestName).startsWith(label(30.0444, 31.2357)))

        click(R.id.btnSearch)
        val dlg = ShadowDialog.getLatestDialog()
        val results = dlg.findViewById<ListView>(R.id.searchResults)
        dlg.findViewById<EditText>(R.id.searchInput).setText("berlin")
        // Advances the looper clock so any search delayed after typing gets run, then waits in
        // real time for the stub's answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitFor("search results") { dlg.findViewById<View>(R.id.searchStatus).visibility == View.GONE }
        val names = (0 until results.adapter.count).map {
            results.adapter.getView(it, null, results).findViewById<TextView>(R.id.suggestionName).text.toString()
        }
        // Both names come from the search stub, since the shadowed geocoder finds nothing by name.
        assertEquals(listOf("Berlin Hauptbahnhof", "Brandenburg Gate"), names)
        results.performItemClick(null, 1, 1); idle()
        // A search pick is shown as its name, then " · ", then further detail.
        assertTrue(text(R.id.txtDestName).startsWith("Brandenburg Gate · "))
        assertEquals(GeoPoint(52.5163, 13.3777), RecentStore(app).load().first().point)

        chip("Gym")!!.performClick(); idle()
        assertEquals("Gym", text(R.id.txtDestName))
        // Choosing the chip also applies the place's 750 m radius to the radius line.
        assertEquals(str(R.string.radius_line, str(R.string.radius_750)), text(R.id.txtRadius))
    }

    /** Job 2: a picked point gets its geocoded name, and the preview shows route distance and ETA. */
    @Config(shadows = [NamingGeocoder::class])
    @Test fun namesPickedPointAndPreviewsRoute() {
        StubServers.start()
        launch()
        fix(30.0444, 31.2357)
        // Looper time is advanced so the camera move after the first location settles before the
        // map centre is set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) // let the first-fix camera move settle
        val map = act.findViewById<MapView>(R.id.map)
        map.setExpectedCenter(org.osmdroid.util.GeoPoint(30.0626, 31.2467))
        click(R.id.btnCenter)
        // The reverse-geocoded name and the route line both depend on background work, hence the
        // wait.
        waitFor("geocoded name and route") {
            text(R.id.txtDestName) == "Ramses Square, Cairo" && text(R.id.txtRoute) == str(R.string.route_on)
        }
        val dest = RecentStore(app).load().first().point
        // The shown distance is expected to be the straight-line distance. The ETA is expected to
        // be that distance at 13.9 m/s, in whole minutes.
        val metres = DistanceCalculator.distanceMeters(GeoPoint(30.0444, 31.2357), dest)
        assertEquals(DistanceCalculator.format(metres), text(R.id.txtDistance))
        assertEquals(str(R.string.eta_minutes, (metres / 13.9 / 60).toInt()), text(R.id.txtEta))
    }

    /** Job 3: the already-here warning, readiness rows that block or fix, and the start. */
    @Test fun startsJourneyThroughReadiness() {
        launch()
        click(R.id.btnPrimary)
        // Without a destination, the primary action only repeats the hint as a toast.
        assertEquals(str(R.string.dest_hint), ShadowToast.getTextOfLatestToast())
        fix(30.0, 31.0)
        // About 220 m north of the current location, close enough to raise the already-here
        // warning.
        coords("30.002", "31.0")
        click(R.id.btnPrimary)
        assertEquals(str(R.string.already_here_title), title(dialog()))
        // Confirming the warning leads on to the readiness dialog.
        positive(dialog())
        // Readiness rows are the texts containing " — ", and a leading check mark means the
        // condition is met. Two rows pass here and three do not.
        val rows = views(dialog().window!!.decorView).filterIsInstance<TextView>().filter { " — " in it.text }
        assertEquals(listOf(true, true, false, false, false), rows.map { it.text.startsWith("\u2713") })
        // The third row explains the notification permission, and its positive button requests
        // exactly that permission.
        rows[2].performClick(); idle()
        assertEquals(str(R.string.perm_notif_title), title(dialog()))
        positive(dialog())
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(act).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // With location off, the readiness dialog's start button is disabled and a toast explains
        // the block.
        shadowOf(lm).setLocationEnabled(false)
        click(R.id.btnPrimary); positive(dialog())
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        assertEquals(str(R.string.readiness_blocked), ShadowToast.getTextOfLatestToast())
        shadowOf(lm).setLocationEnabled(true)
        // With location back on, the test confirms the already-here warning and then starts from
        // readiness.
        click(R.id.btnPrimary); positive(dialog())
        positive(dialog())
        // The start is a JourneyService intent carrying the destination's latitude.
        val start = shadowOf(app).nextStartedService
        assertEquals(JourneyService.ACTION_START, start.action)
        assertEquals(30.002, start.getDoubleExtra("extra_lat", 0.0), 1e-9)
    }

    /** Job 7: the diagnostics dialog reports service, fix, radius, permissions and the last warning. */
    @Test fun diagnosticsShowTheirFacts() {
        launch()
        click(R.id.btnDiagnostics)
        val first = message(dialog()).lines()
        // The report has ten lines; only the service, location age, radius, permissions and
        // warning lines are checked.
        assertEquals(10, first.size)
        assertEquals(str(R.string.diag_service, str(R.string.diag_idle)), first[0])
        assertEquals(str(R.string.diag_fix_age, str(R.string.diag_never)), first[1])
        assertEquals(str(R.string.diag_radius, str(R.string.radius_500)), first[5])
        // The permissions line is checked as literal English text.
        assertEquals("Permissions: Location permission ok · Background location -- · Battery unrestricted --", first[8])
        assertEquals(str(R.string.diag_warning, str(R.string.diag_none)), first[9])
        dialog().dismiss()

        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        fix(30.0, 31.0)
        JourneyBus.publish(JourneyUiState(gpsWarning = "GPS lost"))
        click(R.id.btnDiagnostics)
        val second = message(dialog()).lines()
        // The age is in whole seconds, 0 or 1 depending on where the second boundary falls.
        assertTrue(second[1] in listOf(str(R.string.diag_fix_age, "0"), str(R.string.diag_fix_age, "1")))
        assertEquals("Permissions: Location permission ok · Background location ok · Battery unrestricted ok", second[8])
        // The warning shown is the one last published on JourneyBus.
        assertEquals(str(R.string.diag_warning, "GPS lost"), second[9])
    }

    /** Job 8: save, rename, change radius (kept across a recreate), start from and delete a place. */
    @Test fun managesSavedPlaces() {
        launch()
        coords("30.0444", "31.2357")
        chip(str(R.string.save_place))!!.performClick(); idle()
        val save = dialog()
        assertEquals("", edits(save)[0].text.toString()) // a coordinate label is not offered as a name
        edits(save)[0].setText("Home"); positive(save)
        // The place is saved with the default 500 m radius.
        assertEquals(listOf("Home" to 500), PlaceStore(app).load().map { it.name to it.radiusMeters })

        // In the long-press menu, 0 starts from the place, 1 renames it, 2 changes its radius and
        // 3 deletes it.
        chip("Home")!!.performLongClick(); idle()
        item(dialog(), 1)
        val rename = dialog()
        assertEquals("Home", edits(rename)[0].text.toString())
        edits(rename)[0].setText("Work"); positive(rename)
        assertEquals(null, chip("Home"))

        chip("Work")!!.performLongClick(); idle()
        item(dialog(), 2)
        item(dialog(), 3) // presets 300, 500, 750, 1000, 2000
        assertEquals(str(R.string.place_radius_saved, str(R.string.radius_1km)), ShadowToast.getTextOfLatestToast())
        // The new radius is written to the store, not only shown.
        assertEquals(listOf("Work" to 1000), PlaceStore(app).load().map { it.name to it.radiusMeters })

        // Recreating the activity shows that the chip and its radius come back from the store.
        controller.recreate(); idle()
        chip("Work")!!.performClick(); idle()
        assertEquals("Work", text(R.id.txtDestName))
        assertEquals(str(R.string.radius_line, str(R.string.radius_1km)), text(R.id.txtRadius))

        chip("Work")!!.performLongClick(); idle()
        item(dialog(), 0)
        // Starting from a place opens the readiness dialog.
        assertTrue(views(dialog().window!!.decorView).filterIsInstance<TextView>().any { it.text == str(R.string.readiness_title) })
        dialog().dismiss(); idle()

        chip("Work")!!.performLongClick(); idle()
        item(dialog(), 3)
        // Delete empties the store and removes the chip.
        assertEquals(emptyList<Place>(), PlaceStore(app).load())
        assertEquals(null, chip("Work"))
    }

    /** Job 9: each banner in its condition, and where tapping it leads. */
    @Test fun bannersFollowTheirConditions() {
        // Each launch builds a new activity under the conditions set just before it, one banner
        // condition at a time.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        launch()
        assertEquals(str(R.string.banner_permission), text(R.id.txtBanner))
        click(R.id.txtBanner)
        // The permission banner leads to the app's settings page.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(act).nextStartedActivity.action)

        // Only approximate location is granted now.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION)
        launch()
        assertEquals(str(R.string.banner_approximate), text(R.id.txtBanner))

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // With both permissions granted, turning location off gives its own banner, which leads to
        // the location settings.
        shadowOf(lm).setLocationEnabled(false)
        launch()
        assertEquals(str(R.string.banner_location_off), text(R.id.txtBanner))
        click(R.id.txtBanner)
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(act).nextStartedActivity.action)

        shadowOf(lm).setLocationEnabled(true)
        launch()
        // No location reading has arrived yet; the first one hides the banner.
        assertEquals(str(R.string.banner_waiting_fix), text(R.id.txtBanner))
        fix(30.0, 31.0)
        assertFalse(act.findViewById<View>(R.id.txtBanner).isShown)

        // With tiles failing, the banner appears once the probe gives up, which happens in real
        // time.
        FakeTiles.ok = false
        launch()
        waitFor("tiles banner") { text(R.id.txtBanner) == str(R.string.banner_tiles_failed) }
        FakeTiles.ok = true
        // Tapping the banner probes again. This launch has had no location reading yet, so one is
        // given before waiting for the banner to clear.
        click(R.id.txtBanner) // probes again
        fix(30.0, 31.0)
        waitFor("banner cleared") { !act.findViewById<View>(R.id.txtBanner).isShown }

        // The background-location button shows only while a journey is active and background
        // location is not granted.
        val background = act.findViewById<View>(R.id.btnBackground)
        assertFalse(background.isShown)
        JourneyBus.publish(JourneyUiState(status = JourneyStatus.ACTIVE, destination = GeoPoint(30.1, 31.1)))
        idle()
        assertTrue(background.isShown)
        click(R.id.btnBackground)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(act).nextStartedActivity.action)
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        // Republished so the activity reconsiders the button after the grant.
        JourneyBus.publish(JourneyUiState(status = JourneyStatus.ACTIVE, destination = GeoPoint(30.1, 31.1)))
        idle()
        assertFalse(background.isShown)
    }

    /** Job 12: the banner ad shows once loaded, hides during a journey, and stays hidden after a failed load. */
    @Test fun adBannerFollowsLoadAndJourney() {
        launch()
        val ad = act.findViewById<AdView>(R.id.adView)
        // The ad is shown before any load result arrives.
        assertEquals(View.VISIBLE, ad.visibility)
        JourneyBus.publish(JourneyUiState(status = JourneyStatus.ACTIVE, destination = GeoPoint(30.1, 31.1))); idle()
        // Hidden while a journey is active, and shown again once the state is idle.
        assertEquals(View.GONE, ad.visibility)
        JourneyBus.publish(JourneyUiState()); idle()
        assertEquals(View.VISIBLE, ad.visibility)
        // After a failed load, the ad stays hidden even when the state is idle.
        ad.adListener.onAdFailedToLoad(LoadAdError())
        JourneyBus.publish(JourneyUiState()); idle()
        assertEquals(View.GONE, ad.visibility)
    }
}
