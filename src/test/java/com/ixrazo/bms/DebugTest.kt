/*
 * Exercises the debug screen on a device that also exposes an unrelated GATT service. It checks
 * the active-link labels, the GATT dump, the packet log for received and sent bytes, raw hex
 * sending with its two error toasts, and the copy, share and clear buttons. The steps share one
 * harness and must run in order, because the log checked later holds the traffic from earlier
 * steps.
 */
package com.ixrazo.bms

import android.content.ClipboardManager
import android.content.Intent
import android.widget.EditText
import com.ixrazo.bms.AppHarness.Companion.NOTIFY
import com.ixrazo.bms.AppHarness.Companion.WRITE
import com.ixrazo.bms.AppHarness.Companion.bytes
import com.ixrazo.bms.AppHarness.Companion.characteristic
import com.ixrazo.bms.AppHarness.Companion.service
import com.ixrazo.bms.ble.BmsProtocol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DebugTest {

    private val address = "AA:BB:CC:DD:EE:01"

    @Test
    fun debugScreenShowsTheLinkAndSendsRawHex() {
        val app = AppHarness { selectedDeviceAddress = address }
        val notify = characteristic(BmsProtocol.CHAR_NOTIFY_UUID, NOTIFY)
        // A device-information service with a read-only characteristic comes before the BMS
        // service, so the active-link labels must still name the BMS UUIDs while the dump counts
        // both services.
        val gatt = app.connect(address,
            service("0000180a-0000-1000-8000-00805f9b34fb", characteristic("00002a29-0000-1000-8000-00805f9b34fb", 0x02)),
            service(BmsProtocol.SERVICE_UUID, characteristic(BmsProtocol.CHAR_WRITE_UUID, WRITE), notify))
        app.openTab(R.id.settingsFragment)
        app.click(R.id.btn_open_debug)

        app.assertTexts(
            R.id.tv_active_service to "Service: ${BmsProtocol.SERVICE_UUID}",
            R.id.tv_active_write to "Write: ${BmsProtocol.CHAR_WRITE_UUID}",
            R.id.tv_active_notify to "Notify: ${BmsProtocol.CHAR_NOTIFY_UUID}",
        )
        val dump = app.text(R.id.tv_gatt_dump)
        assertTrue(dump.contains("Services: 2"))
        // The dump indents each characteristic under its service and prints the properties as hex
        // plus names; 0x10 is NOTIFY and 00002902 is the client configuration descriptor.
        assertTrue(dump.contains("Char: ${BmsProtocol.CHAR_NOTIFY_UUID}\n        Props(0x10): NOTIFY\n        Desc: 00002902"))

        app.notify(gatt, notify, bytes("41 42 0D"))
        // A received packet is logged with its byte count, its hex and a text form in which the
        // non-printable 0D shows as a dot.
        assertTrue(app.text(R.id.tv_packet_log).contains("RX 3B\n  HEX: 41 42 0D\n  TXT: AB."))

        app.view<EditText>(R.id.et_hex_input).setText("DD A5 03 00 FF FD 77")
        app.click(R.id.btn_send_raw)
        assertEquals("Sent", ShadowToast.getTextOfLatestToast())
        assertEquals("DD A5 03 00 FF FD 77", app.writes(gatt).last())
        // The newest entry comes first, so the first log line is now the 7-byte transmit.
        assertTrue(app.text(R.id.tv_packet_log).substringBefore('\n').endsWith("TX 7B"))

        val writes = app.writes(gatt).size
        // Invalid hex and empty input each raise their own toast and send nothing, so the write
        // count stays the same.
        for (input in listOf("zz", "")) {
            app.view<EditText>(R.id.et_hex_input).setText(input)
            app.click(R.id.btn_send_raw)
        }
        assertTrue(ShadowToast.showedToast("Not sent: bad hex or not connected"))
        assertEquals("Enter hex bytes first", ShadowToast.getTextOfLatestToast())
        assertEquals(writes, app.writes(gatt).size)

        app.click(R.id.btn_copy_gatt)
        assertEquals(dump, app.context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        val log = app.text(R.id.tv_packet_log)
        app.click(R.id.btn_share_log)
        // Sharing wraps an ACTION_SEND intent in a chooser, so the send intent is read from the
        // chooser's EXTRA_INTENT.
        val chooser = shadowOf(app.activity).nextStartedActivity
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(log, share.getStringExtra(Intent.EXTRA_TEXT))

        app.click(R.id.btn_clear_log)
        assertEquals("", app.text(R.id.tv_packet_log))
    }
}
