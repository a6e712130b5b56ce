/*
 * Settings screen that assigns scanned Bluetooth devices to four roles (battery, DC-DC converter,
 * solar charger, switch panel), stores them with their keys and PIN in AppPreferences, and exports
 * or imports all of it as JSON. Taps and dialogs write preferences first and then call
 * refreshDeviceRows to redraw the rows. Connection work goes to the BleService held by
 * MainActivity, and nothing happens if it is absent. BleService's static LiveData drives the
 * button labels and row colors. Text fields are saved when they lose focus and again in
 * onDestroyView, before the binding is released.
 */
package com.ixrazo.bms.ui.settings

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrazo.bms.BuildConfig
import com.ixrazo.bms.R
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.ble.ScannedDevice
import com.ixrazo.bms.ble.SwitchPanelProtocol
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.databinding.FragmentSettingsBinding
import com.ixrazo.bms.ui.MainActivity
import org.json.JSONObject

/**
 * One instance backs one settings screen; the view binding is valid only between onCreateView and
 * onDestroyView, while the preferences and launchers outlive it.
 */
class SettingsFragment : Fragment() {

    private var _binding: FragmentSettingsBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView, so callbacks that reach it must
     * run while the view exists.
     */
    private val binding get() = _binding!!

    private lateinit var prefs: AppPreferences
    /**
     * Set in setupDeviceList; observeData and the scan button both use it, so setupDeviceList must
     * run before them.
     */
    private lateinit var deviceAdapter: DeviceListAdapter

    /**
     * Registered in a field initializer because the launcher must exist before the fragment
     * starts; a cancelled picker gives a null Uri and nothing is written.
     */
    private val exportLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { uri -> uri?.let { writeExport(it) } }

