/*
 * Drives the battery dashboard end to end under Robolectric. Fake GATT devices expose the BMS
 * service, and hand-built response frames are pushed to them as notifications. The tests then read
 * back the rendered texts, chips, chart bars and the service notification. ddFrame and be16 build
 * DD-style frames and pqFrame builds a little-endian PowerQueen frame, so each expected string can
 * be traced to the numbers written into them. Other tests call BmsProtocol directly for frame
 * search, length and checksum rejection, and protection-flag decoding, and one checks the
 * five-second reconnect timer with auto-reconnect on and off.
 */
package com.ixrazo.bms

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.chip.Chip
import com.ixrazo.bms.AppHarness.Companion.NOTIFY
import com.ixrazo.bms.AppHarness.Companion.WRITE
import com.ixrazo.bms.AppHarness.Companion.bytes
import com.ixrazo.bms.AppHarness.Companion.characteristic
import com.ixrazo.bms.AppHarness.Companion.hex
import com.ixrazo.bms.AppHarness.Companion.service
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.ble.BmsProtocol
import com.ixrazo.bms.ble.ProtectionFlag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class BatteryTest {

    /**
     * The same address is saved as the selected battery and used for the fake connection in each
     * test.
     */
    private val address = "AA:BB:CC:00:11:22"
    private val notify = characteristic(BmsProtocol.CHAR_NOTIFY_UUID, NOTIFY)
    /**
     * One service holds a write and a notify characteristic under the BmsProtocol UUIDs; the
     * notify characteristic is kept in its own field because notifications are pushed through it.
     */
    private val bms = service(BmsProtocol.SERVICE_UUID, characteristic(BmsProtocol.CHAR_WRITE_UUID, WRITE), notify)

    /** A DD response: DD cmd 00 len payload checksum(00..payload) 77. */
    private fun ddFrame(cmd: Int, payload: ByteArray): ByteArray {
        // The body is the 00 byte, the payload length and the payload; the checksum covers only
        // these, not the DD start, the command byte or the 77 end byte.
        val body = byteArrayOf(0, payload.size.toByte()) + payload
        // The checksum is the 16-bit two's complement of the byte sum: a body summing to 3 gives
        // 65533, written as FF FD.
        val sum = (65536 - body.sumOf { it.toInt() and 0xFF }) and 0xFFFF
        // The checksum is stored high byte first, followed by the 77 end marker.
        return byteArrayOf(0xDD.toByte(), cmd.toByte()) + body + byteArrayOf((sum shr 8).toByte(), sum.toByte(), 0x77)
    }

    /**
     * Packs each value as a big-endian 16-bit word, ByteBuffer's default order, keeping only its
     * low 16 bits.
     */
    private fun be16(vararg values: Int) = ByteBuffer.allocate(values.size * 2).apply { values.forEach { putShort(it.toShort()) } }.array()

    /** 13.28 V, +5.2 A, 84.5 / 100 Ah, 42 cycles, 2023-05-17, cell 2 balancing, OV + discharge OC, v2.1, 84 %, both FETs, 4 cells, 25.0 / 31.5 °C. */
    private val basicInfo = ddFrame(0x03, be16(1328, 520, 8450, 10000, 42, (23 shl 9) or (5 shl 5) or 17, 0x0002, 0, 0x0084) +
        byteArrayOf(0x21, 84, 0x03, 4, 2) + be16(2981, 3046))
    /**
     * Four big-endian cell voltages in mV; 3345 - 3305 gives the 40.0 mV delta the dashboard
     * shows.
     */
    private val cells = ddFrame(0x04, be16(3310, 3320, 3305, 3345))
    /**
     * The hardware reply's payload is plain ASCII model text, shown verbatim in
     * tv_hardware_version.
     */
    private val hardware = ddFrame(0x05, "JBD-SP04S034".toByteArray())

    /** A PowerQueen frame laid out as BmsProtocol.parsePqNotification reads it. */
    private fun pqFrame(): ByteArray = ByteBuffer.allocate(100).order(ByteOrder.LITTLE_ENDIAN).apply {
        // Header bytes sit at positions 2, 5 and 6. Every other byte stays zero unless written
        // below, and all multi-byte fields are little-endian by the buffer's order.
        put(2, 0x65); put(5, 0x55); put(6, 0xAA.toByte())
        // Pack voltage in mV: 13250 renders as 13.25 V.
        putInt(8, 13250)
        // Four cell voltages in mV as 16-bit words from offset 16; the spread 3350 - 3290 is the
        // expected 60.0 mV delta.
        listOf(3300, 3310, 3290, 3350).forEachIndexed { i, mv -> putShort(16 + 2 * i, mv.toShort()) }
        // A negative current in mA makes the dashboard show 4.00 A Discharging, and 13.25 V x 4.00
        // A gives the 53.0 W power.
        putInt(0x30, -4000)
        // Two temperatures in whole degrees, expected as cell 21.0 °C and MOSFET 27.0 °C.
        putShort(0x34, 21); putShort(0x36, 27)
        // Remaining and full capacity in 10 mAh units: 6000 shows as 60.0 Ah and 10000 as 100.0
        // Ah.
        putShort(0x3E, 6000); putInt(0x40, 10000)
        // This status word is expected to leave the charge FET chip checked and the discharge FET
        // chip unchecked.
        putInt(0x44, 0x80)
        // This protection word is expected to decode to Short Circuit Protection alone.
        putInt(0x4C, 0x4000)
        // State of charge, shown as 55%.
        putShort(0x5A, 55)
        // Cycle count, shown as 120 cycles.
        putInt(0x60, 120)
    }.array()


    /**
     * Reads the service's notification back from the shadow NotificationManager by its fixed id.
     */
    private fun notification(app: AppHarness): Notification =
        shadowOf(app.context.getSystemService(NotificationManager::class.java)).getNotification(BleService.NOTIFICATION_ID)

    @Test
    fun ddBatteryIsPolledAndFillsTheDashboardInCelsiusAndFahrenheit() {
        val app = AppHarness { selectedDeviceAddress = address }
        val gatt = app.connect(address, bms)
        assertEquals(BleService.ConnectionState.CONNECTED, BleService.connectionState.value)
        assertEquals("Connected", notification(app).extras.getString(Notification.EXTRA_TITLE))
        app.idle(1_250)
        // After 1250 ms each DD read request (03, 04, 05) has been written, each preceded by the
        // PowerQueen poll command, so both protocols are probed on the same link.
        val poll = hex(BmsProtocol.PQ_POLL_COMMAND)
        assertEquals(listOf(poll, "DD A5 03 00 FF FD 77", poll, "DD A5 04 00 FF FC 77", poll, "DD A5 05 00 FF FB 77"), app.writes(gatt))

        // Basic info is split at 20 bytes over two notifications, so the parser has to join the
        // partial frame before it can check and decode it.
        app.notify(gatt, notify, basicInfo.copyOfRange(0, 20), basicInfo.copyOfRange(20, basicInfo.size), cells, hardware)

        // Power is 13.28 V x 5.20 A = 69.056 W, which rounds to 69.1 W; positive current reads as
        // Charging with the up arrow.
        app.assertTexts(
            R.id.tv_soc_percent to "84%",
            R.id.tv_soc_label to "Excellent",
            R.id.tv_voltage to "13.28 V",
            R.id.tv_current to "5.20 A",
            R.id.tv_current_arrow to "▲",
            R.id.tv_current_direction to "Charging",
            R.id.tv_power to "69.1 W",
            R.id.tv_remain_cap to "84.5 Ah",
            R.id.tv_full_cap to "100.0 Ah",
            R.id.tv_cycle_count to "42 cycles",
            R.id.tv_soh to "SOH: 84%",
            R.id.tv_cell_temp to "25.0 °C",
            R.id.tv_mosfet_temp to "31.5 °C",
        )
        assertTrue(app.view<Chip>(R.id.chip_charge_fet).isChecked)
        assertTrue(app.view<Chip>(R.id.chip_discharge_fet).isChecked)
        assertEquals("Balancing: cells 2", app.text(R.id.tv_balancing))
        assertEquals(listOf("Cell Overvoltage", "Discharge Overcurrent"), app.chips(R.id.chip_group_alerts))
        app.assertTexts(
            R.id.tv_cell_delta to "40.0 mV",
            R.id.tv_min_cell to "Min: 3.305 V",
            R.id.tv_max_cell to "Max: 3.345 V",
            R.id.tv_firmware to "FW: 2.1",
            R.id.tv_manuf_date to "Mfg: 2023-05-17",
            R.id.tv_hardware_version to "JBD-SP04S034",
        )

        // Switching to Fahrenheit in Settings changes the dashboard without a new frame: 25.0 °C x
        // 1.8 + 32 = 77.0 °F, and 31.5 °C gives 88.7 °F.
        app.openTab(R.id.settingsFragment)
        app.click(R.id.radio_fahrenheit)
        app.openTab(R.id.dashboardFragment)
        assertEquals("77.0 °F", app.text(R.id.tv_cell_temp))
        assertEquals("88.7 °F", app.text(R.id.tv_mosfet_temp))
    }

    @Test
    fun powerQueenFrameFillsTheDashboardAndCellChart() {
        val app = AppHarness { selectedDeviceAddress = address }
        val gatt = app.connect(address, bms)

        // One 100-byte notification carries the whole PowerQueen frame, so no reassembly is
        // involved here.
        app.notify(gatt, notify, pqFrame())

        app.assertTexts(
            R.id.tv_soc_percent to "55%",
            R.id.tv_voltage to "13.25 V",
            R.id.tv_current to "4.00 A",
            R.id.tv_current_direction to "Discharging",
            R.id.tv_power to "53.0 W",
            R.id.tv_remain_cap to "60.0 Ah",
            R.id.tv_full_cap to "100.0 Ah",
            R.id.tv_cycle_count to "120 cycles",
            R.id.tv_cell_temp to "21.0 °C",
            R.id.tv_mosfet_temp to "27.0 °C",
        )
        assertTrue(app.view<Chip>(R.id.chip_charge_fet).isChecked)
        assertFalse(app.view<Chip>(R.id.chip_discharge_fet).isChecked)
        assertEquals(listOf("Short Circuit Protection"), app.chips(R.id.chip_group_alerts))
        assertEquals("60.0 mV", app.text(R.id.tv_cell_delta))
        assertEquals("Max: 3.350 V", app.text(R.id.tv_max_cell))

        // One bar per cell: the highest orange, the lowest red (spread over 20 mV), the others green.
        val bars = mutableListOf<Pair<Int, Float>>()
        // This canvas records each bar's colour and top edge instead of drawing; all other draw
        // calls fall through to the plain Canvas.
        val canvas = object : Canvas() {
            override fun drawRect(left: Float, top: Float, right: Float, bottom: Float, paint: Paint) { bars += paint.color to top }
        }
        // Advances 500 ms so pending UI work runs before the chart is measured, laid out at
        // 800x400 and drawn.
        app.idle(500)
        app.view<BarChart>(R.id.bar_chart_cells).apply { measure(0, 0); layout(0, 0, 800, 400) }.draw(canvas)
        // For cells 3300, 3310, 3290 and 3350, the lowest (index 2) is red and the highest (index
        // 3) orange, because the 60 mV spread exceeds 20 mV; the rest stay green.
        assertEquals(listOf("#4CAF50", "#4CAF50", "#F44336", "#FF9800").map(Color::parseColor), bars.map { it.first })
        // The smallest top coordinate belongs to the tallest bar, which has to be the 3350 mV cell
        // at index 3.
        assertEquals(3, bars.indexOf(bars.minBy { it.second }))
    }

    @Test
    fun lostLinkIsReconnectedAfterFiveSecondsUnlessAutoReconnectIsOff() {
        // Both settings run in one test, each with its own harness, so the activity is torn down
        // at the end of each pass.
        for (autoReconnect in listOf(true, false)) {
            val app = AppHarness { selectedDeviceAddress = address; this.autoReconnect = autoReconnect }
            val gatt = app.connect(address, bms)
            shadowOf(gatt).notifyDisconnection(address)
            app.idle()
            assertEquals(BleService.ConnectionState.DISCONNECTED, BleService.connectionState.value)
            assertEquals("Disconnected", notification(app).extras.getString(Notification.EXTRA_TITLE))
            assertEquals(if (autoReconnect) "Auto-reconnecting..." else "", notification(app).extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: "")
            assertEquals("Disconnected", app.text(R.id.tv_connection_status))

            // Counts the GATT objects opened for the device; the assertions below show that a
            // reconnect attempt adds one.
            val gatts = shadowOf(app.adapter.getRemoteDevice(address)).bluetoothGatts
            val before = gatts.size
            // At 4.9 s after the drop nothing has reconnected; another 0.2 s passes the 5 s mark,
            // and one new GATT appears only when auto-reconnect is on.
            app.idle(4_900)
            assertEquals(before, gatts.size)
            app.idle(200)
            assertEquals(if (autoReconnect) before + 1 else before, gatts.size)
            app.activityController.pause().stop().destroy()
        }
    }

    @Test
    fun framesAreFoundAfterNoiseAndShortOrCorruptFramesAreRejected() {
        // The noise ahead of the frame includes a stray DD byte, and the parser still finds the
        // real frame after it.
        val noisy = bytes("01 77 DD") + basicInfo
        assertEquals(13.28, BmsProtocol.parseBasicInfo(noisy)!!.packVoltage, 1e-9)
        assertEquals(listOf(3.31, 3.32, 3.305, 3.345), BmsProtocol.parseCellVoltages(bytes("FF") + cells))
        // Dropping the checksum and end byte leaves an incomplete frame, which yields null rather
        // than a partial result.
        assertNull(BmsProtocol.parseBasicInfo(basicInfo.copyOfRange(0, basicInfo.size - 4)))
        // Nine bytes cut the cells frame off inside its payload.
        assertNull(BmsProtocol.parseCellVoltages(cells.copyOfRange(0, 9)))
        // An 18-byte PowerQueen buffer yields null, while a 19-byte one is parsed, with bytes 16
        // and 17 overwritten first.
        assertNull(BmsProtocol.parsePqNotification(pqFrame().copyOfRange(0, 18)))
        assertEquals(45, BmsProtocol.parsePqNotification(pqFrame().copyOfRange(0, 19).also { it[16] = 0xEE.toByte(); it[17] = 0x0C })!!.soc)

        // A read request carries A5 after DD, and its checksum covers the command and the zero
        // length: 04 + 00 gives FF FC.
        assertEquals("DD A5 04 00 FF FC 77", hex(BmsProtocol.buildReadRequest(BmsProtocol.CMD_CELL_VOLTAGES)))
        assertTrue(BmsProtocol.verifyChecksum(cells))
        // Incrementing a single payload byte has to make the checksum fail.
        assertFalse(BmsProtocol.verifyChecksum(cells.copyOf().also { it[5] = (it[5] + 1).toByte() }))
    }

    @Test
    fun protectionFlagsAreTheSetBitsInOrder() {
        // Four bits are set but only three names come back, so 0x0001 yields no flag; the names
        // come out from the lowest decoded bit to the highest.
        val flags = BmsProtocol.decodeProtectionFlags(0x4000 or 0x0100 or 0x0004 or 0x0001)
        assertEquals(listOf("Cell Overvoltage", "High Temperature (Charge)", "Short Circuit Protection"), flags.map { it.name })
        assertTrue(flags.all { it.active })
        // Built directly with 0x20 and 0x04, which share no set bit, the flag reports inactive.
        assertFalse(ProtectionFlag(0x20, "Cell Undervoltage", 0x04).active)
        // A value with no bits set gives an empty list.
        assertTrue(BmsProtocol.decodeProtectionFlags(0).isEmpty())
    }
}
