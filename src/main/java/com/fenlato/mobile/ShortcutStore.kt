package com.fenlato.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutManager
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal class ShortcutStore(context: Context) {
    private val appContext = context.applicationContext
    private val icons = SceneAppIconStore(context)
    private val prefs = context.getSharedPreferences("fenlato_shortcuts", Context.MODE_PRIVATE)
    /**
     * A single entry that fails JSON parsing or ShortcutEntry validation makes runCatching return
     * an empty list for the whole read. The surviving list is sorted newest first.
     */
    fun read(): List<ShortcutEntry> = runCatching {
        val arr = JSONArray(prefs.getString("apps", "[]") ?: "[]")
        (0 until arr.length()).map { i -> arr.getJSONObject(i).let { ShortcutEntry(it.getString(""), it.getString("name"), it.getString("path"), it.getLong("last_used")) } }
    }.getOrDefault(emptyList()).sortedByDescending { it.lastUsed }

    /**
     * Returns null, and writes nothing, unless the URL is same-origin, safe and under /apps/.
     */
    fun rememberCurrent(connection: ConnectionRecord, currentUrl: String, name: String): ShortcutEntry? {
        if (!isSafeSceneAppUrl(currentUrl, connection.origin, false)) return null
        val uri = URI(currentUrl)
        // The query stays part of the stored path, so two pages that differ only by query get
        // different ids.
        val path = safePath(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")) ?: return null
        if (!path.startsWith("/apps/")) return null
        // The name is capped at 80 characters, the same limit ShortcutEntry enforces, so a long
        // page title is truncated instead of failing validation.
        val entry = ShortcutEntry(stableAppId(path), name.trim().ifBlank { "Fenlato 应用" }.take(80), path, System.currentTimeMillis())
        // Newest entry first so that it survives the cap of five.
        val next = (listOf(entry) + read().filterNot { it.id == entry.id }).take(5)
        // Reusing an id replaces the older record. With five stored entries and a new id, the
        // oldest one falls off.
        val arr = JSONArray(); next.forEach { arr.put(JSONObject().put("", it.id).put("name", it.name).put("path", it.path).put("last_used", it.lastUsed)) }
        // The preferences write comes before updateLauncher because updateLauncher rebuilds the
        // shortcuts from read(). apply updates the in-memory preferences at once, so that read
        // already sees the new entry.
        prefs.edit().putString("apps", arr.toString()).apply(); updateLauncher(); return entry
    }
    /**
     * The intent carries only the id. The path is looked up again at launch, so a shortcut cannot
     * smuggle in its own URL.
     */
    fun launchIntent(id: String) = Intent(appContext, MainActivity::class.java).apply { action = "com.fenlato.mobile.action.OPEN_APP"; putExtra("app_id", id) }
    fun resolveLaunch(intent: Intent?, connection: ConnectionRecord?): String? {
        if (intent == null || connection == null) return null
        val id = when (intent.action) {
            "com.fenlato.mobile.action.OPEN_APP" -> intent.getStringExtra("app_id") ?: return null
            Intent.ACTION_VIEW -> savedAppIdFromDeepLink(intent.data ?: return null) ?: return null
            else -> return null
        }
        // Both the explicit intent and the deep link must yield an id of this exact shape.
        if (!id.matches(Regex("""app_[0-9a-f]{64}"""))) return null
        val entry = read().find { it.id == id && it.name.isNotBlank() } ?: return null
        // The stored path is joined to the current connection's origin, not to the origin where it
        // was saved, and the result is checked again.
        val url = connection.origin + entry.path
        return url.takeIf { isSafeSceneAppUrl(it, connection.origin, false) }
    }
    private fun updateLauncher() {
        ShortcutManagerCompat.setDynamicShortcuts(appContext, read().map(::shortcutInfo))
    }

    fun requestHomeScreenIcon(entry: ShortcutEntry): Boolean {
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(appContext)) return false
        // Request code 0 with FLAG_UPDATE_CURRENT makes every pin request share one immutable
        // PendingIntent.
        val pending = PendingIntent.getBroadcast(appContext, 0, Intent(appContext, ShortcutPinReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // Returns false when the launcher cannot pin shortcuts.
        return ShortcutManagerCompat.requestPinShortcut(appContext, shortcutInfo(entry), pending.intentSender)
    }
    private fun shortcutInfo(entry: ShortcutEntry): ShortcutInfoCompat {
        // Falls back to the app's launcher icon when no stored icon exists for the entry.
        val icon = icons.load(entry)?.let(IconCompat::createWithBitmap) ?: IconCompat.createWithResource(appContext, R.mipmap.ic_launcher)
        // The short label is cut to 24 characters for the launcher, while the long label keeps the
        // full 80.
        return ShortcutInfoCompat.Builder(appContext, entry.id).setShortLabel(entry.name.take(24)).setLongLabel(entry.name.take(80)).setIcon(icon).setIntent(launchIntent(entry.id)).build()
    }

    fun updateRecents(connection: ConnectionRecord) {
        val recent = read().map(::shortcutInfo)
        // updateShortcuts also refreshes the labels and icons of pinned shortcuts that share these
        // ids.
        ShortcutManagerCompat.setDynamicShortcuts(appContext, recent); ShortcutManagerCompat.updateShortcuts(appContext, recent)
    }
    fun clear() {
        // commit writes synchronously, so the stored list is empty before the shortcuts are
        // removed.
        icons.clear(); prefs.edit().clear().commit()
        val shortcutManager = appContext.getSystemService(ShortcutManager::class.java)
        // The ids are collected before the dynamic shortcuts are removed. Pinned shortcuts cannot
        // be removed by the app, so they are disabled instead.
        val ids = (shortcutManager.dynamicShortcuts + shortcutManager.pinnedShortcuts).map { it.id }
        ShortcutManagerCompat.removeAllDynamicShortcuts(appContext)
        if (ids.isNotEmpty()) shortcutManager.disableShortcuts(ids, "")
        ShortcutManagerCompat.removeLongLivedShortcuts(appContext, ids)
    }
}

/**
 * The same cleaned path always hashes to the same id. The !! throws if the path fails safePath.
 */
internal fun stableAppId(path: String): String = "app_" + MessageDigest.getInstance("SHA-256").digest(safePath(path)!!.toByteArray()).joinToString("") { "".format(it) }

/**
 * Returns null for an unparseable URL or an unsafe path plus query.
 */
internal fun appPath(url: String): String? = runCatching { URI(url) }.getOrNull()?.let { safePath(it.rawPath + (it.rawQuery?.let { query -> "?$query" } ?: "")) }

// Accepts a fragment only if it is a single segment without control characters or credential-like parameters.
internal fun safeSceneAppFragment(raw: String?): String? {
    if (raw.isNullOrEmpty() || raw.length > 512 || raw.removePrefix("/").let { it.isEmpty() || "/" in it || "#" in it || it.any { ch -> ch.code < 0x20 || ch == '\\' || ch.code > 0x7f && !ch.isLetterOrDigit() && ch !in "" } || it.startsWith("/") || it.contains("", true) || it.contains("", true) }) return null
    val forbidden = setOf("token", "access_token", "share_token", "secret", "password", "signature", "code", "pin", "key", "auth", "authorization")
    // Each &-separated parameter name is percent-decoded and lowercased, and its last
    // dot-separated part is checked against the forbidden set. For example, "user.token=x" yields
    // "token" and is rejected.
    return if (raw.removePrefix("/").removePrefix("?").split('&').none { parameter -> decodeUriComponent(parameter.substringBefore('='))?.lowercase(Locale.ROOT)?.substringAfterLast('.') in forbidden }) "/${raw.removePrefix("/")}" else null
}

internal fun isSafeSceneAppUrl(raw: String, origin: String, allowLoopbackHttp: Boolean): Boolean {
    val uri = runCatching { URI(raw) }.getOrNull() ?: return false
    // URLs with user info, a disallowed scheme or a different origin are rejected.
    if (uri.rawUserInfo != null || !isAllowedScheme(uri, allowLoopbackHttp) || !sameOrigin(raw, origin)) return false
    if (safePath(uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))?.startsWith("/apps/") != true) return false
    return uri.rawFragment.isNullOrEmpty() || safeSceneAppFragment(uri.rawFragment) != null
}

internal fun sceneAppHomePath(path: String): String? {
    val cleaned = safePath(path) ?: return null
    if (!cleaned.startsWith("/apps/")) return null
    // For a cleaned path of "/apps/notes/edit?x=1" this returns "/apps/notes". A bare "/apps/" has
    // an empty third segment and gives null.
    return cleaned.substringBefore('?').split('/').getOrNull(2)?.takeIf(String::isNotEmpty)?.let { "/apps/$it" }
}

internal fun savedAppIdFromDeepLink(uri: Uri): String? {
    // Requires the fenlato scheme, host "open", no explicit port, no path and no fragment. The
    // query may hold only the one expected parameter name.
    if (uri.scheme != "fenlato" || uri.host != "open" || uri.port != -1 || !uri.path.isNullOrEmpty() || uri.fragment != null || uri.queryParameterNames != setOf("")) return null
    return uri.getQueryParameter("")?.takeIf { "app_[0-9a-f]{64}".toRegex().matches(it) }
}
