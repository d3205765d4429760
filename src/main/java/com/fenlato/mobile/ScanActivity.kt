/*
 * Opens a full-screen camera barcode scanner and hands a scanned link back to the caller. Only the
 * first decoded code counts: if ShareLink.parse accepts it, the text is returned under
 * EXTRA_SCANNED_LINK with RESULT_OK; otherwise an error toast is shown and the activity closes
 * without setting a result.
 */
package com.fenlato.mobile

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class ScanActivity : AppCompatActivity() {
    private var scanner: DecoratedBarcodeView? = null
    /**
     * Set on the first decoded code so later continuous-scan callbacks are ignored while the
     * activity finishes.
     */
    private var completed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "扫描电脑二维码"
        val view = DecoratedBarcodeView(this).apply { setStatusText("扫描电脑端的应用访问二维码") }
        scanner = view
        setContentView(view)
        view.decodeContinuous(object : BarcodeCallback {
            override fun barcodeResult(result: BarcodeResult) {
                if (completed) return
                completed = true
                val text = result.text
                if (ShareLink.parse(text, false).isFailure) {
                    Toast.makeText(this@ScanActivity, "这不是有效的 Fenlato 应用访问链接", Toast.LENGTH_LONG).show()
                    finish()
                } else {
                    // The text is put on the activity's own launching intent, which then serves as
                    // the result data.
                    intent.putExtra(EXTRA_SCANNED_LINK, text)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        })
    }

    /**
     * The camera preview runs only between resume and pause.
     */
    override fun onResume() { super.onResume(); scanner?.resume() }
    override fun onPause() { scanner?.pause(); super.onPause() }

    companion object { const val EXTRA_SCANNED_LINK = "scanned_link" }
}
