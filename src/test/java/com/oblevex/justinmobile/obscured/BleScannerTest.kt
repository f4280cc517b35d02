/*
 * Drives BleScanner through Robolectric's shadow LE scanner. With the permission granted, the test
 * feeds results straight into the captured ScanCallback and checks what reaches the listener;
 * without it, construction must throw. BlePermissionUtils checks BLUETOOTH_SCAN only when the SDK
 * level is S or higher and ACCESS_FINE_LOCATION otherwise, so the grant below satisfies it only at
 * level S or above.
 */
package com.oblevex.justinmobile.obscured

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleScannerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val bluetoothManager = application.getSystemService(BluetoothManager::class.java)!!

    private fun newScanner() =
        BleScanner(application, TechnologyVersion.DEFAULT, bluetoothManager, BlePermissionUtils())

    @Test
    fun scanHandsResultsWithRecordsToTheListenerUntilStopped() {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN)
        val scanner = newScanner()
        val seen = ArrayList<String>()
        scanner.listener = object : BleScanListener {
            override fun onDeviceScanned(rssi: Int, device: BluetoothDevice, scanRecord: ByteArray) {
                seen.add("$rssi ${device.address} ${scanRecord.toList()}")
            }

            override fun onScanFailed() {
                seen.add("failed")
            }
        }

        scanner.startScan()
        val leScanner = shadowOf(bluetoothManager.adapter.bluetoothLeScanner)
        // single() also fails unless startScan registered exactly one scan.
        val scan = leScanner.activeScans.single()
        val callback = scan.scanCallback()!!
        assertTrue(scan.scanFilters().isEmpty())
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)

        val device = bluetoothManager.adapter.getRemoteDevice("00:11:22:33:44:55")
        val bytes = byteArrayOf(2, 1, 6)
        val withRecord = ScanResult(device, ScanRecord.parseFromBytes(bytes), -60, 0)
        // A result without a scan record is expected to be dropped, not passed on with an empty
        // array.
        val withoutRecord = ScanResult(device, null, -70, 0)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, withRecord)
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, withoutRecord)
        // This batch of three gives two listener calls, one for each result that has a record.
        callback.onBatchScanResults(listOf(withRecord, withoutRecord, withRecord))
        callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR)

        val record = "-60 00:11:22:33:44:55 ${bytes.toList()}"
        // Expected order: the single withRecord, then the batch's two withRecord entries, then the
        // failure. The -70 results never appear, which leaves three identical records.
        assertEquals(listOf(record, record, record, "failed"), seen)
        scanner.stopScan()
        // stopScan must remove the callback from the shadow scanner.
        assertTrue(leScanner.activeScans.isEmpty())
    }

    @Test(expected = JustinException::class)
    fun refusesWithoutTheScanPermission() {
        newScanner()
    }
}
