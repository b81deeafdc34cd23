package com.zalmevan.app

import com.zalmevan.app.presentation.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun main() { val a = Robolectric.buildActivity(MainActivity::class.java).setup().get(); ShadowLooper.idleMainLooper() }
    @Test fun alarm() { Robolectric.buildActivity(AlarmActivity::class.java).setup() }
    @Test fun history() { Robolectric.buildActivity(HistoryActivity::class.java).setup() }
    @Test fun settings() { Robolectric.buildActivity(SettingsActivity::class.java).setup() }
}
