/*
 * Function object that forwards to MainActivity.openAppSettings for a readiness item.
 */
package com.zalmevan.app.presentation

/** Readiness item action: open this app's system settings. */
internal class OpenAppSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openAppSettings()
    }
}
