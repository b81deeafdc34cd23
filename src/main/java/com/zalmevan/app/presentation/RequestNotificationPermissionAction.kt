/*
 * Function object that forwards to MainActivity.requestNotificationPermissionIfNeeded for a
 * readiness item.
 */
package com.zalmevan.app.presentation

/** Readiness item action: request the notification permission if needed. */
internal class RequestNotificationPermissionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestNotificationPermissionIfNeeded()
    }
}
