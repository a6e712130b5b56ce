package com.ixrazo.bms.ble

/**
 * Builds commands and parses GATT notifications for the switch panel.
 */
object SwitchPanelProtocol {

    const val SERVICE_UUID      = ""
    const val NOTIFY_CHAR_UUID  = ""
    const val WRITE_CHAR_UUID   = ""
    const val CCCD_UUID         = ""

    const val NUM_CHANNELS = 8

    /**
     * Build the command payload to set channel state.
     * [channelMask]: bits 0-7 = channels 1-8  (1=ON, 0=OFF)
     * [echoToken]:   any byte, echoed back in the status notification
     */
    fun buildSetChannels(channelMask: Int, echoToken: Byte): ByteArray {
        val payload = ByteArray(14)
        payload[0]  = 0x01
        payload[1]  = channelMask.toByte()
        for (i in 2..10) payload[i] = 0x01
        payload[11] = 0x88.toByte()
        payload[12] = 0x02
        payload[13] = echoToken
        return buildFrame(payload)
    }

    /** Send a panel power-off command. */
    fun buildPowerOff(echoToken: Byte): ByteArray {
        val payload = ByteArray(14)
        payload[0]  = 0x01
        payload[1]  = 0x00           // all channels OFF
        for (i in 2..10) payload[i] = 0x01
        payload[11] = 0x88.toByte()
        payload[12] = 0x01
        payload[13] = echoToken
        return buildFrame(payload)
    }

    /** AA 55 <length> <payload> <checksum>, the frame parseNotification reads. */
    private fun buildFrame(payload: ByteArray): ByteArray {
        return byteArrayOf(0xAA.toByte(), 0x55, payload.size.toByte()) + payload + byteArrayOf(computeChecksum(payload))
    }

    /**
     * Parse a raw GATT notification.
     * Returns [SwitchPanelData] or null on bad header / length / checksum.
     */
    fun parseNotification(raw: ByteArray): SwitchPanelData? {
        val start = findHeader(raw) ?: return null
        val dataLen = raw.getOrNull(start + 2)?.toInt()?.and(0xFF) ?: return null
        val end = start + 3 + dataLen
        if (end + 1 > raw.size) return null

        val data = raw.copyOfRange(start + 3, end)
        if (data.size < 14) return null

        // data[0] must be 0x02
        if ((data[0].toInt() and 0xFF) != 2) return null

        // data[1]: switched channels bitmask
        val channelMask = data[1].toInt() and 0xFF

        // Voltage from data[3]
        val intPart  = data[3].toInt() and 0xFF
        val voltage  = intPart * 0.2                // × 20 / 100

        // Powered on when data[13] equals 2
        val poweredOn = (data[13].toInt() and 0xFF) == 2

        // Echo token: the byte following the data (same as the checksum byte)
        val echoToken = raw[end]

        // Validate checksum
        if (raw[end] != computeChecksum(data)) return null

        return SwitchPanelData(
            channelMask = channelMask,
            voltage     = voltage,
            isPoweredOn = poweredOn,
            echoToken   = echoToken
        )
    }

    private fun findHeader(raw: ByteArray): Int? {
        for (i in 0 until raw.size - 1) {
            if (raw[i] == 0xAA.toByte() && raw[i + 1] == 0x55.toByte()) return i
        }
        return null
    }

    fun computeChecksum(payload: ByteArray): Byte {
        val sum = payload.fold(0) { acc, b -> acc + (b.toInt() and 0xFF) }
        return ((sum - 7) and 0xFF).toByte()
    }
}
