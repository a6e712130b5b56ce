/*
 * Holds one reading of a device's state, error, voltages and currents, stamped at creation, and
 * derives output power and a running flag.
 */
package com.ixrazo.bms.ble

data class OrionData(
    val deviceState: Int,
    val deviceStateText: String,
    val error: Int,
    val inputVoltage: Double?,   // volts
    val outputVoltage: Double?,  // volts
    val outputCurrent: Double?,  // amps
    val inputCurrent: Double?,   // amps
    val timestamp: Long = System.currentTimeMillis()
) {
    /**
     * Null if either reading is missing; for example, 12.0 V times 5.0 A gives 60.0 W.
     */
    val outputPower: Double? get() = if (outputVoltage != null && outputCurrent != null)
        outputVoltage * outputCurrent else null

    /**
     * Only states 0 and 2 count as stopped; any other code, including unknown ones, counts as
     * running.
     */
    val isRunning: Boolean get() = deviceState != 0 && deviceState != 2
}
