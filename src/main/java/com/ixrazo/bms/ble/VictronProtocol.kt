package com.ixrazo.bms.ble

import android.util.Log

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Victron Energy — BLE manufacturer-data protocol
 *
 * Only the *advertising* (broadcast) packet is used; no GATT connection is needed.
 *
 * Advertisement layout (manufacturer data, company ID 737):
 *
 *   Index  Bytes  Description
 *   ─────  ─────  ─────────────────────────────────────────────────────────
 *       4     1   Record type  (0x01 = Solar Charger, 0x04 = DC-DC converter, 0x0F = Orion-XS)
 *     5–6     2   Nonce  ← IV = [mfrData[5], mfrData[6], 0…0]
 *       7     1   Key byte 0  (must match the first byte of the 32-char hex key)
 *     8…      N   AES-128-CTR encrypted payload
 */
object VictronProtocol {

    const val COMPANY_ID = 737               // 0x02E1
    const val TYPE_SOLAR_CHARGER    = 0x01
    const val TYPE_DC_DC_CONVERTER  = 0x04
    const val TYPE_ORION_XS         = 0x0F  // Orion-XS DC-DC (different layout)

    // Sentinel "not available" values
    private const val UINT16_NA = 0xFFFF
    private const val INT16_NA  = 0x7FFF   // signed max

    // Valid Victron charge-state byte values (used to reject decryption-key mismatches)
    private val VALID_CHARGE_STATES = setOf(
        0, 1, 2, 3, 4, 5, 6, 7,   // Off/LowPower/Fault/Bulk/Abs/Float/Storage/EqManual
        9, 11,                      // Inverting / PowerSupply
        245, 246, 247, 248, 249,    // StartingUp/RepAbs/AutoEq/BatterySafe/Active
        252, 255                    // ExternalControl / N/A
    )

    // ── Public API ────────────────────────────────────────────────────────────

    /** Returns the record-type byte from advertisement bytes, or -1 if too short. */
    fun getRecordType(mfrData: ByteArray): Int =
        if (mfrData.size > 4) mfrData[4].toInt() and 0xFF else -1

