/*
 * Covers the Settings tab: BLE scanning and the device list, and assigning scanned devices to the
 * battery, DC/DC, solar and switch-panel roles. It also covers the per-role connect and remove
 * buttons, key and PIN checks on focus loss, and JSON export and import through the document
 * picker. Helpers lay out the RecyclerView by hand so its view holders exist, open the role dialog
 * for a row, and simulate leaving a text field. Each test starts a fresh harness with its own
 * preference setup and opens the tab.
 */
package com.ixrazo.bms

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textfield.TextInputEditText
import com.ixrazo.bms.AppHarness.Companion.NOTIFY
import com.ixrazo.bms.AppHarness.Companion.WRITE
import com.ixrazo.bms.AppHarness.Companion.characteristic
import com.ixrazo.bms.AppHarness.Companion.service
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.ble.BmsProtocol
import com.ixrazo.bms.ui.settings.DeviceListAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val battery = "AA:BB:CC:00:00:01"
    private val solar = "AA:BB:CC:00:00:02"
    private val orion = "AA:BB:CC:00:00:03"
    private val panel = "AA:BB:CC:00:00:04"
    private val nameless = "AA:BB:CC:00:00:05"

    /**
     * Builds an advertising data element: a length byte counting the type and the name, type 0x09
     * (complete local name in the Bluetooth standard), then the name bytes.
     */
    private fun named(name: String) = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()

    /**
     * Passes the preference setup to a new harness and opens the Settings tab on it.
     */
    private fun settings(configure: com.ixrazo.bms.data.AppPreferences.() -> Unit = {}) =
        AppHarness(configure).apply { openTab(R.id.settingsFragment) }

    /** The device rows, laid out as the next frame would. */
    private fun holders(app: AppHarness): List<DeviceListAdapter.ViewHolder> {
        // Measuring and laying out at 1000x5000 binds every row, so each adapter position has a
        // holder; rows left off-screen by a smaller layout would have none.
        val list = app.view<RecyclerView>(R.id.rv_devices)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 5000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it) as DeviceListAdapter.ViewHolder }
    }

    /**
     * Renders each row as name, address and RSSI, so both order and contents compare in one list.
     */
    private fun rows(app: AppHarness) = holders(app).map { "${it.tvName.text} ${it.tvAddress.text} ${it.tvRssi.text}" }

    private fun pickRole(app: AppHarness, row: Int, role: Int) {
        // Tapping a row opens a dialog whose list index is the role; the role test shows 0 to 3
        // mapping to battery, DC/DC, solar and switch panel.
        holders(app)[row].itemView.performClick()
        app.dialog().listView.performItemClick(null, role, role.toLong())
        app.idle()
    }

    private fun loseFocus(app: AppHarness, id: Int, text: String) {
        val field = app.view<TextInputEditText>(id)
        field.setText(text)
        // Calls the focus listener directly, since the field's validation and saving run when it
        // loses focus.
        field.onFocusChangeListener.onFocusChange(field, false)
        app.idle()
    }

    @Test
    fun scanListsNamedDevicesFirstAndStrongestFirstThenStops() {
        val app = settings()
        app.click(R.id.btn_scan)
        assertEquals(BleService.ConnectionState.SCANNING, BleService.connectionState.value)
        // The scan button stays disabled while a scan runs.
        assertFalse(app.view<android.view.View>(R.id.btn_scan).isEnabled)

        app.advertise(nameless, -85)
        app.advertise(solar, -75, named("SmartSolar HQ"))
        app.advertise(battery, -82, named("PQ 12V100"))
        // A second advert from the same address updates its row to -55 dBm instead of adding a
        // duplicate.
        app.advertise(battery, -55, named("PQ 12V100"))
        // Named devices sort before the unnamed one, and among named ones the stronger signal
        // comes first; a device without a name shows as Unknown Device.
        assertEquals(listOf("PQ 12V100 $battery -55 dBm", "SmartSolar HQ $solar -75 dBm", "Unknown Device $nameless -85 dBm"), rows(app))
        // Signal colours: -55 dBm is green, -75 dBm orange and -85 dBm red.
        assertEquals(listOf("#4CAF50", "#FF9800", "#F44336").map(Color::parseColor), holders(app).map { it.tvRssi.currentTextColor })

        // After 10 s the scan ends on its own and its callback is unregistered.
        app.idle(10_000)
        assertEquals(BleService.ConnectionState.DISCONNECTED, BleService.connectionState.value)
        assertTrue(shadowOf(app.adapter.bluetoothLeScanner).scanCallbacks.isEmpty())

        // With Bluetooth off and background scanning unavailable, pressing scan leaves the state
        // DISCONNECTED; re-enabling Bluetooth alone lets the next scan start.
        shadowOf(app.adapter).apply { setEnabled(false); setBleScanAlwaysAvailable(false) }
        app.click(R.id.btn_scan)
        assertEquals(BleService.ConnectionState.DISCONNECTED, BleService.connectionState.value)
        shadowOf(app.adapter).setEnabled(true)
        app.click(R.id.btn_scan)
        assertEquals(BleService.ConnectionState.SCANNING, BleService.connectionState.value)
    }

    @Test
    fun tappedDevicesGetTheirRolesAndTheRowsConnectDisconnectAndRemove() {
        val app = settings()
        app.click(R.id.btn_scan)
        // Each device is one dBm weaker than the one before it (-50, -51, ...), so row i holds the
        // i-th pair.
        listOf(battery to "PQ 12V100", orion to "Orion XS", solar to "SmartSolar HQ", panel to "Panel").forEachIndexed { i, (address, name) ->
            app.advertise(address, -50 - i, named(name))
        }
        val gatts = { address: String -> shadowOf(app.adapter.getRemoteDevice(address)).bluetoothGatts.size }

        pickRole(app, 0, 0)
        pickRole(app, 1, 1)
        pickRole(app, 2, 2)
        pickRole(app, 3, 3)
        assertEquals(listOf(battery, orion, solar, panel), with(app.prefs) { listOf(selectedDeviceAddress, orionDeviceAddress, smartSolarDeviceAddress, switchPanelDeviceAddress) })
        // Choosing the battery and switch-panel roles opens one GATT link to each of those
        // devices.
        assertEquals(1, gatts(battery))
        assertEquals(1, gatts(panel))
        app.assertTexts(
            R.id.tv_dev_orion_info to "Orion XS\n$orion",
            R.id.tv_dev_solar_info to "SmartSolar HQ\n$solar",
            R.id.tv_dev_sp_info to "Panel\n$panel",
        )

        // Completing the battery connection with the BMS service switches its row to the
        // PowerQueen label and a Disconnect button.
        app.connect(battery, service(BmsProtocol.SERVICE_UUID, characteristic(BmsProtocol.CHAR_WRITE_UUID, WRITE),
            characteristic(BmsProtocol.CHAR_NOTIFY_UUID, NOTIFY)))
        assertEquals("PQ 12V100 (PowerQueen)\n$battery", app.text(R.id.tv_dev_bat_info))
        assertEquals("Disconnect", app.text(R.id.btn_dev_bat))
        app.click(R.id.btn_dev_bat)
        assertEquals(BleService.ConnectionState.DISCONNECTED, BleService.connectionState.value)
        assertEquals("Connect", app.text(R.id.btn_dev_bat))
        // Connecting again after a manual disconnect opens a new GATT, so the count rises to 2.
        app.click(R.id.btn_dev_bat)
        assertEquals(2, gatts(battery))

        // Removal asks for confirmation, and only the positive button clears the saved address and
        // resets the row to Not configured.
        app.click(R.id.btn_clear_bat)
        assertEquals("Remove Battery?", app.dialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        app.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.idle()
        assertNull(app.prefs.selectedDeviceAddress)
        assertEquals("Not configured", app.text(R.id.tv_dev_bat_info))
    }

    @Test
    fun keysPinAndOptionsAreSaved() {
        val app = settings { smartSolarDeviceAddress = solar; orionDeviceAddress = orion; selectedDeviceAddress = battery; batteryType = "123bms" }
        assertEquals("Version: 1.2 (3)", app.text(R.id.tv_about_version))

        // An 8-digit key is rejected with a toast and nothing is stored.
        loseFocus(app, R.id.et_solar_key, "0011 2233")
        assertEquals("Solar key must be 32 hex characters", ShadowToast.getTextOfLatestToast())
        assertNull(app.prefs.smartSolarAdvKey)
        // Spaces don't count: 32 hex digits in groups of four pass, and the key is saved exactly
        // as typed, spaces included.
        loseFocus(app, R.id.et_solar_key, "0011 2233 4455 6677 8899 AABB CCDD EEFF")
        assertEquals("Solar key saved", ShadowToast.getTextOfLatestToast())
        assertEquals("0011 2233 4455 6677 8899 AABB CCDD EEFF", app.prefs.smartSolarAdvKey)
        // Thirty-one hex digits fail the DC/DC key check the same way.
        loseFocus(app, R.id.et_orion_key, "00112233445566778899aabbccddeef")
        assertEquals("DC/DC key must be 32 hex characters", ShadowToast.getTextOfLatestToast())
        loseFocus(app, R.id.et_bms_pin, "2410")
        assertEquals("2410", app.prefs.bmsPin)

        // Switch and radio changes are saved at once, without a separate save step.
        app.click(R.id.switch_auto_reconnect)
        assertFalse(app.prefs.autoReconnect)
        app.click(R.id.radio_fahrenheit)
        assertEquals("F", app.prefs.temperatureUnit)
    }

    @Test
    fun exportedSettingsComeBackOnImport() {
        val app = settings {
            selectedDeviceAddress = battery; selectedDeviceName = "PQ"; batteryType = "123bms"; bmsPin = "2410"
            smartSolarDeviceAddress = solar; smartSolarAdvKey = "00112233445566778899AABBCCDDEEFF"
            switchPanelDeviceAddress = panel; setSwitchPanelChannelName(3, "Fridge"); temperatureUnit = "F"; autoReconnect = false
        }
        // The shadow resolver serves the document URI from in-memory streams, so the export writes
        // into out and the import later reads those same bytes back.
        val resolver = shadowOf(app.context.contentResolver)
        val file = Uri.parse("content://documents/settings.json")
        val out = ByteArrayOutputStream()
        resolver.registerOutputStream(file, out)
        app.click(R.id.btn_export)
        // The export's picker request is a create-document intent, and the export finishes once
        // the picker returns the URI.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, app.pickDocument(file).action)
        assertEquals("Settings exported", ShadowToast.getTextOfLatestToast())

        // Clears or changes each exported field, so the import has to restore every one of them.
        with(app.prefs) {
            selectedDeviceAddress = null; bmsPin = null; smartSolarAdvKey = null; switchPanelDeviceAddress = null
            setSwitchPanelChannelName(3, ""); temperatureUnit = "C"; autoReconnect = true
        }
        resolver.registerInputStream(file, ByteArrayInputStream(out.toByteArray()))
        app.click(R.id.btn_import)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, app.pickDocument(file).action)

        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast())
        with(app.prefs) {
            assertEquals(listOf(battery, "2410", "00112233445566778899AABBCCDDEEFF", panel, "Fridge", "F"),
                listOf(selectedDeviceAddress, bmsPin, smartSolarAdvKey, switchPanelDeviceAddress, getSwitchPanelChannelName(3), temperatureUnit))
            assertFalse(autoReconnect)
            // Fields never set before the export stay null after the import.
            assertNull(orionDeviceAddress)
            assertNull(smartSolarDeviceName)
        }
        assertEquals("2410", app.text(R.id.et_bms_pin))
        assertEquals("00112233445566778899AABBCCDDEEFF", app.text(R.id.et_solar_key))
        assertTrue(app.view<RadioButton>(R.id.radio_fahrenheit).isChecked)
        assertFalse(app.view<SwitchMaterial>(R.id.switch_auto_reconnect).isChecked)
    }

    @Test
    fun importLeavesMissingSectionsAndClearsMissingFields() {
        // The battery is set, but the file has no battery section, and its DC/DC section holds an
        // address only.
        val app = settings { selectedDeviceAddress = battery; orionDeviceAddress = "old"; orionDeviceName = "Old"; orionAdvKey = "k" }
        val file = Uri.parse("content://documents/partial.json")
        shadowOf(app.context.contentResolver).registerInputStream(file, ByteArrayInputStream("""{"orion":{"address":"$orion"}}""".toByteArray()))
        app.click(R.id.btn_import)
        app.pickDocument(file)

        // A missing section leaves its preferences untouched, while a section that is present
        // replaces all its fields, clearing the name and key the file lacks.
        assertEquals(battery, app.prefs.selectedDeviceAddress)
        assertEquals(orion, app.prefs.orionDeviceAddress)
        assertNull(app.prefs.orionDeviceName)
        assertNull(app.prefs.orionAdvKey)

        // Input that isn't valid JSON shows an Import failed toast and leaves the preferences as
        // they were.
        shadowOf(app.context.contentResolver).registerInputStream(file, ByteArrayInputStream("not json".toByteArray()))
        app.click(R.id.btn_import)
        app.pickDocument(file)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Import failed"))
        assertEquals(orion, app.prefs.orionDeviceAddress)
    }
}
