package com.ixrazo.bms.ble

/**
 * One bit of the 123SmartBMS status byte. isError is false for the permission bits (charge and
 * discharge allowed), which are not alerts.
 */
data class SmartBmsFlag(
    val name: String,
    val isError: Boolean,
    val active: Boolean,
)
