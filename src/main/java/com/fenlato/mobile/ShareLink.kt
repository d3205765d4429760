package com.fenlato.mobile

import java.net.URI
import java.net.URLEncoder

@ConsistentCopyVisibility
data class ShareLink private constructor(
    val value: String,
    val uri: URI,
    val landingPath: String = "/apps"
) {
    val origin: String = Origin.of(uri)
    val home: String = origin + landingPath

    companion object {
        fun parse(raw: String, allowLoopbackHttp: Boolean = false): Result<ShareLink> = runCatching {
            require(raw == raw.trim() && raw.isNotEmpty()) { "分享链接前后不能有空格" }
            val uri = URI(raw)
            require(uri.rawUserInfo == null && uri.fragment == null) { "分享链接不能包含用户信息或片段" }
            require(isAllowedScheme(uri, allowLoopbackHttp)) { "只允许 HTTPS 分享链接" }
            require(uri.host != null && uri.host == uri.host?.lowercase() && !uri.host.contains("%") && !uri.host.contains("@")) { "主机名无效" }
            require(uri.port == -1 || uri.port in 1..65535) { "端口无效" }
            require(uri.scheme == "https" || allowLoopbackHttp && uri.scheme == "http") { "只允许 HTTPS 分享链接" }

            // "/s/abc" splits into "", "s" and "abc". A trailing slash or an extra segment changes
            // the count and is rejected.
            val segments = uri.path.split('/')
            require(segments.size == 3 && segments[0].isEmpty() && segments[1] == "s") {
                "请使用 /s/{token}?next= 分享链接"
            }
            val token = segments[2]
            require(token.length in 1..2048 && token.matches(Regex("[A-Za-z0-9_.~-]+"))) { "分享 token 格式无效" }
            val query = parseQuery(uri.rawQuery)
            require(query.keys.all { it == "next" }) { "分享链接含不支持的参数" }
            val nextValues = query["next"]
            val next = nextValues?.let { values ->
                require(values.size == 1) { "next 参数只能出现一次" }
                val decoded = requireNotNull(decodeUriComponent(values[0])) { "next 编码无效" }
                safePath(decoded).also { path ->
                    requireNotNull(path) { "next 必须是应用入口" }
                }
            } ?: "/apps"
            require(next == "/apps" || next.startsWith("/apps/")) { "next 必须是应用入口" }

            val origin = Origin.of(uri)
            // next is re-encoded, so "/apps/x" becomes "?next=%2Fapps%2Fx", with any "+" swapped
            // for "%20". Without a next parameter, no query is appended.
            val canonical = origin + uri.rawPath + nextValues?.let { "?next=${URLEncoder.encode(next, "UTF-8").replace("+", "%20")}" }.orEmpty()
            val normalized = URI(canonical)
            ShareLink(normalized.toASCIIString(), normalized, next)
        }
    }
}
