/*
 * Progress of a connection; the activity shows its spinner only while CONNECTING.
 */
package com.fenlato.mobile

enum class ConnectionStatus {
    IDLE,
    CONNECTING,
    CONNECTED
}
