package com.ixrazo.bms.ble

/**
 * 123SmartBMS over BLE: detection by service, the PIN in its two forms for authentication, the
 * ASCII commands, and the status byte of the parameter lines (see SmartBmsAsciiParser).
 */
object SmartBmsProtocol {

    /**
     * The transparent-UART service of the 123SmartBMS BLE module. None of the PowerQueen / DD
     * profiles in BmsProtocol.KNOWN_PROFILES uses it, so BleService picks its characteristics by
     * the fallback (first writable and notifying pair).
     */
    const val SERVICE_UUID = "49535343-fe7d-4ae5-8fa9-9fafd205e455"

    /** Status bits from bit 0 up, with whether a set bit is an alert. */
    private val STATUS_BITS = listOf(
        "Charge allowed" to false,
        "Discharge allowed" to false,
        "Cell voltage high" to true,
        "Cell voltage low" to true,
        "Temperature high" to true,
        "Temperature low" to true,
        "Communication error" to true,
        "BMS error" to true,
    )

    fun is123SmartBms(serviceUuids: List<String>): Boolean =
        serviceUuids.any { it.equals(SERVICE_UUID, ignoreCase = true) }

    /**
     * The PIN's digits packed two per byte, first digit in the high nibble; an odd count gets a
     * leading 0, so "2410" gives 24 10 and "123" gives 01 23.
     */
    fun pinToBcd(pin: String): ByteArray {
        val digits = pin.filter { it.isDigit() }.let { if (it.length % 2 == 1) "0$it" else it }
        return ByteArray(digits.length / 2) { i ->
            (((digits[2 * i] - '0') shl 4) or (digits[2 * i + 1] - '0')).toByte()
        }
    }

    fun pinToAuthCommand(pin: String): String = "PW$pin"

    /** The command's ASCII bytes ended by CR, like the device's own lines. */
    fun commandToBytes(cmd: String): ByteArray = "$cmd\r".toByteArray(Charsets.US_ASCII)

    fun decodeStatusFlags(statusByte: Int): List<SmartBmsFlag> =
        STATUS_BITS.mapIndexed { bit, (name, isError) ->
            SmartBmsFlag(name, isError, (statusByte shr bit) and 1 != 0)
        }
}
