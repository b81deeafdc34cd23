/*
 * Unit tests for the pure location rules: grading GPS readings, measuring progress along a route
 * polyline, estimating arrival time, smoothing speed, merging search results and parsing Photon
 * search JSON. No Android host is needed. Each test calls the objects directly with hand-built
 * points, mostly on the equator, where 0.01° of longitude is about 1.1 km.
 */
package com.zalmevan.app.domain.engine

import com.zalmevan.app.data.remote.PlaceSearchParser
import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.PlaceSuggestion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineRulesTest {

    /**
     * Builds a reading from a position, an accuracy in metres and a time in milliseconds.
     */
    private fun fix(lat: Double, lng: Double, acc: Float, t: Long) = LocationFix(GeoPoint(lat, lng), acc, t)

    @Test
    fun gpsFilterGradesFixesByAccuracy() {
        val f = GpsFilter()
        // 60 m accuracy is still GOOD and 61 m is POOR. Above 1500 m, or NaN, the reading is
        // rejected.
        assertEquals(FixQuality.GOOD, f.classify(null, fix(0.0, 0.0, 60f, 0)))
        assertEquals(FixQuality.POOR, f.classify(null, fix(0.0, 0.0, 61f, 0)))
        assertEquals(FixQuality.REJECT, f.classify(null, fix(0.0, 0.0, 1501f, 0)))
        assertEquals(FixQuality.REJECT, f.classify(null, fix(0.0, 0.0, Float.NaN, 0)))
    }

    @Test
    fun gpsFilterRejectsImplausibleJumpsButNotNearSimultaneousFixes() {
        val f = GpsFilter()
        val prev = fix(0.0, 0.0, 10f, 0)
        // ~1.1 km east
        assertEquals(FixQuality.REJECT, f.classify(prev, fix(0.0, 0.01, 10f, 10_000)))
        // The same distance over 100 s is about 11 m/s and passes.
        assertEquals(FixQuality.GOOD, f.classify(prev, fix(0.0, 0.01, 10f, 100_000)))
        // These are only 0.5 s apart, which would mean over 2 km/s, yet the reading is accepted:
        // readings this close in time are not judged by speed.
        assertEquals(FixQuality.GOOD, f.classify(prev, fix(0.0, 0.01, 10f, 500)))
    }

    /**
     * Two equal segments of about 1.1 km each along the equator.
     */
    private val route = listOf(GeoPoint(0.0, 0.0), GeoPoint(0.0, 0.01), GeoPoint(0.0, 0.02))

    @Test
    fun routeProgressMeasuresRemainingAndOffsetAlongThePolyline() {
        val seg = DistanceCalculator.distanceMeters(route[0], route[1])
        assertEquals(2 * seg, RouteProgress.length(route), 1e-6)
        val beside = GeoPoint(0.001, 0.005) // ~110 m north of the middle of the first segment
        // The point projects onto the middle of the first segment, leaving half of that segment
        // plus the whole second one.
        assertEquals(1.5 * seg, RouteProgress.remainingMeters(route, beside), 3.0)
        assertEquals(110.5, RouteProgress.distanceToRouteMeters(route, beside), 1.0)
        // Beyond the last vertex nothing remains; before the first vertex, the full length
        // remains.
        assertEquals(0.0, RouteProgress.remainingMeters(route, GeoPoint(0.0, 0.03)), 1e-6)
        assertEquals(2 * seg, RouteProgress.remainingMeters(route, GeoPoint(0.0, -0.01)), 1e-6)
    }

    @Test
    fun routeProgressWithoutARouteHasNothingToMeasure() {
        val one = route.take(1)
        // With a single point there is no segment: nothing is left to travel, and the distance to
        // the route is Double.MAX_VALUE.
        assertEquals(0.0, RouteProgress.remainingMeters(one, route[0]), 0.0)
        assertEquals(Double.MAX_VALUE, RouteProgress.distanceToRouteMeters(one, route[0]), 0.0)
    }

    @Test
    fun etaPrefersTheRouteDurationScaledByWhatIsLeft() {
        // Route duration 1200 s times 2500 / 10000 of the length left gives 300 s. The 20 m/s
        // speed, which would give 125 s, is not used.
        assertEquals(300L, EtaCalculator.etaSeconds(2500.0, 1200.0, 10_000.0, 20.0))
        // More left than the route length still gives only the full 1200 s, so the fraction stops
        // at 1.
        assertEquals(1200L, EtaCalculator.etaSeconds(20_000.0, 1200.0, 10_000.0, 0.0))
        // Under 1 s from the route: falls through to the speed.
        assertEquals(5L, EtaCalculator.etaSeconds(10.0, 100.0, 10_000.0, 2.0))
    }

    @Test
    fun etaFallsBackToSpeedAndGivesNoneWhenStillOrArrived() {
        // 900 m at 3 m/s is 300 s.
        assertEquals(300L, EtaCalculator.etaSeconds(900.0, null, null, 3.0))
        // At 0.4 m/s there is no estimate; nothing left, or a NaN distance, also gives none.
        assertNull(EtaCalculator.etaSeconds(900.0, null, null, 0.4))
        assertNull(EtaCalculator.etaSeconds(0.0, 1200.0, 10_000.0, 3.0))
        assertNull(EtaCalculator.etaSeconds(Double.NaN, null, null, 3.0))
    }

    @Test
    fun smoothSpeedBlendsFixSpeedOrMovementAndSnapsCrawlToZero() {
        // Both cases fit a 70/30 blend of the previous speed and the new one: 0.7 × 10 + 0.3 × 4 =
        // 8.2. With no fix speed, the movement of 100 m over 10 s gives 0.3 × 10 = 3.0.
        assertEquals(8.2, EtaCalculator.smoothSpeed(10.0, 4f, 1000.0, 10.0), 1e-9)
        assertEquals(3.0, EtaCalculator.smoothSpeed(0.0, 0f, 100.0, 10.0), 1e-9)
        // A slow previous speed with no fix speed is expected to come out as exactly 0.
        assertEquals(0.0, EtaCalculator.smoothSpeed(0.6, 0f, 100.0, 1.0), 0.0)
    }

    private fun place(name: String, lat: Double, lng: Double) = PlaceSuggestion(name, "", "", GeoPoint(lat, lng))

    @Test
    fun mergeKeepsPrimaryOverNearbyDuplicatesAndLimitsDistinctPlaces() {
        // 0.0005° of latitude is about 55 m, so the second primary entry counts as the same place
        // as the first.
        val primary = listOf(place("A", 10.0, 10.0), place("A again", 10.0005, 10.0)) // ~55 m apart
        // "A remote" is about 100 m east of A and is also dropped, with the primary entry winning.
        // B and C are over a kilometre away and are kept in order.
        val secondary = listOf(place("A remote", 10.0, 10.0009), place("B", 10.01, 10.0), place("C", 10.02, 10.0))
        assertEquals(listOf("A", "B", "C"), PlaceSearchMerger.merge(primary, secondary).map { it.name })
        // limit caps the number of distinct places returned.
        assertEquals(listOf("A", "B"), PlaceSearchMerger.merge(primary, secondary, limit = 2).map { it.name })
    }

    @Test
    fun photonParserReadsFeaturesAndSkipsUnusableOnes() {
        // The features in order: a full one; one with no name, where city and state are used; one
        // with no geometry; one with a single coordinate; one with neither name nor city; and one
        // at 0,0. Only the first two are kept.
        val json = """{"features":[
          {"properties":{"name":"Central","street":"Main St","city":"Oslo","county":"Oslo","country":" Norway "},
           "geometry":{"coordinates":[10.75,59.91]}},
          {"properties":{"city":"Bergen","state":"Vestland"},"geometry":{"coordinates":[5.32,60.39]}},
          {"properties":{"name":"No geometry"}},
          {"properties":{"name":"Short"},"geometry":{"coordinates":[5.0]}},
          {"properties":{"country":"Nameless"},"geometry":{"coordinates":[5.0,6.0]}},
          {"properties":{"name":"Null island"},"geometry":{"coordinates":[0,0]}}]}"""
        val out = PlaceSearchParser.parsePhoton(json)
        assertEquals(2, out.size)
        // Coordinates arrive longitude first and become GeoPoint(lat, lng). Street and city are
        // joined with the separator shown, the county does not appear, the country is trimmed and
        // the source is tagged "photon".
        assertEquals(PlaceSuggestion("Central", "Main St، Oslo", "Norway", GeoPoint(59.91, 10.75), "photon"), out[0])
        // A feature with no name takes its city as the name and its state as the detail.
        assertEquals("Bergen" to "Vestland", out[1].name to out[1].detail)
    }

    @Test
    fun photonParserTurnsMalformedInputIntoNoResults() {
        // A non-JSON body and an object without features both give no results instead of throwing.
        assertTrue(PlaceSearchParser.parsePhoton("<html>502</html>").isEmpty())
        assertTrue(PlaceSearchParser.parsePhoton("""{"type":"FeatureCollection"}""").isEmpty())
    }
}
