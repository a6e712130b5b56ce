package com.ixrazo.bms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.ixrazo.bms.ble.BleService
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.ui.MainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.UUID

/**
 * Starts the app the way the launcher and the system do, with Robolectric standing in for the
 * host: BleService is created, bound to MainActivity and started; Bluetooth devices are
 * Robolectric's shadows, fed by the tests.
 */
class AppHarness(configure: AppPreferences.() -> Unit = {}) {
    val context: Application = RuntimeEnvironment.getApplication()
    val prefs = AppPreferences(context)
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    private val serviceController: ServiceController<BleService>
    val activityController: ActivityController<MainActivity>
    val activity: MainActivity get() = activityController.get()
    val service: BleService get() = serviceController.get()

    init {
        // Stopped, the last test's screens no longer observe BleService's static LiveData.
        previous?.activityController?.takeIf { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }?.pause()?.stop()
        previous = this
        resetLiveData()
        prefs.configure()
        shadowOf(context).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS,
        )
        shadowOf(adapter).setEnabled(true)
        val intent = Intent(context, BleService::class.java)
        serviceController = Robolectric.buildService(BleService::class.java, intent).create()
        shadowOf(context).setComponentNameAndServiceForBindService(
            ComponentName(context, BleService::class.java), service.onBind(intent)
        )
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        check(shadowOf(context).nextStartedService?.component?.className == BleService::class.java.name)
        serviceController.startCommand(0, 1)
        idle()
    }

    /** Runs the main looper's tasks that fall due within [millis]. */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    fun text(id: Int): String = view<TextView>(id).text.toString()

    /** Each view shows its text, all compared at once. */
    fun assertTexts(vararg expected: Pair<Int, String>) =
        assertEquals(expected.map { it.second }, expected.map { text(it.first) })

    fun chips(id: Int): List<String> = view<ChipGroup>(id).let { group -> (0 until group.childCount).map { (group.getChildAt(it) as Chip).text.toString() } }

    /** Answers the document picker the last button opened with [uri]; returns the picker's intent. */
    fun pickDocument(uri: Uri): Intent {
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        return picker
    }

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    fun openTab(destinationId: Int) {
        view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = destinationId
        idle()
    }

    /** The latest dialog the app showed (the AndroidX AlertDialog is a platform Dialog). */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types [text] into the latest dialog's input field and presses its positive button. */
    fun answerDialog(text: String) {
        fun input(view: View): EditText? = view as? EditText
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { input(group.getChildAt(it)) } }
        input(dialog().window!!.decorView)!!.setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** A device advertises [advertisement] (AD structures) at [rssi] to every scan running now. */
    fun advertise(address: String, rssi: Int, advertisement: ByteArray = ByteArray(0)) {
        val result = ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), rssi, 0)
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
        idle()
    }

    fun gattOf(address: String): BluetoothGatt = shadowOf(adapter.getRemoteDevice(address)).bluetoothGatts.last()

    /** The device at [address] accepts the app's last connection and offers [services]. */
    fun connect(address: String, vararg services: BluetoothGattService): BluetoothGatt {
        val gatt = gattOf(address)
        services.forEach { shadowOf(gatt).addDiscoverableService(it) }
        shadowOf(gatt).setGattCallback(DeviceLink(shadowOf(gatt).gattCallback))
        shadowOf(gatt).notifyConnection(address)
        idle()
        return gatt
    }

    fun notify(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, vararg packets: ByteArray) {
        packets.forEach { link(gatt).app.onCharacteristicChanged(gatt, characteristic, it) }
        idle()
    }

    /** Every value the app wrote to the device's characteristics, as hex, oldest first. */
    fun writes(gatt: BluetoothGatt): List<String> = link(gatt).writes

    private fun link(gatt: BluetoothGatt) = shadowOf(gatt).gattCallback as DeviceLink

    /**
     * Between the shadow GATT and the app's callback: delivers the callbacks later on the main
     * looper, as Android does from its binder thread, and keeps every written value.
     */
    private class DeviceLink(val app: BluetoothGattCallback) : BluetoothGattCallback() {
        val writes = mutableListOf<String>()
        private val handler = Handler(Looper.getMainLooper())

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            handler.post { app.onConnectionStateChange(gatt, status, newState) }
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            handler.post { app.onMtuChanged(gatt, mtu, status) }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            handler.post { app.onServicesDiscovered(gatt, status) }
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            handler.post { app.onDescriptorWrite(gatt, descriptor, status) }
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") writes += hex(characteristic.value)
            handler.post { app.onCharacteristicWrite(gatt, characteristic, status) }
        }
    }

    companion object {
        private var previous: AppHarness? = null
        const val NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        const val WRITE = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE

        fun service(uuid: String, vararg characteristics: BluetoothGattCharacteristic) =
            BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                characteristics.forEach { addCharacteristic(it) }
            }

        fun characteristic(uuid: String, properties: Int) =
            BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0).apply {
                if (properties and NOTIFY != 0) addDescriptor(
                    BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0)
                )
            }

        fun bytes(hex: String): ByteArray = hex.split(' ').filter { it.isNotEmpty() }.map { it.toInt(16).toByte() }.toByteArray()

        fun hex(bytes: ByteArray?): String = bytes?.joinToString(" ") { "%02X".format(it) } ?: ""

        /** BleService keeps its state in static LiveData; every test starts from a new app. */
        private fun resetLiveData() = with(BleService) {
            connectionState.value = BleService.ConnectionState.DISCONNECTED
            switchPanelConnState.value = BleService.ConnectionState.DISCONNECTED
            listOf(basicInfo, cellVoltages, hardwareInfo, lastError, orionData, smartSolarData, smartSolarKeyError,
                switchPanelData, batteryType, smartBmsState, activeServiceUuid, activeWriteUuid, activeNotifyUuid)
                .forEach { it.value = null }
            scanResults.value = emptyList()
            rawPacketLog.value = emptyList()
            gattDump.value = ""
        }
    }
}
