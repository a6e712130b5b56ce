/*
 * Shows an eight-channel switch panel read over Bluetooth and lets the user switch channels, turn
 * everything off and rename channels. If no device address is stored, only a "not configured" card
 * is shown and no data is observed. Otherwise two LiveData streams from BleService drive the
 * status line, voltage, device state and toggles. A user toggle rebuilds the full channel bitmask
 * from the latest received data and sends it back. The suppressToggleEvents flag keeps incoming
 * updates from being re-sent as commands.
 */
package com.ixrazo.bms.ui.switchpanel

import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.ixrazo.bms.R
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.databinding.FragmentSwitchPanelBinding
import com.ixrazo.bms.databinding.ItemSwitchChannelBinding
import com.ixrazo.bms.ui.MainActivity
import java.text.SimpleDateFormat
import java.util.Locale

class SwitchPanelFragment : Fragment() {

    private var _binding: FragmentSwitchPanelBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; using it outside that window throws.
     */
    private val binding get() = _binding!!
    private lateinit var prefs: AppPreferences

    private val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.getDefault())

    // List of channel row bindings for easy iteration
    private lateinit var channels: List<ItemSwitchChannelBinding>

    // Prevent feedback loop when programmatically setting switch state
    private var suppressToggleEvents = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentSwitchPanelBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        prefs = AppPreferences(requireContext())

        // Build channel list from included layouts
        channels = listOf(
            binding.ch1, binding.ch2, binding.ch3, binding.ch4,
            binding.ch5, binding.ch6, binding.ch7, binding.ch8
        )

        // Setup each channel row
        channels.forEachIndexed { index, ch ->
            val channelNum = index + 1
            // Channels are numbered from 1, matching the bit position plus one used in
            // toggleChannel.
            ch.chName.text = prefs.getSwitchPanelChannelName(channelNum)

            // Long-press name to rename
            ch.chName.setOnLongClickListener {
                showRenameDialog(channelNum)
                true
            }
            // Both a tap and a long press on the name open the same rename dialog.
            ch.chName.setOnClickListener { showRenameDialog(channelNum) }

            // Toggle channel on/off
            ch.chToggle.setOnCheckedChangeListener { _, isChecked ->
                if (suppressToggleEvents) return@setOnCheckedChangeListener
                // This is reached only for user changes, because observeData raises
                // suppressToggleEvents while it sets the switches itself.
                toggleChannel(channelNum, isChecked)
            }
        }

        // Does nothing if the activity is not MainActivity or has no service.
        binding.btnSpAllOff.setOnClickListener {
            (activity as? MainActivity)?.bleService?.switchPanelPowerOff()
        }

        observeData()
    }

    private fun observeData() {
        // ── Not configured vs connected ──────────────────────────────────────
        val address = prefs.switchPanelDeviceAddress
        // An unset or blank address hides the channel rows, the status card and the all-off
        // button, then returns before any observer is registered.
        val configured = !address.isNullOrBlank()
        binding.cardSpNotConfigured.visibility = if (configured) View.GONE    else View.VISIBLE
        binding.cardSpStatus.visibility        = if (configured) View.VISIBLE else View.GONE
        channels.forEach { it.root.visibility  = if (configured) View.VISIBLE else View.GONE }
        binding.btnSpAllOff.visibility         = if (configured) View.VISIBLE else View.GONE

        if (!configured) {
            binding.tvSpUpdated.text = "Not configured"
            binding.tvSpUpdated.setTextColor(Color.parseColor("#9E9E9E"))
            return
        }

        // Falls back from a non-blank name to the address, then to "Unknown".
        val deviceName = prefs.switchPanelDeviceName?.takeIf { it.isNotBlank() }
            ?: prefs.switchPanelDeviceAddress ?: "Unknown"
        binding.tvSpDeviceName.text = deviceName

        // ── Connection state ─────────────────────────────────────────────────
        BleService.switchPanelConnState.observe(viewLifecycleOwner) { state ->
            val (text, colorHex) = when (state) {
                // Any state not listed here, including null, shows as Disconnected in red.
                BleService.ConnectionState.CONNECTED    -> "● Connected"  to "#4CAF50"
                BleService.ConnectionState.CONNECTING   -> "● Connecting…" to "#FF9800"
                BleService.ConnectionState.RECONNECTING -> "● Reconnecting…" to "#FF9800"
                else                                   -> "● Disconnected" to "#F44336"
            }
            binding.tvSpUpdated.text = text
            binding.tvSpUpdated.setTextColor(Color.parseColor(colorHex))
        }

        // ── Data ─────────────────────────────────────────────────────────────
        BleService.switchPanelData.observe(viewLifecycleOwner) { data ->
            data ?: return@observe

            // Rounds to one decimal, for example 12.46 becomes "12.5 V".
            binding.tvSpVoltage.text = "%.1f V".format(data.voltage)
            binding.tvSpDeviceState.text = if (data.isPoweredOn) "Active" else "Standby"

            // Update per-channel toggle states without triggering our own listener
            suppressToggleEvents = true
            // Setting isChecked fires the change listener. Without the flag each update would call
            // toggleChannel and send the mask straight back to the device.
            channels.forEachIndexed { i, ch ->
                val channelNum = i + 1
                val on = data.isChannelOn(channelNum)
                ch.chToggle.isChecked = on
                ch.chIndicator.backgroundTintList =
                    ColorStateList.valueOf(
                        if (on) requireContext().getColor(R.color.accent_green)
                        else requireContext().getColor(R.color.text_secondary)
                    )
            }
            // The flag is cleared only after all eight rows are set, so no row's listener slips
            // through mid-loop.
            suppressToggleEvents = false
        }
    }

    private fun toggleChannel(channelNum: Int, on: Boolean) {
        val bleService = (activity as? MainActivity)?.bleService ?: return
        // The new state is based on the last mask received, or 0 if nothing has arrived yet, so
        // the other channels keep their reported state.
        val current = BleService.switchPanelData.value?.channelMask ?: 0
        val newMask = if (on)
            // Channel n maps to bit n-1. For example, turning channel 3 on with mask 0b0001 gives
            // 0b0101, and turning it off clears only that bit.
            current or (1 shl (channelNum - 1))
        else
            current and (1 shl (channelNum - 1)).inv()
        bleService.setSwitchPanelChannels(newMask)
    }

    private fun showRenameDialog(channelNum: Int) {
        val current = prefs.getSwitchPanelChannelName(channelNum)
        val input = EditText(requireContext()).apply {
            setText(current)
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                        android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            selectAll()
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Rename Channel $channelNum")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val newName = input.text.toString().trim()
                // The trimmed text is stored, and the label is then re-read from prefs rather than
                // set from the input. This keeps the label equal to whatever prefs returns for
                // that channel.
                prefs.setSwitchPanelChannelName(channelNum, newName)
                channels[channelNum - 1].chName.text =
                    prefs.getSwitchPanelChannelName(channelNum)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment holds no views after they are destroyed.
        _binding = null
    }
}
