/*
 * Keeps the app's settings in one private SharedPreferences file and exposes each setting as a
 * property or small function. Every getter reads the file on each access and every setter commits
 * its own single-key edit, so nothing is cached in this object. Settings cover the selected BMS
 * device and its type and PIN, polling and display options, and the Orion, SmartSolar and
 * switch-panel devices with their advertisement keys and per-channel labels.
 */
package com.ixrazo.bms.data

import android.content.Context
import android.content.SharedPreferences

class AppPreferences(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("ixrazo_bms_prefs", Context.MODE_PRIVATE)

    /**
     * apply() updates the in-memory value at once and writes to disk in the background. Writing
     * null through putString removes the key, so the getter returns null again. The same holds for
     * every nullable String setter below.
     */
    var selectedDeviceAddress: String?
        get() = prefs.getString("selected_device_address", null)
        set(value) = prefs.edit().putString("selected_device_address", value).apply()

    var selectedDeviceName: String?
        get() = prefs.getString("selected_device_name", null)
        set(value) = prefs.edit().putString("selected_device_name", value).apply()

    /**
     * Battery type: "123bms" selects the 123Smart protocol.
     * Null means not yet configured.
     */
    var batteryType: String?
        get() = prefs.getString("battery_type", null)
        set(value) = prefs.edit().putString("battery_type", value).apply()

    /**
     * Optional BMS PIN. Null means no PIN is configured.
     */
    var bmsPin: String?
        get() = prefs.getString("bms_pin", null)
        set(value) = prefs.edit().putString("bms_pin", value).apply()

    /**
     * Returns false when the type is unset or any other string; the comparison is exact and
     * case-sensitive.
     */
    fun is123Bms(): Boolean = batteryType == "123bms"

    /**
     * Returns 3 until a value is stored. The setter stores any Int as given, including zero or
     * negative values.
     */
    var pollIntervalSeconds: Int
        get() = prefs.getInt("poll_interval", 3)
        set(value) = prefs.edit().putInt("poll_interval", value).apply()

    var autoReconnect: Boolean
        get() = prefs.getBoolean("auto_reconnect", true)
        set(value) = prefs.edit().putBoolean("auto_reconnect", value).apply()

    /**
     * The elvis guards the nullable platform type that getString returns, so the property is "C"
     * when the key is unset.
     */
    var temperatureUnit: String
        get() = prefs.getString("temp_unit", "C") ?: "C"
        set(value) = prefs.edit().putString("temp_unit", value).apply()

    // ── Orion DC-DC charger ───────────────────────────────────────────────────
    var orionDeviceAddress: String?
        get() = prefs.getString("orion_address", null)
        set(value) = prefs.edit().putString("orion_address", value).apply()

    var orionDeviceName: String?
        get() = prefs.getString("orion_name", null)
        set(value) = prefs.edit().putString("orion_name", value).apply()

    // ── SmartSolar charge controller ──────────────────────────────────────────
    var smartSolarDeviceAddress: String?
        get() = prefs.getString("solar_address", null)
        set(value) = prefs.edit().putString("solar_address", value).apply()

    var smartSolarDeviceName: String?
        get() = prefs.getString("solar_name", null)
        set(value) = prefs.edit().putString("solar_name", value).apply()

    var smartSolarAdvKey: String?
        get() = prefs.getString("solar_adv_key", null)
        set(value) = prefs.edit().putString("solar_adv_key", value).apply()

    // ── Orion advertisement key ───────────────────────────────────────────────
    var orionAdvKey: String?
        get() = prefs.getString("orion_adv_key", null)
        set(value) = prefs.edit().putString("orion_adv_key", value).apply()

    // ── Switch Panel ──────────────────────────────────────────────────────────
    var switchPanelDeviceAddress: String?
        get() = prefs.getString("switchpanel_address", null)
        set(value) = prefs.edit().putString("switchpanel_address", value).apply()

    var switchPanelDeviceName: String?
        get() = prefs.getString("switchpanel_name", null)
        set(value) = prefs.edit().putString("switchpanel_name", value).apply()

    /**
     * The channel number is part of the key, so channel 2 reads "switchpanel_ch2_name" and falls
     * back to "Channel 2" when nothing is stored.
     */
    fun getSwitchPanelChannelName(channel: Int): String =
        prefs.getString("switchpanel_ch${channel}_name", null) ?: "Channel $channel"

    /**
     * A blank or whitespace-only name becomes null, which removes the key, so the getter shows the
     * default "Channel N" label again.
     */
    fun setSwitchPanelChannelName(channel: Int, name: String) =
        prefs.edit().putString("switchpanel_ch${channel}_name",
            name.ifBlank { null }).apply()
}
