package com.ixrazo.bms.ble

/**
 * Turns the 123SmartBMS parameter lines into [state]. BleService hands over each line without its
 * CR; a line is a letter, '_' and its fields separated by '_', numbers with a '.' decimal point:
 *
 * - `V_<pack V>_<I1 A>_<I2 A>`: pack voltage and the two currents, signed, positive into the
 *   battery; the net current is their sum.
 * - `C_<low V>_<low cell>_<high V>_<high cell>_<balance V>_<cell 1 V>_..._<cell n V>`: the lowest
 *   and highest cell with their numbers, the balance voltage, then every cell voltage.
 * - `T_<low °C>_<low cell>_<high °C>_<high cell>_<sensor flag>[_<cell 1 °C>_..._<cell n °C>]`:
 *   whole degrees for the range, then the sensor flag text and any per-cell temperatures.
 * - `S_<soc %>`: state of charge, 0 to 100.
 * - `E_<stored Wh>_<today collected Wh>_<today consumed Wh>_<total collected Wh>_<total consumed Wh>`:
 *   the energy stored and the day and lifetime counters.
 * - `F_<status byte, two hex digits>`: see SmartBmsProtocol.decodeStatusFlags.
 *
 * A line with another letter, a missing field or a field that is no number changes nothing.
 */
class SmartBmsAsciiParser {

    val state = SmartBmsState()

    fun parseLine(line: String) {
        val fields = line.trim().split('_')
        val values = fields.drop(1)
        when (fields[0]) {
            "V" -> parsePack(values)
            "C" -> parseCells(values)
            "T" -> parseTemperatures(values)
            "S" -> values.singleOrNull()?.toIntOrNull()?.takeIf { it in 0..100 }?.let { state.soc = it }
            "E" -> parseEnergy(values)
            "F" -> values.singleOrNull()?.toIntOrNull(16)?.takeIf { it in 0..0xFF }?.let { state.statusByte = it }
        }
    }

    private fun parsePack(values: List<String>) {
        if (values.size != 3) return
        val (volts, i1, i2) = values.map { it.toDoubleOrNull() ?: return }
        state.packVoltage = volts
        state.current1 = i1
        state.current2 = i2
        state.netCurrent = i1 + i2
    }

    private fun parseCells(values: List<String>) {
        if (values.size < 6) return
        val low = values[0].toDoubleOrNull() ?: return
        val lowNum = values[1].toIntOrNull() ?: return
        val high = values[2].toDoubleOrNull() ?: return
        val highNum = values[3].toIntOrNull() ?: return
        val balance = values[4].toDoubleOrNull() ?: return
        val cells = values.drop(5).map { it.toDoubleOrNull() ?: return }
        state.cellVLow = low
        state.cellLowNum = lowNum
        state.cellVHigh = high
        state.cellHighNum = highNum
        state.cellVBalance = balance
        state.numCells = cells.size
        state.cellVoltages.clear()
        cells.forEachIndexed { i, v -> state.cellVoltages[i + 1] = v }
    }

    private fun parseTemperatures(values: List<String>) {
        if (values.size < 5) return
        val range = values.take(4).map { it.toIntOrNull() ?: return }
        val temps = values.drop(5).map { it.toDoubleOrNull() ?: return }
        state.tempLow = range[0]
        state.tempLowCell = range[1]
        state.tempHigh = range[2]
        state.tempHighCell = range[3]
        state.tempSensorFlag = values[4]
        state.cellTemps.clear()
        temps.forEachIndexed { i, t -> state.cellTemps[i + 1] = t }
    }

    private fun parseEnergy(values: List<String>) {
        if (values.size != 5) return
        val wh = values.map { it.toIntOrNull() ?: return }
        state.energyStored = wh[0]
        state.todayCollected = wh[1]
        state.todayConsumed = wh[2]
        state.eTodayConsumed = wh[2]
        state.totalCollected = wh[3]
        state.eTotalCollected = wh[3]
        state.totalConsumed = wh[4]
    }
}
