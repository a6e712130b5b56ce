/*
 * Holds one parsed basic-info reading from the BMS together with its raw bytes. Power, status text
 * and protection flags are recomputed by BmsProtocol on every access, while soh is the capacity
 * ratio clamped to 0–100.
 */
package com.ixrazo.bms.ble

data class BmsBasicInfo(
    val packVoltage: Double,        // [V]
    val current: Double,            // [A]
    val remainCapacity: Double,     // [Ah]
    val fullCapacity: Double,       // [Ah]
    val cycleCount: Int,
    val soc: Int,                   // [%]
    val cellCount: Int,
    val temperatures: List<Double>, // [°C]
    val chargeFetOn: Boolean,
    val dischargeFetOn: Boolean,
    val protectFlags: Int,
    val balanceBits: Long,
    val softwareVersion: String,
    val manufactureDate: String,
    val rawData: ByteArray,
) {
    // SOH schaetzen: remainCapacity / fullCapacity * 100
    val soh: Int get() = if (fullCapacity > 0) {
        ((remainCapacity / fullCapacity) * 100).toInt().coerceIn(0, 100)
    } else 0

    // Berechnete Werte
    val powerWatts: Double get() = BmsProtocol.getPowerWatts(this)
    val statusText: String get() = BmsProtocol.getBatteryStatusText(this)
    /**
     * Takes entries 0 and 1 of temperatures, and getOrNull yields null when the list is shorter,
     * so a one-sensor list has no MOSFET value.
     */
    val cellTemperature: Double? get() = temperatures.getOrNull(0)
    val mosfetTemperature: Double? get() = temperatures.getOrNull(1)
    val protectionFlags: List<ProtectionFlag> get() = BmsProtocol.decodeProtectionFlags(protectFlags)
}
