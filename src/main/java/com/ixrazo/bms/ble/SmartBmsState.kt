/*
 * A mutable holder for the latest battery-monitor readings, where NaN, -1 and Int.MIN_VALUE mark
 * values not yet received. The computed properties read these fields each time they are accessed,
 * and they treat a missing voltage or current as zero. copy() takes a snapshot that has its own
 * cell maps.
 */
package com.ixrazo.bms.ble

import kotlin.math.absoluteValue

/**
 * Holds the latest readings from a Smart BMS device.
 */
class SmartBmsState {

    // Battery pack summary
    var packVoltage: Double = Double.NaN
    var current1: Double = Double.NaN
    var current2: Double = Double.NaN
    /**
     * The net current sets both the sign used by statusText and the magnitude used by powerWatts.
     */
    var netCurrent: Double = Double.NaN

    // Cell voltages
    var cellVLow: Double = Double.NaN
    var cellVHigh: Double = Double.NaN
    var cellLowNum: Int = -1
    var cellHighNum: Int = -1
    var cellVBalance: Double = Double.NaN
    var numCells: Int = 0
    /**
     * Keys are cell numbers counted from 1, which is the range cellVoltagesList walks.
     */
    val cellVoltages: MutableMap<Int, Double> = mutableMapOf()

    // Temperatures
    val cellTemps: MutableMap<Int, Double> = mutableMapOf()
    /**
     * Int.MIN_VALUE stands for no temperature received, because 0 is a real reading.
     */
    var tempLow: Int = Int.MIN_VALUE
    var tempLowCell: Int = -1
    var tempHigh: Int = Int.MIN_VALUE
    var tempHighCell: Int = -1
    var tempSensorFlag: String = ""

    // State of charge
    var soc: Int = -1

    // Energy
    var energyStored: Int = 0
    var eTotalCollected: Int = 0
    var eTodayConsumed: Int = 0

    // Collected / consumed totals
    var todayCollected: Int = 0
    var todayConsumed: Int = 0
    var totalCollected: Int = 0
    var totalConsumed: Int = 0

    // Status bitmask
    var statusByte: Int = 0

    var updateCount: Int = 0

    /**
     * The result is an absolute value, so discharge also gives a positive number: 13.2 V with a
     * net current of -5 A gives 66 W.
     */
    val powerWatts: Double
        get() {
            val v = if (packVoltage.isNaN()) 0.0 else packVoltage
            val i = if (netCurrent.isNaN()) 0.0 else netCurrent
            return (v * i).absoluteValue
        }

    val statusText: String
        get() {
            val i = if (netCurrent.isNaN()) 0.0 else netCurrent
            // A dead band of ±0.1 A keeps small noise from counting as activity, so a net current
            // of 0.05 A reports Idle.
            return when {
                i > 0.1 -> "Charging"
                i < -0.1 -> "Discharging"
                else -> "Idle / Standby"
            }
        }

    /**
     * Bit 0 allows charge and bit 1 allows discharge, so a status byte of 0x03 allows both.
     */
    val chargeAllowed: Boolean get() = (statusByte and 0x01) != 0
    val dischargeAllowed: Boolean get() = (statusByte and 0x02) != 0

    val alertFlags: List<SmartBmsFlag>
        get() = SmartBmsProtocol.decodeStatusFlags(statusByte).filter { it.isError && it.active }

    /**
     * The list is dense from cell 1 up to the highest key, with 0.0 filling any gap. Keys {1, 3}
     * give [v1, 0.0, v3], and keys below 1 are dropped.
     */
    fun cellVoltagesList(): List<Double> {
        if (cellVoltages.isEmpty()) return emptyList()
        val maxCell = cellVoltages.keys.maxOrNull() ?: return emptyList()
        return (1..maxCell).map { cellVoltages[it] ?: 0.0 }
    }

    fun copy(): SmartBmsState {
        val s = SmartBmsState()
        s.packVoltage = packVoltage
        s.current1 = current1
        s.current2 = current2
        s.netCurrent = netCurrent
        s.cellVLow = cellVLow
        s.cellVHigh = cellVHigh
        s.cellLowNum = cellLowNum
        s.cellHighNum = cellHighNum
        s.cellVBalance = cellVBalance
        s.numCells = numCells
        s.statusByte = statusByte
        // putAll fills the copy's own new maps, so later updates to this state's maps do not
        // change the copy.
        s.cellVoltages.putAll(cellVoltages)
        s.cellTemps.putAll(cellTemps)
        s.tempLow = tempLow
        s.tempLowCell = tempLowCell
        s.tempHigh = tempHigh
        s.tempHighCell = tempHighCell
        s.tempSensorFlag = tempSensorFlag
        s.soc = soc
        s.energyStored = energyStored
        s.eTotalCollected = eTotalCollected
        s.eTodayConsumed = eTodayConsumed
        s.todayCollected = todayCollected
        s.todayConsumed = todayConsumed
        s.totalCollected = totalCollected
        s.totalConsumed = totalConsumed
        s.updateCount = updateCount
        return s
    }
}
