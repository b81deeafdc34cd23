/*
 * Reacts to a platform proximity alert by starting JourneyService with a PING action, but only
 * when the device enters the area.
 */
package com.zalmevan.app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import androidx.core.content.ContextCompat

/**
 * A proximity alert fired by the platform. Its only job is to wake JourneyService
 * so the next location burst runs.
 */
class ProximityReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast without this extra counts as entering, so it still pings the service.
    val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true)
    if (!entering) return // Only entering the area wakes the service.
    // If starting the service fails, the failure is swallowed so that the receiver itself never
    // throws.
    runCatching {
      ContextCompat.startForegroundService(
        context,
        Intent(context, JourneyService::class.java).setAction(JourneyService.ACTION_PING),
      )
    }
  }
}
