/*
 * Wraps a single hardware version string as an immutable value.
 */
package com.ixrazo.bms.ble

data class BmsHardwareInfo(
    val hardwareVersion: String,
)
