/*
 * Shows Bluetooth scan results as a clickable list where each row gives the device name, its
 * address and a signal reading coloured by strength. The caller pushes fresh results through
 * updateDevices or empties the list with clearDevices. Each of these redraws every row. Tapping a
 * row hands that row's ScannedDevice to the callback given at construction.
 */
package com.ixrazo.bms.ui.settings

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixrazo.bms.R
import com.ixrazo.bms.ble.ScannedDevice

class DeviceListAdapter(
    private val onDeviceSelected: (ScannedDevice) -> Unit
) : RecyclerView.Adapter<DeviceListAdapter.ViewHolder>() {

    /**
     * The adapter owns this list. It is only ever replaced wholesale by updateDevices or
     * clearDevices, never edited row by row.
     */
    private val devices = mutableListOf<ScannedDevice>()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView    = itemView.findViewById(R.id.tv_device_name)
        val tvAddress: TextView = itemView.findViewById(R.id.tv_device_address)
        val tvRssi: TextView    = itemView.findViewById(R.id.tv_device_rssi)
        val ivSignal: ImageView = itemView.findViewById(R.id.iv_signal)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_device, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val device = devices[position]

        // A blank name or the literal "Unknown" both fall back to the same "Unknown Device" label.
        holder.tvName.text = if (device.name.isNotBlank() && device.name != "Unknown")
            device.name else "Unknown Device"
        holder.tvAddress.text = device.address
        holder.tvRssi.text = "${device.rssi} dBm"

        // Color RSSI by signal strength
        val rssiColor = when {
            // The comparisons are strict, so exactly -60 dBm is orange and exactly -80 dBm is red.
            device.rssi > -60  -> Color.parseColor("#4CAF50") // Strong – green
            device.rssi > -80  -> Color.parseColor("#FF9800") // Medium – orange
            else               -> Color.parseColor("#F44336") // Weak – red
        }
        holder.tvRssi.setTextColor(rssiColor)

        // The lambda captures the device bound at this moment, so a recycled row always reports
        // its current item.
        holder.itemView.setOnClickListener { onDeviceSelected(device) }
    }

    override fun getItemCount(): Int = devices.size

    fun updateDevices(newDevices: List<ScannedDevice>) {
        devices.clear()
        // Named devices come first, then stronger signal within each group, so a named device at
        // -90 dBm sorts above an unnamed one at -50 dBm.
        devices.addAll(newDevices.sortedWith(
            compareByDescending<ScannedDevice> { it.name != "Unknown" && it.name.isNotBlank() }
                .thenByDescending { it.rssi }
        ))
        // The whole list may change order, so every row is redrawn.
        notifyDataSetChanged()
    }

    fun clearDevices() {
        devices.clear()
        notifyDataSetChanged()
    }
}
