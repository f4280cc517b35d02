package com.oblevex.justinmobile.obscured

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Tells whether the app holds the permission that a Bluetooth Low Energy scan needs.
 */
class BlePermissionUtils {
    fun hasScanPermission(context: Context): Boolean {
        // BLUETOOTH_SCAN exists from Android 12 (API 31); before that, a Bluetooth Low Energy scan
        // needs fine location instead.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    }
}
