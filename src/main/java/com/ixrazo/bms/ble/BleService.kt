/*
 * Keeps a foreground service that holds one GATT link to a battery management device and a second
 * GATT link to a switch panel, and runs periodic passive scans that decrypt manufacturer
 * advertisements. Results go out through LiveData in the companion object, so activities observe
 * them without binding. For the battery link, connectToDevice leads through connect, MTU request,
 * service discovery, characteristic selection and chained CCCD writes, after which startPolling
 * either starts a 500 ms request loop or the ASCII auth sequence. Notifications are routed by
 * is123Bms to binary parsers or a line assembler. All timers share one main-looper Handler, and
 * disconnects schedule a reconnect to the saved address 5 s later while auto-reconnect is on.
 */
package com.ixrazo.bms.ble

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.DeadObjectException
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData

import com.ixrazo.bms.R
import com.ixrazo.bms.data.AppPreferences
import com.ixrazo.bms.ui.MainActivity

import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.UUID

class BleService : LifecycleService() {

    /**
     * Every value here is written with postValue, so binder-thread GATT callbacks and main-thread
     * handler code can both update it. Reads of .value, such as the connectionState checks before
     * each write, see only what has already been delivered to the main thread, and a pending post
     * can still be in flight.
     */
    companion object {
        const val CHANNEL_ID = "ixrazo_bms_ble"
        /**
         * startForeground and updateNotification use the same id, so each status update replaces
         * the one ongoing notification instead of adding another.
         */
        const val NOTIFICATION_ID = 1001
        const val ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED"
        const val ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED"
        const val ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED"
        const val ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE"

        // Shared state observable across activities
        val connectionState = MutableLiveData(ConnectionState.DISCONNECTED)
        /**
         * Filled by both the PQ fast path and the generic buffered parser in handleIncomingData,
         * whichever recognises the frame.
         */
        val basicInfo = MutableLiveData<BmsBasicInfo?>()
        val cellVoltages = MutableLiveData<List<Double>?>()
        val hardwareInfo = MutableLiveData<BmsHardwareInfo?>()
        /**
         * Always replaced with a fresh copy of scannedDevices, so observers never hold the list
         * that the scan callback mutates.
         */
        val scanResults = MutableLiveData<List<ScannedDevice>>(emptyList())
        val lastError = MutableLiveData<String?>()

        // Victron BLE advertisement data; null until a reading arrives, so the screens start in
        // their waiting or not-configured state.
        val orionData = MutableLiveData<OrionData?>(null)
        val smartSolarData = MutableLiveData<SmartSolarData?>(null)
        /**
         * Set to null after a successful decrypt and parse, and set to a message when the key is
         * missing, mismatched or yields invalid content.
         */
        val smartSolarKeyError = MutableLiveData<String?>()  // non-null = key error message

        // Switch Panel (BLE custom protocol)
        val switchPanelData      = MutableLiveData<SwitchPanelData?>()
        /**
         * Tracks the switch panel link on its own, apart from connectionState, so the two
         * connections can be in different states at once.
         */
        val switchPanelConnState = MutableLiveData(ConnectionState.DISCONNECTED)

        /**
         * Holds the literal "123bms" or "powerqueen". It is seeded from preferences in
         * onStartCommand and overwritten by service detection in setupCharacteristics.
         */
        val batteryType     = MutableLiveData<String?>(null)

        // SmartBMS full state — updated on each parsed parameter line.
        val smartBmsState  = MutableLiveData<SmartBmsState?>()

        /**
         * Multi-line text built in setupCharacteristics, listing every discovered service,
         * characteristic, property set and descriptor.
         */
        val gattDump        = MutableLiveData<String>("")

        // Rolling log of raw RX/TX packets (newest first, max 200 entries)
        val rawPacketLog    = MutableLiveData<List<String>>(emptyList())

        /**
         * These three are filled when characteristics are chosen. A fallback match appends "
         * (fallback)" to the service UUID, and no match posts "NOT FOUND" with null write and
         * notify values.
         */
        val activeServiceUuid = MutableLiveData<String?>()
        val activeWriteUuid   = MutableLiveData<String?>()
        val activeNotifyUuid  = MutableLiveData<String?>()
    }

    /**
     * RECONNECTING is posted just before connectToDevice posts CONNECTING, so observers may see it
     * only briefly.
     */
    enum class ConnectionState {
        DISCONNECTED, SCANNING, CONNECTING, CONNECTED, RECONNECTING
    }

    /**
     * Only works for in-process binding, because it hands back the live service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): BleService = this@BleService
    }

    private val binder = LocalBinder()
    /**
     * The battery link alone. connectToDevice replaces it, while disconnect and handleGattDead set
     * it to null.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Chosen in setupCharacteristics and cleared on disconnect, so every write path null-checks it
     * and returns quietly before the link is ready.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var notifyCharacteristic: BluetoothGattCharacteristic? = null

    // PowerQueen polling mechanism
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Also serves as the signal that polling has begun. The 2 s CCCD timeout in writeCccd checks
     * it, and on the is123Bms path startPolling returns before setting it.
     */
    private var pollRunnable: Runnable? = null
    private var reconnectRunnable: Runnable? = null

    // 123SmartBMS ASCII protocol state
    private var is123Bms = false
    /**
     * Set when a lone 0x0D byte arrives; start123BmsAuth resets it along with the other flags
     * below.
     */
    private var smartBmsModuleAuthed = false
    private var smartBmsBmsAuthed = false
    /**
     * Becomes true on the first parameter line. The 5 s retry in start123BmsAsciiAuth fires only
     * while it is still false.
     */
    private var smartBmsDataReceived = false
    /**
     * Allows one queued write outstanding at a time. onCharacteristicWrite clears it only on
     * GATT_SUCCESS, so a failed write leaves the queue waiting until start123BmsAuth resets it.
     */
    private var smartBmsWriteInProgress = false
    private val smartBmsParser = SmartBmsAsciiParser()
    /**
     * Gathers characters across notifications until a carriage return ends a line, because one
     * line can span several packets.
     */
    private val smartBmsLineBuffer = StringBuilder()
    /**
     * Each entry pairs a label with the bytes to send. The label is used only for logging and for
     * hiding the PW bytes.
     */
    private val smartBmsWriteQueue = mutableListOf<Pair<String, ByteArray>>()

