/*
 * Launches the app and checks the start state. The dashboard is the first destination, the status
 * reads Disconnected, the activity holds the same BleService instance as the harness, and the
 * service's notification is posted. Each tab, and the debug screen reached from Settings, is then
 * opened to confirm that navigation lands on it.
 */
package com.ixrazo.bms

import android.app.NotificationManager
import androidx.navigation.fragment.NavHostFragment
import com.ixrazo.bms.ble.BleService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherOpensDashboardAndEveryTabWithTheServiceBound() {
        val app = AppHarness()
        val nav = (app.activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).navController

        assertEquals(R.id.dashboardFragment, nav.currentDestination?.id)
        assertEquals("Disconnected", app.text(R.id.tv_connection_status))
        assertSame(app.service, app.activity.bleService)
        val notification = shadowOf(app.context.getSystemService(NotificationManager::class.java)).getNotification(BleService.NOTIFICATION_ID)
        assertNotNull(notification)

        for (tab in listOf(R.id.smartSolarFragment, R.id.orionFragment, R.id.switchPanelFragment, R.id.settingsFragment, R.id.dashboardFragment)) {
            app.openTab(tab)
            assertEquals(tab, nav.currentDestination?.id)
        }
        app.openTab(R.id.settingsFragment)
        app.click(R.id.btn_open_debug)
        assertEquals(R.id.debugFragment, nav.currentDestination?.id)
        assertNotNull(app.view(R.id.tv_packet_log))
    }
}
