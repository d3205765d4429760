/*
 * Runs the whole app shell: one activity switches between privacy, connection, container and error
 * screens by turning each ShellEvent into a ShellState in send and drawing it in show. A share
 * link, typed or scanned, is parsed, saved through ConnectionStore and opened in a WebView that is
 * built on first load and then reused. The WebView's clients keep navigation inside the saved
 * origin, send other links to outside apps and route main-page failures to the error screen.
 * Disconnect wipes the saved connection, shortcuts, cookies and the WebView, so the next load
 * starts fresh.
 */
package com.fenlato.mobile

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.fenlato.mobile.databinding.ActivityMainBinding
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var connections: ConnectionStore
    private lateinit var shortcuts: ShortcutStore
    private lateinit var filePicker: WebFilePicker
    /**
     * Plain preferences hold only the privacy_accepted flag; lazy defers the lookup until
     * onCreate, when the activity has a context.
     */
    private val prefs by lazy { getSharedPreferences("fenlato_shell", MODE_PRIVATE) }
    /**
     * Replaced whole by show; only WebLoaded builds on the current value.
     */
    private var state = ShellState(Screen.PRIVACY)
    /**
     * Null until a share link is saved or read back; home, launch intents and the same-origin
     * check depend on it.
     */
    private var connection: ConnectionRecord? = null
    private var webView: WebView? = null

    /**
     * Registered as a field so the launcher exists before the activity starts; an accepted scan is
     * written into the link field and goes through the same connect path as a typed link.
     */
    private val scan = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val link = result.data?.getStringExtra(ScanActivity.EXTRA_SCANNED_LINK)
        if (result.resultCode == RESULT_OK && link != null) {
            binding.shareUrlInput.setText(link)
            connect()
        }
    }

    /**
     * A refused camera permission does nothing.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { allowed ->
        if (allowed) scan.launch(Intent(this, ScanActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        connections = ConnectionStore(this)
        shortcuts = ShortcutStore(this)
        filePicker = WebFilePicker(this)
        binding.agreeButton.setOnClickListener {
            // Saved before the state change so later launches open on the connection screen.
            prefs.edit().putBoolean("privacy_accepted", true).apply()
            send(ShellEvent.PrivacyAccepted)
        }
        // Declining saves nothing, so the next launch asks again.
        binding.declinePrivacyButton.setOnClickListener { finish() }
        binding.connectButton.setOnClickListener { connect() }
        binding.scanQrButton.setOnClickListener { cameraPermission.launch(Manifest.permission.CAMERA) }
        binding.retryButton.setOnClickListener {
            // The state change comes first so the container shows its spinner while the page
            // reloads; with no WebView there is nothing to reload.
            send(ShellEvent.RetryRequested)
            webView?.reload()
        }
        // Leaves the saved connection in place and only switches the screen.
        binding.errorBackButton.setOnClickListener { show(ShellState(Screen.CONNECTION)) }
        binding.toolbar.inflateMenu(R.menu.toolbar)
        binding.toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_home -> connection?.let { load(it.home) }
                R.id.action_refresh -> webView?.reload()
                R.id.action_browser -> webView?.url?.let { openElsewhere(Uri.parse(it)) }
                R.id.action_pin -> pin()
                // Disconnect runs only after the dialog's confirming button; cancel leaves
                // everything as it was.
                R.id.action_disconnect -> MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.disconnect_message)
                    .setPositiveButton(R.string.disconnect) { _, _ -> disconnect() }
                    .setNegativeButton(R.string.cancel, null)
                    .show()
            }
            // Every item, known or not, is reported as handled.
            true
        }
        // Read before show and open so a saved connection can take the activity straight to its
        // container.
        connection = connections.read()
        show(ShellState(if (!prefs.getBoolean("privacy_accepted", false)) Screen.PRIVACY else Screen.CONNECTION))
        // With a saved connection this replaces the privacy or connection screen just shown.
        open(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // ACTION_MAIN intents are ignored so a plain launch keeps the current page; any other
        // intent is routed through open.
        if (intent.action != Intent.ACTION_MAIN) open(intent)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        val view = webView
        // WebView history is used only on the container screen; elsewhere, or with no history
        // left, back falls to the default and closes the activity.
        if (state.screen == Screen.CONTAINER && view != null && view.canGoBack()) view.goBack() else super.onBackPressed()
    }

    /** With a saved connection, the container shows the shortcut's page that the intent names, or else the home. */
    private fun open(intent: Intent?) {
        val record = connection ?: return
        // Shows the container with its spinner before the page starts.
        send(ShellEvent.VerificationSucceeded)
        // A null from resolveLaunch falls back to the home page.
        load(shortcuts.resolveLaunch(intent, record) ?: record.home)
    }

    private fun connect() {
        // The spinner shows first; either branch below then replaces that state.
        send(ShellEvent.ConnectRequested)
        // parse returns a Result: success saves and opens the link, failure stays on the
        // connection screen with the reason as text.
        ShareLink.parse(binding.shareUrlInput.text.toString()).fold({ link ->
            val record = ConnectionRecord(link.origin, link.home, binding.deviceNameInput.text.toString().trim())
            // Saved before loading, so the connection survives a page that then fails.
            connections.save(record)
            connection = record
            send(ShellEvent.VerificationSucceeded)
            // The share link itself is loaded this once; later launches go to home through open.
            load(link.value)
        }, { send(ShellEvent.VerificationFailed(it.message.orEmpty())) })
    }

    private fun disconnect() {
        connections.clear()
        shortcuts.clear()
        // Cookie removal runs with no callback and is not awaited.
        CookieManager.getInstance().removeAllCookies(null)
        connection = null
        // Detached before destroy; the null field makes the next load build a new WebView.
        webView?.let { binding.webHost.removeView(it); it.destroy() }
        webView = null
        send(ShellEvent.Disconnected)
    }

    private fun pin() {
        // entry is null with no WebView or when remember refuses the page.
        val entry = webView?.let(::remember)
        toast(
            when {
                entry == null -> R.string.shortcut_unavailable
                // A false result gives pin_not_supported even though the entry was already
                // remembered.
                shortcuts.requestHomeScreenIcon(entry) -> R.string.shortcut_saved
                else -> R.string.pin_not_supported
            }
        )
    }

    /** Keeps the page as a recent scene app and fetches its icon in the background. */
    private fun remember(page: WebView): ShortcutEntry? {
        // Null without a connection, without a page URL, or when rememberCurrent refuses; an
        // untitled page passes an empty title.
        val entry = shortcuts.rememberCurrent(connection ?: return null, page.url ?: return null, page.title.orEmpty()) ?: return null
        // The worker gets only the entry's id under app_id; the tag groups these jobs in
        // WorkManager.
        val request = OneTimeWorkRequest.Builder(SceneAppIconWorker::class.java)
            .setInputData(Data.Builder().putString("app_id", entry.id).build())
            .addTag("scene-app-icon")
            .build()
        // Not awaited: the entry is returned before any icon arrives.
        WorkManager.getInstance(this).enqueue(request)
        return entry
    }

    private fun load(url: String) {
        val page = webView ?: createWebView()
        page.loadUrl(url)
        // The curtain gets a check that this page is still the current WebView, which turns false
        // once disconnect has dropped it.
        binding.pageSwitchCurtain.revealWhenDrawn(page) { page === webView }
    }

    private fun createWebView(): WebView = WebView(this).also { page ->
        page.settings.javaScriptEnabled = true
        page.settings.domStorageEnabled = true
        page.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (sameOrigin(request.url.toString(), connection?.origin ?: return true)) return false
                // Other origins open in an outside app and are kept out of the WebView.
                openElsewhere(request.url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // WebLoaded keeps the screen already shown and only marks the status connected, so
                // a load that finishes on the error screen stays there.
                send(ShellEvent.WebLoaded)
                binding.pageSwitchCurtain.pageFinished(view)
                // Every finished page is offered to remember.
                remember(view)
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of images, scripts and other sub-resources are ignored.
                if (!request.isForMainFrame) return
                // Host lookup, connect and timeout failures read as offline; any other code gives
                // the generic message.
                val offline = error.errorCode in setOf(ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT)
                fail(if (offline) R.string.offline else R.string.generic_error)
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, response: WebResourceResponse) {
                // 401 and 403 on the main page read as access denied; any other HTTP error status
                // there is generic.
                if (request.isForMainFrame) fail(if (response.statusCode in setOf(401, 403)) R.string.access_denied else R.string.generic_error)
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // Certificate errors are always refused, never proceeded past.
                handler.cancel()
                fail(R.string.ssl_error)
            }
        }
        page.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                binding.webProgress.progress = newProgress
                // The bar hides once progress reaches 100.
                binding.webProgress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onReceivedTitle(view: WebView, title: String?) {
                binding.toolbar.title = title
            }

            override fun onShowFileChooser(view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean =
                filePicker.onShowFileChooser(callback, params)
        }
        binding.webHost.addView(page)
        // Stored here so load reuses this page and disconnect can remove it.
        webView = page
    }

    private fun fail(message: Int) = send(ShellEvent.WebFailed(getString(message)))

    private fun openElsewhere(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: ActivityNotFoundException) {
            toast(R.string.no_browser)
        }
    }

    private fun toast(message: Int) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Maps each event to the next state and shows it; only WebLoaded depends on the current state.
     */
    private fun send(event: ShellEvent) = show(
        when (event) {
            ShellEvent.PrivacyAccepted, ShellEvent.Disconnected -> ShellState(Screen.CONNECTION)
            ShellEvent.ConnectRequested -> ShellState(Screen.CONNECTION, ConnectionStatus.CONNECTING)
            is ShellEvent.VerificationFailed -> ShellState(Screen.CONNECTION, errorMessage = event.safeMessage)
            // Both show the container with the spinner until WebLoaded marks it connected.
            ShellEvent.VerificationSucceeded, ShellEvent.RetryRequested -> ShellState(Screen.CONTAINER, ConnectionStatus.CONNECTING)
            ShellEvent.WebLoaded -> state.copy(status = ConnectionStatus.CONNECTED)
            is ShellEvent.WebFailed -> ShellState(Screen.ERROR, errorMessage = event.safeMessage)
        }
    )

    /**
     * The single place the screens are drawn: exactly one of the four is visible, the spinner
     * shows only while CONNECTING, and the same message goes to both the connection and error
     * texts.
     */
    private fun show(next: ShellState) {
        state = next
        mapOf(
            binding.privacyScreen to Screen.PRIVACY,
            binding.connectionScreen to Screen.CONNECTION,
            binding.containerScreen to Screen.CONTAINER,
            binding.errorScreen to Screen.ERROR,
        ).forEach { (view, screen) -> view.visibility = if (next.screen == screen) View.VISIBLE else View.GONE }
        binding.connectProgress.visibility = if (next.status == ConnectionStatus.CONNECTING) View.VISIBLE else View.GONE
        binding.connectionStatus.text = next.errorMessage
        binding.errorMessage.text = next.errorMessage
    }
}
