/*
 * Function object that forwards to MainActivity.openLocationSettings for a readiness item.
 */
package com.zalmevan.app.presentation

/** Readiness item action: open the system location settings. */
internal class OpenLocationSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openLocationSettings()
    }
}
