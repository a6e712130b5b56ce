/*
 * Shows the readings of the configured Orion device, taken from the BleService.orionData LiveData,
 * in the views of a generated view binding. Each emission re-reads the saved device address and
 * picks one of three states: not configured, waiting for data, or active with values filled in.
 * The observer is tied to viewLifecycleOwner, so it stops before onDestroyView clears the binding.
 */
package com.ixrazo.bms.ui.victron

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.databinding.FragmentOrionBinding

class OrionFragment : Fragment() {

    private var _binding: FragmentOrionBinding? = null
    /**
     * Non-null view of _binding. It throws if used before onCreateView or after onDestroyView, so
     * it is only read inside that window.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentOrionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()
    }

    private fun observeData() {
        // The preferences are read inside the observer on every emission, so a device added or
        // removed is shown at the next data update.
        val prefs = AppPreferences(requireContext())

        BleService.orionData.observe(viewLifecycleOwner) { d ->
            val configured = !prefs.orionDeviceAddress.isNullOrBlank()

            binding.cardOrionNotConfigured.visibility = if (configured) View.GONE else View.VISIBLE
            binding.cardOrionMain.visibility          = if (configured) View.VISIBLE else View.GONE

            if (!configured) {
                binding.tvOrionUpdated.text = "Not configured"
                binding.tvOrionUpdated.setTextColor(Color.parseColor("#9E9E9E"))
                return@observe
            }

            // Null data with a saved address means no reading has arrived yet, so the old values
            // stay and only the status changes.
            if (d == null) {
                binding.tvOrionUpdated.text = "● Waiting…"
                binding.tvOrionUpdated.setTextColor(Color.parseColor("#FF9800"))
                return@observe
            }

            binding.tvOrionUpdated.text = "● Active"
            binding.tvOrionUpdated.setTextColor(Color.parseColor("#4CAF50"))
            binding.tvOrionState.text   = d.deviceStateText

            // Power has no decimals, so 123.6 shows as "124 W". A missing value shows a
            // placeholder instead of a number.
            binding.tvOrionPower.text   = d.outputPower?.let { "%.0f W".format(it) } ?: "N/A"
            binding.tvOrionVin.text     = d.inputVoltage?.let  { "%.1f V".format(it) } ?: "--.- V"
            binding.tvOrionVout.text    = d.outputVoltage?.let { "%.1f V".format(it) } ?: "--.- V"
            binding.tvOrionCurrent.text = d.outputCurrent?.let { "%.1f A".format(it) } ?: "N/A"
            binding.tvOrionError.text   = "Error: ${d.error}"

            // A blank saved name falls back to the address, and to "Unknown" only if that is null
            // too.
            val name = prefs.orionDeviceName?.takeIf { it.isNotBlank() }
                ?: prefs.orionDeviceAddress
                ?: "Unknown"
            binding.tvOrionDeviceName.text = "Device: $name"
        }
    }

    /**
     * Dropping the binding here releases the view tree, which the fragment may outlive.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
