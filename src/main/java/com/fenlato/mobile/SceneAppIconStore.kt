/*
 * Caches one 192×192 PNG shortcut icon per ShortcutEntry under the app's files directory.
 * prepareIcon fetches the server's app catalog and finds the app whose route matches the entry's
 * home path. It builds a same-origin icon URL from that app's icon field and downloads it with the
 * WebView's cookies. It then renders SVG or scales a raster image into the square and writes the
 * PNG through a temporary file. load reads the cache back, and clear cancels tagged work and
 * deletes it; the top-level helpers turn a manifest icon value into a path under the app's _static
 * folder.
 */
package com.fenlato.mobile

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.webkit.CookieManager
import androidx.work.WorkManager
import com.caverock.androidsvg.SVG
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray

class SceneAppIconStore(context: Context) {
    private val appContext = context.applicationContext
    private val directory = File(appContext.filesDir, "shortcut-icons")

    /**
     * Returns null for a missing, oversized (over 2 MiB) or undecodable file, or for any image not
     * exactly 192×192; exceptions also become null.
     */
    fun load(entry: ShortcutEntry): Bitmap? = runCatching {
        val file = File(directory, "${entry.id}.png")
        if (!file.isFile || file.length() > MAX_ICON_BYTES) return null
        BitmapFactory.decodeFile(file.absolutePath)?.takeIf { it.width == ICON_SIZE && it.height == ICON_SIZE }
    }.getOrNull()

