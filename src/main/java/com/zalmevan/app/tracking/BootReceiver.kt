/*
 * Reacts to the device finishing a restart: a saved ACTIVE journey is restored through
 * JourneyService, and when the service can't be started the traveller is told instead.
 */
package com.zalmevan.app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.zalmevan.app.data.local.JourneyStore
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.reminders.Notifications

/** The boot broadcast. With no saved ACTIVE journey it does nothing. */
class BootReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val journey = JourneyStore(context).load()?.journey ?: return
    if (journey.status != JourneyStatus.ACTIVE) return
    if (!JourneyService.restore(context)) {
      Notifications(context).showResumeAfterReboot(journey.destination.name)
    }
  }
}
