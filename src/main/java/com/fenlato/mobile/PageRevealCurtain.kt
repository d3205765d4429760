/*
 * Covers a WebView with an overlay and fades it out only after the page's content has been drawn.
 * revealWhenDrawn raises the curtain and waits for a visual-state callback on a loaded page, or
 * leaves the page pending so pageFinished can retry. A generation counter shared by every entry
 * point makes callbacks and fallback timers from earlier calls do nothing.
 */
package com.fenlato.mobile

import android.content.Context
import android.util.AttributeSet
import android.view.View.GONE
import android.view.View.VISIBLE
import android.webkit.WebView
import android.widget.FrameLayout

class PageRevealCurtain @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var pendingPage: WebView? = null
    /**
     * Bumped on every reveal and cancel; callbacks keep the value they started with and act only
     * while it still matches.
     */
    private var generation = 0L
    /**
     * Final step of both the fade and the fallback, ending any running animation and removing the
     * curtain from layout.
     */
    private val hide = Runnable {
        animate().cancel()
        visibility = GONE
    }

    fun revealWhenDrawn(page: WebView, isCurrent: () -> Boolean) {
        val current = ++generation
        pendingPage = page
        animate().cancel()
        removeCallbacks(hide)
        alpha = 1f
        visibility = VISIBLE
        // Only a loaded page (non-null URL, progress 100) is watched now; otherwise pageFinished
        // on the same WebView calls back in later.
        if (page.url != null && page.progress == 100) whenDrawn(page, current, isCurrent) else pendingPage = page
        // Fallback: never keep the curtain up longer than two seconds.
        postDelayed({ if (current == generation) hide.run() }, 2_000)
    }

    private fun whenDrawn(view: WebView, current: Long, isCurrent: () -> Boolean) {
        view.postVisualStateCallback(
            0,
            object : WebView.VisualStateCallback() {
                override fun onComplete(requestId: Long) {
                    if (current == generation && isCurrent()) {
                        pendingPage = null
                        removeCallbacks(hide)
                        // The 100 ms fade ends in hide, so visibility becomes GONE only after
                        // alpha reaches zero.
                        animate().alpha(0f).setDuration(100).withEndAction(hide).start()
                    }
                }
            },
        )
    }

    fun pageFinished(page: WebView) {
        // Identity check: only the WebView last passed to revealWhenDrawn retriggers, and its
        // isCurrent is always true.
        if (page === pendingPage && page.url != null) revealWhenDrawn(page) { true }
    }

    fun cancel() {
        // Invalidates outstanding visual-state callbacks and fallback timers before hiding
        // immediately.
        generation++
        pendingPage = null
        removeCallbacks(hide)
        hide.run()
    }
}