    /**
     * Returns true at once when a valid cached icon exists; any failed step or thrown exception
     * along the chain yields false.
     */
    fun prepareIcon(entry: ShortcutEntry, connection: ConnectionRecord): Boolean = runCatching {
        if (load(entry) != null) return true
        val home = sceneAppHomePath(entry.path) ?: return false
        val catalogUrl = "${connection.origin}/api/apps/list"
        if (!isSafeWebUrl(catalogUrl, connection.origin, false)) return false
        val catalogBytes = fetch(catalogUrl, connection.origin) ?: return false
        val apps = JSONArray(String(catalogBytes, Charsets.UTF_8))
        var iconPath: String? = null
        for (index in 0 until apps.length()) {
            val app = apps.optJSONObject(index) ?: continue
            // Routes are normalised by safePath before comparison with the home path, and the
            // first match wins.
            if (safePath(app.optString("route")) == home) {
                // A non-string icon value yields null, which ends the method with false below.
                iconPath = sceneAppIconUrl(entry, app.opt("icon"))
                break
            }
        }
        val path = iconPath ?: return false
        val iconUrl = "${connection.origin}$path"
        // The icon URL is checked again after concatenation and must share the connection's
        // origin.
        if (!isSafeWebUrl(iconUrl, connection.origin, false) || !sameOrigin(iconUrl, connection.origin)) return false
        val iconBytes = fetch(iconUrl, connection.origin) ?: return false
        // SVG handling is chosen only by the URL's extension, not by the response's content type.
        val bitmap = runCatching { decodeBitmap(iconBytes, iconUrl.endsWith(".svg", ignoreCase = true)) }.getOrNull() ?: return false
        directory.mkdirs()
        val destination = File(directory, "${entry.id}.png")
        val temporary = File(directory, "${entry.id}.tmp")
        // Write to a temporary file first so a partial PNG never replaces the cached icon.
        try {
            val written = temporary.outputStream().buffered().use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)
            }
            // compress returning false means no usable PNG was written, so the temporary file is
            // discarded.
            if (!written) { temporary.delete(); return false }
            if (!temporary.renameTo(destination)) { temporary.delete(); return false }
        } catch (error: Throwable) {
            temporary.delete()
            throw error
        }
        // After a successful rename the temporary file no longer exists, so this delete normally
        // does nothing.
        temporary.delete()
        true
    }.getOrDefault(false)

    fun clear() {
        WorkManager.getInstance(appContext).cancelAllWorkByTag("scene-app-icon")
        directory.deleteRecursively()
    }

    private fun fetch(url: String, origin: String): ByteArray? {
        val connection = URL(url).openConnection() as? HttpURLConnection ?: return null
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check and returns null.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 5_000
        connection.readTimeout = 5_000
        connection.setRequestProperty("Accept", "application/json, image/*")
        // The WebView's cookies for the origin are sent, so the request carries the same session
        // as the loaded pages.
        CookieManager.getInstance().getCookie(origin)?.let { connection.setRequestProperty("Cookie", it) }
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
            connection.inputStream.buffered().use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) return output.toByteArray()
                    output.write(buffer, 0, count)
                    // The 512 KiB cap applies to every fetch, icons included; once it is passed,
                    // the download is abandoned with null.
                    if (output.size() > MAX_CATALOG_BYTES) return null
                }
                @Suppress("UNREACHABLE_CODE") null
            }
        } catch (_: Exception) {
            // Connection and read errors become null, and disconnect still runs in finally.
            null
        } finally {
            connection.disconnect()
        }
    }

    private fun decodeBitmap(bytes: ByteArray, svg: Boolean): Bitmap? {
        if (bytes.isEmpty()) return null
        if (svg) {
            // Only the first 4096 bytes are inspected for the markup checks.
            val head = String(bytes.copyOfRange(0, minOf(bytes.size, 4096)), Charsets.UTF_8)
            // Reject documents with DTDs or entity declarations before parsing.
            if (!head.contains("<svg", ignoreCase = true) || head.contains("<!ENTITY", ignoreCase = true) || head.contains("<!DOCTYPE", ignoreCase = true)) return null
            val document = SVG.getFromString(String(bytes, Charsets.UTF_8))
            // An SVG needs a viewBox or a positive intrinsic width and height to be scaled,
            // otherwise it is rejected.
            if (document.documentViewBox == null && (document.documentWidth <= 0f || document.documentHeight <= 0f)) return null
            // Forcing the document size to 192px makes the renderer fit the drawing to the bitmap.
            document.setDocumentWidth("${ICON_SIZE}px")
            document.setDocumentHeight("${ICON_SIZE}px")
            return Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888).also { bitmap ->
                document.renderToCanvas(Canvas(bitmap))
            }
        }
        // A bounds-only decode reads the dimensions without allocating pixels, so oversized images
        // are rejected before the real decode.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > MAX_RASTER_DIMENSION || bounds.outHeight > MAX_RASTER_DIMENSION) return null
        // Example: 4096×4096 passes the side limit but has 16,777,216 pixels, over the 16,000,000
        // cap.
        if (bounds.outWidth.toLong() * bounds.outHeight > MAX_RASTER_PIXELS) return null
        val original = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null
        // Fit the image into the icon square and center it.
        val scale = ICON_SIZE.toFloat() / maxOf(original.width, original.height)
        // A 1000×2 image scales its height to 0.384, which truncates to 0; the minimum of 1 keeps
        // the size valid.
        val scaled = Bitmap.createScaledBitmap(original, (original.width * scale).toInt().coerceAtLeast(1), (original.height * scale).toInt().coerceAtLeast(1), true)
        return Bitmap.createBitmap(ICON_SIZE, ICON_SIZE, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).drawBitmap(scaled, (ICON_SIZE - scaled.width) / 2f, (ICON_SIZE - scaled.height) / 2f, null)
        }
    }

    companion object {
        private const val ICON_SIZE = 192
        private const val MAX_CATALOG_BYTES = 512 * 1024
        private const val MAX_ICON_BYTES = 2 * 1024 * 1024
        private const val MAX_RASTER_DIMENSION = 4_096
        private const val MAX_RASTER_PIXELS = 16_000_000L
    }
}

/**
 * Any manifest icon value that is not a string gives null.
 */
fun sceneAppIconUrl(entry: ShortcutEntry, manifestIcon: Any?): String? =
    (manifestIcon as? String)?.let { sceneAppIconPath(entry.path, it) }

/**
 * Returns the home path plus /_static/ plus the validated icon path without its leading slash, or
 * null when any check fails.
 */
fun sceneAppIconPath(homePath: String, iconPath: String): String? {
    val home = sceneAppHomePath(homePath) ?: return null
    // An icon string that cannot be parsed as a URI returns null.
    val relative = runCatching { URI(iconPath) }.getOrElse { return null }
    // Only plain relative paths without scheme, leading slash or fragment are accepted.
    if (iconPath != iconPath.trim() || iconPath.isEmpty() || iconPath.startsWith('/') || relative.isAbsolute || relative.rawSchemeSpecificPart != iconPath || relative.rawFragment != null) return null
    val extension = iconPath.substringAfterLast('.', "").lowercase()
    // The extension is lowercased first, so PNG and png both pass.
    if (extension !in setOf("png", "jpg", "jpeg", "webp", "svg")) return null
    // A leading slash is added before safePath normalises the path, and any result containing a
    // question mark is rejected.
    val validated = safePath("/$iconPath")?.takeIf { '?' !in it } ?: return null
    return home + "/_static/" + validated.removePrefix("/")
}
