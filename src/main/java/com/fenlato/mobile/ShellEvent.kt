/*
 * Inputs the shell reacts to: consent, connect and retry requests, verification and web-load
 * outcomes, and disconnects. Failures carry a message string.
 */
package com.fenlato.mobile

sealed interface ShellEvent {
    data object PrivacyAccepted : ShellEvent
    data object ConnectRequested : ShellEvent
    data class VerificationFailed(val safeMessage: String) : ShellEvent
    data object VerificationSucceeded : ShellEvent
    data object WebLoaded : ShellEvent
    data class WebFailed(val safeMessage: String) : ShellEvent
    data object Disconnected : ShellEvent
    data object RetryRequested : ShellEvent
}
