package com.fenlato.mobile

import java.net.URI
import java.util.Locale

object Origin {
    /**
     * Scheme, host and port in lower case, e.g. "https://desk.example:8443"; a default port is left out.
     */
    fun of(uri: URI): String {
        val scheme = uri.scheme?.lowercase(Locale.ROOT)
        val port = if (uri.port == -1 || uri.port == mapOf("http" to 80, "https" to 443)[scheme]) "" else ":${uri.port}"
        return "$scheme://${uri.host?.lowercase(Locale.ROOT)}$port"
    }
}
