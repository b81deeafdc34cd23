/*
 * Turns framework location updates into LocationFix values delivered through callbacks. Callers
 * set onFix and onProblem, then call start with an interval. start registers one listener per
 * enabled provider on the main looper, and stop unregisters them all. The listener list and
 * currentIntervalMs together decide whether a repeated start call does nothing.
 */
package com.zalmevan.app.location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper

import androidx.core.content.ContextCompat

import com.zalmevan.app.domain.engine.LocationFix
import com.zalmevan.app.domain.model.GeoPoint

/**
 * Fine-grained location tracking using the framework [LocationManager]
 * with the GPS and network providers.
 */
class LocationTracker(private val context: Context) {

    /**
     * Receives every fix from any registered provider on the main thread; while null, fixes are
     * dropped.
     */
    var onFix: ((LocationFix) -> Unit)? = null
    /**
     * Gets a readable message when permission is missing, location is off, or no provider could be
     * registered.
     */
    var onProblem: ((String) -> Unit)? = null

    private val manager =
        context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Listeners currently registered; non-empty means tracking is active.
     */
    private val listeners = mutableListOf<LocationListener>()
    /**
     * Interval of the active registration, reset to 0 by stop.
     */
    private var currentIntervalMs: Long = 0L

    fun hasFinePermission(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Coarse permission alone is enough for start and lastKnownFix to proceed.
     */
    fun hasAnyPermission(): Boolean =
        hasFinePermission() ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun isLocationEnabled(): Boolean = enabledProviders().isNotEmpty()

    /**
     * A provider whose check throws counts as disabled.
     */
    private fun enabledProviders(): List<String> =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).filter { provider ->
            runCatching { manager.isProviderEnabled(provider) }.getOrDefault(false)
        }

    fun lastKnownFix(): LocationFix? {
        if (!hasAnyPermission()) return null
        // Takes the newest cached location across both providers by timestamp, skipping providers
        // that throw or have none; yields null if neither has one.
        val best = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
        return best?.toFix()
    }

    /**
     * (Re)start listening for location updates at [intervalMillis]. Calling this
     * again with a new interval re-arms the listeners.
     */
    fun start(intervalMillis: Long) {
        if (!hasAnyPermission()) {
            onProblem?.invoke("Location permission is not granted")
            return
        }
        // Already active at the same interval: returning avoids re-registering. A new interval, or
        // no listeners, falls through to re-arm.
        if (listeners.isNotEmpty() && currentIntervalMs == intervalMillis) return
        // Clearing old listeners first prevents duplicate deliveries.
        stop()

        val providers = enabledProviders()
        if (providers.isEmpty()) {
            onProblem?.invoke("Location is turned off")
            return
        }

        for (provider in providers) {
            val listener = object : LocationListener {
                override fun onLocationChanged(location: Location) {
                    onFix?.invoke(location.toFix())
                }

                @Deprecated("Deprecated in Java")
                override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit

                override fun onProviderEnabled(provider: String) = Unit

                // Reports only once the last provider is off; losing one of two keeps tracking.
                override fun onProviderDisabled(provider: String) {
                    if (enabledProviders().isEmpty()) onProblem?.invoke("Location is turned off")
                }
            }
            val registered = runCatching {
                // A minimum distance of 0 means updates are paced by time alone.
                manager.requestLocationUpdates(
                    provider,
                    intervalMillis,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }.isSuccess
            // A provider that fails to register is skipped while the others still register.
            if (registered) listeners.add(listener)
        }

        if (listeners.isEmpty()) {
            onProblem?.invoke("Could not start location updates")
        } else {
            // Recorded only on success, so a later call with the same interval retries after a
            // total failure.
            currentIntervalMs = intervalMillis
        }
    }

    fun stop() {
        for (listener in listeners) {
            // Removal errors are ignored so every listener is tried and the list is still cleared.
            runCatching { manager.removeUpdates(listener) }
        }
        listeners.clear()
        currentIntervalMs = 0L
    }

    private fun Location.toFix() = LocationFix(
        point = GeoPoint(latitude, longitude),
        accuracyMeters = if (hasAccuracy()) accuracy else 999f,
        timeMillis = time,
        speedMps = if (hasSpeed()) speed else 0f
    )
}
