/*
 * Builds one rule table from the asset rule lists named under declarative_net_request in the
 * extension manifest, plus dynamic rules kept in [file]. The set of enabled list ids and the
 * dynamic rules are loaded at construction, changed by switch and update, and each change is
 * written straight back to the file. redirect tries every enabled list and then the dynamic rules
 * against a URL, and keeps the redirect target from the matching rule with the highest priority.
 * The public methods are synchronized, so calls from different threads do not interleave.
 */
package com.cynenex.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The rule lists named in the extension manifest, plus the dynamic rules,
 * as one table a request can be tried against.
 */
class Rulesets(
    context: Context,
    private val file: File,
) {
    /**
     * Keyed by each rule_resources id and read only once, at construction.
     */
    private val sets: Map<String, List<JSONObject>>

    private val enabled: MutableSet<String>
    private var dynamic: List<JSONObject>

    init {
        val resources =
            JSONObject(context.assetText("ext/manifest.json"))
                .getJSONObject("declarative_net_request")
                .getJSONArray("rule_resources")
                .objects()
        sets = resources.associate { it.getString("id") to JSONArray(context.assetText("ext/${it.getString("path")}")).objects() }
        val stored = readJson(file)
        // A stored list always wins, even an empty one; the manifest's enabled flags are used only
        // when the file is missing or has no "enabled" array.
        enabled =
            (stored?.optJSONArray("enabled")?.strings()
                ?: resources.filter { it.optBoolean("enabled") }.map { it.getString("id") }).toMutableSet()
        dynamic = stored?.optJSONArray("dynamic").objects()
    }

    @Synchronized fun enabled(): JSONArray = JSONArray(enabled.toList())

    @Synchronized fun switch(
        on: JSONArray,
        off: JSONArray,
    ) {
        enabled += on.strings()
        // Removal runs after addition, so an id named in both arrays ends up disabled.
        enabled -= off.strings().toSet()
        save()
    }

    @Synchronized fun update(
        remove: JSONArray,
        add: JSONArray,
    ) {
        val removed = remove.strings().toSet()
        // Ids are compared as text, so a stored numeric 5 matches "5"; added rules are appended as
        // given.
        dynamic = dynamic.filter { it.opt("id").toString() !in removed } + add.objects()
        save()
    }

    private fun save() = writeJson(file, JSONObject().put("enabled", JSONArray(enabled.toList())).put("dynamic", JSONArray(dynamic)))

    /** Where a request should be bounced, or null to leave it alone. Highest priority wins. */
    @Synchronized fun redirect(
        url: String,
        base: String,
    ): String? {
        // Rules without a priority count as 1. On a tie maxByOrNull keeps the first match, so
        // enabled lists in set order come before dynamic rules.
        val rules = enabled.flatMap { sets[it].orEmpty() } + dynamic
        return rules
            .mapNotNull { rule -> rule.target(url, base)?.let { rule.optInt("priority", 1) to it } }
            .maxByOrNull { it.first }
            ?.second
    }

    /** The redirect target of this rule for a main-frame [url], or null if the rule does not apply. */
    private fun JSONObject.target(
        url: String,
        base: String,
    ): String? {
        val action = optJSONObject("action") ?: return null
        val condition = optJSONObject("condition") ?: return null
        val redirect = action.optJSONObject("redirect")
        if (action.optString("type") != "redirect" || redirect == null) return null
        val types = condition.optJSONArray("resourceTypes")
        // A rule with no resourceTypes still applies to main-frame requests.
        if (types != null && "main_frame" !in types.strings()) return null
        val match: MatchResult =
            when {
                condition.has("regexFilter") -> Regex(condition.getString("regexFilter")).find(url)
                condition.has("urlFilter") -> urlFilter(condition.getString("urlFilter")).find(url)
                else -> null
            } ?: return null
        return when {
            redirect.has("extensionPath") -> base + redirect.getString("extensionPath").removePrefix("/")
            redirect.has("url") -> redirect.getString("url")
            redirect.has("regexSubstitution") ->
                Regex("""\\(\d)""").replace(redirect.getString("regexSubstitution")) {
                    val index = it.groupValues[1].toInt()
                    match.groupValues.getOrElse(index) { "" }
                }
            else -> null
        }
    }

    /** Translates a declarativeNetRequest urlFilter into a case-insensitive regex. */
    private fun urlFilter(filter: String): Regex {
        var body = filter
        val start =
            when {
                // For example, "||a.com" matches a.com or any subdomain of it, under any scheme.
                filter.startsWith("||") -> {
                    body = filter.drop(2)
                    "^[a-z][a-z0-9+.-]*://([^/?#]*\\.)?"
                }
                filter.startsWith("|") -> {
                    body = filter.drop(1)
                    "^"
                }
                else -> ""
            }
        val end =
            if (body.endsWith("|")) {
                body = body.dropLast(1)
                "\$"
            } else {
                ""
            }
        val middle =
            body.map {
                when (it) {
                    '*' -> ".*"
                    '^' -> "([^\\w.%-]|\$)"
                    else -> Regex.escape(it.toString())
                }
            }.joinToString("")
        return Regex(start + middle + end, RegexOption.IGNORE_CASE)
    }
}
