package com.cynenex.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * The extension's state and the API its pages call. The [JavascriptInterface] methods run on the
 * WebView's own thread and take and give JSON; what they change reaches the tabs on the main thread.
 */
class Bridge(context: Context) {
    private val storage = Storage(File(context.filesDir, "storage.json"))
    private val rulesets = Rulesets(context, File(context.filesDir, "rulesets.json"))

    /** The open tabs, touched on the main thread only. */
    private val tabs = mutableSetOf<TabActivity>()
    private val main = Handler(Looper.getMainLooper())

    fun appUrl(page: String): String = "${Web.ORIGIN}/$page"

    fun redirect(url: String): String? = rulesets.redirect(url, appUrl(""))

    fun tabOpened(tab: TabActivity) {
        tabs += tab
    }

    fun tabClosed(tab: TabActivity) {
        tabs -= tab
    }

    @JavascriptInterface fun get(keys: String): String = storage.get(JSONTokener(keys).nextValue()).toString()

    @JavascriptInterface fun set(items: String) = changed(storage.set(JSONObject(items)))

    @JavascriptInterface fun remove(keys: String) = changed(storage.remove(JSONArray(keys)))

    @JavascriptInterface fun getEnabledRulesets(): String = rulesets.enabled().toString()

    @JavascriptInterface fun updateEnabledRulesets(
        on: String,
        off: String,
    ) {
        rulesets.switch(JSONArray(on), JSONArray(off))
        main.post { tabs.forEach(TabActivity::reload) }
    }

    @JavascriptInterface fun updateDynamicRules(
        remove: String,
        add: String,
    ) {
        rulesets.update(JSONArray(remove), JSONArray(add))
        main.post { tabs.forEach(TabActivity::reload) }
    }

    /** Reports non-empty [changes] to every open tab as `storage.onChanged`. */
    private fun changed(changes: JSONObject) {
        if (changes.length() == 0) return
        main.post { tabs.forEach { it.web.evaluateJavascript("browser.storage.onChanged.fire($changes, 'local')", null) } }
    }

    companion object {
        /** The name pages reach the bridge by. */
        const val NAME = "CyneNex"

        /**
         * Gives pages `browser` (and `chrome`): each call crosses the bridge as JSON and answers a
         * Promise.
         */
        const val API =
            "(() => { const call = (f, ...a) => new Promise((ok) => ok($NAME[f](...a.map((x) => JSON.stringify(x ?? null))))).then((r) => r && JSON.parse(r)); " +
                "const listeners = []; self.browser = self.chrome = { " +
                "storage: { local: { get: (k) => call('get', k), set: (i) => call('set', i), remove: (k) => call('remove', [].concat(k)) }, " +
                "onChanged: { addListener: (f) => listeners.push(f), fire: (c, area) => listeners.forEach((f) => f(c, area)) } }, " +
                "declarativeNetRequest: { getEnabledRulesets: () => call('getEnabledRulesets'), " +
                "updateEnabledRulesets: (o) => call('updateEnabledRulesets', o.enableRulesetIds ?? [], o.disableRulesetIds ?? []), " +
                "updateDynamicRules: (o) => call('updateDynamicRules', o.removeRuleIds ?? [], o.addRules ?? []) }, " +
                "runtime: { getURL: (p) => new URL(p, '${Web.ORIGIN}/').href } }; })();"
    }
}
