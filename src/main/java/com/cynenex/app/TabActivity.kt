package com.cynenex.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

/**
 * One tab: a WebView with a back button. It wears a different face depending on which
 * site the URL carries.
 */
class TabActivity : WebActivity() {

    override val youtube = true

    /** The site whose face the tab currently wears. */
    private var site: Site = Site.YOUTUBE

    /** The WebView's own user agent, the base every site's face is built from. */
    private lateinit var phoneUa: String

    /** Set when a new URL arrives by intent, so the next history update clears the back stack. */
    private var forgetHistory = false

    /** The view a page shows fullscreen, and the callback that ends it. */
    private var fullscreen: View? = null
    private var leaveFullscreen: WebChromeClient.CustomViewCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Captured before any `wear` call, so every face is built from the WebView's own agent and
        // never from a previous site's.
        phoneUa = web.settings.userAgentString
        web.webViewClient = Client()
        web.webChromeClient = Chrome()

        bridge.tabOpened(this)
        go(intent.getStringExtra(URL) ?: Site.YOUTUBE.home)
    }

    /**
     * A new link loads in this tab and leaves no way back to the page before it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val url = intent.getStringExtra(URL) ?: return
        // Set before `go`, so the history update caused by this load is the one that clears the
        // back stack.
        forgetHistory = true
        go(url)
    }

    /**
     * Loads a URL, after the bridge's redirect, in the face of the site it belongs to.
     */
    fun go(url: String) {
        val target = bridge.redirect(url) ?: url
        val site = Site.of(Uri.parse(target).host)
        // An unknown host keeps the current face.
        if (site != null) {
            wear(site)
        }
        web.loadUrl(target)
    }

    fun reload() {
        // Goes through `go`, so the redirect and the site's face are applied again. Nothing
        // happens when no page is loaded.
        web.url?.let(::go)
    }

    /** Puts on the user agent and viewport of the given site. */
    private fun wear(site: Site) {
        this.site = site
        web.settings.apply {
            userAgentString = site.userAgent(phoneUa)
            // Desktop sites get a wide viewport zoomed out to fit.
            useWideViewPort = site.desktop
            loadWithOverviewMode = site.desktop
        }
    }

    /**
     * Shows or hides the system bars; hidden bars come back on a swipe.
     */
    private fun bars(show: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val ctrl = window.insetsController ?: return
            if (show) {
                ctrl.show(WindowInsets.Type.systemBars())
            } else {
                // Set before hiding, so bars hidden here come back on a swipe.
                ctrl.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                ctrl.hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (show) 0
            else (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    /**
     * Pauses every video on the page when the tab leaves the screen.
     */
    override fun onStop() {
        // Runs before `super.onStop()`, while the page is still live.
        web.evaluateJavascript("document.querySelectorAll('video').forEach((v) => v.pause())", null)
        super.onStop()
    }

    override fun onDestroy() {
        // The bridge is told before the activity tears down.
        bridge.tabClosed(this)
        super.onDestroy()
    }

    /**
     * A back press first leaves fullscreen, then goes back in the page, and only then
     * closes the tab.
     */
    @Deprecated("Still how a back press reaches an activity that has not opted in to predictive back")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        when {
            fullscreen != null -> {
                // Ending the callback makes the WebView call `onHideCustomView`, which removes the
                // view and restores orientation and bars. The back press goes no further.
                leaveFullscreen?.onCustomViewHidden()
            }

            web.canGoBack() -> web.goBack()
            else -> super.onBackPressed()
        }
    }

    /**
     * A non-null poster, and the video screen whenever a page asks for it.
     */
    private inner class Chrome : WebChromeClient() {
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            // A second fullscreen request while one is showing is ended at once through its own
            // callback, so the view already on screen stays and `fullscreen` keeps pointing at it.
            if (fullscreen != null) {
                callback.onCustomViewHidden()
                return
            }
            fullscreen = view
            leaveFullscreen = callback
            (window.decorView as ViewGroup).addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            // Fullscreen video is held in landscape. `onHideCustomView` returns the orientation to
            // unspecified.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            bars(false)
        }

        override fun onHideCustomView() {
            val view = fullscreen ?: return
            (window.decorView as ViewGroup).removeView(view)
            fullscreen = null
            leaveFullscreen = null
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            bars(true)
        }

        override fun getDefaultVideoPoster(): Bitmap =
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    private inner class Client : WebViewClient() {

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // Subframe navigations are never filtered here.
            if (!request.isForMainFrame) return false
            val url = request.url

            // Links in other schemes (tel:, mailto:, intent://) are not followed.
            if (url.scheme.let { it != "http" && it != "https" }) {
                return refused(url)
            }

            // The bridge may send a link elsewhere.
            val redirect = bridge.redirect(url.toString())
            if (redirect != null) {
                go(redirect)
                return true
            }

            // Links Web counts as the app's own load in place.
            if (Web.isApp(url)) return false

            // A link to a known site loads here, switching face if the site changes.
            val site = Site.of(url.host)
            if (site != null) {
                // Same site: returning false lets the WebView load it with the face already on. A
                // different site goes through `go` so the user agent changes before the load
                // starts.
                if (site == this@TabActivity.site) return false
                go(url.toString())
                return true
            }

            // Other sites open outside the tab.
            if (Web.isSite(url)) {
                this@TabActivity.outside(url)
                return true
            }

            // Quiet sign-in checks may load.
            if (Web.isQuietSignInCheck(url)) return false
            // Everything else is refused.
            return refused(url)
        }

        private fun refused(uri: Uri): Boolean {
            Log.i("CyneNex", "not opened: $uri")
            return true
        }

        override fun shouldInterceptRequest(
            view: WebView, request: WebResourceRequest,
        ): WebResourceResponse? {
            // Pages Web serves itself come first.
            Web.serve(this@TabActivity, request.url)?.let { return it }

            val site = Site.of(request.url.host)
            // Subresources and pages of unknown hosts are left to the WebView's normal loading.
            if (!request.isForMainFrame || site == null) return null

            // A redirected main-frame page is sent on to its new address.
            val redirect = bridge.redirect(request.url.toString())
            if (redirect != null) return Web.goOn(redirect)

            // Main-frame pages of a known site are fetched in that site's face.
            return YouTubePages.fetch(
                request,
                site.userAgent(phoneUa),
                site.layoutWidth(resources.configuration.screenWidthDp),
            )
        }

        // After a new intent, the first history update drops the pages before it.
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            if (forgetHistory) {
                // Reset before clearing, so only the first update after the intent drops history.
                forgetHistory = false
                view.clearHistory()
            }
        }

        /**
         * When the renderer dies the tab closes instead of taking the app down with it.
         */
        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            // Returning true tells the WebView the lost renderer was handled. This WebView must
            // not be used again, so the activity finishes.
            finish()
            return true
        }
    }

    companion object {
        private const val URL = "url"

        fun to(context: Context, url: String): Intent =
            Intent(context, TabActivity::class.java).putExtra(URL, url)
    }
}
