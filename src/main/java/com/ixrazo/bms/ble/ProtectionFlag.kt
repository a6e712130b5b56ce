package com.ixrazo.bms.ble

/**
 * One protection bit of a BMS status word, with the word it was decoded from; active when that
 * bit is set in it.
 */
data class ProtectionFlag(
    val bit: Int,
    val name: String,
    val flags: Int,
) {
    val active: Boolean get() = (flags and bit) != 0
}
