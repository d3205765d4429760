/*
 * One saved connection: origin, home page and device name.
 */
package com.fenlato.mobile

data class ConnectionRecord(
    val origin: String,
    val home: String,
    val deviceName: String
)
