package com.cynenex.app

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat

/** A bundled extension page shown inside the app. */
open class PageActivity : WebActivity() {
    /**
     * With no page extra, the popup is shown.
     */
    protected open val page get() = intent.getStringExtra(PAGE) ?: "popup.html"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A popup fills its window's width; a page stood up in a tab does not,
        // so let the page's html take the full width before the page paints.
        WebViewCompat.addDocumentStartJavaScript(
            web,
            FILL,
            Web.SITES,
        )

        web.webViewClient =
            object : WebViewClient() {
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest,
                ): WebResourceResponse? = Web.serve(this@PageActivity, request.url)

                // Only app pages load inside; a site page opens outside,
                // and any other main-frame navigation is dropped.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest,
                ): Boolean {
                    // Subframe loads and app pages are left to WebView.
                    if (!request.isForMainFrame || Web.isApp(request.url)) return false
                    if (Web.isSite(request.url)) this@PageActivity.outside(request.url)
                    return true
                }
            }

        // The client and the script above must be in place before this load, or the first page
        // misses them.
        web.loadUrl(bridge.appUrl(page))
    }

    @Deprecated("Still how a back press reaches an activity that has not opted in to predictive back")
    override fun onBackPressed() {
        // Back steps through the page's own history before leaving the activity.
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    companion object {
        /**
         * Waits for DOMContentLoaded because at document start there may be no head to append to.
         */
        private const val FILL =
            "addEventListener('DOMContentLoaded', () => document.head.append(Object.assign(document.createElement('style'), { textContent: 'html { width: auto !important; }' })));"
        const val PAGE = "page"
    }
}
