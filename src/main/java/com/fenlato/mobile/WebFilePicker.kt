/*
 * Connects a WebView file-input request to Android's own pickers. onShowFileChooser stores the
 * WebView callback and params, then shows a dialog with file, gallery and, where allowed, camera
 * entries. The chosen entry goes to choose, or to capture after the camera permission step. Every
 * result launcher ends in finish, which answers the stored callback and clears the shared state.
 * The three launchers are registered during construction, so the picker must be created before the
 * activity reaches STARTED.
 */
package com.fenlato.mobile

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.io.File

internal class WebFilePicker(
    private val activity: ComponentActivity
) {
    /**
     * The pending WebView callback, set by onShowFileChooser and cleared by finish.
     */
    private var callback: ValueCallback<Array<Uri>>? = null
    private var params: WebChromeClient.FileChooserParams? = null
    /**
     * FileProvider URI the camera writes into; the camera result is read from here, not from the
     * returned intent.
     */
    private var cameraUri: Uri? = null

    private val picker = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Any code other than RESULT_OK, such as the user backing out, yields null, which cancels
        // the page's file input.
        val uris = if (result.resultCode != Activity.RESULT_OK) {
            null
        } else if (data?.clipData != null) {
            Array(data.clipData!!.itemCount) { data.clipData!!.getItemAt(it).uri }
        } else data?.data?.let { arrayOf(it) }
        finish(uris)
    }

    private val camera = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        finish(cameraUri?.takeIf { result.resultCode == Activity.RESULT_OK }?.let { arrayOf(it) })
    }

    private val cameraPermission = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { allowed ->
        if (allowed) capture() else {
            // Null is still delivered on refusal so the page's input is not left waiting.
            finish(null)
            Toast.makeText(
                activity,
                "未授予相机权限，仍可选择相册或普通文件",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    fun onShowFileChooser(
        callback: ValueCallback<Array<Uri>>,
        params: WebChromeClient.FileChooserParams
    ): Boolean {
        // A request still pending is answered with null before its callback is replaced.
        this.callback?.onReceiveValue(null)
        this.callback = callback
        this.params = params
        // The click handler matches entries by their label text, so the order of options does not
        // matter.
        val options = mutableListOf(activity.getString(R.string.file_chooser), "相册")
        // The camera is offered for image types, or when no type is specified at all.
        if ((params.acceptTypes.any { it.startsWith("image/") } ||
                params.acceptTypes.all { it.isBlank() }) &&
            params.isCaptureEnabled
        ) options.add(activity.getString(R.string.photo))
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.file_chooser)
            .setItems(options.toTypedArray()) { _, index ->
                when (options[index]) {
                    activity.getString(R.string.photo) -> requestCamera()
                    "相册" -> choose(imagesOnly = true)
                    else -> choose(imagesOnly = false)
                }
            }
            .setOnCancelListener { finish(null) }
            .show()
        // Returning true tells the WebView that this class will answer the callback.
        return true
    }

    private fun choose(imagesOnly: Boolean) {
        val currentParams = params ?: return
        // Drops entries that are not type/subtype, such as ".pdf" or blanks, and trims the rest; "
        // image/png " is kept as "image/png".
        val mimeTypes = currentParams.acceptTypes
            .map { it.trim() }
            .filter { it.matches(Regex("[\\w.+-]+/[\\w.+*-]+")) }
        val intent = if (
            imagesOnly &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        ) {
            // On API 33 and later, the gallery uses the system photo picker without type or
            // multi-select extras.
            Intent(MediaStore.ACTION_PICK_IMAGES)
        } else {
            Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                addCategory(Intent.CATEGORY_OPENABLE)
                // The intent holds only one type; for ["image/png", "application/pdf"] it is
                // image/png, and the full list goes in EXTRA_MIME_TYPES below.
                type = if (imagesOnly) {
                    "image/*"
                } else mimeTypes.firstOrNull() ?: "*/*"
                addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
                putExtra(
                    Intent.EXTRA_ALLOW_MULTIPLE,
                    currentParams.mode ==
                        WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE
                )
            }
        }
        // The gallery skips the MIME list so it stays limited to images.
        if (!imagesOnly) {
            if (mimeTypes.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
        }
        // If no app can handle the intent, finish(null) keeps the page from hanging.
        try {
            picker.launch(intent)
        } catch (_: ActivityNotFoundException) {
            finish(null)
        }
    }

    private fun requestCamera() {
        // The permission prompt is skipped when the permission is already granted.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) capture() else cameraPermission.launch(Manifest.permission.CAMERA)
    }

    private fun capture() {
        val directory = File(activity.cacheDir, "captures").apply { mkdirs() }
        val file = File(directory, "capture-${System.currentTimeMillis()}.jpg")
        // The authority must match a FileProvider configured for the captures directory, or
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.files",
            file
        )
        // Set before launch so the camera result can return this URI.
        cameraUri = uri
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        try {
            camera.launch(intent)
        } catch (_: ActivityNotFoundException) {
            finish(null)
            Toast.makeText(
                activity,
                "未找到相机应用，请改用相册或普通文件",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Single exit for every path: it answers once, then clears state so a later call reaches a
     * null callback.
     */
    fun finish(files: Array<Uri>?) {
        callback?.onReceiveValue(files)
        callback = null
        params = null
        cameraUri = null
    }
}
