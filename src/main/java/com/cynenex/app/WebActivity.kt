package com.cynenex.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import org.json.JSONObject

/**
 * The base of both screens: one WebView whose pages get the extension API. Each screen loads its
 * first page itself, after `super.onCreate`.
 */
abstract class WebActivity : Activity() {
    lateinit var web: WebView
        private set

    /** Whether the screen shows YouTube, and so gets the extension's content scripts. */
    open val youtube = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        setContentView(web)

        web.addJavascriptInterface(bridge, Bridge.NAME)
        // Added first, so the content scripts below find `browser` in place.
        WebViewCompat.addDocumentStartJavaScript(web, Bridge.API, Web.SITES)
        if (youtube) {
            JSONObject(assetText("ext/manifest.json")).getJSONArray("content_scripts").objects()
                .flatMap { it.optJSONArray("js").strings() }
                .forEach { WebViewCompat.addDocumentStartJavaScript(web, assetText("ext/$it"), Web.SITES) }
        }
    }
}

/** Opens a link: a known site's in the app's tab, any other with the system. */
fun Context.outside(uri: Uri) {
    startActivity(if (Site.of(uri.host) != null) TabActivity.to(this, uri.toString()) else Intent(Intent.ACTION_VIEW, uri))
}

fun Context.assetText(path: String): String = assets.open(path).use { it.readBytes().decodeToString() }
