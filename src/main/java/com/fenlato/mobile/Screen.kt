/*
 * Enumerates four screens: privacy, connection, container and error.
 */
package com.fenlato.mobile

enum class Screen {
    PRIVACY,
    CONNECTION,
    CONTAINER,
    ERROR
}
