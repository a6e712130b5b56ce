/*
 * Connects the debug screen's views to BleService's static LiveData and to the bound service.
 * onViewCreated subscribes each text view to one LiveData and wires the buttons: clearing writes
 * an empty list straight into rawPacketLog, copy and share read the current dump and the shown
 * log, and send goes through MainActivity.bleService.
 */
package com.ixrazo.bms.ui.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.databinding.FragmentDebugBinding
import com.ixrazo.bms.ui.MainActivity

/**
 * Shows which service and characteristics the battery link uses, the GATT dump and the packet log
 * from BleService, and sends raw hex to the write characteristic.
 */
class DebugFragment : Fragment() {

    /**
     * Set only between onCreateView and onDestroyView; binding throws a NullPointerException if
     * read outside that window.
     */
    private var _binding: FragmentDebugBinding? = null
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDebugBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        observeData()

        binding.btnSendRaw.setOnClickListener { sendRaw() }
        // Writes the shared LiveData directly, so the log is emptied for every observer, not just
        // this screen; setting value must happen on the main thread, where click listeners run.
        binding.btnClearLog.setOnClickListener { BleService.rawPacketLog.value = emptyList() }
        binding.btnCopyGatt.setOnClickListener {
            val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
            // Before any dump is posted the value is null, and an empty string is copied.
            clipboard.setPrimaryClip(ClipData.newPlainText("GATT dump", BleService.gattDump.value ?: ""))
            Toast.makeText(requireContext(), "GATT dump copied", Toast.LENGTH_SHORT).show()
        }
        binding.btnShareLog.setOnClickListener {
            val send = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, binding.tvPacketLog.text.toString())
            startActivity(Intent.createChooser(send, "Share packet log"))
        }
    }

    private fun observeData() {
        // Observed with viewLifecycleOwner so callbacks stop when the view is destroyed, before
        // _binding is cleared; a null UUID shows as a dash.
        BleService.activeServiceUuid.observe(viewLifecycleOwner) { binding.tvActiveService.text = "Service: ${it ?: "—"}" }
        BleService.activeWriteUuid.observe(viewLifecycleOwner) { binding.tvActiveWrite.text = "Write: ${it ?: "—"}" }
        BleService.activeNotifyUuid.observe(viewLifecycleOwner) { binding.tvActiveNotify.text = "Notify: ${it ?: "—"}" }
        BleService.gattDump.observe(viewLifecycleOwner) { binding.tvGattDump.text = it }
        BleService.rawPacketLog.observe(viewLifecycleOwner) { binding.tvPacketLog.text = it.joinToString("\n") }
    }

    /**
     * Empty input is refused here; bad hex, a missing link or no bound service make sendRawBytes
     * (or its absence) answer false.
     */
    private fun sendRaw() {
        val hex = binding.etHexInput.text.toString().trim()
        // The && keeps an empty input from reaching the service, and comparing with true turns a
        // null activity or bleService into not sent.
        val sent = hex.isNotEmpty() && (activity as? MainActivity)?.bleService?.sendRawBytes(hex) == true
        val message = when {
            hex.isEmpty() -> "Enter hex bytes first"
            sent -> "Sent"
            else -> "Not sent: bad hex or not connected"
        }
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Drops the binding so the fragment holds no views after its view is destroyed.
     */
    override fun onDestroyView() { super.onDestroyView(); _binding = null }
}
