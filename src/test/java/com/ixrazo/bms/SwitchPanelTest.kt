/*
 * Exercises the switch-panel feature under Robolectric: the harness connects the app to a fake
 * GATT service, status() builds notification frames that are pushed through the notify
 * characteristic, and the tab's voltage, state and eight channel toggles are read back. Frames the
 * app writes on toggle and all-off are compared as hex, and renames are checked in the view and in
 * prefs. A second test drops the link and counts GATT connections. A third calls
 * SwitchPanelProtocol and SwitchPanelData directly without any UI.
 */
package com.ixrazo.bms

import android.view.View
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.ixrazo.bms.AppHarness.Companion.NOTIFY
import com.ixrazo.bms.AppHarness.Companion.WRITE
import com.ixrazo.bms.AppHarness.Companion.bytes
import com.ixrazo.bms.AppHarness.Companion.characteristic
import com.ixrazo.bms.AppHarness.Companion.hex
import com.ixrazo.bms.AppHarness.Companion.service
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.ble.SwitchPanelData
import com.ixrazo.bms.ble.SwitchPanelProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SwitchPanelTest {

    private val address = "5A:11:7C:00:00:08"
    private val notify = characteristic("49535343-1e4d-4bd9-ba61-23c647249616", NOTIFY)
    private val panel = service("55535343-fe7d-4ae5-8fa9-9fafd205e455", characteristic("49535343-8841-43f4-a8d4-ecbe34729bb3", WRITE), notify)
    /**
     * Ordered so that index channel - 1 gives the row for channels 1..8; the helpers below throw
     * for any other number.
     */
    private val channels = listOf(R.id.ch1, R.id.ch2, R.id.ch3, R.id.ch4, R.id.ch5, R.id.ch6, R.id.ch7, R.id.ch8)

    /** A status notification: AA 55 len, data (02 mask 00 volts/0.2 ... powered), checksum = sum - 7. */
    private fun status(mask: Int, volts: Int, powered: Boolean): ByteArray {
        // Bytes not set here stay 0; byte 13 is 2 when powered and 1 otherwise, and byte 3 is in
        // 0.2 V steps, so 66 shows as 13.2 V.
        val data = ByteArray(14).also { it[0] = 2; it[1] = mask.toByte(); it[3] = volts.toByte(); it[13] = if (powered) 2 else 1 }
        // Example for mask 5, volts 66, powered: 2 + 5 + 66 + 2 = 75, minus 7 gives the checksum
        // 68 (0x44).
        return bytes("AA 55 0E") + data + byteArrayOf((data.sumOf { it.toInt() and 0xFF } - 7).toByte())
    }

    private fun toggle(app: AppHarness, channel: Int) = app.view<View>(channels[channel - 1]).findViewById<SwitchMaterial>(R.id.ch_toggle)

    private fun name(app: AppHarness, channel: Int) = app.view<View>(channels[channel - 1]).findViewById<TextView>(R.id.ch_name)

    /**
     * The tap on the name opens a dialog, and answerDialog fills it with newName.
     */
    private fun rename(app: AppHarness, channel: Int, newName: String) {
        name(app, channel).performClick()
        app.answerDialog(newName)
    }

    @Test
    fun panelStatusSwitchesAllOffAndChannelNames() {
        // Prefs are set before the app starts, so the tab already knows its device address and
        // name.
        val app = AppHarness { switchPanelDeviceAddress = address; switchPanelDeviceName = "Cabin panel" }
        app.openTab(R.id.switchPanelFragment)
        val gatt = app.connect(address, panel)
        assertEquals("● Connected", app.text(R.id.tv_sp_updated))
        assertEquals("Cabin panel", app.text(R.id.tv_sp_device_name))

        // Mask 0b101 sets bits 0 and 2, so channels 1 and 3 are on.
        app.notify(gatt, notify, status(0b0000_0101, 66, true))
        assertEquals("13.2 V", app.text(R.id.tv_sp_voltage))
        assertEquals("Active", app.text(R.id.tv_sp_device_state))
        assertEquals(listOf(true, false, true, false, false, false, false, false), (1..8).map { toggle(app, it).isChecked })

        // The first frame turns channels 2 and 8 on at 12.0 V and Standby; the second has its
        // checksum zeroed, so the screen must keep the first frame's values.
        app.notify(gatt, notify, status(0b1000_0010, 60, false), status(0xFF, 70, true).also { it[it.size - 1] = 0 })
        assertEquals("12.0 V", app.text(R.id.tv_sp_voltage))
        assertEquals("Standby", app.text(R.id.tv_sp_device_state))
        assertEquals(listOf(false, true, false, false, false, false, false, true), (1..8).map { toggle(app, it).isChecked })

        // The expected mask 0x86 is the notified 0x82 with bit 2 set for channel 3.
        toggle(app, 3).performClick()
        app.idle()
        assertEquals("AA 55 0E 01 86 01 01 01 01 01 01 01 01 01 88 02 BA CD", app.writes(gatt).last())
        // The expected mask 0x02 is the notified 0x82 with bit 7 cleared; the earlier channel 3
        // click is not carried into it.
        toggle(app, 8).performClick()
        app.idle()
        assertEquals("AA 55 0E 01 02 01 01 01 01 01 01 01 01 01 88 02 BA 49", app.writes(gatt).last())
        // Differs from the toggle frames in the mask byte (00) and in the byte after 88 (01
        // instead of 02).
        app.click(R.id.btn_sp_all_off)
        assertEquals("AA 55 0E 01 00 01 01 01 01 01 01 01 01 01 88 01 BA 46", app.writes(gatt).last())

        rename(app, 2, "Water pump")
        assertEquals("Water pump", name(app, 2).text.toString())
        assertEquals("Water pump", app.prefs.getSwitchPanelChannelName(2))
        // A name of only blanks brings back the default label.
        rename(app, 2, "  ")
        assertEquals("Channel 2", name(app, 2).text.toString())
    }

    @Test
    fun lostPanelLinkIsReconnected() {
        val app = AppHarness { switchPanelDeviceAddress = address }
        val gatt = app.connect(address, panel)
        // Simulates the device dropping the link.
        org.robolectric.Shadows.shadowOf(gatt).notifyDisconnection(address)
        app.idle()
        assertEquals(BleService.ConnectionState.RECONNECTING, BleService.switchPanelConnState.value)
        // The count of GATT connections made to this device is how a reconnect attempt is
        // detected.
        val gatts = org.robolectric.Shadows.shadowOf(app.adapter.getRemoteDevice(address)).bluetoothGatts
        val before = gatts.size
        // After five seconds of looper time, exactly one new connection must have been opened.
        app.idle(5_000)
        assertEquals(before + 1, gatts.size)
    }

    @Test
    fun framesChecksumsHeaderAndMaskBits() {
        // The argument 0x5A lands in the byte just before the checksum.
        val frame = SwitchPanelProtocol.buildPowerOff(0x5A)
        assertEquals("AA 55 0E 01 00 01 01 01 01 01 01 01 01 01 88 01 5A E6", hex(frame))
        // Worked sum: 1 + 9 × 1 + 0x88 + 1 + 0x5A = 237, minus 7 = 230 = 0xE6.
        assertEquals(0xE6.toByte(), SwitchPanelProtocol.computeChecksum(frame.copyOfRange(3, 17)))

        // Leading junk, including a lone AA, must be skipped before the AA 55 header; 65 × 0.2
        // gives 13.0 V.
        val parsed = SwitchPanelProtocol.parseNotification(bytes("00 AA 13") + status(0x81, 65, true))!!
        assertEquals(0x81, parsed.channelMask)
        assertEquals(13.0, parsed.voltage, 1e-9)
        assertTrue(parsed.isPoweredOn)
        // echoToken is the frame's last byte, its checksum.
        assertEquals(status(0x81, 65, true).last(), parsed.echoToken)
        // One byte short of the full 18-byte frame gives null.
        assertNull(SwitchPanelProtocol.parseNotification(status(0x81, 65, true).copyOfRange(0, 17)))
        // The checksum matches sum minus 7, but a length byte of 02 is still rejected.
        assertNull(SwitchPanelProtocol.parseNotification(bytes("AA 55 02 02 01") + byteArrayOf((3 - 7).toByte())))
        // The checksum is lowered to match the new sum, so only the first data byte changing from
        // 2 to 1 causes the rejection.
        assertNull(SwitchPanelProtocol.parseNotification(status(0x81, 65, true).also { it[3] = 1; it[it.size - 1] = (it[it.size - 1] - 1).toByte() }))

        val data = SwitchPanelData(0b0000_0101, 12.0, true, 0)
        assertEquals(listOf(true, false, true, false, false, false, false, false), (1..8).map(data::isChannelOn))
        // Channels outside 1..8 read as off.
        assertFalse(data.isChannelOn(9))
        // withChannel returns a new mask rather than a new object: 0b101 with bit 1 set gives
        // 0b111.
        assertEquals(0b0000_0111, data.withChannel(2, true))
        // 0b101 with bit 0 cleared gives 0b100.
        assertEquals(0b0000_0100, data.withChannel(1, false))
    }
}
