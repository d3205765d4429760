/*
 * Opens the "fenlato_connection" preferences file, encrypting key names with AES-256-SIV and
 * values with AES-256-GCM under a keystore master key.
 */
package com.fenlato.mobile

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecureConnectionPreferences {
    fun open(context: Context): SharedPreferences {
        // A new master key builder runs on each call; nothing is cached here.
        val masterKey = MasterKey
            .Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            context,
            "fenlato_connection",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
}
