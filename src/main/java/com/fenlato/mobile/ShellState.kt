/*
 * Current screen, connection status (IDLE by default) and optional error message.
 */
package com.fenlato.mobile

data class ShellState(
    val screen: Screen,
    val status: ConnectionStatus = ConnectionStatus.IDLE,
    val errorMessage: String? = null
)
