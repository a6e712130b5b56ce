package com.ixrazo.bms.ble

object BmsProtocol {
    // Primary BMS Bluetooth UUIDs
    const val SERVICE_UUID = "0000ff00-0000-1000-8000-00805f9b34fb"
    const val CHAR_WRITE_UUID = "0000ff02-0000-1000-8000-00805f9b34fb"
    const val CHAR_NOTIFY_UUID = "0000ff01-0000-1000-8000-00805f9b34fb"

    // Alternative FFF0 service
    const val FFF0_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb"
    const val FFF0_WRITE_UUID = "0000fff2-0000-1000-8000-00805f9b34fb"
    const val FFF0_NOTIFY_UUID = "0000fff1-0000-1000-8000-00805f9b34fb"

    // FFE0 service
    const val FFE0_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"
    const val FFE0_WRITE_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb"
    const val FFE0_NOTIFY_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb"

    // Nordic UART Service (NUS)
    const val NUS_SERVICE_UUID = "6e400001-b5a3-f393-e0a9-e50e24dcca9e"
    const val NUS_RX_UUID = "6e400002-b5a3-f393-e0a9-e50e24dcca9e" // Write (to BMS)
    const val NUS_TX_UUID = "6e400003-b5a3-f393-e0a9-e50e24dcca9e" // Notify (from BMS)

    // FD00 service
    const val FD00_SERVICE_UUID = "0000fd00-0000-1000-8000-00805f9b34fb"
    const val FD00_WRITE_UUID = "0000fd02-0000-1000-8000-00805f9b34fb"
    const val FD00_NOTIFY_UUID = "0000fd01-0000-1000-8000-00805f9b34fb"

    // All known profiles to try (service, write, notify)
    val KNOWN_PROFILES = listOf(
        Triple(SERVICE_UUID, CHAR_WRITE_UUID, CHAR_NOTIFY_UUID),       // ff00 (primary)
        Triple(NUS_SERVICE_UUID, NUS_RX_UUID, NUS_TX_UUID),             // Nordic UART
        Triple(FFE0_SERVICE_UUID, FFE0_WRITE_UUID, FFE0_NOTIFY_UUID),   // ffe0
        Triple(FFE0_SERVICE_UUID, "0000ffe1-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb"), // ffe0 write/notify same
        Triple(FFF0_SERVICE_UUID, FFF0_WRITE_UUID, FFF0_NOTIFY_UUID),   // fff0
        Triple(FD00_SERVICE_UUID, FD00_WRITE_UUID, FD00_NOTIFY_UUID),   // fd00
    )

    // PQ protocol polling command
    val PQ_POLL_COMMAND = byteArrayOf(
        0x00, 0x00, 0x04, 0x01, 0x13, 0x55, 0xAA.toByte(), 0x17
    )

    // Read command IDs
    const val CMD_BASIC_INFO: Byte = 0x03
    const val CMD_CELL_VOLTAGES: Byte = 0x04
    const val CMD_HARDWARE_INFO: Byte = 0x05

