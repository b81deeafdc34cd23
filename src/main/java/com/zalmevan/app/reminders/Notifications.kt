/*
 * Creates the three notification channels, then builds and posts each notification the app shows:
 * the low-priority ongoing journey status, the high-priority alarm alert that can open
 * AlarmActivity full screen, and system notices about a reboot or a permission problem. Each
 * notification is posted under one of three fixed ids from the companion object, so posting again
 * replaces the earlier one and the cancel calls remove it by id. Action buttons are passed in as
 * action strings. labelFor turns each one into a label, and serviceAction turns it into a
 * PendingIntent that sends that action to JourneyService. On Android O and later, createChannels
 * must run before anything is posted, because the builders name their channels only by id.
 */
package com.zalmevan.app.reminders

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.zalmevan.app.R
import com.zalmevan.app.presentation.AlarmActivity
import com.zalmevan.app.presentation.MainActivity
import com.zalmevan.app.tracking.JourneyService

/** Owns notification channels and builds the ongoing / alarm notifications. */
class Notifications(private val context: Context) {

  /**
   * Looked up once when the object is built; every post and cancel goes through this one manager.
   */
  private val manager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

  fun createChannels() {
    // Channels exist only from Android O. On older versions the channel ids passed to the builders
    // are ignored, and the priority set on each builder decides how the notification is shown.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val journey = NotificationChannel(
      CHANNEL_JOURNEY,
      context.getString(R.string.channel_journey),
      NotificationManager.IMPORTANCE_LOW,
    ).apply {
      description = context.getString(R.string.channel_journey_desc)
      setShowBadge(false)
    }
    val alerts = NotificationChannel(
      CHANNEL_ALERTS,
      context.getString(R.string.channel_alerts),
      NotificationManager.IMPORTANCE_HIGH,
    ).apply {
      description = context.getString(R.string.channel_alerts_desc)
      // The channel itself stays silent and does not vibrate.
      setSound(null, null)
      enableVibration(false)
      // Lets the full content of an alert show on a locked screen.
      lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }
    val system = NotificationChannel(
      CHANNEL_SYSTEM,
      context.getString(R.string.channel_system),
      NotificationManager.IMPORTANCE_DEFAULT,
    )
    manager.createNotificationChannels(listOf(journey, alerts, system))
  }

  /** The ongoing status notification for an active journey. */
  fun journeyNotification(title: String, text: String, actions: List<String>): Notification {
    // Builds the notification without posting it; showJourney posts the result under
    // NOTIF_JOURNEY.
    val builder = NotificationCompat.Builder(context, CHANNEL_JOURNEY)
      .setSmallIcon(R.drawable.ic_stat_zalmevan)
      .setContentTitle(title)
      .setContentText(text)
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setCategory(NotificationCompat.CATEGORY_SERVICE)
      .setContentIntent(openAppIntent())
      .setPriority(NotificationCompat.PRIORITY_LOW)
    // Each button gets request code 40 plus its index, so three actions get 40, 41 and 42 and no
    // two buttons share a PendingIntent. The alert uses the same scheme starting at 60.
    actions.forEachIndexed { index, action ->
      builder.addAction(0, labelFor(action), serviceAction(action, 40 + index))
    }
    return builder.build()
  }

  fun showJourney(notification: Notification) {
    // Reusing the same id replaces the status already shown, and the builder's only-alert-once
    // flag keeps these repeated updates from alerting again.
    manager.notify(NOTIF_JOURNEY, notification)
  }

  /** The alarm alert - shown full screen on the lock screen. */
  fun showAlert(message: String, distanceText: String, actions: List<String>) {
    val builder = NotificationCompat.Builder(context, CHANNEL_ALERTS)
      .setSmallIcon(R.drawable.ic_stat_zalmevan)
      .setContentTitle(message)
      .setContentText(distanceText)
      .setCategory(NotificationCompat.CATEGORY_ALARM)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setAutoCancel(false)
      .setOngoing(true)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setFullScreenIntent(alarmIntent(), true)
      .setContentIntent(openAppIntent())
    actions.forEachIndexed { index, action ->
      builder.addAction(0, labelFor(action), serviceAction(action, 60 + index))
    }
    // Posting under NOTIF_ALERT replaces any alert already shown instead of adding a second one.
    manager.notify(NOTIF_ALERT, builder.build())
  }

  fun cancelAlert() {
    // Removes only the alert; the journey status notification stays.
    manager.cancel(NOTIF_ALERT)
  }

  fun showResumeAfterReboot(name: String) {
    val notification = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
      .setSmallIcon(R.drawable.ic_stat_zalmevan)
      .setContentTitle(context.getString(R.string.reboot_title))
      .setContentText(context.getString(R.string.reboot_text, name))
      .setAutoCancel(true)
      .setContentIntent(openAppIntent())
      .build()
    manager.notify(NOTIF_RESUME, notification)
  }

  fun showPermissionProblem(text: String) {
    val notification = NotificationCompat.Builder(context, CHANNEL_SYSTEM)
      .setSmallIcon(R.drawable.ic_stat_zalmevan)
      .setContentTitle(context.getString(R.string.app_name))
      .setContentText(text)
      .setAutoCancel(true)
      .setContentIntent(openAppIntent())
      .build()
    // Uses the same id as the reboot notice, so whichever of the two is posted last replaces the
    // other.
    manager.notify(NOTIF_RESUME, notification)
  }

  fun cancelJourney() {
    // Ending a journey clears both the status notification and any alert still showing.
    manager.cancel(NOTIF_JOURNEY)
    manager.cancel(NOTIF_ALERT)
  }

  /**
   * Any action not listed here, ACTION_STOP included, gets the end-journey label.
   */
  private fun labelFor(action: String): String = when (action) {
    ACTION_SNOOZE -> context.getString(R.string.action_snooze)
    ACTION_STOP_ALARM -> context.getString(R.string.action_stop_alarm)
    ACTION_AWAKE -> context.getString(R.string.action_im_awake)
    ACTION_PAUSE -> context.getString(R.string.action_pause)
    ACTION_RESUME -> context.getString(R.string.action_resume)
    else -> context.getString(R.string.action_end_journey)
  }

  private fun openAppIntent(): PendingIntent {
    // NEW_TASK lets the activity start from a non-activity context, and CLEAR_TOP brings back an
    // existing MainActivity instead of stacking a new one.
    val intent = Intent(context, MainActivity::class.java)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    // Request code 10 differs from the alarm intent's 20, which keeps the two activity
    // PendingIntents separate. FLAG_UPDATE_CURRENT refreshes an existing one in place.
    return PendingIntent.getActivity(
      context, 10, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  private fun alarmIntent(): PendingIntent {
    val intent = Intent(context, AlarmActivity::class.java)
      .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    return PendingIntent.getActivity(
      context, 20, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  private fun serviceAction(action: String, requestCode: Int): PendingIntent {
    // The action string is the only data this intent carries.
    val intent = Intent(context, JourneyService::class.java).setAction(action)
    return PendingIntent.getService(
      context, requestCode, intent,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
  }

  companion object {
    const val CHANNEL_JOURNEY = "journey"
    const val CHANNEL_ALERTS = "alerts"
    const val CHANNEL_SYSTEM = "system"

    /**
     * Fixed ids for the posted notifications; the reboot notice and the permission notice both use
     * 102.
     */
    const val NOTIF_JOURNEY = 100
    const val NOTIF_ALERT = 101
    const val NOTIF_RESUME = 102

    /**
     * These strings serve both as button identities for labelFor and as the intent actions
     * delivered to JourneyService.
     */
    const val ACTION_STOP = "com.zalmevan.app.action.STOP"
    const val ACTION_PAUSE = "com.zalmevan.app.action.PAUSE"
    const val ACTION_RESUME = "com.zalmevan.app.action.RESUME"
    const val ACTION_SNOOZE = "com.zalmevan.app.action.SNOOZE"
    const val ACTION_STOP_ALARM = "com.zalmevan.app.action.STOP_ALARM"
    const val ACTION_AWAKE = "com.zalmevan.app.action.AWAKE"
  }
}
