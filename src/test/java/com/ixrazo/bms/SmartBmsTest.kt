/*
 * Tests the 123SmartBMS path: a device exposing the SmartBmsProtocol UART service gets a PIN
 * handshake, then ASCII lines arriving in notifications fill the 123 dashboard. Further tests
 * cover the case with no saved PIN, the PIN and command encodings and status-flag decoding. They
 * also drive SmartBmsAsciiParser line by line, including the rule that malformed lines leave its
 * state as it was.
 */
package com.ixrazo.bms

import com.google.android.material.chip.Chip
import com.ixrazo.bms.AppHarness.Companion.NOTIFY
import com.ixrazo.bms.AppHarness.Companion.WRITE
import com.ixrazo.bms.AppHarness.Companion.bytes
import com.ixrazo.bms.AppHarness.Companion.characteristic
import com.ixrazo.bms.AppHarness.Companion.hex
import com.ixrazo.bms.AppHarness.Companion.service
import com.ixrazo.bms.ble.SmartBmsAsciiParser
import com.ixrazo.bms.ble.SmartBmsProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SmartBmsTest {

    private val address = "AA:BB:CC:12:34:56"
    private val notify = characteristic("49535343-1e4d-4bd9-ba61-23c647249616", NOTIFY)
    private val uart = service(SmartBmsProtocol.SERVICE_UUID, characteristic("49535343-8841-43f4-a8d4-ecbe34729bb3", WRITE), notify)

    private fun ascii(text: String) = text.toByteArray(Charsets.US_ASCII)


    @Test
    fun authenticatesWithThePinAndFillsThe123Dashboard() {
        val app = AppHarness { selectedDeviceAddress = address; batteryType = "123bms"; bmsPin = "2410" }
        val gatt = app.connect(address, uart)
        app.idle(600)
        // After 600 ms the handshake has written the PIN as BCD, then three CR-terminated
        // commands, the middle one being the PW authentication command built from the PIN.
        assertEquals(listOf("24 10", "44 21 0D", "50 57 32 34 31 30 0D", "45 21 0D"), app.writes(gatt))

        // Single-byte replies arrive before the text. The C line is split across two
        // notifications, several lines can share one notification, and HELLO and X_1 sit among the
        // valid lines.
        app.notify(gatt, notify, bytes("0D"), bytes("06"), ascii("OK\r"), ascii("V_13.28_5.20_-1.10\r"),
            ascii("C_3.301_3_3.342_2_3.3"), ascii("20_3.318_3.342_3.301_3.325\r"),
            ascii("T_18_2_23_4_I_18.5_21.0_20.0_23.0\rS_76\r"), ascii("E_3120_450_230_125000_98000\rHELLO\rX_1\r"), ascii("F_11\r"))

        // Net current is I1 + I2 = 5.20 - 1.10 = 4.10 A, shown as charging, and 13.28 V x 4.10 A =
        // 54.448 W shows as 54.4 W; the cell delta is 3.342 - 3.301 V = 41.0 mV.
        app.assertTexts(
            R.id.tv_connection_status to "Connected",
            R.id.tv_soc_percent to "76%",
            R.id.tv_soc_label to "Good",
            R.id.tv_voltage to "13.28 V",
            R.id.tv_current to "4.10 A",
            R.id.tv_current_direction to "Charging",
            R.id.tv_current_detail to "I1: 5.20A / I2: -1.10A",
            R.id.tv_power to "54.4 W",
            R.id.tv_temp_range to "18 - 23°C",
            R.id.tv_temp_detail to "Lo: #2  Hi: #4",
            R.id.tv_cell_delta to "41.0 mV",
            R.id.tv_min_cell to "Lo: 3.301V (#3)",
            R.id.tv_max_cell to "Hi: 3.342V (#2)",
            R.id.tv_energy_stored to "3120 Wh stored",
            R.id.tv_energy_stored_detail to "3120 Wh",
            R.id.tv_today_consumed to "230 Wh",
            R.id.tv_total_collected to "125000 Wh",
            R.id.tv_total_consumed to "98000 Wh",
        )
        // F_11 is status 0x11: bit 0 allows charging, bit 4 raises the Temperature high alert, and
        // the discharge bit is clear.
        assertTrue(app.view<Chip>(R.id.chip_charge_allowed).isChecked)
        assertFalse(app.view<Chip>(R.id.chip_discharge_allowed).isChecked)
        assertEquals(listOf("Temperature high"), app.chips(R.id.chip_group_alerts))

        app.openTab(R.id.settingsFragment)
        app.click(R.id.radio_fahrenheit)
        app.openTab(R.id.dashboardFragment)
        // Whole degrees are converted and rounded: 18 °C is 64.4 °F and 23 °C is 73.4 °F.
        assertEquals("64 - 73°F", app.text(R.id.tv_temp_range))

        // A lone 0x15 byte is reported as an authentication failure.
        app.notify(gatt, notify, bytes("15"))
        assertEquals("123BMS: authentication failed (wrong PIN?)", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAPinTheAppAsksForOneAndReconnects() {
        val app = AppHarness { selectedDeviceAddress = address }
        val gatt = app.connect(address, uart)
        // Without a PIN, the detected 123SmartBMS gets a toast and nothing is written to it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("123SmartBMS detected but no PIN configured."))
        assertTrue(app.writes(gatt).isEmpty())

        app.openTab(R.id.settingsFragment)
        // The PIN prompt is answered from the Settings tab, and the answer is saved.
        app.answerDialog("0042")

        assertEquals("0042", app.prefs.bmsPin)
        val again = app.connect(address, uart)
        app.idle(600)
        // The reconnection uses the new PIN, sent as BCD 00 42 and in the PW0042 command.
        assertEquals(listOf("00 42", "44 21 0D", "50 57 30 30 34 32 0D", "45 21 0D"), app.writes(again))
    }

    @Test
    fun pinAndCommandEncodings() {
        assertEquals("24 10", hex(SmartBmsProtocol.pinToBcd("2410")))
        // PINs shorter than four digits are left-padded before BCD packing.
        assertEquals("01 23", hex(SmartBmsProtocol.pinToBcd("123")))
        assertEquals("PW2410", SmartBmsProtocol.pinToAuthCommand("2410"))
        assertEquals("45 21 0D", hex(SmartBmsProtocol.commandToBytes("E!")))
        // Service UUIDs match regardless of case.
        assertTrue(SmartBmsProtocol.is123SmartBms(listOf("00001800-0000-1000-8000-00805f9b34fb", SmartBmsProtocol.SERVICE_UUID.uppercase())))
        assertFalse(SmartBmsProtocol.is123SmartBms(listOf("0000ff00-0000-1000-8000-00805f9b34fb")))

        val flags = SmartBmsProtocol.decodeStatusFlags(0x83)
        // All eight status bits come back as flags, active or not; 0x83 activates bits 0, 1 and 7,
        // and of these only BMS error also counts as an error.
        assertEquals(8, flags.size)
        assertEquals(listOf("Charge allowed", "Discharge allowed", "BMS error"), flags.filter { it.active }.map { it.name })
        assertEquals(listOf("BMS error"), flags.filter { it.active && it.isError }.map { it.name })
    }

    @Test
    fun eachLineKindFillsItsFieldsAndBadLinesChangeNothing() {
        val parser = SmartBmsAsciiParser()
        val state = parser.state
        // A C line gives the low value and its cell, the high value and its cell, the balance
        // voltage and then the cells, so the list here is 3.30 and 3.35 with 3.32 as balance. A T
        // line that ends in a flag with no temperatures after it leaves cellTemps empty.
        listOf("V_13.1_2.0_-0.5", "C_3.30_1_3.35_2_3.32_3.30_3.35", "T_10_1_12_2_E", "S_50", "E_10_1_2_3_4", "F_03").forEach(parser::parseLine)
        assertEquals(1.5, state.netCurrent, 1e-9)
        assertEquals(listOf(3.30, 3.35), state.cellVoltagesList())
        assertEquals(3.32, state.cellVBalance, 1e-9)
        assertEquals(12, state.tempHigh)
        assertEquals("E", state.tempSensorFlag)
        assertTrue(state.cellTemps.isEmpty())
        assertEquals(50, state.soc)
        assertEquals(listOf(10, 1, 2, 3, 4), listOf(state.energyStored, state.todayCollected, state.todayConsumed, state.totalCollected, state.totalConsumed))
        assertTrue(state.chargeAllowed && state.dischargeAllowed && state.alertFlags.isEmpty())

        // Takes a snapshot, then feeds lines spoiled by a bad number, too few fields, an
        // out-of-range SOC or status, an unknown kind or a missing underscore.
        val before = state.copy()
        listOf("V_13.1_x_1", "V_13.1_2.0", "C_3.30_1_3.35_2_3.32_3.3v", "C_3.30_1_3.35_2_3.32", "T_10_1_12.5_2_E", "S_101", "S_",
            "E_1_2_3_4", "F_1FF", "F_zz", "Q_1", "V13.1_2.0_1.0").forEach(parser::parseLine)
        // None of the rejected lines replace the values already held.
        assertEquals(13.1, state.packVoltage, 1e-9)
        assertEquals(before.cellVoltagesList(), state.cellVoltagesList())
        assertEquals(listOf(before.tempHigh, before.soc, before.energyStored, before.statusByte), listOf(state.tempHigh, state.soc, state.energyStored, state.statusByte))
    }
}
