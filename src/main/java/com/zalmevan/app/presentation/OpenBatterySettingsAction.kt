/*
 * Function object that forwards to MainActivity.openBatterySettings for a readiness item.
 */
package com.zalmevan.app.presentation

/** Readiness item action: open the battery settings. */
internal class OpenBatterySettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.openBatterySettings()
    }
}
