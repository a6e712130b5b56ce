/*
 * Hosts the tab screens and owns the app's binding to BleService. onCreate wires the bottom
 * navigation to the nav host, subscribes to the service's error LiveData, then either starts the
 * service at once or requests the missing permissions and starts it from the result callback. The
 * ServiceConnection fills bleService on connect and clears it on disconnect; onDestroy drops the
 * binding.
 */
package com.ixrazo.bms.ui

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.ixrazo.bms.R
import com.ixrazo.bms.ble.BleService

/**
 * The launcher screen: the bottom navigation switches the nav_graph tabs, and once the Bluetooth
 * permissions are granted BleService is started and bound, so fragments reach it as bleService.
 * The service's error messages are shown as toasts.
 */
class MainActivity : AppCompatActivity() {

    /** The bound service; null until the binding connects. */
    var bleService: BleService? = null
        /**
         * Only the ServiceConnection writes it; readers such as fragments must expect null before
         * the connection and after a disconnect.
         */
        private set

    /**
     * Holds bindService's result so onDestroy unbinds only a binding that was made; unbindService
     * on a connection never bound throws IllegalArgumentException.
     */
    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder of another type leaves bleService null instead of throwing.
            bleService = (binder as? BleService.LocalBinder)?.getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            bleService = null
        }
    }

    /**
     * Registered as a field initializer, before the activity is started, as
     * registerForActivityResult requires. A single denied permission means the service is not
     * started and nothing asks again.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { granted -> if (granted.values.all { it }) startBleService() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val navHost = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
        findViewById<BottomNavigationView>(R.id.bottom_navigation).setupWithNavController(navHost.navController)
        BleService.lastError.observe(this) { message ->
            message?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show() }
        }

        val missing = requiredPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        // With every permission already held the service starts without a prompt; otherwise only
        // the missing ones are requested.
        if (missing.isEmpty()) startBleService() else permissionLauncher.launch(missing.toTypedArray())
    }

    private fun requiredPermissions(): List<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        // BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist from API 31 and POST_NOTIFICATIONS from API
        // 33, so older versions request location alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun startBleService() {
        val intent = Intent(this, BleService::class.java)
        // Started as well as bound, so the service keeps running when onDestroy unbinds.
        ContextCompat.startForegroundService(this, intent)
        bound = bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        if (bound) unbindService(connection)
        super.onDestroy()
    }
}
