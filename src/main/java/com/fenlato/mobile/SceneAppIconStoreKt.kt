package com.fenlato.mobile

import java.net.URI

/**
 * Only a string icon value is used; anything else yields null.
 */
fun sceneAppIconUrl(entry: ShortcutEntry, manifestIcon: Any?): String? =
    (manifestIcon as? String)?.let { sceneAppIconPath(entry.path, it) }

fun sceneAppIconPath(homePath: String, iconPath: String): String? {
    val home = sceneAppHomePath(homePath) ?: return null
    val relative = runCatching { URI(iconPath) }.getOrElse { return null }
    // Only plain relative paths without scheme, leading slash or fragment are accepted.
    if (iconPath != iconPath.trim() || iconPath.isEmpty() || iconPath.startsWith('/') || relative.isAbsolute || relative.rawSchemeSpecificPart != iconPath || relative.rawFragment != null) return null
    val extension = iconPath.substringAfterLast('.', "").lowercase()
    if (extension !in setOf("png", "jpg", "jpeg", "webp", "svg")) return null
    // A query passes the earlier checks, e.g. "a?v=1.png" still ends in .png, so any '?' is
    // refused.
    val validated = safePath("/$iconPath")?.takeIf { '?' !in it } ?: return null
    // Example: home "/h" and validated "/img/logo.png" give "/h/_static/img/logo.png".
    return home + "/_static/" + validated.removePrefix("/")
}
