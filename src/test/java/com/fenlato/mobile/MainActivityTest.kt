package com.fenlato.mobile

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.startup.InitializationProvider
import com.fenlato.mobile.databinding.ActivityMainBinding
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import java.security.Security
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreStub

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun keystore() {
        Security.addProvider(AndroidKeyStoreStub())
    }

    /**
     * setup() takes the activity through create, start and resume; a null intent lets Robolectric
     * supply its default.
     */
    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    /**
     * Rebinds to the view onCreate set as content, since the activity's own binding is private.
     */
    private fun Activity.ui() = ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content).getChildAt(0))
    /**
     * Fails if no WebView has been created yet.
     */
    private fun MainActivity.web() = ui().webHost.getChildAt(0) as WebView
    /**
     * Also stores the consent flag, so later launches in the same test skip the privacy screen.
     */
    private fun accepted() = launch().also { it.ui().agreeButton.performClick() }
    private fun connected(link: String = LINK) = accepted().also {
        it.ui().shareUrlInput.setText(link)
        it.ui().deviceNameInput.setText("Pixel")
        it.ui().connectButton.performClick()
    }
    private fun MainActivity.menu(id: Int) = ui().toolbar.menu.performIdentifierAction(id, 0)
    /**
     * single fails unless exactly one screen is visible, so every check also tests show.
     */
    private fun MainActivity.shown() = with(ui()) { listOf(privacyScreen, connectionScreen, containerScreen, errorScreen).single { it.visibility == View.VISIBLE } }
    private fun loaded(activity: MainActivity) = shadowOf(activity.web()).lastLoadedUrl
    /**
     * A bare request: only the URL and main-frame flag matter to the activity's client.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun privacyConsentIsAskedOnceAndDeclineCloses() {
        // Declining first proves nothing was saved: the next launch still asks.
        val declined = launch()
        declined.ui().declinePrivacyButton.performClick()
        assertTrue(declined.isFinishing)

        val first = launch()
        assertEquals(first.ui().privacyScreen, first.shown())
        assertEquals(app.getString(R.string.privacy_body), first.ui().privacyText.text.toString())
        first.ui().agreeButton.performClick()
        assertEquals(first.ui().connectionScreen, first.shown())
        // After agreeing once, a fresh launch opens on the connection screen.
        launch().let { assertEquals(it.ui().connectionScreen, it.shown()) }
    }

    @Test
    fun shareLinkConnectsAndIsKeptAcrossLaunches() {
        // The first connect loads the share link itself.
        val first = connected()
        assertEquals(first.ui().containerScreen, first.shown())
        assertEquals(LINK, loaded(first))
        // The record keeps the link's origin without path, its derived home and the typed device
        // name.
        assertEquals(ConnectionRecord("https://desk.example", HOME, "Pixel"), ConnectionStore(app).read())

        // A new launch reads the saved record and goes straight to the home page.
        val second = launch()
        assertEquals(second.ui().containerScreen, second.shown())
        assertEquals(HOME, loaded(second))
    }

    @Test
    fun badShareLinkShowsWhyAndSavesNothing() {
        // An empty link and a link without the share path are both refused.
        for (link in listOf("", "https://desk.example/apps")) {
            val activity = connected(link)
            assertEquals(activity.ui().connectionScreen, activity.shown())
            // The shown reason is exactly ShareLink's message, the spinner is gone and nothing was
            // saved.
            assertEquals(ShareLink.parse(link).exceptionOrNull()!!.message, activity.ui().connectionStatus.text.toString())
            assertEquals(View.GONE, activity.ui().connectProgress.visibility)
            assertNull(ConnectionStore(app).read())
        }
    }

    @Test
    fun scannedCodeConnectsAndForeignCodeIsRefused() {
        val main = accepted()
        // With the permission granted the request resolves to allowed, and idling runs that
        // callback, which starts the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.ui().scanQrButton.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(ScanActivity::class.java.name, request.intent.component!!.className)
        // Builds the scanner from the captured intent, feeds a decoded QR result into the
        // BarcodeView's private callback field by reflection, and hands the scanner's result back
        // to the main activity.
        fun scan(text: String) = Robolectric.buildActivity(ScanActivity::class.java, Intent(request.intent)).create().get().also { scanner ->
            val view = (scanner.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as DecoratedBarcodeView).barcodeView
            val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(view) as BarcodeCallback
            callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
            shadowOf(main).receiveResult(request.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        }

        // A code that is not a share link is cancelled: the main activity stays on its connection
        // screen and never creates a WebView.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan("WIFI:S:home;;")).resultCode)
        assertEquals(main.ui().connectionScreen, main.shown())
        assertEquals(0, main.ui().webHost.childCount)

        // A share link comes back OK and connects like a typed one.
        assertEquals(Activity.RESULT_OK, shadowOf(scan(LINK)).resultCode)
        assertEquals(main.ui().containerScreen, main.shown())
        assertEquals(LINK, loaded(main))
    }

    @Test
    fun containerKeepsItsOriginInsideAndFollowsThePage() {
        val main = connected()
        val web = main.web()
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMillis(1_500))
        shadowOf(web).webViewClient.onPageFinished(web, LINK)
        looper.idleFor(Duration.ofSeconds(1))
        // The finished page re-arms the curtain, whose two-second fallback then hides it.
        assertEquals(View.VISIBLE, main.ui().pageSwitchCurtain.visibility)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, main.ui().pageSwitchCurtain.visibility)

        val client = shadowOf(web).webViewClient
        // A path under the saved origin stays in the WebView; another host is refused and started
        // as an outside view intent.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$HOME/board")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")))
        assertEquals(Uri.parse("https://elsewhere.example/"), shadowOf(main).nextStartedActivity.data)

        val chrome = shadowOf(web).webChromeClient
        // Partial progress shows the bar with its value; 100 hides it.
        chrome.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, main.ui().webProgress.visibility)
        assertEquals(40, main.ui().webProgress.progress)
        chrome.onProgressChanged(web, 100)
        assertEquals(View.GONE, main.ui().webProgress.visibility)
        chrome.onReceivedTitle(web, "Board")
        assertEquals("Board", main.ui().toolbar.title)

        // Two history entries let the first back step go back in the WebView; the second, with no
        // history left, closes the activity.
        shadowOf(web).pushEntryToHistory(LINK)
        shadowOf(web).pushEntryToHistory("$HOME/board")
        @Suppress("DEPRECATION") main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(main.isFinishing)
        @Suppress("DEPRECATION") main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun toolbarActions() {
        val main = connected()
        val web = main.web()
        // Home loads HOME, refresh reloads once, and browser opens the current URL outside.
        main.menu(R.id.action_home)
        assertEquals(HOME, loaded(main))
        main.menu(R.id.action_refresh)
        assertEquals(1, shadowOf(web).reloadInvocations)
        main.menu(R.id.action_browser)
        assertEquals(Uri.parse(HOME), shadowOf(main).nextStartedActivity.data)
        // From here unresolved intents throw ActivityNotFoundException, so the browser action
        // falls back to its toast.
        shadowOf(app).checkActivities(true)
        main.menu(R.id.action_browser)
        assertEquals(app.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast())

        // WorkManager starts from the manifest's start-up provider, as at a real launch.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.fenlato.mobile.androidx-startup")
        // A cookie set beforehand must be gone after disconnect.
        CookieManager.getInstance().setCookie(HOME, "session=1")
        // Disconnect waits for the dialog's positive button, pressed on the next line.
        main.menu(R.id.action_disconnect)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling lets queued main-thread work finish before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(main.ui().connectionScreen, main.shown())
        assertNull(ConnectionStore(app).read())
        assertNull(CookieManager.getInstance().getCookie(HOME))
        // The WebView was removed from the host.
        assertEquals(0, main.ui().webHost.childCount)
    }

    @Test
    fun mainFrameErrorsShowTheErrorScreen() {
        val main = connected()
        val web = main.web()
        val client: WebViewClient = shadowOf(web).webViewClient
        val offline = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource leaves the container shown.
        client.onReceivedError(web, request("$HOME/logo.png", mainFrame = false), offline)
        assertEquals(main.ui().containerScreen, main.shown())

        // The same error on the main page shows the offline message.
        client.onReceivedError(web, request(HOME), offline)
        assertEquals(main.ui().errorScreen, main.shown())
        assertEquals(app.getString(R.string.offline), main.ui().errorMessage.text.toString())
        // Retry returns to the container and reloads once.
        main.ui().retryButton.performClick()
        assertEquals(main.ui().containerScreen, main.shown())
        assertEquals(1, shadowOf(web).reloadInvocations)

        // A 403 on the main page gives access denied; the error screen's back button then returns
        // to the connection screen.
        client.onReceivedHttpError(web, request(HOME), WebResourceResponse("text/html", "utf-8", 403, "Forbidden", emptyMap(), null))
        assertEquals(app.getString(R.string.access_denied), main.ui().errorMessage.text.toString())
        main.ui().errorBackButton.performClick()
        assertEquals(main.ui().connectionScreen, main.shown())
    }

    @Test
    fun pageFileRequestGetsThePickedDocumentOrNull() {
        val main = connected()
        val web = main.web()
        val answers = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("application/pdf")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        val chrome = shadowOf(web).webChromeClient
        // The client accepts the request, and the first choice in its dialog is the file chooser,
        // which starts ACTION_OPEN_DOCUMENT.
        assertTrue(chrome.onShowFileChooser(web, ValueCallback { answers += it }, params))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(R.string.file_chooser), dialog.listView.adapter.getItem(0))
        dialog.listView.performItemClick(null, 0, 0)
        val picked = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picked.intent.action)
        val document = Uri.parse("content://documents/report.pdf")
        // The picked document reaches the page as a one-element array.
        shadowOf(main).receiveResult(picked.intent, Activity.RESULT_OK, Intent().setData(document))
        assertEquals(listOf(document), answers.single()!!.toList())

        // A second request cancelled in its dialog answers the page with null, so the page is not
        // left waiting.
        chrome.onShowFileChooser(web, ValueCallback { answers += it }, params)
        (ShadowDialog.getLatestDialog() as AlertDialog).cancel()
        // Idling lets the cancel listener run.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, answers.size)
        assertNull(answers.last())
    }

    @Test
    fun pinningAScenePageTellsWhatTheUserGets() {
        val main = connected()
        // Loads a page under home directly on the WebView, not through MainActivity.load, before
        // pinning it.
        main.web().loadUrl("$HOME/board")
        main.menu(R.id.action_pin)
        // The hidden strings make safePath refuse every path, so no page can be saved.
        assertEquals(app.getString(R.string.shortcut_unavailable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun openAppIntentForAnUnsavedAppOpensTheHome() {
        // Saves a connection, so the next launch routes its intent through open.
        connected()
        // An OPEN_APP intent whose app id matches no saved shortcut.
        val intent = Intent(app, MainActivity::class.java).setAction("com.fenlato.mobile.action.OPEN_APP").putExtra("app_id", "app_" + "0".repeat(64))
        val main = launch(intent)
        assertEquals(main.ui().containerScreen, main.shown())
        // With nothing to resolve, the home page opens.
        assertEquals(HOME, loaded(main))
    }

    /**
     * HOME is the home page ShareLink derives from LINK, as
     * shareLinkConnectsAndIsKeptAcrossLaunches checks.
     */
    private companion object {
        const val LINK = "https://desk.example/s/abc123"
        const val HOME = "https://desk.example/apps"
    }
}
