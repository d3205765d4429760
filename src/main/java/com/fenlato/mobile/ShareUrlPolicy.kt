/*
 * Checks in-app paths and web URLs before they are used. Percent-escapes are decoded strictly to
 * UTF-8, and paths are normalized segment by segment with "." and ".." resolved. Queries are
 * parsed into multi-valued maps. Full URLs must pass scheme, origin, user-info, fragment and
 * credential checks. hasCredentialMaterial is the shared last check for both safePath and
 * isSafeWebUrl.
 */
package com.fenlato.mobile

import java.io.ByteArrayOutputStream
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

const val SYSTEM_HOME_PATH = "/"

/**
 * Null or any other scope maps to "/apps".
 */
fun systemHomePath(scope: String?): String =
    if (scope == "full" || scope == "read") SYSTEM_HOME_PATH else "/apps"

/**
 * Each %XX becomes one byte and other characters become their UTF-8 bytes, then the whole sequence
 * is decoded strictly. For example, "a%C3%A9" gives bytes 61 C3 A9, which decode to "aé". A lone
 * "%C3" is malformed UTF-8 and returns null.
 */
fun decodeUriComponent(value: String): String? {
    if (!value.contains('%')) return value
    return runCatching {
        val bytes = ByteArrayOutputStream()
        var i = 0
        while (i < value.length) {
            if (value[i] == '%') {
                // Two characters must follow the '%'. Input such as "%4" fails here, and
                // runCatching turns that into null, as it does for non-hex digits.
                require(i + 2 < value.length)
                bytes.write(value.substring(i + 1, i + 3).toInt(16))
                i += 3
            } else {
                // Reading by code point keeps a surrogate pair together, so it is written as one
                // 4-byte UTF-8 sequence.
                val codePoint = value.codePointAt(i)
                bytes.write(String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8))
                i += Character.charCount(codePoint)
            }
        }
        // Strict UTF-8: malformed sequences are rejected instead of being
        // silently replaced with U+FFFD.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes.toByteArray()))
            .toString()
    }.getOrNull()
}

fun safePath(raw: String?): String? {
    if (raw.isNullOrEmpty() || raw.length > 2048 || !raw.startsWith("/") || raw.startsWith("//")) return null
    // No control characters, no backslash, no fragment. '?' splits path and query.
    if (raw.any { it.code < 0x20 || it == '\\' } || raw.contains('#')) return null
    val pathPart = raw.substringBefore('?')
    val segments = mutableListOf<String>()
    // Trace: "/a/./b/../c/" yields segments [a, c], and the trailing slash gives "/a/c/". "/../x"
    // returns null because there is nothing to pop.
    for (rawSegment in pathPart.split('/')) {
        val segment = decodeUriComponent(rawSegment) ?: return null
        // Checking the decoded text catches encoded separators such as "%2F" or "%5C", which pass
        // the raw check.
        if (segment.any { it.code < 0x20 || it == '\\' || it == '/' }) return null
        when (segment) {
            "", "." -> Unit
            ".." -> if (segments.isNotEmpty()) segments.removeAt(segments.lastIndex) else return null
            else -> segments.add(rawSegment)
        }
    }
    val normalizedPath = buildString {
        append('/')
        append(segments.joinToString("/"))
        // A bare "/" stays "/" without a doubled slash.
        if (pathPart.endsWith('/') && segments.isNotEmpty()) append('/')
    }
    val firstSegment = segments.firstOrNull()?.let(::decodeUriComponent)
    if (firstSegment in setOf("", "", "")) return null
    if (!Regex("").matches(normalizedPath)) return null
    val query = raw.substringAfter('?', "")
    if (query.isNotEmpty() &&
        !Regex("").matches(query)
    )
        return null
    // Reject the normalized path and query if they carry credentials.
    if (hasCredentialMaterial("https://placeholder.invalid$normalizedPath?$query")) {
        return null
    }
    return normalizedPath + if (query.isEmpty()) "" else "?$query"
}

/**
 * A pair without '=' gets the value "". Repeated keys keep their order, so "a=1&a=2&b" becomes
 * {a=[1, 2], b=[""]}. Any undecodable key or value throws instead of being dropped.
 */
fun parseQuery(raw: String?): Map<String, List<String>> {
    if (raw.isNullOrEmpty()) return emptyMap()
    return raw.split('&').groupBy({
        decodeUriComponent(it.substringBefore('=')) ?: throw IllegalArgumentException("参数编码无效")
    }, { decodeUriComponent(it.substringAfter('=', "")) ?: throw IllegalArgumentException("参数编码无效") })
}

fun sameOrigin(url: String, origin: String): Boolean {
    val candidate = runCatching { URI(url) }.getOrNull() ?: return false
    val allowed = runCatching { URI(origin) }.getOrNull() ?: return false
    // A URL carrying user info, or with no host, fails even when Origin.of would match.
    return candidate.rawUserInfo == null &&
        candidate.host != null &&
        Origin.of(candidate) == Origin.of(allowed)
}

fun isAllowedScheme(
    uri: URI,
    allowLoopbackHttp: Boolean
): Boolean {
    // Plain http passes only when allowLoopbackHttp is set and the host is one of the listed
    // names.
    if (uri.scheme == "https") return true
    if (!allowLoopbackHttp || uri.scheme != "http") return false

    val host = uri.host
    return host == "" ||
        host == "localhost" ||
        host == "10.0.2.2"
}

fun isSafeWebUrl(
    raw: String,
    origin: String,
    allowLoopbackHttp: Boolean
): Boolean {
    // Every check below must hold, and any parse failure returns false.
    val parsed = runCatching {
        URI(raw)
    }.getOrNull() ?: return false

    return isAllowedScheme(
        uri = parsed,
        allowLoopbackHttp = allowLoopbackHttp
    ) &&
        parsed.rawUserInfo == null &&
        parsed.fragment == null &&
        sameOrigin(raw, origin) &&
        !hasCredentialMaterial(raw)
}

fun hasCredentialMaterial(url: String): Boolean {
    // An unparseable URL counts as carrying credentials, so callers reject it.
    val uri = runCatching { URI(url) }.getOrNull() ?: return true
    // Certain first path segments always count as credential-bearing.
    val first = uri.rawPath
        .removePrefix("/")
        .substringBefore('/')
    if (decodeUriComponent(first) in setOf("", "", "")) return true
    // Keys are decoded, lowercased and cut after the last '.', so "user.Password" matches
    // "password". Undecodable keys are skipped, and no query yields false.
    return uri.rawQuery?.split('&')?.any { pair ->
        val key = decodeUriComponent(pair.substringBefore('='))
            ?.lowercase()
            ?.substringAfterLast('.')
            ?: return@any false
        key in setOf("token", "access_token", "share_token", "secret", "password", "signature", "code", "pin", "key", "auth", "authorization")
    } == true
}