    /**
     * Locked explicitly around compound updates in handleIncomingData. It is trimmed to its newest
     * 512 bytes after each snapshot.
     */
    private val receiveBuffer = Collections.synchronizedList(mutableListOf<Byte>())
    /**
     * Assigned in onCreate. Any method that reads prefs before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: AppPreferences

    /**
     * Deduplicated by address in scanCallback, and cleared at the start of every startScan.
     */
    private val scannedDevices = mutableListOf<ScannedDevice>()

    // ── Victron scanning ──────────────────────────────────────────────────
    private var isVictronScanning = false

    /**
     * Sees every advertisement during a burst. It keeps only those carrying manufacturer data
     * under id 0x02E1 and routes them by sender address to the orion or smartSolar branch.
     */
    private val victronCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val mfr = result.scanRecord
                ?.getManufacturerSpecificData(VictronProtocol.COMPANY_ID)
                ?: return  // not a Victron device

            // The when compares the address against the saved preference values. An unset (null)
            // preference never matches, and if both preferences hold the same address the orion
            // branch wins.
            val address = result.device.address
            val recordType = VictronProtocol.getRecordType(mfr)
            val mfrHex = mfr.joinToString(" ") { "%02X".format(it) }

            when (address) {
                prefs.orionDeviceAddress -> {
                    Log.d("VictronScan", "Orion raw[${mfr.size}] type=0x%02X: $mfrHex".format(recordType))
                    // Two record types are accepted here. 0x0F is parsed with parseOrionXS and
                    // 0x04 with parseOrion.
                    if (recordType != VictronProtocol.TYPE_DC_DC_CONVERTER && recordType != VictronProtocol.TYPE_ORION_XS) {
                        Log.w("VictronScan", "Orion: unexpected record type 0x%02X (expected 0x04 or 0x0F)".format(recordType))
                        return
                    }
                    // The key must have exactly 32 characters once spaces are removed, so a spaced
                    // form like "AB CD ..." passes. The string handed to decrypt still contains
                    // those spaces. A missing or short key drops the frame silently, unlike the
                    // smartSolar branch.
                    val key = prefs.orionAdvKey?.takeIf { it.replace(" ", "").length == 32 } ?: return
                    val decrypted = VictronProtocol.decrypt(key, mfr) ?: return
                    Log.d("VictronScan", "Orion dec[${decrypted.size}]: ${decrypted.joinToString(" ") { "%02X".format(it) }}")
                    val parsed = if (recordType == VictronProtocol.TYPE_ORION_XS) {
                        VictronProtocol.parseOrionXS(decrypted)
                    } else {
                        VictronProtocol.parseOrion(decrypted)
                    }
                    // A null parse drops the frame, so orionData keeps its previous value.
                    parsed?.let { orionData.postValue(it) }
                }

                prefs.smartSolarDeviceAddress -> {
                    Log.d("VictronScan", "SmartSolar raw[${mfr.size}] type=0x%02X: $mfrHex".format(recordType))
                    if (recordType != VictronProtocol.TYPE_SOLAR_CHARGER) {
                        Log.w("VictronScan", "SmartSolar: unexpected record type 0x%02X (expected 0x%02X)".format(recordType, VictronProtocol.TYPE_SOLAR_CHARGER))
                        return
                    }
                    val key = prefs.smartSolarAdvKey
                        ?.takeIf { it.replace(" ", "").length == 32 }
                    // Derived from the advertisement itself and used only inside error messages,
                    // to tell the user what the correct key begins with.
                    val keyFirst = VictronProtocol.expectedKeyFirstByte(mfr)
                    val keyHint  = "must start with $keyFirst"

                    // Three failures each post a distinct message to smartSolarKeyError: no key, a
                    // first-byte mismatch reported by decrypt returning null, and content that
                    // fails to parse.
                    if (key == null) {
                        Log.w("VictronScan", "SmartSolar: no key set (key $keyHint)")
                        smartSolarKeyError.postValue("No advertisement key set")
                        return
                    }
                    val decrypted = VictronProtocol.decrypt(key, mfr)
                    if (decrypted == null) {
                        Log.w("VictronScan", "SmartSolar: key[0] mismatch — key must start with $keyFirst")
                        smartSolarKeyError.postValue("Wrong key ($keyHint)")
                        return
                    }
                    Log.d("VictronScan", "SmartSolar dec[${decrypted.size}]: ${decrypted.joinToString(" ") { "%02X".format(it) }}")
                    val parsed = VictronProtocol.parseSolarCharger(decrypted)
                    if (parsed == null) {
                        // Key[0] matched, but the decrypted content is invalid → key is wrong.
                        val chargeState = decrypted[0].toInt() and 0xFF
                        Log.w("VictronScan", "SmartSolar: decrypted content invalid (charge_state=$chargeState) — key is wrong. " +
                            "Re-enter from VictronConnect → Product info. Key must start with $keyFirst")
                        smartSolarKeyError.postValue("Wrong key ($keyHint)")
                        return
                    }
                    // Cleared before the data is posted, so a screen showing a stale key error
                    // drops it as soon as valid data arrives.
                    smartSolarKeyError.postValue(null)

                    smartSolarData.postValue(parsed)
                }
            }
        }

        // Resetting the flag lets the next 30 s cycle try again, although the burst's pending stop
        // lambda still runs.
        override fun onScanFailed(errorCode: Int) {
            Log.e("VictronScan", "onScanFailed: errorCode=$errorCode")
            isVictronScanning = false
        }
    }

    private var victronScanRunnable: Runnable? = null

    /**
     * Restarts the cycle from scratch, so calling it again (onStartCommand does this on every
     * start) resets the timing. It is a no-op when neither advertisement address is configured.
     */
    fun startVictronScan() {
        stopVictronScan()
        if (prefs.orionDeviceAddress.isNullOrEmpty() &&
            prefs.smartSolarDeviceAddress.isNullOrEmpty()) return
        // Run a 10 s scan burst every 30 s
        val runnable = object : Runnable {
            override fun run() {
                doVictronScanBurst()
                handler.postDelayed(this, 30_000)
            }
        }
        victronScanRunnable = runnable
        handler.post(runnable)
    }

    /**
     * Cancels the repeating runnable and any active scan. The 10 s stop lambda of a running burst
     * is not tracked, so it remains queued and later sets isVictronScanning to false.
     */
    fun stopVictronScan() {
        victronScanRunnable?.let { handler.removeCallbacks(it) }
        victronScanRunnable = null
        if (isVictronScanning) {
            BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(victronCallback)
            isVictronScanning = false
        }
    }

    /**
     * Returns early when a burst is already running, or when the adapter or LE scanner is
     * unavailable; the latter is logged as Bluetooth possibly being off.
     */
    private fun doVictronScanBurst() {
        if (isVictronScanning) return
        val scanner = BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner
        if (scanner == null) {
            Log.w("VictronScan", "doVictronScanBurst: scanner is null (BT off?)")
            return
        }
        Log.d("VictronScan", "doVictronScanBurst: starting 10s burst (orion=${prefs.orionDeviceAddress}, solar=${prefs.smartSolarDeviceAddress})")
        isVictronScanning = true
        scanner.startScan(victronCallback)
        // The lambda holds on to the same scanner instance that started the burst, so stopScan
        // targets that scanner even if the adapter state changed in between.
        handler.postDelayed({
            scanner.stopScan(victronCallback)
            isVictronScanning = false
            Log.d("VictronScan", "doVictronScanBurst: burst ended")
        }, 10_000)
    }

    // ── Switch Panel (BLE custom protocol) ───────────────────────────────
    private var switchPanelGatt: BluetoothGatt? = null
    private var switchPanelWriteChar: BluetoothGattCharacteristic? = null
    private var switchPanelReconnectRunnable: Runnable? = null
    /**
     * Holds the echoToken from the last valid notification, which goes back into every outgoing
     * command. It stays 0 until the first notification is parsed.
     */
    private var switchPanelLastToken: Byte = 0

    /**
     * Drives the switch panel link on its own: connecting triggers discovery, discovery picks the
     * write characteristic and subscribes to notifications, and a disconnect schedules a
     * reconnect.
     */
    private val switchPanelGattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // CONNECTED is posted before discovery finishes. Until switchPanelWriteChar is
                    // set, setSwitchPanelChannels and switchPanelPowerOff return without sending.
                    switchPanelConnState.postValue(ConnectionState.CONNECTED)
                    gatt.discoverServices()
                }
                // Posts DISCONNECTED and then RECONNECTING when an address is saved. The runnable
                // is stored so disconnectSwitchPanel can cancel it before it reopens the link.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    switchPanelWriteChar = null
                    switchPanelConnState.postValue(ConnectionState.DISCONNECTED)
                    val addr = prefs.switchPanelDeviceAddress
                    if (!addr.isNullOrEmpty()) {
                        switchPanelConnState.postValue(ConnectionState.RECONNECTING)
                        switchPanelReconnectRunnable = Runnable { connectSwitchPanel(addr) }
                        handler.postDelayed(switchPanelReconnectRunnable!!, 5_000)
                    }
                }
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) return
            val svc = gatt.getService(UUID.fromString("55535343-fe7d-4ae5-8fa9-9fafd205e455"))      ?: return
            val wr  = svc.getCharacteristic(UUID.fromString("49535343-8841-43f4-a8d4-ecbe34729bb3"))   ?: return
            // The write characteristic is stored before the notify characteristic is looked up, so
            // commands can still be sent even when the notify characteristic or its descriptor is
            // absent.
            switchPanelWriteChar = wr
            val nt  = svc.getCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"))  ?: return
            val cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

            // Enabling the notification locally only routes callbacks. The peripheral starts
            // sending only once the CCCD descriptor write below reaches it.
            gatt.setCharacteristicNotification(nt, true)
            val desc = nt.getDescriptor(cccdUuid) ?: return
            // On API 33+ the value is passed directly; older levels set the descriptor value first
            // and then write it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
            } else {
                @Suppress("DEPRECATION")
                desc.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                @Suppress("DEPRECATION")
                gatt.writeDescriptor(desc)
            }
        }

        // One override per API level, so notifications reach handleSwitchPanelData on either.
        override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray
        ) { handleSwitchPanelData(value) }

        @Deprecated("Required for API < 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            characteristic.value?.let { handleSwitchPanelData(it) }
        }
    }

    /**
     * Closes any previous link first, so only one switch panel GATT is open at a time. It connects
     * directly, with autoConnect false, over LE transport.
     */
    fun connectSwitchPanel(address: String) {
        switchPanelGatt?.close()
        switchPanelGatt = null
        switchPanelWriteChar = null
        switchPanelConnState.postValue(ConnectionState.CONNECTING)
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        val device = adapter.getRemoteDevice(address)
        switchPanelGatt = device.connectGatt(this, false, switchPanelGattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * The pending reconnect is cancelled first, so a queued runnable cannot reopen the link after
     * this explicit disconnect.
     */
    fun disconnectSwitchPanel() {
        switchPanelReconnectRunnable?.let { handler.removeCallbacks(it) }
        switchPanelReconnectRunnable = null
        switchPanelGatt?.disconnect()
        switchPanelGatt?.close()
        switchPanelGatt = null
        switchPanelWriteChar = null
        switchPanelConnState.postValue(ConnectionState.DISCONNECTED)
    }

    /**
     * Silently does nothing until discovery has stored the write characteristic. The last echoed
     * token goes into the command.
     */
    fun setSwitchPanelChannels(channelMask: Int) {
        val gatt = switchPanelGatt ?: return
        val char = switchPanelWriteChar ?: return
        writeSwitchPanelChar(gatt, char, SwitchPanelProtocol.buildSetChannels(channelMask, switchPanelLastToken))
    }

    fun switchPanelPowerOff() {
        val gatt = switchPanelGatt ?: return
        val char = switchPanelWriteChar ?: return
        writeSwitchPanelChar(gatt, char, SwitchPanelProtocol.buildPowerOff(switchPanelLastToken))
    }

    /**
     * Writes without response, so no write callback paces these commands.
     */
    private fun writeSwitchPanelChar(gatt: BluetoothGatt, char: BluetoothGattCharacteristic, data: ByteArray) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeCharacteristic(char, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
        } else {
            @Suppress("DEPRECATION")
            char.value = data
            @Suppress("DEPRECATION")
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            @Suppress("DEPRECATION")
            gatt.writeCharacteristic(char)
        }
    }

    /**
     * A frame that fails to parse is dropped, and the token stays as it was.
     */
    private fun handleSwitchPanelData(raw: ByteArray) {
        val data = SwitchPanelProtocol.parseNotification(raw) ?: return
        switchPanelLastToken = data.echoToken
        switchPanelData.postValue(data)
    }
    // ─────────────────────────────────────────────────────────────────────

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            // Prefers the system device name, then the name in the advertisement record, then
            // "Unknown".
            val name = device.name ?: result.scanRecord?.deviceName ?: "Unknown"
            val existing = scannedDevices.find { it.address == device.address }
            if (existing == null) {
                scannedDevices.add(ScannedDevice(name, device.address, result.rssi))
            } else {
                existing.rssi = result.rssi
            }
            scanResults.postValue(scannedDevices.toList())
        }

        // Moves connectionState back to DISCONNECTED and clears isScanning so that startScan can
        // run again.
        override fun onScanFailed(errorCode: Int) {
            lastError.postValue("BLE scan failed: error $errorCode")
            connectionState.postValue(ConnectionState.DISCONNECTED)
            isScanning = false
            handler.removeCallbacks(scanStopRunnable)
        }
    }
    private var isScanning = false

    /**
     * prefs must exist before anything else runs, and startForeground is called immediately with a
     * placeholder text.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = AppPreferences(this)
        createNotificationChannel()
        startForeground(NOTIFICATION_ID, buildNotification("Ixrazo", "Initializing..."))
    }

    /**
     * Calls super so LifecycleService still dispatches its lifecycle events, then returns the
     * local binder.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    /**
     * Every start re-reads preferences and reconnects all three links. START_STICKY asks the
     * system to recreate the service after it is killed; the intent itself is not read.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val savedType = prefs.batteryType
        // Sets the protocol path from the saved type before connecting. setupCharacteristics later
        // overwrites it from the services actually discovered.
        is123Bms = (savedType == "123bms")
        batteryType.postValue(savedType)
        val savedAddress = prefs.selectedDeviceAddress
        if (!savedAddress.isNullOrEmpty()) {
            connectToDevice(savedAddress)
        }
        startVictronScan()
        val switchPanelAddress = prefs.switchPanelDeviceAddress
        if (!switchPanelAddress.isNullOrEmpty()) {
            connectSwitchPanel(switchPanelAddress)
        }
        return START_STICKY
    }

    /**
     * Returns at once if a scan is already running. Otherwise it clears old results, posts
     * SCANNING and stops automatically after 10 s.
     */
    fun startScan() {
        if (isScanning) return
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return
        scannedDevices.clear()
        scanResults.postValue(emptyList())
        connectionState.postValue(ConnectionState.SCANNING)
        isScanning = true

        // With Bluetooth off there is no LE scanner; the scan ends at once, as onScanFailed does.
        val scanner = adapter.bluetoothLeScanner ?: run {
            connectionState.postValue(ConnectionState.DISCONNECTED)
            isScanning = false
            return
        }
        scanner.startScan(scanCallback)

        handler.postDelayed(scanStopRunnable, 10_000)
    }
    private val scanStopRunnable = Runnable { stopScan() }

    /**
     * Puts the state back to DISCONNECTED only when it still reads SCANNING, so a CONNECTING or
     * CONNECTED state already delivered is not overwritten.
     */
    fun stopScan() {
        if (!isScanning) return
        isScanning = false
        handler.removeCallbacks(scanStopRunnable)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        if (connectionState.value == ConnectionState.SCANNING) {
            connectionState.postValue(ConnectionState.DISCONNECTED)
        }
    }

    /**
     * The order matters: it stops scanning, cancels any queued reconnect so it cannot fire
     * mid-attempt, and closes the old GATT. Only then does it open a new link, so at most one
     * battery link exists.
     */
    fun connectToDevice(address: String) {
        stopScan()
        cancelReconnect()
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        connectionState.postValue(ConnectionState.CONNECTING)
        updateNotification("Connecting...", address)

        val adapter = BluetoothAdapter.getDefaultAdapter() ?: run {
            lastError.postValue("Bluetooth not available")
            connectionState.postValue(ConnectionState.DISCONNECTED)
            return
        }

        // getRemoteDevice throws on a malformed address such as "hello"; that case posts an error
        // and returns to DISCONNECTED.
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (e: Exception) {
            lastError.postValue("Invalid device address: $address")
            connectionState.postValue(ConnectionState.DISCONNECTED)
            return
        }

        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
    }

    /**
     * Tears down every piece of battery-link state, including the queued ASCII writes and the
     * refresh flag. The saved address is kept, so the next onStartCommand connects again.
     */
    fun disconnect() {
        cancelReconnect()
        stopPolling()
        smartBmsWriteQueue.clear()
        smartBmsWriteInProgress = false
        smartBmsRefreshScheduled = false
        is123Bms = false
        bluetoothGatt?.disconnect()
        bluetoothGatt?.close()
        bluetoothGatt = null
        connectionState.postValue(ConnectionState.DISCONNECTED)
        updateNotification("Disconnected", "")
    }

    /**
     * Only one reconnect is ever pending, because each call cancels the previous one. After 5 s it
     * reconnects unless the state already reads CONNECTED. Nothing is scheduled while the
     * auto-reconnect setting is off.
     */
    private fun scheduleReconnect(address: String) {
        cancelReconnect()
        if (!prefs.autoReconnect) return
        reconnectRunnable = Runnable {
            if (connectionState.value != ConnectionState.CONNECTED) {
                connectionState.postValue(ConnectionState.RECONNECTING)
                updateNotification("Reconnecting...", address)
                connectToDevice(address)
            }
        }
        handler.postDelayed(reconnectRunnable!!, 5000)
    }

    private fun cancelReconnect() {
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null
    }

    /**
     * Carries the battery link from connect through MTU, discovery and subscription, and feeds
     * every notification or read into handleIncomingData.
     */
    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                // CONNECTED is posted before any characteristic is chosen. Every write path
                // therefore also checks writeCharacteristic for null.
                BluetoothProfile.STATE_CONNECTED -> {
                    connectionState.postValue(ConnectionState.CONNECTED)
                    updateNotification("Connected", gatt.device.name ?: gatt.device.address)
                    // Request a larger MTU; services are discovered once it is negotiated
                    gatt.requestMtu(512)
                }
                // Stops polling and drops the chosen characteristics, then schedules a reconnect
                // if a device address is saved.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    stopPolling()
                    writeCharacteristic = null
                    notifyCharacteristic = null
                    connectionState.postValue(ConnectionState.DISCONNECTED)
                    updateNotification("Disconnected", if (prefs.autoReconnect) "Auto-reconnecting..." else "")
                    val addr = prefs.selectedDeviceAddress
                    if (!addr.isNullOrEmpty()) {
                        scheduleReconnect(addr)
                    }
                }
            }
        }

        // Continues whatever the status is, so a failed MTU request still leads to discovery. A
        // failure of the reflective refresh call is only logged.
        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            Log.d("BleService", "onMtuChanged: mtu=$mtu status=$status")
            // Force a GATT cache refresh via the hidden refresh() method
            try {
                val refreshed = gatt.javaClass.getMethod("refresh").invoke(gatt) as? Boolean
                Log.d("BleService", "gatt.refresh() = ${refreshed ?: false}")
            } catch (e: Exception) {
                Log.d("BleService", "gatt.refresh() not available: ${e.message}")
            }
            // Request high connection priority
            gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
            gatt.discoverServices()
        }

        // On failure no characteristics are chosen and polling never starts, though the link stays
        // open.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                lastError.postValue("Service discovery failed")
                return
            }
            setupCharacteristics(gatt)
        }

        // Notification callback — API < 33 (deprecated 2-arg)
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            val data = characteristic.value ?: return
            Log.d("BleService", "RX notify char=${characteristic.uuid} ${data.size}B: ${data.joinToString(" ") { "%02X".format(it) }}")
            handleIncomingData(data)
        }

        // Notification callback — API 33+ (3-arg, value passed directly)
        @Suppress("OVERRIDE_DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            Log.d("BleService", "RX notify(33) char=${characteristic.uuid} ${value.size}B: ${value.joinToString(" ") { "%02X".format(it) }}")
            handleIncomingData(value)
        }

        // Read callback — API < 33
        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Reads feed the same data path as notifications, but only when status is
            // GATT_SUCCESS.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                characteristic.value?.let { handleIncomingData(it) }
            }
        }

        // Read callback — API 33+
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) handleIncomingData(value)
        }

        // Drives the ASCII write queue: each successful write lets the next queued command go out
        // 100 ms later.
        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            Log.d("BleService", "onCharacteristicWrite: status=$status char=${characteristic.uuid}")
            if (is123Bms && status == BluetoothGatt.GATT_SUCCESS) {
                handle123BmsWriteComplete()
            }
        }

        // Success cancels the 2 s timeout in writeCccd and moves the subscription chain forward. On
        // failure nothing advances here, but that timeout still moves on if polling has not started.
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            Log.d("BleService", "onDescriptorWrite: status=$status char=${descriptor.characteristic.uuid}")
            if (status == BluetoothGatt.GATT_SUCCESS) {
                cccdTimeoutRunnable?.let { handler.removeCallbacks(it) }
                val completedCharUuid = descriptor.characteristic.uuid.toString()
                advanceCccdChain(gatt, completedCharUuid)
            } else {
                // CCCD write failed — notifications won't be delivered, log clearly
                val failMsg = "Failed to enable notifications on ${descriptor.characteristic.uuid} (GATT status $status). No data will be received."
                lastError.postValue(failMsg)
                Log.e("BleService", "onDescriptorWrite failed: status=$status char=${descriptor.characteristic.uuid}")
            }
        }
    }

    /**
     * Publishes a dump of the discovered services, detects the protocol, then picks the write and
     * notify characteristics: known profiles first, any compatible pair second. If neither
     * matches, it only reports an error.
     */
    private fun setupCharacteristics(gatt: BluetoothGatt) {
        // ── GATT discovery dump ────────────────────────────────────────────
        val dump = buildString {
            appendLine("Device: ${gatt.device.address}  name=${gatt.device.name ?: "(none)"}")
            appendLine("Services: ${gatt.services.size}")
            gatt.services.forEachIndexed { si, svc ->
                appendLine()
                appendLine("[${si + 1}] Service: ${svc.uuid}")
                svc.characteristics.forEachIndexed { ci, char ->
                    val props = buildList {
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0)
                            add("READ")
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0)
                            add("WRITE")
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0)
                            add("WRITE_NR")
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
                            add("NOTIFY")
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                            add("INDICATE")
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_BROADCAST != 0)
                            add("BROADCAST")
                        if (char.properties and BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE != 0)
                            add("SIGNED")
                    }.joinToString("|")
                    appendLine("  [${ci+1}] Char: ${char.uuid}")
                    appendLine("        Props(0x${char.properties.toString(16).uppercase()}): $props")
                    char.descriptors.forEach { desc ->
                        appendLine("        Desc: ${desc.uuid}")
                    }
                }
            }
        }
        Log.i("BleService", "GATT Dump:\n$dump")
        gattDump.postValue(dump)
        // ──────────────────────────────────────────────────────────────────

        // Detect battery type from discovered service UUIDs
        is123Bms = SmartBmsProtocol.is123SmartBms(gatt.services.map { it.uuid.toString() })
        val detectedType = if (is123Bms) "123bms"
                           else "powerqueen"
        prefs.batteryType = detectedType
        batteryType.postValue(detectedType)
        Log.i("BleService", "Battery type detected: $detectedType")

        // Each entry is a triple of service, write and notify UUIDs, and the first in list order
        // that is present wins. The write characteristic must allow writing; the notify
        // characteristic's properties are not checked here.
        for ((svcUuid, wUuid, nUuid) in BmsProtocol.KNOWN_PROFILES) {
            val service = gatt.getService(UUID.fromString(svcUuid)) ?: continue
            val write = service.getCharacteristic(UUID.fromString(wUuid)) ?: continue
            val notify = service.getCharacteristic(UUID.fromString(nUuid)) ?: continue
            if (write.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) continue

            writeCharacteristic = write
            notifyCharacteristic = notify
            activeServiceUuid.postValue(svcUuid)
            activeWriteUuid.postValue(wUuid)
            activeNotifyUuid.postValue(nUuid)
            enableNotifications(gatt)
            return
        }

        // Fallback: first service offering both a writable char and a notify char
        for (service in gatt.services) {
            val writeChar  = service.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or
                        BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
            }
            val notifyChar = service.characteristics.firstOrNull {
                it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
            }
            if (writeChar != null && notifyChar != null) {
                writeCharacteristic  = writeChar
                notifyCharacteristic = notifyChar
                activeServiceUuid.postValue("${service.uuid} (fallback)")
                activeWriteUuid.postValue("${writeChar.uuid}")
                activeNotifyUuid.postValue("${notifyChar.uuid}")
                enableNotifications(gatt)
                return
            }
        }

        // With nothing chosen, no CCCD is written and no polling starts, while the GATT link stays
        // connected.
        activeServiceUuid.postValue("NOT FOUND")
        activeWriteUuid.postValue(null)
        activeNotifyUuid.postValue(null)
        lastError.postValue("BMS service not found on device. Is this a PowerQueen battery?\n" +
            "Discovered services: ${gatt.services.joinToString { "${it.uuid}" }}")
    }

    private fun enableNotifications(gatt: BluetoothGatt) {
        // Subscribe the notify characteristic; advanceCccdChain continues once its CCCD write completes.
        val nt = notifyCharacteristic ?: return
        writeCccd(gatt, nt, isFirst = true)
    }

    /**
     * Subscribes one characteristic. Without a CCCD it starts polling at once. Otherwise it
     * prefers notification over indication and writes the descriptor. The result (0 = success on
     * both API paths) is only logged.
     */
    private fun writeCccd(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, isFirst: Boolean) {
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
        if (descriptor == null) {
            Log.w("BleService", "No CCCD on ${characteristic.uuid} — skipping, starting poll")
            startPolling()
            return
        }
        val enableValue = if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0)
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        else
            BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
        val writeResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gatt.writeDescriptor(descriptor, enableValue)
        } else {
            @Suppress("DEPRECATION")
            descriptor.value = enableValue
            @Suppress("DEPRECATION")
            if (gatt.writeDescriptor(descriptor)) 0 else -1
        }
        Log.d("BleService", "writeCccd result=$writeResult char=${characteristic.uuid}")
        // Fallback: if polling hasn't started within 2s, advance the chain. A successful
        // descriptor write cancels it, as the chain has then moved on by itself.
        val timeout = Runnable {
            if (pollRunnable == null) {
                Log.w("BleService", "CCCD timeout for ${characteristic.uuid}, forcing next step")
                advanceCccdChain(gatt, characteristic.uuid.toString())
            }
        }
        cccdTimeoutRunnable = timeout
        handler.postDelayed(timeout, 2000)
    }
    private var cccdTimeoutRunnable: Runnable? = null

    /**
     * Completing the ffe1 CCCD subscribes ffe3 next, but only when ffe3 exists under ffe0 and
     * supports NOTIFY. Completing any other characteristic, ffe3 included, goes straight to
     * startPolling.
     */
    private fun advanceCccdChain(gatt: BluetoothGatt, completedCharUuid: String) {
        // After the ffe1 CCCD is confirmed, subscribe ffe3 if it notifies; otherwise start polling.
        if (completedCharUuid.startsWith("0000ffe1")) {
            val ffe3Uuid = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb")
            val ffe3 = gatt.getService(UUID.fromString(BmsProtocol.FFE0_SERVICE_UUID))
                ?.getCharacteristic(ffe3Uuid)
            if (ffe3 != null && ffe3.properties and
                BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                Log.d("BleService", "Enabling ffe3 CCCD after ffe1")
                writeCccd(gatt, ffe3, isFirst = false)
                return
            }
        }
        startPolling()
    }

    /**
     * Every packet is logged to rawPacketLog first, then routed: the is123Bms path, the PQ fast
     * path, or the generic buffered parsers.
     */
    private fun handleIncomingData(data: ByteArray) {
        val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val hex = data.joinToString(" ") { "%02X".format(it) }
        // Printable bytes 32..126 are kept and all others shown as '.', so the bytes 41 42 0D
        // display as "AB.".
        val txt = String(data.map { if (it in 32..126) it else '.'.code.toByte() }.toByteArray(), Charsets.UTF_8)
        val entry = "[$ts] RX ${data.size}B\n  HEX: $hex\n  TXT: $txt"
        // The log is read and set on the main thread only, where the TX entries are added too, so
        // an entry still waiting to be delivered is never read over and lost.
        handler.post {
            val current = rawPacketLog.value?.toMutableList() ?: mutableListOf()
            current.add(0, entry)
            // Keeps the 200 newest entries, with the newest at index 0.
            if (current.size > 200) current.subList(200, current.size).clear()
            rawPacketLog.value = current
        }

        if (is123Bms) {
            handle123BmsNotification(data)
            return
        }

        // PowerQueen binary fast path — try before accumulating into buffer.
        BmsProtocol.parsePqNotification(data)?.let {
            basicInfo.postValue(it)
            BmsProtocol.parsePqCellVoltages(data)?.let { cv -> cellVoltages.postValue(cv) }
            return
        }

        // Generic BMS binary path — accumulate bytes and try each parser in sequence.
        val bytes = synchronized(receiveBuffer) {
            receiveBuffer.addAll(data.toList())
            val snapshot = receiveBuffer.toByteArray()
            if (receiveBuffer.size > 512) receiveBuffer.subList(0, receiveBuffer.size - 512).clear()
            snapshot
        }

        // All three parsers run on the same snapshot, so one snapshot can yield several results.
        // Any success clears the buffer.
        BmsProtocol.parseBasicInfo(bytes)?.let {
            basicInfo.postValue(it)
            synchronized(receiveBuffer) { receiveBuffer.clear() }
        }
        BmsProtocol.parseCellVoltages(bytes)?.let {
            cellVoltages.postValue(it)
            synchronized(receiveBuffer) { receiveBuffer.clear() }
        }
        BmsProtocol.parseHardwareInfo(bytes)?.let {
            hardwareInfo.postValue(it)
            synchronized(receiveBuffer) { receiveBuffer.clear() }
        }
    }

    private fun sendRequest(cmdId: Byte) {
        val gatt = bluetoothGatt ?: return
        val char = writeCharacteristic ?: return
        if (connectionState.value != ConnectionState.CONNECTED) return
        val data = BmsProtocol.buildReadRequest(cmdId)
        @Suppress("DEPRECATION") run {
            char.value = data
        }
        char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        Log.d("BleService", "sendRequest cmd=0x%02X -> %s".format(cmdId.toInt() and 0xFF, data.joinToString(" ") { "%02X".format(it) }))
        try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(char, data, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            } else {
                @Suppress("DEPRECATION") run {
                    if (gatt.writeCharacteristic(char)) BluetoothGatt.GATT_SUCCESS else -1
                }
            }
            if (result != BluetoothGatt.GATT_SUCCESS) {
                Log.w("BleService", "writeCharacteristic failed: result=$result")
            }
        } catch (e: DeadObjectException) {
            Log.w("BleService", "GATT dead (DeadObjectException), forcing reconnect")
            handleGattDead(gatt)
        } catch (e: Exception) {
            Log.w("BleService", "writeCharacteristic failed: ${e.message}")
            handleGattDead(gatt)
        }
    }

    /** Call when GATT is unrecoverably dead (BLE stack reset, DeadObjectException, etc.). */
    private fun handleGattDead(gatt: BluetoothGatt) {
        stopPolling()
        writeCharacteristic = null
        notifyCharacteristic = null
        bluetoothGatt = null
        try { gatt.close() } catch (_: Exception) {}
        connectionState.postValue(ConnectionState.DISCONNECTED)
        lastError.postValue("Connection lost — reconnecting…")
        val addr = prefs.selectedDeviceAddress
        if (!addr.isNullOrEmpty()) scheduleReconnect(addr)
    }

    /** Send a raw hex string (whitespace separated) to the write characteristic. */
    fun sendRawBytes(hexInput: String): Boolean {
        val gatt = bluetoothGatt ?: return false
        val char = writeCharacteristic ?: return false
        if (connectionState.value != ConnectionState.CONNECTED) return false
        return try {
            val bytes = hexInput.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
                .map { it.toInt(16).toByte() }.toByteArray()
            char.value = bytes
            char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            gatt.writeCharacteristic(char)
            val ts = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
            val hex = bytes.joinToString(" ") { "%02X".format(it) }
            val entry = "[$ts] TX ${bytes.size}B\n  HEX: $hex"
            val current = rawPacketLog.value?.toMutableList() ?: mutableListOf()
            current.add(0, entry)
            rawPacketLog.value = current
            true
        } catch (e: Exception) {
            lastError.postValue("Send failed: ${e.message}")
            false
        }
    }

    /**
     * On the is123Bms path this hands over to the auth sequence and returns. Otherwise it sends a
     * PQ poll every 500 ms and, 250 ms after each, one DD read request (0x03, 0x04, 0x05 in turn).
     * The loop stops re-posting once the state is no longer CONNECTED, but pollRunnable keeps its
     * value.
     */
    private fun startPolling() {
        stopPolling()
        if (is123Bms) {
            start123BmsAuth()
            return
        }
        // PowerQueen: poll every 500 ms while connected; DD batteries answer the read requests.
        val ddRequests = byteArrayOf(BmsProtocol.CMD_BASIC_INFO, BmsProtocol.CMD_CELL_VOLTAGES, BmsProtocol.CMD_HARDWARE_INFO)
        var tick = 0
        val runnable = object : Runnable {
            override fun run() {
                if (connectionState.value != ConnectionState.CONNECTED) return
                sendPqPoll()
                val cmd = ddRequests[tick++ % ddRequests.size]
                handler.postDelayed({ sendRequest(cmd) }, 250)
                handler.postDelayed(this, 500)
            }
        }
        pollRunnable = runnable
        handler.post(runnable)
    }

    /**
     * The TX entry is logged before the write, so it appears even if the write then fails. An
     * exception closes the link through handleGattDead.
     */
    private fun sendPqPoll() {
        val gatt = bluetoothGatt ?: return
        val char = writeCharacteristic ?: return
        if (connectionState.value != ConnectionState.CONNECTED) return
        val poll = BmsProtocol.PQ_POLL_COMMAND
        Log.d("BleService", "sendPqPoll -> ${poll.joinToString(" ") { "%02X".format(it) }}")
        val ts   = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        val txEntry = "[$ts] TX ${poll.size}B\n  HEX: ${poll.joinToString(" ") { "%02X".format(it) }}"
        val curLog  = rawPacketLog.value?.toMutableList() ?: mutableListOf()
        curLog.add(0, txEntry)
        if (curLog.size > 200) curLog.subList(200, curLog.size).clear()
        rawPacketLog.value = curLog
        try {
            val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(char, poll, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            } else {
                @Suppress("DEPRECATION") run {
                    char.value = poll
                    char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    if (gatt.writeCharacteristic(char)) BluetoothGatt.GATT_SUCCESS else -1
                }
            }
            if (result != BluetoothGatt.GATT_SUCCESS)
                Log.w("BleService", "sendPqPoll write failed: result=$result")
        } catch (e: DeadObjectException) {
            Log.w("BleService", "GATT dead (DeadObjectException), forcing reconnect")
            handleGattDead(gatt)
        } catch (e: Exception) {
            Log.w("BleService", "sendPqPoll failed: ${e.message}")
            handleGattDead(gatt)
        }
    }

    private fun stopPolling() {
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    // ── 123SmartBMS auth sequence ─────────────────────────────────────────
    // Send the BCD PIN, then after 300 ms the ASCII commands "D!", "PW<pin>", "E!"
    // one at a time (each after the previous write completes).

    private fun start123BmsAuth() {
        val pin = prefs.bmsPin
        if (pin.isNullOrBlank()) {
            lastError.postValue("123SmartBMS detected but no PIN configured.\nSet PIN in Settings.")
            return
        }
        smartBmsModuleAuthed = false
        smartBmsBmsAuthed    = false
        smartBmsDataReceived = false
        smartBmsRefreshScheduled = false
        smartBmsLineBuffer.clear()
        smartBmsWriteQueue.clear()
        smartBmsWriteInProgress = false

        // BCD PIN
        val bcd = SmartBmsProtocol.pinToBcd(pin)
        Log.d("BleService", "123BMS: sending BCD PIN (${bcd.size}B)")
        // The PIN write bypasses the queue. Its write callback still runs
        // handle123BmsWriteComplete, which only schedules a pass over the queue.
        write123BmsChar(bcd)

        // ASCII auth commands follow after 300 ms
        handler.postDelayed({
            start123BmsAsciiAuth(pin)
        }, 300)
    }

    /**
     * Queues the three commands in order and starts the first. Each further command goes out only
     * after the previous write succeeds, plus 100 ms.
     */
    private fun start123BmsAsciiAuth(pin: String) {
        val pwCmd = SmartBmsProtocol.pinToAuthCommand(pin)
        smartBmsWriteQueue.clear()
        smartBmsWriteQueue.add("D!" to SmartBmsProtocol.commandToBytes("D!"))
        smartBmsWriteQueue.add("PW" to SmartBmsProtocol.commandToBytes(pwCmd))
        smartBmsWriteQueue.add("E!" to SmartBmsProtocol.commandToBytes("E!"))
        smartBmsWriteInProgress = false
        process123BmsWriteQueue()

        // If no data arrives within 5 s of starting auth, retry the full sequence.
        handler.postDelayed({
            if (!smartBmsDataReceived &&
                connectionState.value == ConnectionState.CONNECTED &&
                is123Bms) {
                Log.d("BleService", "123BMS: no data after 5s, retrying auth")
                start123BmsAuth()
            }
        }, 5_000)
    }

    /**
     * Sends the head of the queue and marks a write in progress. It does nothing when the queue is
     * empty or a write is already outstanding.
     */
    private fun process123BmsWriteQueue() {
        if (smartBmsWriteInProgress || smartBmsWriteQueue.isEmpty()) return
        smartBmsWriteInProgress = true
        val (label, data) = smartBmsWriteQueue.removeAt(0)
        // The PW command carries the PIN, so its bytes are not logged
        val shown = if (label == "PW") "<hidden>" else data.joinToString(" ") { "%02X".format(it) }
        Log.d("BleService", "123BMS TX '$label': $shown")
        write123BmsChar(data)
    }

    /**
     * Writes with response, so onCharacteristicWrite fires and paces the queue. A thrown exception
     * is only logged, and the in-progress flag stays set.
     */
    private fun write123BmsChar(data: ByteArray) {
        val gatt = bluetoothGatt ?: return
        val char = writeCharacteristic ?: return
        if (connectionState.value != ConnectionState.CONNECTED) return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(char, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
            } else {
                @Suppress("DEPRECATION") run {
                    char.value = data
                    char.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    gatt.writeCharacteristic(char)
                }
            }
        } catch (e: Exception) {
            Log.w("BleService", "123BMS write failed: ${e.message}")
        }
    }

    /**
     * The 100 ms gap separates consecutive ASCII commands.
     */
    private fun handle123BmsWriteComplete() {
        smartBmsWriteInProgress = false
        handler.postDelayed({ process123BmsWriteQueue() }, 100)
    }

    private var smartBmsRefreshScheduled = false
    /**
     * A debounce: the first parameter line arms a 2 s timer, and later lines are ignored until it
     * fires. Lines at 0 s, 0.5 s and 1.8 s give one re-auth at 2.0 s, which requests fresh data.
     */
    private fun schedule123BmsRefresh() {
        if (smartBmsRefreshScheduled) return
        smartBmsRefreshScheduled = true
        handler.postDelayed({
            smartBmsRefreshScheduled = false
            if (bluetoothGatt != null && connectionState.value == ConnectionState.CONNECTED && is123Bms)
                start123BmsAuth()
        }, 2000)
    }

    /**
     * Single control bytes are handled first. Anything else is treated as ASCII text and split
     * into lines.
     */
    private fun handle123BmsNotification(data: ByteArray) {
        when {
            // Single byte 0x0D = module auth OK
            data.size == 1 && data[0] == 0x0D.toByte() -> {
                if (!smartBmsModuleAuthed) {
                    smartBmsModuleAuthed = true
                    Log.d("BleService", "123BMS: module auth OK (0x0D)")
                }
            }
            // Single handshake bytes: 0x06 = BMS ACK, 0x15 = auth failure, 0x07 ignored
            data.size == 1 && (data[0] == 0x06.toByte() ||
                                data[0] == 0x15.toByte() ||
                                data[0] == 0x07.toByte()) -> {
                if (data[0] == 0x06.toByte() && !smartBmsBmsAuthed) {
                    smartBmsBmsAuthed = true
                } else if (data[0] == 0x15.toByte()) {
                    lastError.postValue("123BMS: authentication failed (wrong PIN?)")
                }
            }
            else -> {
                // ASCII response: accumulate until \r, then parse line
                val text = data.toString(Charsets.US_ASCII)
                for (ch in text) {
                    when (ch) {
                        '\r' -> {
                            val line = smartBmsLineBuffer.toString()
                            smartBmsLineBuffer.clear()
                            if (line.isNotEmpty()) process123BmsLine(line)
                        }
                        else -> smartBmsLineBuffer.append(ch)
                    }
                }
            }
        }
    }

    /**
     * Echoes and NA are ignored, OK marks the device as authenticated, and parameter lines update
     * the parser state and arm the refresh.
     */
    private fun process123BmsLine(line: String) {
        when {
            // Ignore command echoes: D!, E!, PW<pin> (our auth sequence)
            line.startsWith("D!") || line.startsWith("PW") || line.startsWith("E!") -> { }
            // OK marks the BMS as authenticated
            line == "OK" -> if (!smartBmsBmsAuthed) smartBmsBmsAuthed = true
            // NA — ignore
            line == "NA" -> { }
            // Parameter lines: a letter followed by '_'
            line.length >= 2 && line[1] == '_' && line[0].isLetter() -> {
                smartBmsDataReceived = true
                smartBmsParser.parseLine(line)
                // The count is bumped on the shared parser state, and a copy is posted so
                // observers never hold the object the parser keeps mutating.
                smartBmsParser.state.updateCount++
                smartBmsState.postValue(smartBmsParser.state.copy())
                schedule123BmsRefresh()
            }
            // Unknown — log for diagnosis
            else -> Log.d("BleService", "123BMS unknown line: '$line'")
        }
    }
    // ── End 123SmartBMS ───────────────────────────────────────────────────

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "PowerQueen BMS Connection",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "Shows BLE connection status to PowerQueen battery"
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Tapping opens MainActivity. FLAG_IMMUTABLE is required for PendingIntents on newer Android
     * versions, and setOngoing keeps the notification from being swiped away.
     */
    private fun buildNotification(title: String, text: String): Notification {
        val intent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_battery)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .build()
    }

    /**
     * Re-posting under NOTIFICATION_ID replaces the foreground notification's text in place.
     */
    private fun updateNotification(title: String, text: String) {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification(title, text))
    }

    /**
     * All three links are shut before super.onDestroy. Calling disconnect here also cancels any
     * pending reconnect and poll runnables.
     */
    override fun onDestroy() {
        stopScan()
        stopVictronScan()
        disconnect()
        disconnectSwitchPanel()
        super.onDestroy()
    }
}
