/*
 * Function object that forwards a readiness action to MainActivity.requestOrOpenSettings.
 */
package com.zalmevan.app.presentation

/** Readiness item action: request the permission or open the settings. */
internal class RequestOrOpenSettingsAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.requestOrOpenSettings()
    }
}
