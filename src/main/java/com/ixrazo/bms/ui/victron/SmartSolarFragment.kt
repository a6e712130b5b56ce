/*
 * Shows the readings of the configured SmartSolar charger from BleService LiveData in a generated
 * view binding. Two observers share one status label: a key-error observer can turn it red, and
 * the data observer sets it to not configured, waiting or active. The data observer leaves an
 * existing key-error message in place while data is still null. Both observers are tied to
 * viewLifecycleOwner, so they stop before onDestroyView clears the binding.
 */
package com.ixrazo.bms.ui.victron

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ixrazo.bms.R
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.databinding.FragmentSmartSolarBinding

class SmartSolarFragment : Fragment() {

    private var _binding: FragmentSmartSolarBinding? = null
    /**
     * Non-null view of _binding, valid only between onCreateView and onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentSmartSolarBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()
    }

    private fun observeData() {
        val prefs = AppPreferences(requireContext())

        // A null message does not reset the label. The data observer sets it again on its next
        // emission.
        BleService.smartSolarKeyError.observe(viewLifecycleOwner) { msg ->
            if (msg != null) {
                binding.tvSolarUpdated.text = "● Key error"
                binding.tvSolarUpdated.setTextColor(Color.parseColor("#F44336"))
            }
        }

        // The preferences are re-read on every emission, so configuration changes show at the next
        // update.
        BleService.smartSolarData.observe(viewLifecycleOwner) { d ->
            val configured = !prefs.smartSolarDeviceAddress.isNullOrBlank()

            binding.cardSolarNotConfigured.visibility = if (configured) View.GONE else View.VISIBLE
            binding.cardSolarMain.visibility          = if (configured) View.VISIBLE else View.GONE

            if (!configured) {
                binding.tvSolarUpdated.text = "Not configured"
                binding.tvSolarUpdated.setTextColor(Color.parseColor("#9E9E9E"))
                return@observe
            }

            if (d == null) {
                // Only show "Waiting" if there's no key-error that's already shown
                if (BleService.smartSolarKeyError.value == null) {
                    binding.tvSolarUpdated.text = "● Waiting…"
                    binding.tvSolarUpdated.setTextColor(Color.parseColor("#FF9800"))
                }
                return@observe
            }

            binding.tvSolarUpdated.text = "● Active"
            binding.tvSolarUpdated.setTextColor(Color.parseColor("#4CAF50"))

            // Solar power is printed as the value stands, with no format, for example 250 gives
            // "250 W". Every other field is formatted or falls back to a placeholder.
            binding.tvSolarPower.text      = d.solarPower?.let { "$it W" } ?: "--- W"
            binding.tvSolarChargeState.text = d.chargeStateText
            binding.tvSolarYield.text       = d.yieldToday?.let { "Yield today: %.0f Wh".format(it) } ?: "Yield today: --- Wh"
            binding.tvSolarBattVoltage.text = d.batteryVoltage?.let { "%.1f V".format(it) } ?: "--.- V"
            binding.tvSolarBattCurrent.text = d.batteryCurrent?.let { "%.1f A".format(it) } ?: "--.- A"
            binding.tvSolarLoadCurrent.text = d.loadCurrent?.let    { "%.1f A".format(it) } ?: "--.- A"

            // Error code 0 means no fault and shows in green. Any other code shows its text after
            // a warning sign, in red.
            if (d.error == 0) {
                binding.tvSolarError.text = "No error"
                binding.tvSolarError.setTextColor(requireContext().getColor(R.color.accent_green))
            } else {
                binding.tvSolarError.text = "⚠ ${d.errorText}"
                binding.tvSolarError.setTextColor(Color.parseColor("#F44336"))
            }

            // A blank name falls back to the saved address, and to "Unknown" only if that is null.
            val name = prefs.smartSolarDeviceName?.takeIf { it.isNotBlank() }
                ?: prefs.smartSolarDeviceAddress
                ?: "Unknown"
            binding.tvSolarDeviceName.text = "Device: $name"
        }
    }

    /**
     * Clearing the binding releases the views when the fragment outlives them.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