    /**
     * Parse a PQ protocol notification (at least 19 bytes).
     *
     * Byte layout:
     *   [0x00] 0x00 start
     *   [0x02] 0x65 = 'e' command
     *   [0x05] 0x55 header
     *   [0x06] 0xAA header (0x55AA)
     *   [0x08-0x0B] voltage (uint32, mV)
     *   [0x10-0x11] cell voltage (uint16, mV) used for SOC estimation on short frames
     */
    fun parsePqNotification(data: ByteArray): BmsBasicInfo? {
        // Below 19 bytes the SOC fallback at 0x10-0x11 could not be read; longer fields are each
        // gated on their own size check.
        if (data.size < 19) return null
        if (data[0] != 0x00.toByte()) return null
        if (data[2] != 0x65.toByte()) return null
        if (data[5] != 0x55.toByte() || data[6] != 0xAA.toByte()) return null

        // Always parse whatever fields are available, even from 19-byte frames
        val packVoltage = getInt32LE(data, 8) / 1000.0
        val current = if (data.size >= 0x34) getInt32LEsigned(data, 0x30) / 1000.0 else 0.0
        val temperatures = mutableListOf<Double>()
        for (i in 0 until 5) {
            val pairOffset = 0x34 + i * 2
            if (data.size >= pairOffset + 2) temperatures.add(getInt16LEsigned(data, pairOffset).toDouble())
        }
        // Zero entries are dropped, so the list can hold fewer than 5 readings and indices do not
        // map back to fixed slots.
        temperatures.removeAll { it == 0.0 }
        val remainAh = if (data.size >= 0x40) getInt16LE(data, 0x3E) / 100.0 else 0.0
        val fullAh = if (data.size >= 0x44) getInt32LE(data, 0x40) / 100.0 else 0.0
        val statusWord = if (data.size >= 0x48) getInt32LE(data, 0x44) else 0
        // Bit 0x80 set means not charging; a frame too short for the status word yields 0 and so
        // reports charging.
        val charging = (statusWord and 0x80) == 0
        val balancing = (statusWord and 0x02) != 0
        val protectFlags = if (data.size >= 0x50) getInt32LE(data, 0x4C) else 0
        // Masked to a Long so a value above 0x7FFFFFFF stays positive, e.g. bytes FF FF FF FF give
        // 4294967295 rather than -1.
        val energyWh = if (data.size >= 0x58) getInt32LE(data, 0x54).toLong() and 0xFFFFFFFFL else 0L
        val soc = if (data.size >= 0x5C) {
            getInt16LE(data, 0x5A)
        } else {
            // Fallback for short frames: e.g. 3310 mV at 0x10 is 3.310 V, which lies between 3.300
            // and 3.320 and maps to 45%.
            estimateSocLiFePO4(getInt16LE(data, 0x10) / 1000.0).coerceIn(0, 100)
        }
        val cycleCount = if (data.size >= 0x64) getInt32LE(data, 0x60) else 0
        // Defaults to 8 when the frame is under 32 bytes; otherwise it counts only cells above 0.5
        // V, so it can be 0.
        val cellCount = parsePqCellVoltages(data)?.size ?: 8

        return BmsBasicInfo(
            packVoltage,
            current,
            remainAh,
            fullAh,
            cycleCount,
            soc,
            cellCount,
            temperatures.toList(),
            !balancing,
            charging,
            protectFlags,
            energyWh,
            "",
            "",
            data
        )
    }

    /**
     * Parse 8-cell voltages from a PQ protocol frame
     */
    fun parsePqCellVoltages(data: ByteArray): List<Double>? {
        if (data.size < 32) return null
        if (data[0] != 0x00.toByte() || data[2] != 0x65.toByte()) return null

        // Voltage data starts at offset 16
        val cellVoltages = mutableListOf<Double>()
        for (i in 0 until 8) {
            val offset = 16 + i * 2
            val mv = getInt16LE(data, offset)
            cellVoltages.add(mv / 1000.0) // mV to V
        }
        // Readings at or below 0.5 V count as absent, so the result can be shorter than 8 or
        // empty.
        return cellVoltages.filter { it > 0.5 } // Filter out empty cells
    }

