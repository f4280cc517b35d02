/*
 * Defines the shape of a Bluetooth Low Energy scanner. Subclasses run the scan and report what
 * they find through protected hooks, and those hooks pass each event on to an optional listener.
 * Construction throws JustinException before any scan can start if the permission check fails. Set
 * the listener before startScan, because events that arrive while it is null are dropped.
 */
package com.oblevex.justinmobile.obscured

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException

/**
 * Receives what a [BleScannerBase] finds.
 */
interface BleScanListener {
    fun onDeviceScanned(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray)

    fun onScanFailed()
}

/**
 * Base of the Bluetooth Low Energy scanners: checks the scan permission and hands what the
 * scanner finds on to the [listener].
 */
abstract class BleScannerBase @Throws(JustinException::class) constructor(
        context: Context,
        technologyVersion: TechnologyVersion,
        private val bluetoothManager: BluetoothManager,
        blePermissionUtils: BlePermissionUtils) {

    var listener: BleScanListener? = null

    init {
        if (!blePermissionUtils.hasScanPermission(context)) {
            throw JustinException("Missing the permission to scan for Bluetooth Low Energy devices")
        }
    }

    fun getBluetoothAdapter(): BluetoothAdapter? {
        // This is null on a device without a Bluetooth adapter, so subclasses must check it before
        // scanning.
        return bluetoothManager.adapter
    }

    abstract fun startScan()

    abstract fun stopScan()

    protected fun onDeviceScanned(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
        listener?.onDeviceScanned(rssi, device, scanRecord)
    }

    protected fun handleScanFailure() {
        listener?.onScanFailed()
    }
}
