package com.ixrazo.bms.ble

/**
 * One device seen by BleService's scan. The scan callback updates rssi in place when the same
 * address is seen again; name is "Unknown" when neither the device nor its advertisement has one.
 */
data class ScannedDevice(
    val name: String,
    val address: String,
    var rssi: Int,
)