    /**
     * Same as exportLauncher: a null Uri from a cancelled picker skips readImport.
     */
    private val importLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { readImport(it) } }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSettingsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before every setup call below, since each one reads preferences right away.
        prefs = AppPreferences(requireContext())

        // Order matters: the adapter is created first, the rows and fields are filled from
        // preferences next, and the observers are attached last, so their first replayed values
        // land on widgets that are already set up.
        setupDeviceList()
        setupDeviceRows()
        setupButtons()
        setupKeysSection()
        setupImportExport()
        setupDebugButton()
        observeData()

        binding.tvAboutVersion.text = "Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
    }

    private fun setupDeviceList() {
        // A tap on a scanned device opens the role picker; the role chosen there decides which
        // preference slot takes the device.
        deviceAdapter = DeviceListAdapter { device -> showRoleDialog(device) }
        binding.rvDevices.layoutManager = LinearLayoutManager(requireContext())
        binding.rvDevices.adapter = deviceAdapter
    }

    private fun setupDeviceRows() {
        // Draws the rows once from stored preferences; the listeners below read preferences again
        // at tap time, not when they are set.
        refreshDeviceRows()

        binding.btnDevSp.setOnClickListener {
            // Without a bound service the tap does nothing, and the button keeps its label until
            // the next state change.
            val service = (activity as? MainActivity)?.bleService ?: return@setOnClickListener
            val addr = prefs.switchPanelDeviceAddress
            // Toggles on BleService's current state: when connected it disconnects, otherwise it
            // connects to the stored address, and a blank address does nothing.
            if (BleService.switchPanelConnState.value == BleService.ConnectionState.CONNECTED) {
                service.disconnectSwitchPanel()
            } else if (!addr.isNullOrBlank()) {
                service.connectSwitchPanel(addr)
            }
        }

        binding.btnClearSp.setOnClickListener {
            // The stored name is shown if there is one, otherwise the address; confirmClear turns
            // a null into a generic phrase.
            val name = prefs.switchPanelDeviceName ?: prefs.switchPanelDeviceAddress
            confirmClear("Switch Panel", name) {
                (activity as? MainActivity)?.bleService?.disconnectSwitchPanel()
                prefs.switchPanelDeviceAddress = null
                prefs.switchPanelDeviceName = null
                // Posting null lets every observer of switch panel data drop its values, so other
                // screens stop showing the removed panel.
                BleService.switchPanelData.postValue(null)
                refreshDeviceRows()
            }
        }

        binding.btnDevBat.setOnClickListener {
            val service = (activity as? MainActivity)?.bleService ?: return@setOnClickListener
            val addr = prefs.selectedDeviceAddress
            // Same toggle as the switch panel button, but driven by the battery connection state
            // and the selected battery address.
            if (BleService.connectionState.value == BleService.ConnectionState.CONNECTED) {
                service.disconnect()
            } else if (!addr.isNullOrBlank()) {
                service.connectToDevice(addr)
            }
        }

        binding.btnClearBat.setOnClickListener {
            val name = prefs.selectedDeviceName ?: prefs.selectedDeviceAddress
            confirmClear("Battery", name) {
                (activity as? MainActivity)?.bleService?.disconnect()
                prefs.selectedDeviceAddress = null
                prefs.selectedDeviceName    = null
                // The detected type and the PIN belong to the removed battery, so they are cleared
                // too, along with every battery LiveData, and the PIN field is emptied.
                prefs.batteryType           = null
                prefs.bmsPin                = null
                BleService.basicInfo.postValue(null)
                BleService.cellVoltages.postValue(null)
                BleService.smartBmsState.postValue(null)
                BleService.batteryType.postValue(null)
                binding.etBmsPin.setText("")
                refreshDeviceRows()
            }
        }

        // This button acts as a remove button: it only clears the stored address, name and key and
        // posts null data, and it makes no service call.
        binding.btnDevSolar.setOnClickListener {
            val name = prefs.smartSolarDeviceName ?: prefs.smartSolarDeviceAddress
            confirmClear("Solar", name) {
                prefs.smartSolarDeviceAddress = null
                prefs.smartSolarDeviceName    = null
                prefs.smartSolarAdvKey        = null
                binding.etSolarKey.setText("")
                BleService.smartSolarData.postValue(null)
                refreshDeviceRows()
            }
        }

        // Same removal as the solar row, for the DC-DC slot and its key.
        binding.btnDevOrion.setOnClickListener {
            val name = prefs.orionDeviceName ?: prefs.orionDeviceAddress
            confirmClear("DC/DC", name) {
                prefs.orionDeviceAddress = null
                prefs.orionDeviceName    = null
                prefs.orionAdvKey        = null
                binding.etOrionKey.setText("")
                BleService.orionData.postValue(null)
                refreshDeviceRows()
            }
        }
    }

    /**
     * Rebuilds all four rows from preferences alone. A blank or null address counts as not
     * configured and hides that row's buttons and key or PIN field. A missing name falls back to
     * the address.
     */
    private fun refreshDeviceRows() {
        // ── Switch Panel (Ai-Tanker) ──────────────────────────────────────────
        val spAddr = prefs.switchPanelDeviceAddress
        if (spAddr.isNullOrBlank()) {
            binding.tvDevSpInfo.text = "Not configured"
            binding.btnDevSp.visibility = View.GONE
            binding.btnClearSp.visibility = View.GONE
        } else {
            val spName = prefs.switchPanelDeviceName ?: spAddr
            binding.tvDevSpInfo.text = "$spName\n$spAddr"
            binding.btnDevSp.visibility = View.VISIBLE
            binding.btnClearSp.visibility = View.VISIBLE
        }

        // ── Battery ───────────────────────────────────────────────────────────
        val batAddr = prefs.selectedDeviceAddress
        if (batAddr.isNullOrBlank()) {
            binding.tvDevBatInfo.text    = "Not configured"
            binding.btnDevBat.visibility = View.GONE
            binding.btnClearBat.visibility = View.GONE
            binding.tilBmsPin.visibility = View.GONE
        } else {
            val batName = prefs.selectedDeviceName ?: batAddr
            // Only the two known type codes get a suffix; for example, a batteryType of "123bms"
            // with name "Pack" shows "Pack (123SmartBMS)", and a null or unknown type shows only
            // the name.
            val typeLabel = when (prefs.batteryType) {
                "123bms"     -> " (123SmartBMS)"
                "powerqueen" -> " (PowerQueen)"
                else         -> ""
            }
            binding.tvDevBatInfo.text    = "$batName$typeLabel\n$batAddr"
            binding.btnDevBat.visibility = View.VISIBLE
            binding.btnClearBat.visibility = View.VISIBLE
            // The PIN field is shown only for the battery type that needs a PIN; is123Bms decides
            // this.
            binding.tilBmsPin.visibility = if (prefs.is123Bms()) View.VISIBLE else View.GONE
        }

        // ── Solar ─────────────────────────────────────────────────────────────
        val solarAddr = prefs.smartSolarDeviceAddress
        if (solarAddr.isNullOrBlank()) {
            binding.tvDevSolarInfo.text    = "Not configured"
            binding.btnDevSolar.visibility = View.GONE
            binding.tilSolarKey.visibility = View.GONE
        } else {
            val solarName = prefs.smartSolarDeviceName ?: solarAddr
            binding.tvDevSolarInfo.text    = "$solarName\n$solarAddr"
            binding.btnDevSolar.visibility = View.VISIBLE
            binding.tilSolarKey.visibility = View.VISIBLE
        }

        // ── Orion / DC-DC ─────────────────────────────────────────────────────
        val orionAddr = prefs.orionDeviceAddress
        if (orionAddr.isNullOrBlank()) {
            binding.tvDevOrionInfo.text    = "Not configured"
            binding.btnDevOrion.visibility = View.GONE
            binding.tilOrionKey.visibility = View.GONE
        } else {
            val orionName = prefs.orionDeviceName ?: orionAddr
            binding.tvDevOrionInfo.text    = "$orionName\n$orionAddr"
            binding.btnDevOrion.visibility = View.VISIBLE
            binding.tilOrionKey.visibility = View.VISIBLE
        }
    }

    /**
     * Called with each battery state change; the label and row color follow the state, but only
     * once an address is stored.
     */
    private fun updateBatteryButton(state: BleService.ConnectionState) {
        if (prefs.selectedDeviceAddress.isNullOrBlank()) {
            binding.btnDevBat.visibility = View.GONE
            return
        }
        binding.btnDevBat.visibility    = View.VISIBLE
        // This when lists all five states; SCANNING shares the "Connect" label with DISCONNECTED
        // but uses the in-progress color.
        when (state) {
            BleService.ConnectionState.CONNECTED -> {
                binding.btnDevBat.text = "Disconnect"
                binding.tvDevBatInfo.setTextColor(Color.parseColor("#4CAF50"))
            }
            BleService.ConnectionState.CONNECTING, BleService.ConnectionState.RECONNECTING -> {
                binding.btnDevBat.text = "Connecting..."
                binding.tvDevBatInfo.setTextColor(Color.parseColor("#FF9800"))
            }
            BleService.ConnectionState.SCANNING -> {
                binding.btnDevBat.text = "Connect"
                binding.tvDevBatInfo.setTextColor(Color.parseColor("#FF9800"))
            }
            BleService.ConnectionState.DISCONNECTED -> {
                binding.btnDevBat.text = "Connect"
                binding.tvDevBatInfo.setTextColor(Color.parseColor("#9E9E9E"))
            }
        }
    }

    private fun updateSwitchPanelButton(state: BleService.ConnectionState) {
        if (prefs.switchPanelDeviceAddress.isNullOrBlank()) {
            binding.btnDevSp.visibility = View.GONE
            return
        }
        binding.btnDevSp.visibility = View.VISIBLE
        // Unlike the battery version, SCANNING falls into the else branch, so it is drawn the same
        // as DISCONNECTED.
        when (state) {
            BleService.ConnectionState.CONNECTED -> {
                binding.btnDevSp.text = "Disconnect"
                binding.tvDevSpInfo.setTextColor(Color.parseColor("#4CAF50"))
            }
            BleService.ConnectionState.CONNECTING, BleService.ConnectionState.RECONNECTING -> {
                binding.btnDevSp.text = "Connecting..."
                binding.tvDevSpInfo.setTextColor(Color.parseColor("#FF9800"))
            }
            else -> {
                binding.btnDevSp.text = "Connect"
                binding.tvDevSpInfo.setTextColor(Color.parseColor("#9E9E9E"))
            }
        }
    }

    private fun setupButtons() {
        binding.btnScan.setOnClickListener {
            (activity as? MainActivity)?.bleService?.let {
                // Old results are cleared before the scan starts, so only devices found in this
                // scan are listed; without a service the list is kept.
                deviceAdapter.clearDevices()
                it.startScan()
            }
        }

        // Auto-reconnect
        binding.switchAutoReconnect.isChecked = prefs.autoReconnect
        // Written on every change, including changes made from code, such as the isChecked set
        // during import.
        binding.switchAutoReconnect.setOnCheckedChangeListener { _, checked ->
            prefs.autoReconnect = checked
        }

        // Temperature unit
        binding.radioGroupTemp.check(
            if (prefs.temperatureUnit == "C") binding.radioCelsius.id else binding.radioFahrenheit.id
        )
        // Stores exactly "C" or "F"; when restoring, any stored value other than "C" selects
        // Fahrenheit.
        binding.radioGroupTemp.setOnCheckedChangeListener { _, checkedId ->
            prefs.temperatureUnit = if (checkedId == binding.radioCelsius.id) "C" else "F"
        }
    }

    private fun setupKeysSection() {
        // The fields are filled from preferences before the focus listeners are attached, so this
        // setText does not count as a user edit.
        binding.etOrionKey.setText(prefs.orionAdvKey ?: "")
        binding.etSolarKey.setText(prefs.smartSolarAdvKey ?: "")

        // Saves only when focus leaves the field, so a value typed with focus still inside is
        // saved later by onDestroyView.
        binding.etOrionKey.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) saveOrionKey()
        }
        binding.etSolarKey.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) saveSolarKey()
        }

        binding.etBmsPin.setText(prefs.bmsPin ?: "")
        binding.etBmsPin.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) saveBmsPin()
        }
    }

    /**
     * A blank field stores null, which removes the PIN. The toast appears only for a new non-empty
     * value; for example, clearing a stored "1234" saves null without a message.
     */
    private fun saveBmsPin() {
        val pin = binding.etBmsPin.text?.toString()?.trim() ?: ""
        val old = prefs.bmsPin
        prefs.bmsPin = pin.ifEmpty { null }
        if (old != prefs.bmsPin && pin.isNotEmpty()) {
            Toast.makeText(requireContext(), "BMS PIN saved", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveOrionKey() {
        val key = binding.etOrionKey.text?.toString()?.trim() ?: ""
        // Spaces are ignored only for the length check, and the stored key keeps them; an empty
        // field skips the check and removes the key. A wrong length leaves the stored key
        // unchanged.
        if (key.isNotEmpty() && key.replace(" ", "").length != 32) {
            Toast.makeText(requireContext(), "DC/DC key must be 32 hex characters", Toast.LENGTH_SHORT).show()
            return
        }
        val old = prefs.orionAdvKey
        prefs.orionAdvKey = key.ifEmpty { null }
        // The scan restarts and the toast shows only when the stored value really changed, so
        // leaving the field without editing it does neither.
        if (old != prefs.orionAdvKey) {
            (activity as? MainActivity)?.bleService?.startVictronScan()
            Toast.makeText(requireContext(), "DC/DC key saved", Toast.LENGTH_SHORT).show()
        }
    }

    private fun saveSolarKey() {
        val key = binding.etSolarKey.text?.toString()?.trim() ?: ""
        // Same rule as the DC-DC key: 32 characters once spaces are removed, or empty to remove
        // the key.
        if (key.isNotEmpty() && key.replace(" ", "").length != 32) {
            Toast.makeText(requireContext(), "Solar key must be 32 hex characters", Toast.LENGTH_SHORT).show()
            return
        }
        val old = prefs.smartSolarAdvKey
        prefs.smartSolarAdvKey = key.ifEmpty { null }
        if (old != prefs.smartSolarAdvKey) {
            (activity as? MainActivity)?.bleService?.startVictronScan()
            Toast.makeText(requireContext(), "Solar key saved", Toast.LENGTH_SHORT).show()
        }
    }

    private fun observeData() {
        // Each new list replaces the adapter's contents; the hint is shown only while the list is
        // empty.
        BleService.scanResults.observe(viewLifecycleOwner) { devices ->
            deviceAdapter.updateDevices(devices)
            binding.tvScanHint.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        }

        // The scan button is disabled during scanning so a second scan cannot start, and the same
        // battery state updates the battery row.
        BleService.connectionState.observe(viewLifecycleOwner) { state ->
            val isScanning = state == BleService.ConnectionState.SCANNING
            binding.btnScan.isEnabled      = !isScanning
            binding.scanProgress.visibility = if (isScanning) View.VISIBLE else View.GONE
            updateBatteryButton(state)
        }

        // LiveData gives its latest value to each new observer, so the PIN prompt can also appear
        // when the screen is reopened with that type and no stored PIN.
        BleService.batteryType.observe(viewLifecycleOwner) { type ->
            refreshDeviceRows()
            if (type == "123bms" && prefs.bmsPin.isNullOrBlank()) showPinDialog()
        }

        // The switch panel has its own connection state, separate from the battery's.
        BleService.switchPanelConnState.observe(viewLifecycleOwner) { state ->
            updateSwitchPanelButton(state)
        }

        // Color the device rows by whether data is arriving
        BleService.smartSolarData.observe(viewLifecycleOwner) { data ->
            if (!prefs.smartSolarDeviceAddress.isNullOrBlank()) {
                // A row with no stored address keeps its default color; with one, any non-null
                // data shows the receiving color and null shows the waiting color.
                binding.tvDevSolarInfo.setTextColor(
                    Color.parseColor(if (data != null) "#4CAF50" else "#FF9800")
                )
            }
        }

        // Same coloring rule as the solar row, using DC-DC data.
        BleService.orionData.observe(viewLifecycleOwner) { data ->
            if (!prefs.orionDeviceAddress.isNullOrBlank()) {
                binding.tvDevOrionInfo.setTextColor(
                    Color.parseColor(if (data != null) "#4CAF50" else "#FF9800")
                )
            }
        }
    }

    /**
     * The PIN prompt; Cancel leaves the stored PIN unchanged.
     */
    private fun showPinDialog() {
        val input = EditText(requireContext()).apply {
            hint = "Enter PIN (e.g. 2410)"
            // A numeric keypad with masked input.
            inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
            setText(prefs.bmsPin ?: "")
        }
        AlertDialog.Builder(requireContext())
            .setTitle("123SmartBMS PIN")
            .setMessage("Enter the BMS PIN to authenticate.\nDefault is usually 0000 or the last 4 digits of the serial number.")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val pin = input.text.toString().trim()
                // An empty entry saves nothing. A non-empty PIN is saved, copied to the settings
                // field, and the battery is reconnected at its stored address, so the new PIN is
                // used on the next connect.
                if (pin.isNotEmpty()) {
                    prefs.bmsPin = pin
                    binding.etBmsPin.setText(pin)
                    Toast.makeText(requireContext(), "PIN saved", Toast.LENGTH_SHORT).show()
                    (activity as? MainActivity)?.bleService?.let { service ->
                        prefs.selectedDeviceAddress?.let { service.connectToDevice(it) }
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * onConfirm runs only on "Remove"; Cancel and dismissing the dialog leave the device and its
     * data unchanged.
     */
    private fun confirmClear(type: String, deviceName: String?, onConfirm: () -> Unit) {
        val name = deviceName ?: "this device"
        AlertDialog.Builder(requireContext())
            .setTitle("Remove $type?")
            .setMessage("Disconnect and remove $name from $type?")
            .setPositiveButton("Remove") { _, _ -> onConfirm() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The role index from setItems picks the slot, so the order of this array must match the
     * branches of the when below.
     */
    private fun showRoleDialog(device: ScannedDevice) {
        val roles = arrayOf(
            "Battery",
            "DC-DC Converter (Orion)",
            "Solar Charger (SmartSolar)",
            "Switch Panel (Ai-Tanker)"
        )
        AlertDialog.Builder(requireContext())
            .setTitle("Assign ${device.name}")
            .setItems(roles) { _, which ->
                when (which) {
                    0 -> selectBattery(device)
                    1 -> selectOrion(device)
                    2 -> selectSmartSolar(device)
                    3 -> selectSwitchPanel(device)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The stored type is reset because it belonged to the previous battery; the row shows no type
     * suffix until a new type is stored, and then a connection is started.
     */
    private fun selectBattery(device: ScannedDevice) {
        prefs.selectedDeviceAddress = device.address
        prefs.selectedDeviceName    = device.name
        prefs.batteryType           = null
        refreshDeviceRows()
        (activity as? MainActivity)?.bleService?.connectToDevice(device.address)
    }

    /**
     * The row is redrawn and startVictronScan is called; no direct connection is made, unlike for
     * the battery and switch panel.
     */
    private fun selectOrion(device: ScannedDevice) {
        prefs.orionDeviceAddress = device.address
        prefs.orionDeviceName    = device.name
        refreshDeviceRows()
        (activity as? MainActivity)?.bleService?.startVictronScan()
        Toast.makeText(requireContext(), "Orion set to ${device.name}", Toast.LENGTH_SHORT).show()
    }

    private fun selectSmartSolar(device: ScannedDevice) {
        prefs.smartSolarDeviceAddress = device.address
        prefs.smartSolarDeviceName    = device.name
        refreshDeviceRows()
        (activity as? MainActivity)?.bleService?.startVictronScan()
        Toast.makeText(requireContext(), "SmartSolar set to ${device.name}", Toast.LENGTH_SHORT).show()
    }

    /**
     * Unlike the DC-DC and solar slots, this connects straight to the chosen panel.
     */
    private fun selectSwitchPanel(device: ScannedDevice) {
        prefs.switchPanelDeviceAddress = device.address
        prefs.switchPanelDeviceName    = device.name
        refreshDeviceRows()
        (activity as? MainActivity)?.bleService?.connectSwitchPanel(device.address)
        Toast.makeText(requireContext(), "Switch Panel set to ${device.name}", Toast.LENGTH_SHORT).show()
    }

    private fun setupDebugButton() {
        binding.btnOpenDebug.setOnClickListener {
            findNavController().navigate(R.id.debugFragment)
        }
    }

    private fun setupImportExport() {
        binding.btnExport.setOnClickListener {
            // The launcher gets only a suggested file name; the user picks where the file is
            // saved.
            exportLauncher.launch("powerqueen_bms_settings.json")
        }
        binding.btnImport.setOnClickListener {
            importLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
        }
    }

    /**
     * Builds one JSON object with a section for each role plus general preferences and writes it
     * as UTF-8 with two-space indentation. Any exception, including a failed stream, ends in a
     * long toast with the message, and nothing is retried.
     */
    private fun writeExport(uri: Uri) {
        try {
            val root = JSONObject()
            // A format number for the file; readImport does not read it.
            root.put("version", 1)

            val battery = JSONObject()
            // Null preferences are written as JSON null, so each key is always present and reads
            // back as null through optStringOrNull.
            battery.put("address", prefs.selectedDeviceAddress ?: JSONObject.NULL)
            battery.put("name",    prefs.selectedDeviceName    ?: JSONObject.NULL)
            battery.put("type",    prefs.batteryType           ?: JSONObject.NULL)
            battery.put("pin",     prefs.bmsPin               ?: JSONObject.NULL)
            root.put("battery", battery)

            val orion = JSONObject()
            orion.put("address", prefs.orionDeviceAddress ?: JSONObject.NULL)
            orion.put("name",    prefs.orionDeviceName    ?: JSONObject.NULL)
            orion.put("advKey",  prefs.orionAdvKey        ?: JSONObject.NULL)
            root.put("orion", orion)

            val solar = JSONObject()
            solar.put("address", prefs.smartSolarDeviceAddress ?: JSONObject.NULL)
            solar.put("name",    prefs.smartSolarDeviceName    ?: JSONObject.NULL)
            solar.put("advKey",  prefs.smartSolarAdvKey        ?: JSONObject.NULL)
            root.put("smartSolar", solar)

            val sp = JSONObject()
            sp.put("address", prefs.switchPanelDeviceAddress ?: JSONObject.NULL)
            sp.put("name",    prefs.switchPanelDeviceName    ?: JSONObject.NULL)
            val spCh = JSONObject()
            // Channel names use keys "1" through NUM_CHANNELS; for example, with four channels the
            // keys are "1" to "4".
            for (i in 1..SwitchPanelProtocol.NUM_CHANNELS) spCh.put(i.toString(), prefs.getSwitchPanelChannelName(i))
            sp.put("channels", spCh)
            root.put("switchPanel", sp)

            val pref = JSONObject()
            pref.put("autoReconnect",   prefs.autoReconnect)
            pref.put("temperatureUnit", prefs.temperatureUnit)
            root.put("preferences", pref)

            requireContext().contentResolver.openOutputStream(uri)?.use { out ->
                out.write(root.toString(2).toByteArray(Charsets.UTF_8))
            }
            Toast.makeText(requireContext(), "Settings exported", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Export failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /** Null for a missing, JSON-null or blank field; optString alone turns JSON null into "null". */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }

    /**
     * Reads the whole file into memory and updates preferences one section at a time. A missing
     * section leaves its stored values untouched, while a present one overwrites every field it
     * covers. Invalid JSON throws before any preference changes, but a failure midway keeps the
     * sections already written.
     */
    private fun readImport(uri: Uri) {
        try {
            // A null stream is turned into an exception, so it ends in the same failure toast as a
            // parse error.
            val text = requireContext().contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes().toString(Charsets.UTF_8)
            } ?: throw Exception("Could not read file")
            val root = JSONObject(text)

            root.optJSONObject("battery")?.let { b ->
                prefs.selectedDeviceAddress = b.optStringOrNull("address")
                prefs.selectedDeviceName    = b.optStringOrNull("name")
                prefs.batteryType           = b.optStringOrNull("type")
                prefs.bmsPin                = b.optStringOrNull("pin")
            }
            root.optJSONObject("orion")?.let { o ->
                prefs.orionDeviceAddress = o.optStringOrNull("address")
                prefs.orionDeviceName    = o.optStringOrNull("name")
                prefs.orionAdvKey        = o.optStringOrNull("advKey")
            }
            root.optJSONObject("smartSolar")?.let { s ->
                prefs.smartSolarDeviceAddress = s.optStringOrNull("address")
                prefs.smartSolarDeviceName    = s.optStringOrNull("name")
                prefs.smartSolarAdvKey        = s.optStringOrNull("advKey")
            }
            root.optJSONObject("switchPanel")?.let { sp ->
                prefs.switchPanelDeviceAddress = sp.optStringOrNull("address")
                prefs.switchPanelDeviceName    = sp.optStringOrNull("name")
                sp.optJSONObject("channels")?.let { ch ->
                    for (i in 1..SwitchPanelProtocol.NUM_CHANNELS) {
                        // Blank or missing channel names are skipped, so those channels keep their
                        // current names instead of being cleared.
                        val n = ch.optString(i.toString())
                        if (n.isNotBlank()) prefs.setSwitchPanelChannelName(i, n)
                    }
                }
            }
            root.optJSONObject("preferences")?.let { pref ->
                prefs.autoReconnect   = pref.optBoolean("autoReconnect", true)
                prefs.temperatureUnit = pref.optString("temperatureUnit", "C").ifBlank { "C" }
            }

            // Preferences were written directly, so every widget is refreshed here; setting the
            // switch and radio group calls their listeners, which store the same values again.
            refreshDeviceRows()
            binding.etOrionKey.setText(prefs.orionAdvKey ?: "")
            binding.etSolarKey.setText(prefs.smartSolarAdvKey ?: "")
            binding.etBmsPin.setText(prefs.bmsPin ?: "")
            binding.switchAutoReconnect.isChecked = prefs.autoReconnect
            binding.radioGroupTemp.check(
                if (prefs.temperatureUnit == "C") binding.radioCelsius.id else binding.radioFahrenheit.id
            )
            (activity as? MainActivity)?.bleService?.startVictronScan()
            Toast.makeText(requireContext(), "Settings imported", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(requireContext(), "Import failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The save calls run before the binding is nulled because they read the text fields; a field
     * that never lost focus is saved here, and a key that fails the length check is still dropped.
     */
    override fun onDestroyView() {
        // Auto-save any pending text changes
        saveOrionKey()
        saveSolarKey()
        saveBmsPin()
        super.onDestroyView()
        _binding = null
    }
}
