/*
 * Reads, writes and wipes the single saved ConnectionRecord in the preferences that
 * SecureConnectionPreferences opens, under the keys origin, home and device_name. read gives null
 * unless both origin and home are stored, and a missing device name becomes empty.
 */
package com.fenlato.mobile

import android.content.Context

class ConnectionStore(context: Context) {
    private val prefs = SecureConnectionPreferences.open(context)

    fun read(): ConnectionRecord? {
        val origin = prefs.getString("origin", null) ?: return null
        val home = prefs.getString("home", null) ?: return null
        return ConnectionRecord(origin, home, prefs.getString("device_name", null).orEmpty())
    }

    fun save(record: ConnectionRecord) {
        prefs.edit().putString("origin", record.origin).putString("home", record.home).putString("device_name", record.deviceName).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