    /**
     * AES-128-CTR decrypt the payload portion of a Victron advertisement.
     *
     * @param advKeyHex  32-character hex string from VictronConnect (spaces and colons are ignored)
     * @param mfrData    Manufacturer-specific data from the scan result
     * @return Decrypted payload, or null if the key is wrong / data is malformed
     */
    fun decrypt(advKeyHex: String, mfrData: ByteArray): ByteArray? {
        // Nine bytes is the header (indexes 0–7) plus at least one encrypted byte; anything
        // shorter is rejected before indexing.
        if (mfrData.size < 9) return null
        return try {
            // A null from hexToBytes means the key is not 16 bytes of valid hex after separators
            // are stripped.
            val key = hexToBytes(advKeyHex) ?: return null

            // The first byte of the stored key must match mfrData byte 7.
            if (key[0] != mfrData[7]) {
                // A mismatch here usually means the stored key belongs to another device, so
                // decryption is skipped rather than returning garbage.
                Log.w(
                    "VictronProtocol",
                    "Advertisement key mismatch: mfrData[7]=0x%02X but key[0]=0x%02X. %s"
                        .format(mfrData[7].toInt() and 0xFF, key[0].toInt() and 0xFF,
                                "Re-enter the key from VictronConnect → Product info.")
                )
                return null
            }

            // The two nonce bytes fill the start of the 16-byte counter block and the other 14
            // stay zero. The cipher increments this block for each 16-byte block of payload.
            val iv = ByteArray(16).also {
                it[0] = mfrData[5]
                it[1] = mfrData[6]
            }
            // CTR mode with no padding returns exactly as many bytes as it is given, so the
            // payload length passes through unchanged.
            val cipher = Cipher.getInstance("AES/CTR/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            cipher.doFinal(mfrData.copyOfRange(8, mfrData.size))
        } catch (e: Exception) {
            // Any provider or parameter exception becomes null, so callers only ever see a payload
            // or null.
            Log.w("VictronProtocol", "decrypt failed: ${e.message}")
            null
        }
    }

    /**
     * Returns mfrData[7] (the expected key byte 0) as hex, or "??" if too short.
     * Used to show the user what key they need when decryption fails.
     */
    fun expectedKeyFirstByte(mfrData: ByteArray): String =
        if (mfrData.size >= 8) "%02X".format(mfrData[7].toInt() and 0xFF) else "??"

    /**
     * Parse decrypted payload from a Solar Charger (record type 0x01).
     * Returns null if data is too short or decryption produced garbage.
     */
    fun parseSolarCharger(d: ByteArray): SmartSolarData? {
        // Ten bytes cover the fields through the yield at offset 8. The load-current field at 10–11
        // is optional.
        if (d.size < 10) return null
        // Reject obviously wrong decryptions
        val stateCode = d[0].toInt() and 0xFF
        // A wrong key still "decrypts" without error, so an unknown state byte is the first sign
        // that the output is noise.
        if (stateCode !in VALID_CHARGE_STATES) return null
        return try {
            val errorCode    = d[1].toInt() and 0xFF
            val voltageRaw   = uint16LE(d, 2)
            // Implausible battery voltage (above 100 V) means a wrong decryption
            if (voltageRaw != INT16_NA && voltageRaw > 10000) return null
            // Current is signed. A raw value of 0xFFF6 gives -10, which is -1.0 A.
            val currentRaw   = int16LE(d, 4)
            val solarRaw     = uint16LE(d, 6)
            // Yield has no unit scaling applied here, so the raw count is passed through as is.
            val yieldTodayRaw = uint16LE(d, 8)
            // Load current is only read when the payload is long enough
            val loadCurrentRaw = if (d.size >= 12) uint16LE(d, 10) and 0x01FF else 0x01FF

            // Scaling examples: voltage 1325 gives 13.25 V, current 52 gives 5.2 A, and solar 25
            // gives 250 W. Load current keeps only the low 9 bits, so 0x01FF means it is
            // unavailable. When the payload is shorter than 12 bytes, 0x01FF is substituted so
            // that the field becomes null.
            SmartSolarData(
                chargeState     = stateCode,
                chargeStateText = solarChargeStateText(stateCode),
                error           = errorCode,
                batteryVoltage = if (voltageRaw == INT16_NA)  null else voltageRaw * 0.01,
                batteryCurrent = if (currentRaw == INT16_NA)  null else currentRaw * 0.1,
                solarPower     = if (solarRaw   == UINT16_NA) null else solarRaw * 10,
                yieldToday     = if (yieldTodayRaw == UINT16_NA) null else yieldTodayRaw.toDouble(),
                loadCurrent    = if (loadCurrentRaw == 0x01FF) null else loadCurrentRaw * 0.1,
            )
        } catch (_: Exception) { null }
    }

    /**
     * Parse decrypted payload from a Smart DC-DC converter (record type 0x04).
     */
    fun parseOrion(d: ByteArray): OrionData? {
        // Only the two input and output voltage fields are decoded, so 6 bytes is the minimum.
        // Both current fields are always null for this record type.
        if (d.size < 6) return null
        return try {
            val chargeCode = d[0].toInt() and 0xFF
            val errorCode  = d[1].toInt() and 0xFF
            val inVoltRaw  = uint16LE(d, 2)
            val outVoltRaw = uint16LE(d, 4)

            OrionData(
                chargeCode,
                orionStateText(chargeCode),
                errorCode,
                if (inVoltRaw != INT16_NA && inVoltRaw != UINT16_NA) inVoltRaw * 0.01 else null,
                if (outVoltRaw != INT16_NA && outVoltRaw != UINT16_NA) outVoltRaw * 0.01 else null,
                null,
                null,
            )
        } catch (_: Exception) { null }
    }

    /**
     * Parse decrypted payload from an Orion-XS (record type 0x0F).
     */
    fun parseOrionXS(d: ByteArray): OrionData? {
        if (d.size < 10) return null
        return try {
            val chargeCode = d[0].toInt() and 0xFF
            val errorCode  = d[1].toInt() and 0xFF
            // In this layout the output fields come before the input fields, which is the reverse
            // of record type 0x04.
            val outVoltRaw    = uint16LE(d, 2)
            val outCurrentRaw = uint16LE(d, 4)
            val inVoltRaw     = uint16LE(d, 6)
            val inCurrentRaw  = uint16LE(d, 8)

            // Currents here are treated as unsigned, so raw 105 gives 10.5 A. Only 0xFFFF maps to
            // null.
            OrionData(
                chargeCode,
                orionStateText(chargeCode),
                errorCode,
                if (inVoltRaw     == UINT16_NA) null else inVoltRaw     * 0.01,
                if (outVoltRaw    == UINT16_NA) null else outVoltRaw    * 0.01,
                if (outCurrentRaw == UINT16_NA) null else outCurrentRaw * 0.1,
                if (inCurrentRaw  == UINT16_NA) null else inCurrentRaw  * 0.1,
            )
        } catch (_: Exception) { null }
    }

    // ── Text helpers ──────────────────────────────────────────────────────────

    fun solarChargeStateText(s: Int): String = when (s) {
        0   -> "Off"
        1   -> "Low power"
        2   -> "Fault"
        3   -> "Bulk"
        4   -> "Absorption"
        5   -> "Float"
        6   -> "Storage"
        7   -> "Equalize (manual)"
        9   -> "Inverting"
        11  -> "Power supply"
        245 -> "Starting up"
        246 -> "Repeated absorption"
        247 -> "Equalize (auto)"
        248 -> "Battery safe"
        249 -> "Active"
        252 -> "External control"
        // Codes missing from this table fall through to "Unknown (n)" instead of failing.
        255 -> "N/A"
        else -> "Unknown ($s)"
    }

    fun orionStateText(s: Int): String = when (s) {
        0   -> "Off"
        1   -> "Low power"
        2   -> "Fault"
        3   -> "Bulk"
        4   -> "Absorption"
        5   -> "Float"
        6   -> "Storage"
        252 -> "External control"
        else -> "Unknown ($s)"
    }

    /**
     * Entry order does not matter here because every code appears only once.
     */
    fun solarErrorText(e: Int): String = when (e) {
        0  -> "No error"
        2  -> "Battery voltage too high"
        17 -> "Charger temperature too high"
        18 -> "Charger over-current"
        19 -> "Charger current reversed"
        20 -> "Bulk time limit exceeded"
        21 -> "Current sensor issue"
        26 -> "Terminals overheated"
        28 -> "Converter issue"
        33 -> "Input voltage too high (solar)"
        34 -> "Input current too high (solar)"
        38 -> "Input shutdown (bat voltage too high)"
        39 -> "Input shutdown (current flow while off)"
        40 -> "PV input failed to shutdown"
        65 -> "Communication warning"
        66 -> "Incompatible device"
        67 -> "BMS connection lost"
        68 -> "Network misconfigured"
        116 -> "Calibration data lost"
        117 -> "Incompatible firmware"
        119 -> "Settings data invalid"
        29  -> "Over-charge protection"
        30  -> "Power switch malfunction"
        1   -> "Battery temperature too high"
        else -> "Error $e"
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun uint16LE(d: ByteArray, offset: Int): Int =
        (d[offset].toInt() and 0xFF) or ((d[offset + 1].toInt() and 0xFF) shl 8)

    /**
     * Reinterprets the 16-bit value as two's complement. For example, 0x8000 gives -32768.
     */
    private fun int16LE(d: ByteArray, offset: Int): Int {
        val u = uint16LE(d, offset)
        return if (u > 0x7FFF) u - 0x10000 else u
    }

    private fun hexToBytes(hex: String): ByteArray? {
        // Spaces and colons are removed and the case is normalised, so "AB:CD…" and "ab cd…" give
        // the same key.
        val clean = hex.replace(" ", "").replace(":", "").lowercase()
        if (clean.length != 32) return null
        return try {
            // A non-hex pair makes toInt(16) throw, and that exception is caught and turned into
            // null.
            ByteArray(16) { i -> clean.substring(i * 2, i * 2 + 2).toInt(16).toByte() }
        } catch (_: Exception) { null }
    }
}
