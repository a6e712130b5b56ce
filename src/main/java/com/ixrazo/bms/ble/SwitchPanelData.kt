package com.ixrazo.bms.ble

/**
 * Switch panel state.
 *
 *   channelMask: bit N-1 = channel N state (1 = ON, 0 = OFF)
 *   voltage: integer × 20 / 100 → V
 *   isPoweredOn: true when the panel reports it is powered on
 *   echoToken: 1-byte token for command delivery confirmation
 */
data class SwitchPanelData(
    val channelMask: Int,        // bit N-1 → channel N state
    val voltage: Double,         // switch panel supply voltage, V
    val isPoweredOn: Boolean,
    val echoToken: Byte,
    val timestamp: Long = System.currentTimeMillis()
) {
    fun isChannelOn(channel: Int): Boolean {
        if (channel < 1 || channel >= 9) return false
        return ((channelMask shr (channel - 1)) and 0x01) == 1
    }

    fun withChannel(channel: Int, on: Boolean): Int {
        val bit = 1 shl (channel - 1)
        return if (on) channelMask or bit else channelMask and bit.inv()
    }
}
