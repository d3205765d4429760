/*
 * Receives the broadcast sent back after a home-screen pin request, and ignores it.
 */
package com.fenlato.mobile

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ShortcutPinReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = Unit
}
