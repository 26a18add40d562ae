// Stand-in for the WebView provider's document-start scripts, which Robolectric's WebView lacks:
// a Robolectric shadow of WebViewCompat.addDocumentStartJavaScript that keeps each script with its
// origin rules for its WebView, as the provider would, and runs none.
package com.cynenex.app

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        private val scripts = WeakHashMap<WebView, MutableList<Pair<String, Set<String>>>>()

        /** The scripts added to [web], in order, each with its origin rules. */
        fun scripts(web: WebView): List<Pair<String, Set<String>>> = scripts[web].orEmpty()

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(
            web: WebView,
            script: String,
            rules: Set<String>,
        ): ScriptHandler {
            val entry = script to rules
            scripts.getOrPut(web, ::mutableListOf) += entry
            return ScriptHandler { scripts[web]?.remove(entry) }
        }
    }
}
