package com.fenlato.mobile

import android.net.Uri
import java.net.URI
import java.security.MessageDigest
import java.util.Locale

internal fun stableAppId(path: String): String = "app_" + MessageDigest.getInstance("SHA-256").digest(safePath(path)!!.toByteArray()).joinToString("") { "".format(it) }

internal fun appPath(url: String): String? = runCatching { URI(url) }.getOrNull()?.let { safePath(it.rawPath + (it.rawQuery?.let { query -> "?$query" } ?: "")) }

// Accepts a fragment only if it is a single segment without control characters or credential-like parameters.
internal fun safeSceneAppFragment(raw: String?): String? {
    if (raw.isNullOrEmpty() || raw.length > 512 || raw.removePrefix("/").let { it.isEmpty() || "/" in it || "#" in it || it.any { ch -> ch.code < 0x20 || ch == '\\' || ch.code > 0x7f && !ch.isLetterOrDigit() && ch !in "" } || it.startsWith("/") || it.contains("", true) || it.contains("", true) }) return null
    val forbidden = setOf("token", "access_token", "share_token", "secret", "password", "signature", "code", "pin", "key", "auth", "authorization")
    return if (raw.removePrefix("/").removePrefix("?").split('&').none { parameter -> decodeUriComponent(parameter.substringBefore('='))?.lowercase(Locale.ROOT)?.substringAfterLast('.') in forbidden }) "/${raw.removePrefix("/")}" else null
}

internal fun isSafeSceneAppUrl(raw: String, origin: String, allowLoopbackHttp: Boolean): Boolean {
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    if (uri.rawUserInfo != null || !isAllowedScheme(uri, allowLoopbackHttp) || !sameOrigin(raw, origin)) return false
    if (safePath(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))?.startsWith("/apps/") != true) return false
    return uri.rawFragment.isNullOrEmpty() || safeSceneAppFragment(uri.rawFragment) != null
}

internal fun sceneAppHomePath(path: String): String? {
    val cleaned = safePath(path) ?: return null
    if (!cleaned.startsWith("/apps/")) return null
    return cleaned.substringBefore('?').split('/').getOrNull(2)?.takeIf(String::isNotEmpty)?.let { "/apps/$it" }
}

internal fun savedAppIdFromDeepLink(uri: Uri): String? {
    if (uri.scheme != "fenlato" || uri.host != "open" || uri.port != -1 || !uri.path.isNullOrEmpty() || uri.fragment != null || uri.queryParameterNames != setOf("")) return null
    return uri.getQueryParameter("")?.takeIf { "app_[0-9a-f]{64}".toRegex().matches(it) }
}
