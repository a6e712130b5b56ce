package com.ixrazo.bms.ble

/**
 * Parsed data from a Victron Smart Solar charge controller.
 */
data class SmartSolarData(
    val chargeState: Int,
    val chargeStateText: String,
    val error: Int,
    val batteryVoltage: Double?,
    val batteryCurrent: Double?,
    val yieldToday: Double?,
    val solarPower: Int?,
    val loadCurrent: Double?,
    val timestamp: Long = System.currentTimeMillis()
) {
    val errorText: String get() = VictronProtocol.solarErrorText(error)
    val inputPower: Int? get() = solarPower   // alias for solarPower
}
