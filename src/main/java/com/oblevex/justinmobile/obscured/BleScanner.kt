/*
 * Runs an unfiltered low-latency BLE scan on the adapter from BleScannerBase and hands each result
 * that has scan record bytes to onDeviceScanned, along with its RSSI and device. Single and batch
 * results share one handler, and scan failures are logged and passed to handleScanFailure. One
 * ScanCallback, created once in init, is used by both startScan and stopScan; Android identifies
 * the scan to stop by that callback object.
 */
package com.oblevex.justinmobile.obscured

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.oblevex.justinmobile.sdk.common.OpenForTesting
import com.oblevex.justinmobile.sdk.common.TechnologyVersion
import com.oblevex.justinmobile.sdk.exceptions.JustinException
import com.oblevex.justinmobile.sdk.util.commons.util.logger.LoggerFactory

/**
 * Bluetooth Low Energy scanner that forwards every scan result carrying scan record bytes
 * to the base scanner.
 */
@OpenForTesting
@SuppressLint("MissingPermission")
open class BleScanner @Throws(JustinException::class) constructor(
        context:Context,
        technologyVersion: TechnologyVersion,
        bluetoothManager:BluetoothManager,
        blePermissionUtils: BlePermissionUtils)
    : BleScannerBase(context, technologyVersion, bluetoothManager, blePermissionUtils) {

    private val logger = LoggerFactory.getLogger(BleScanner::class.java)
    /**
     * Assigned once in init and never replaced, so the callback passed to stop is the same object
     * that started the scan.
     */
    private val scanCallback: ScanCallback

    init {
        scanCallback = object : ScanCallback() {
            private fun handleScanResult(result: ScanResult) {
                val rssi = result.rssi
                val device = result.device

                val scanRecord = result.scanRecord
                // Results without a scan record or its bytes are dropped without logging.
                if (scanRecord != null && scanRecord.bytes != null) {
                    onDeviceScanned(rssi, device, scanRecord.bytes)
                }
            }

            // Batch results are handled one by one, in list order.
            override fun onBatchScanResults(results: List<ScanResult>) {
                for (result in results) {
                    handleScanResult(result)
                }
            }

            override fun onScanFailed(errorCode: Int) {
                super.onScanFailed(errorCode)
                logger.error("Scan failed with error code: $errorCode")
                handleScanFailure()
            }

            override fun onScanResult(callbackType: Int, result: ScanResult) {
                super.onScanResult(callbackType, result)
                handleScanResult(result)
            }
        }
    }

    fun getScanCallback(): ScanCallback {
        return scanCallback
    }

    override fun startScan() {
        // If the adapter or its LE scanner is null, the safe calls make startScan do nothing and
        // report no error.
        val scanner = getBluetoothAdapter()?.bluetoothLeScanner
        // Low-latency mode scans most often and reports results fastest.
        val scanSettings = ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build()

        // no filters: every advertising device is reported
        val scanFilterList = ArrayList<ScanFilter>()
        logger.debug("Starting post Lollipop scanning...")
        // An empty filter list means every advertising device in range is reported.
        scanner?.startScan(scanFilterList, scanSettings, getScanCallback())
    }


    override fun stopScan() {
        logger.debug("====== STOPPING Bluetooth Low Energy SCANNING ======")
        // stopScan must receive the same callback instance given to startScan; the shared getter
        // makes sure of that.
        getBluetoothAdapter()?.bluetoothLeScanner?.stopScan(getScanCallback())
    }
}
