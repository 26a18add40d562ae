/*
 * Exercises the bridge's storage and ruleset calls the way a tab's pages make them, with JSON
 * strings in and out, then Rulesets and Storage directly on scratch files. Change reports reach
 * the tab through the main looper, so each write is followed by idle() before the last evaluated
 * script is read. A new Bridge(app) reads the same files, so what it answers shows what was
 * written to disk.
 */
package com.cynenex.app

import android.os.Looper
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The extension's storage and rules through the bridge (J6, J7, J8), and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val tab by lazy { start(TabActivity::class.java).get() }

    /** The bridge as the tab's pages reach it. */
    private val api get() = shadowOf(tab.web).getJavascriptInterface(Bridge.NAME) as Bridge

    /**
     * Runs the posts that Bridge queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun storageThroughThePage() {
        api.set("""{"pause":true,"n":1}""")
        idle()
        assertEquals(
            """browser.storage.onChanged.fire({"pause":{"newValue":true},"n":{"newValue":1}}, 'local')""",
            shadowOf(tab.web).lastEvaluatedJavascript,
        )
        // Requested keys fall back to the given defaults: pause is stored, so true beats false,
        // while other is not, so its default 0 comes back.
        assertEquals("""{"pause":true,"other":0}""", api.get("""{"pause":false,"other":0}"""))
        // A JSON null asks for every stored item.
        assertEquals("""{"pause":true,"n":1}""", Bridge(app).get("null"))

        // Only keys that were stored are reported, each with its oldValue; the unknown key adds
        // nothing.
        api.remove("""["pause","unknown"]""")
        idle()
        assertEquals("""browser.storage.onChanged.fire({"pause":{"oldValue":true}}, 'local')""", shadowOf(tab.web).lastEvaluatedJavascript)
        // Setting n to the value it already holds reports no change, so the removal's script stays
        // last.
        api.set("""{"n":1}""")
        idle()
        assertEquals("""browser.storage.onChanged.fire({"pause":{"oldValue":true}}, 'local')""", shadowOf(tab.web).lastEvaluatedJavascript)
        // A single string key reads just that key, and pause is gone from the file too.
        assertEquals("{}", Bridge(app).get("\"pause\""))
    }

    @Test
    fun rulesetSwitchAndDynamicRulesThroughThePage() {
        val shorts = "https://m.youtube.com/shorts/abc"
        // Only the shorts ruleset is on by default.
        assertEquals("""["shorts"]""", api.getEnabledRulesets())
        // With it off, shorts links are no longer redirected, and the tab loads them as they are.
        api.updateEnabledRulesets("[]", """["shorts"]""")
        assertNull(tab.bridge.redirect(shorts))
        tab.go(shorts)
        assertEquals(shorts, tab.web.loaded)
        // Turning it back on reloads every open tab through the main looper, and the reload now
        // lands on the watch page.
        api.updateEnabledRulesets("""["shorts"]""", "[]")
        idle()
        assertEquals("https://m.youtube.com/watch?v=abc", tab.web.loaded)

        // A dynamic rule's extensionPath is resolved against the app origin, and a fresh bridge
        // sees it, so it was saved.
        val rule = """{"id":5,"action":{"type":"redirect","redirect":{"extensionPath":"/popup.html"}},"condition":{"urlFilter":"||example.com^"}}"""
        api.updateDynamicRules("[]", "[$rule]")
        assertEquals(tab.bridge.appUrl("popup.html"), Bridge(app).redirect("https://www.example.com/x"))
        // The id to remove is given as text, yet it removes the rule with numeric id 5.
        api.updateDynamicRules("""["5"]""", "[]")
        assertNull(tab.bridge.redirect("https://www.example.com/x"))
    }

    private fun rules(vararg rules: String): Rulesets {
        // Deleting first makes each call start from default state, whatever an earlier call wrote.
        val file = File(app.filesDir, "rules-test.json").apply { delete() }
        // Shorts is switched off so only the given rules can match.
        return Rulesets(app, file).apply { switch(JSONArray(), JSONArray("""["shorts"]""")); update(JSONArray(), JSONArray("[${rules.joinToString()}]")) }
    }

    /**
     * The id is the priority, so rules in one set need distinct priorities.
     */
    private fun rule(condition: String, redirect: String, priority: Int = 1) =
        """{"id":$priority,"priority":$priority,"action":{"type":"redirect","redirect":$redirect},"condition":$condition}"""

    @Test
    fun urlFilterAnchorsAndSeparator() {
        // Leading and trailing | anchor both ends, so only the whole URL matches: not a longer
        // one, nor one that holds it later on.
        val exact = rules(rule("""{"urlFilter":"|https://a.com/x|"}""", """{"url":"https://to/"}"""))
        assertEquals("https://to/", exact.redirect("https://a.com/x", ""))
        assertNull(exact.redirect("https://a.com/xy", ""))
        assertNull(exact.redirect("http://b.com/?https://a.com/x", ""))
        // || anchors at the host or any subdomain, with the host's case ignored; ^ needs the URL's
        // end or a separator next, so ba.com and a.company miss.
        val domain = rules(rule("""{"urlFilter":"||a.com^"}""", """{"url":"https://to/"}"""))
        assertEquals("https://to/", domain.redirect("https://sub.A.com/path", ""))
        assertEquals("https://to/", domain.redirect("https://a.com", ""))
        assertNull(domain.redirect("https://ba.com/", ""))
        assertNull(domain.redirect("https://a.company/", ""))
    }

    @Test
    fun priorityTypesAndSubstitutions() {
        val set =
            rules(
                rule("""{"urlFilter":"/v/"}""", """{"url":"https://low/"}""", priority = 1),
                rule("""{"urlFilter":"/v/"}""", """{"url":"https://high/"}""", priority = 3),
                rule("""{"urlFilter":"/v/","resourceTypes":["script"]}""", """{"url":"https://script/"}""", priority = 9),
                rule("""{"regexFilter":"^https://r/(\\w+)/(\\w+)"}""", """{"regexSubstitution":"https://s/\\2/\\1/\\7"}""", priority = 2),
            )
        // Both /v/ rules match, and priority 3 beats 1; the script-only rule at 9 does not apply
        // to this request.
        assertEquals("https://high/", set.redirect("https://x/v/1", ""))
        assertEquals("https://s/b/a/", set.redirect("https://r/a/b", ""))
        // extensionPath is joined to the base without doubling its slash.
        assertEquals("https://base/popup.html", rules(rule("""{"urlFilter":"p"}""", """{"extensionPath":"/popup.html"}""")).redirect("https://p/", "https://base/"))
    }

    @Test
    fun rulesetsResetOnACorruptFileAndCompareIdsAsText() {
        val file = File(app.filesDir, "corrupt.json").apply { writeText("{not json") }
        val set = Rulesets(app, file)
        // An unparsable file falls back to the defaults, with shorts on.
        assertEquals("""["shorts"]""", set.enabled().toString())
        set.update(JSONArray(), JSONArray("""[{"id":7},{"id":8}]"""))
        set.update(JSONArray("[7]"), JSONArray())
        // Removing 7 keeps 8, and the file holds the result.
        assertEquals(listOf(8), readJson(file)!!.getJSONArray("dynamic").objects().map { it.getInt("id") })
        // Naming an id to both enable and disable leaves only shorts enabled, as a fresh Rulesets
        // read from the file shows.
        set.switch(JSONArray("""["a"]"""), JSONArray("""["a"]"""))
        assertEquals("""["shorts"]""", Rulesets(app, file).enabled().toString())
    }

    @Test
    fun storageReportsChangesAndWritesOnlyThen() {
        val file = File(app.filesDir, "store-test.json").apply { writeText("[broken") }
        val store = Storage(file)
        // Unreadable storage starts empty.
        assertEquals("{}", store.get(null).toString())
        assertEquals("""{"a":{"newValue":1}}""", store.set(JSONObject("""{"a":1}""")).toString())
        // 1 and "1" differ, so the change carries both values.
        assertEquals("""{"a":{"oldValue":1,"newValue":"1"}}""", store.set(JSONObject("""{"a":"1"}""")).toString())
        // With the file gone, setting the same value again reports nothing and writes nothing, so
        // the value is held in memory and the file is written only on change.
        file.delete()
        assertEquals("{}", store.set(JSONObject("""{"a":"1"}""")).toString())
        assertFalse(file.exists())
        // Absent keys are left out rather than given as null.
        assertEquals("""{"a":"1"}""", store.get(JSONArray("""["a","b"]""")).toString())
        // Removing an absent key reports nothing and writes nothing.
        assertEquals("{}", store.remove(JSONArray("""["b"]""")).toString())
        assertFalse(file.exists())
    }
}
