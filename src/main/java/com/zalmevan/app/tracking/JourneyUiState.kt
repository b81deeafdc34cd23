/*
 * Holds one immutable snapshot of a journey for display; the defaults describe an idle journey
 * with no destination, distance or route.
 */
package com.zalmevan.app.tracking

import com.zalmevan.app.domain.model.GeoPoint
import com.zalmevan.app.domain.model.JourneyStatus
import com.zalmevan.app.domain.model.ReminderLevel
import com.zalmevan.app.domain.model.Route

/** Everything the UI needs to draw the journey screen. */
data class JourneyUiState(
  val status: JourneyStatus = JourneyStatus.IDLE,
  val destinationName: String? = null,
  val destination: GeoPoint? = null,
  val distanceMeters: Double? = null,
  val accuracyMeters: Float? = null,
  val poorAccuracy: Boolean = false,
  val ringing: ReminderLevel? = null,
  val snoozeUntil: Long = 0L,
  val awake: Boolean = false,
  val passed: Boolean = false,
  val arrived: Boolean = false,
  val gpsWarning: String? = null,
  val completedAt: Long? = null,
  val route: Route? = null,
  val etaSeconds: Long? = null,
  val speedMps: Double = 0.0,
) {
  /**
   * A paused journey also counts as active: active is true for ACTIVE and PAUSED, while paused is
   * true only for PAUSED.
   */
  val active: Boolean get() = status == JourneyStatus.ACTIVE || status == JourneyStatus.PAUSED
  val paused: Boolean get() = status == JourneyStatus.PAUSED
}
