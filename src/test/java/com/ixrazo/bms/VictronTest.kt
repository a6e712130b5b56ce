/*
 * Checks Victron advertisement handling. mfr() encrypts a payload with AES-CTR under the device
 * key, using a 16-bit nonce as the counter start, and ad() wraps the result as manufacturer data
 * for company 0x02E1. The harness then delivers it as a scan result for the solar or Orion
 * address. The UI tests set keys in prefs and check labels, key errors and the not-configured
 * cards. The last test calls VictronProtocol directly for decryption, record type and parsing,
 * including null fields for unavailable raw values.
 */
package com.ixrazo.bms

import android.view.View
import com.ixrazo.bms.ble.VictronProtocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class VictronTest {

    private val solar = "C0:FF:EE:00:00:01"
    private val orion = "C0:FF:EE:00:00:02"
    /**
     * Written with spaces; decrypt also accepts a colon-separated lowercase form of the same key.
     */
    private val solarKey = "A1B2 C3D4 E5F6 0718 293A 4B5C 6D7E 8F90"
    private val orionKey = "5f4e3d2c1b0a99887766554433221100"

    /**
     * Each value becomes a little-endian 16-bit short, so 0xFFFF gives bytes FF FF and 1328 gives
     * 30 05.
     */
    private fun le16(vararg values: Int) = ByteBuffer.allocate(values.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply { values.forEach { putShort(it.toShort()) } }.array()

    /** Manufacturer data as a Victron device sends it: header, record type, nonce, key[0], AES-CTR payload. */
    private fun mfr(key: String, recordType: Int, payload: ByteArray, nonce: Int = 0x1234): ByteArray {
        // Spaces are stripped and each pair of hex digits becomes one byte, so 32 digits give a
        // 16-byte AES key.
        val k = key.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // The nonce goes in low byte first and the rest of the counter block stays zero, so 0x1234
        // gives 34 12 00 and so on.
        val iv = ByteArray(16).also { it[0] = nonce.toByte(); it[1] = (nonce shr 8).toByte() }
        // CTR mode needs no padding, so the ciphertext is exactly as long as the payload.
        val cipher = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(iv)) }
        // Layout: record type at index 4, nonce at indices 5 and 6, the key's first byte at index
        // 7, and the ciphertext from index 8 onward.
        return byteArrayOf(0x10, 0x00, 0xA0.toByte(), 0x42, recordType.toByte(), nonce.toByte(), (nonce shr 8).toByte(), k[0]) + cipher.doFinal(payload)
    }

    /** The advertisement's AD structure: manufacturer specific data of company 0x02E1. */
    private fun ad(mfr: ByteArray) = byteArrayOf((mfr.size + 3).toByte(), 0xFF.toByte(), 0xE1.toByte(), 0x02) + mfr

    /** Bulk, 13.28 V, 5.2 A, 250 W, 1230 Wh today, load 1.5 A. */
    private val solarPayload = byteArrayOf(3, 0) + le16(1328, 52, 25, 1230, 15)

    @Test
    fun smartSolarTabShowsTheDecryptedReadingOrAKeyError() {
        // No key is set yet, so the first advertisement must end in a key error.
        val app = AppHarness { smartSolarDeviceAddress = solar; smartSolarDeviceName = "SmartSolar HQ" }
        app.openTab(R.id.smartSolarFragment)
        assertEquals("● Waiting…", app.text(R.id.tv_solar_updated))

        app.advertise(solar, -60, ad(mfr(solarKey, 0x01, solarPayload)))
        assertEquals("● Key error", app.text(R.id.tv_solar_updated))

        // Only the first key byte differs, and the error names the byte the record carries at
        // index 7.
        app.prefs.smartSolarAdvKey = "FF" + solarKey.drop(2)
        app.advertise(solar, -60, ad(mfr(solarKey, 0x01, solarPayload)))
        assertEquals("Wrong key (must start with A1)", com.ixrazo.bms.ble.BleService.smartSolarKeyError.value)
        assertEquals("● Key error", app.text(R.id.tv_solar_updated))

        app.prefs.smartSolarAdvKey = solarKey
        // With the matching key, raw 1328 in 0.01 V steps shows rounded as 13.3 V.
        app.advertise(solar, -60, ad(mfr(solarKey, 0x01, solarPayload)))
        app.assertTexts(
            R.id.tv_solar_updated to "● Active",
            R.id.tv_solar_charge_state to "Bulk",
            R.id.tv_solar_power to "250 W",
            R.id.tv_solar_yield to "Yield today: 1230 Wh",
            R.id.tv_solar_batt_voltage to "13.3 V",
            R.id.tv_solar_batt_current to "5.2 A",
            R.id.tv_solar_load_current to "1.5 A",
            R.id.tv_solar_error to "No error",
            R.id.tv_solar_device_name to "Device: SmartSolar HQ",
        )

        // Values at their maximum (0x7FFF, 0xFFFF, 0x1FF) show as dashes, while error code 17 gets
        // its own text.
        app.advertise(solar, -60, ad(mfr(solarKey, 0x01, byteArrayOf(2, 17) + le16(0x7FFF, 0x7FFF, 0xFFFF, 0xFFFF, 0x1FF))))
        assertEquals("⚠ Charger temperature too high", app.text(R.id.tv_solar_error))
        assertEquals(listOf("--- W", "Yield today: --- Wh", "--.- V", "--.- A", "--.- A"),
            listOf(R.id.tv_solar_power, R.id.tv_solar_yield, R.id.tv_solar_batt_voltage, R.id.tv_solar_batt_current, R.id.tv_solar_load_current).map(app::text))
    }

    @Test
    fun orionTabShowsBothRecordTypes() {
        val app = AppHarness { orionDeviceAddress = orion; orionAdvKey = orionKey }
        app.openTab(R.id.orionFragment)
        // With an address and key configured, the main card is visible before any advertisement
        // arrives.
        assertEquals(View.VISIBLE, app.view<View>(R.id.card_orion_main).visibility)

        // Record 0x04 carries only the two voltages, so current and power show N/A.
        app.advertise(orion, -70, ad(mfr(orionKey, 0x04, byteArrayOf(3, 0) + le16(1380, 1420))))
        app.assertTexts(
            R.id.tv_orion_state to "Bulk",
            R.id.tv_orion_vin to "13.8 V",
            R.id.tv_orion_vout to "14.2 V",
            R.id.tv_orion_current to "N/A",
            R.id.tv_orion_power to "N/A",
        )

        // Input comes from the third value and output from the first; 149 W matches 14.2 V × 10.5
        // A = 149.1.
        app.advertise(orion, -70, ad(mfr(orionKey, 0x0F, byteArrayOf(4, 0) + le16(1420, 105, 1300, 120))))
        app.assertTexts(
            R.id.tv_orion_state to "Absorption",
            R.id.tv_orion_vin to "13.0 V",
            R.id.tv_orion_vout to "14.2 V",
            R.id.tv_orion_current to "10.5 A",
            R.id.tv_orion_power to "149 W",
            R.id.tv_orion_error to "Error: 0",
        )

        // A solar record sent from the Orion address leaves the Orion tab unchanged.
        app.advertise(orion, -70, ad(mfr(orionKey, 0x01, solarPayload)))
        assertEquals("Absorption", app.text(R.id.tv_orion_state))
    }

    @Test
    fun unassignedDevicesShowTheNotConfiguredCards() {
        // No device is assigned in prefs.
        val app = AppHarness()
        app.openTab(R.id.smartSolarFragment)
        assertEquals(View.VISIBLE, app.view<View>(R.id.card_solar_not_configured).visibility)
        assertEquals(View.GONE, app.view<View>(R.id.card_solar_main).visibility)
        app.openTab(R.id.orionFragment)
        assertEquals(View.VISIBLE, app.view<View>(R.id.card_orion_not_configured).visibility)
        assertEquals("Not configured", app.text(R.id.tv_orion_updated))
    }

    @Test
    fun keysRecordTypesAndUnavailableValues() {
        val data = mfr(solarKey, 0x01, solarPayload)
        val plain = VictronProtocol.decrypt(solarKey, data)
        assertArrayEquals(solarPayload, plain)
        // The same key written with colons in lowercase decrypts to the same bytes.
        assertArrayEquals(plain, VictronProtocol.decrypt(solarKey.replace(" ", "").chunked(2).joinToString(":").lowercase(), data))
        // A wrong first key byte, a key one digit short, or data with no ciphertext after index 7
        // each give null.
        assertNull(VictronProtocol.decrypt("00" + solarKey.replace(" ", "").drop(2), data))
        assertNull(VictronProtocol.decrypt(solarKey.dropLast(1), data))
        assertNull(VictronProtocol.decrypt(solarKey, data.copyOfRange(0, 8)))
        assertEquals(0x01, VictronProtocol.getRecordType(data))
        // Data too short to hold index 4 gives a record type of -1.
        assertEquals(-1, VictronProtocol.getRecordType(data.copyOfRange(0, 4)))

        // Charge state 8 is rejected, while the same values parse with state 3 below.
        assertNull(VictronProtocol.parseSolarCharger(byteArrayOf(8, 0) + le16(1328, 52, 25, 1230)))
        // Raw voltage 10001 is rejected outright rather than shown as unavailable.
        assertNull(VictronProtocol.parseSolarCharger(byteArrayOf(3, 0) + le16(10001, 52, 25, 1230)))
        // With four values, the missing fifth one yields a null load current, and 0x7FFF yields a
        // null battery voltage.
        val short = VictronProtocol.parseSolarCharger(byteArrayOf(3, 0) + le16(0x7FFF, 52, 25, 1230))!!
        assertNull(short.batteryVoltage)
        assertNull(short.loadCurrent)
        assertEquals(250, short.solarPower)

        // 0xFFFF gives null for the affected fields while 1300 still parses as 13.0 V.
        val xs = VictronProtocol.parseOrionXS(byteArrayOf(0, 0) + le16(0xFFFF, 0xFFFF, 1300, 0xFFFF))!!
        assertNull(xs.outputPower)
        assertEquals(13.0, xs.inputVoltage!!, 1e-9)
        assertNull(VictronProtocol.parseOrion(byteArrayOf(3, 0) + le16(0x7FFF, 0xFFFF))!!.inputVoltage)
        // Three values are too few for this record, so it gives null.
        assertNull(VictronProtocol.parseOrionXS(byteArrayOf(3, 0) + le16(1, 2, 3)))
    }
}