    /**
     * Little-endian, unlike getInt16 below which is big-endian; the PQ and DD frame families must
     * not share readers.
     */
    private fun getInt16LE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
               ((data[offset + 1].toInt() and 0xFF) shl 8)
    }

    private fun getInt16LEsigned(data: ByteArray, offset: Int): Int {
        val unsigned = getInt16LE(data, offset)
        return if (unsigned > 0x7FFF) unsigned - 0x10000 else unsigned
    }

    private fun getInt32LE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xFF) or
               ((data[offset + 1].toInt() and 0xFF) shl 8) or
               ((data[offset + 2].toInt() and 0xFF) shl 16) or
               ((data[offset + 3].toInt() and 0xFF) shl 24)
    }
    /**
     * Returns the raw Int, which is already two's-complement signed in Kotlin, so no conversion is
     * needed.
     */
    private fun getInt32LEsigned(data: ByteArray, offset: Int): Int = getInt32LE(data, offset)

    /**
     * Estimate SOC% from cell voltage (LiFePO4 lookup).
     * Used when the frame is too short to carry the SOC field.
     */
    private fun estimateSocLiFePO4(cellV: Double): Int {
        val table = arrayOf(
            3.650 to 100, 3.450 to 90, 3.400 to 80, 3.350 to 70,
            3.330 to 60, 3.320 to 50, 3.300 to 40, 3.280 to 30,
            3.250 to 20, 3.200 to 10, 3.100 to 5, 3.000 to 0
        )
        // The table runs from high to low voltage, so first is the upper clamp and last the lower.
        if (cellV >= table.first().first) return table.first().second
        if (cellV <= table.last().first) return table.last().second
        for (i in 0 until table.size - 1) {
            val (upperV, upperSoc) = table[i]
            val (lowerV, lowerSoc) = table[i + 1]
            if (cellV in lowerV..upperV) {
                val ratio = (cellV - lowerV) / (upperV - lowerV)
                // Truncates rather than rounds, e.g. 3.29 V gives 30 + 0.5 * 10 = 35.
                return (lowerSoc + ratio * (upperSoc - lowerSoc)).toInt()
            }
        }
        return 0
    }

    /**
     * Build a read command frame.
     * Format: DD A5 CMD 00 CHECKSUM(2bytes) 77
     */
    fun buildReadRequest(cmdId: Byte): ByteArray {
        val header = byteArrayOf(0xDD.toByte(), 0xA5.toByte(), cmdId, 0x00)
        // The checksum covers only the command and length bytes, not DD A5; e.g. cmd 0x03 sums to
        // 3, giving FF FD.
        val checksum = calculateChecksum(byteArrayOf(cmdId, 0x00))
        return header + checksum + byteArrayOf(0x77.toByte())
    }

    /**
     * Calculate checksum: negative sum of all bytes, take lower 16 bits
     */
    private fun calculateChecksum(data: ByteArray): ByteArray {
        var sum = 0
        for (b in data) {
            sum += (b.toInt() and 0xFF)
        }
        // Two's-complement negation of the byte sum, truncated to 16 bits and emitted high byte
        // first.
        val checksum = (65536 - sum) and 0xFFFF
        return byteArrayOf(((checksum shr 8) and 0xFF).toByte(), (checksum and 0xFF).toByte())
    }

    /**
     * Verify checksum of a response frame
     */
    fun verifyChecksum(frame: ByteArray): Boolean {
        // Seven bytes is the smallest frame: start, command, status, length, 2 checksum bytes and
        // end byte.
        if (frame.size < 7) return false
        // Checked bytes run from index 2 (status, length, data) up to the 3-byte tail (checksum 2 +
        // end 1), the same positions that the request checksum covers.
        val payload = frame.sliceArray(2 until frame.size - 3)
        val checksumBytes = frame.sliceArray(frame.size - 3 until frame.size - 1)
        val expected = calculateChecksum(payload)
        return expected.contentEquals(checksumBytes)
    }

    /**
     * Parse 0x03 - Basic Info response
     */
    fun parseBasicInfo(data: ByteArray): BmsBasicInfo? {
        if (data.size < 4) return null
        // The header may sit after leading noise, so everything before the first DD plus command
        // pair is dropped.
        val dataStart = findFrameStart(data, CMD_BASIC_INFO) ?: return null

        val frame = data.copyOfRange(dataStart, data.size)
        if (frame.size < 7) return null

        // Verify header
        if (frame[0] != 0xDD.toByte() || frame[2] != 0x00.toByte()) return null

        val dataLength = frame[3].toInt() and 0xFF
        // Length byte plus 7 covers 4 header bytes and a 3-byte tail; trailing extra bytes are
        // tolerated.
        if (frame.size < dataLength + 7) return null

        val payload = frame.copyOfRange(4, 4 + dataLength)
        // 23 bytes reach the temperature-count byte, so the size checks on indices 20 to 22 below
        // always pass.
        if (payload.size < 23) return null

        return try {
            val packVoltage = getInt16(payload, 0) * 10  // 10 mV units -> mV
            val rawCurrent = getInt16Signed(payload, 2) * 10  // 10 mA units -> mA, signed
            val remainingCapacity = getInt16(payload, 4) * 10
            val nominalCapacity = getInt16(payload, 6) * 10
            val bmsCycles = getInt16(payload, 8)
            val productionDate = decodeDate(getInt16(payload, 10))
            val balanceLow = getInt16(payload, 12)
            val balanceHigh = getInt16(payload, 14)
            val protectionStatus = getInt16(payload, 16)
            // Version byte: high nibble major, low nibble minor
            val version = "%d.%d".format((payload[18].toInt() and 0xFF) shr 4, payload[18].toInt() and 0x0F)
            val soc = payload[19].toInt() and 0xFF
            val mosfetStatus = if (payload.size > 20) payload[20].toInt() and 0xFF else 0
            val cellCount = if (payload.size > 21) payload[21].toInt() and 0xFF else 0
            val cellTempCount = if (payload.size > 22) payload[22].toInt() and 0xFF else 0

            val temperatures = mutableListOf<Double>()
            // A count larger than the payload causes an out-of-range read, which the catch turns
            // into null.
            for (i in 0 until cellTempCount) {
                // Temperatures are reported in 0.1 K
                temperatures.add((getInt16(payload, 23 + i * 2) - 2731) / 10.0)
            }

            BmsBasicInfo(
                packVoltage / 1000.0,
                rawCurrent / 1000.0,
                remainingCapacity / 1000.0,
                nominalCapacity / 1000.0,
                bmsCycles,
                soc,
                cellCount,
                temperatures,
                (mosfetStatus and 1) != 0,
                (mosfetStatus and 2) != 0,
                protectionStatus,
                balanceLow.toLong() or (balanceHigh.toLong() shl 16),
                version,
                productionDate,
                payload
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Parse 0x04 - Cell Voltages response
     */
    fun parseCellVoltages(data: ByteArray): List<Double>? {
        val dataStart = findFrameStart(data, CMD_CELL_VOLTAGES) ?: return null
        val frame = data.copyOfRange(dataStart, data.size)
        if (frame.size < 7) return null
        if (frame[0] != 0xDD.toByte() || frame[2] != 0x00.toByte()) return null

        val dataLength = frame[3].toInt() and 0xFF
        if (frame.size < dataLength + 7) return null

        val payload = frame.copyOfRange(4, 4 + dataLength)
        // An odd length leaves its last byte unread; a zero length gives an empty list, not null.
        val cellCount = dataLength / 2
        val voltages = mutableListOf<Double>()

        for (i in 0 until cellCount) {
            val mV = getInt16(payload, i * 2)
            voltages.add(mV / 1000.0)
        }
        return voltages
    }

    /**
     * Parse 0x05 - Hardware Info response
     */
    fun parseHardwareInfo(data: ByteArray): BmsHardwareInfo? {
        val dataStart = findFrameStart(data, CMD_HARDWARE_INFO) ?: return null
        val frame = data.copyOfRange(dataStart, data.size)
        if (frame.size < 7) return null
        if (frame[0] != 0xDD.toByte() || frame[2] != 0x00.toByte()) return null

        val dataLength = frame[3].toInt() and 0xFF
        if (frame.size < dataLength + 7) return null

        val payload = frame.copyOfRange(4, 4 + dataLength)
        return try {
            // Trim strips padding or spaces that surround the text in the payload.
            val text = String(payload, Charsets.UTF_8).trim()
            BmsHardwareInfo(text)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Find the header "DD CMD" in data, handling partial frames
     */
    private fun findFrameStart(data: ByteArray, cmdId: Byte): Int? {
        for (i in data.indices) {
            // Matches DD followed by the command ID at any offset, which also fits a request echo
            // beginning DD A5 only when the command is A5.
            if (data[i] == 0xDD.toByte() && i + 1 < data.size && data[i + 1] == cmdId) {
                return i
            }
        }
        return null
    }

    private fun getInt16(data: ByteArray, offset: Int): Int {
        return ((data[offset].toInt() and 0xFF) shl 8) or (data[offset + 1].toInt() and 0xFF)
    }

    private fun getInt16Signed(data: ByteArray, offset: Int): Int {
        val unsigned = getInt16(data, offset)
        return if (unsigned > 0x7FFF) unsigned - 0x10000 else unsigned
    }

    /**
     * Decode a packed date: bits 9-15 year since 2000, bits 5-8 month, bits 0-4 day
     */
    private fun decodeDate(raw: Int): String {
        // Bits 5-8 give the month and bits 0-4 the day; out-of-range values are formatted as they
        // are, not validated.
        return "${(raw shr 9 and 0x7F) + 2000}-%02d-%02d".format(raw shr 5 and 0x0F, raw and 0x1F)
    }

    /**
     * Decode protection/fault flags from the status word
     */
    fun decodeProtectionFlags(flags: Int): List<ProtectionFlag> {
        val protections = mutableListOf<ProtectionFlag>()
        val flagDefs = listOf(
            0x04 to "Cell Overvoltage",
            0x20 to "Cell Undervoltage",
            0x40 to "Charge Overcurrent",
            0x80 to "Discharge Overcurrent",
            0x100 to "High Temperature (Charge)",
            0x200 to "High Temperature (Discharge)",
            0x400 to "Low Temperature (Charge)",
            0x800 to "Low Temperature (Discharge)",
            0x4000 to "Short Circuit Protection"
        )

        flagDefs.forEach { (bit, name) ->
            protections.add(ProtectionFlag(bit, name, flags))
        }
        // Only flags whose bit is set in the status word are returned, in the listed bit order.
        return protections.filter { it.active }
    }

    /**
     * Get battery state text
     */
    fun getBatteryStatusText(info: BmsBasicInfo): String {
        return when {
            // The 0.1 A dead band keeps sensor noise near zero from flipping the state.
            info.current > 0.1 -> "Charging"
            info.current < -0.1 -> "Discharging"
            else -> "Idle / Standby"
        }
    }

    /**
     * Calculate power flow in watts
     */
    fun getPowerWatts(info: BmsBasicInfo): Double {
        // Magnitude only, so the sign of the current, and hence direction, is lost.
        return Math.abs(info.packVoltage * info.current)
    }
}
