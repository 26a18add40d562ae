package com.cynenex.app

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset

/**
 * Fetches main-frame YouTube pages ourselves and serves them to the WebView as a response,
 * optionally rewriting the page's viewport meta to a fixed layout width.
 */
object YouTubePages {

    // Response headers we drop: the coding and length may no longer match the rewritten body,
    // cookies are stored in the jar instead, and the CSP is not passed on.
    private val DROPPED = setOf(
        "content-security-policy", "content-security-policy-report-only",
        "content-encoding", "content-length", "transfer-encoding", "set-cookie",
        "connection", "keep-alive",
    )

    private val VIEWPORT = Regex("""<meta name="viewport"[^>]*>""")

    /**
     * Fetch a main-frame GET and serve it in its place. Redirects and other non-2xx/4xx/5xx
     * replies, as well as I/O failures, return null and leave the navigation to the WebView.
     *
     * A 4xx/5xx reply is served like any other: its status and body are the page the user ended
     * up with.
     */
    fun fetch(
        request: WebResourceRequest,
        userAgent: String,
        layoutWidth: Int?,
    ): WebResourceResponse? {
        if (!request.isForMainFrame || request.method != "GET") return null
        val url = request.url.toString()
        val cookies = CookieManager.getInstance()
        val connection = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: IOException) {
            return null
        }
        try {
            // A 3xx is not followed here; it returns null below, so the WebView makes the request
            // again and tracks the new URL itself.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15000
            connection.readTimeout = 30000
            // Accept-Encoding is left out so the body arrives uncompressed; the cookie comes
            // from the jar rather than the navigation's headers.
            request.requestHeaders
                .filterNot {
                    it.key.equals("Accept-Encoding", ignoreCase = true) ||
                        it.key.equals("Cookie", ignoreCase = true)
                }
                .forEach { (name, value) -> connection.setRequestProperty(name, value) }
            // This is set after the copied headers, so it overrides any User-Agent the request
            // carried.
            connection.setRequestProperty("User-Agent", userAgent)
            cookies.getCookie(url)?.let { connection.setRequestProperty("Cookie", it) }

            val code = connection.responseCode
            connection.headerFields.forEach { (name, values) ->
                if (name != null && name.equals("Set-Cookie", ignoreCase = true)) {
                    values.forEach { cookies.setCookie(url, it) }
                }
            }
            // Cookies from every reply, including a redirect that returns null here, are already
            // in the jar, so the WebView's own follow-up request sends them.
            if (code !in 200..299 && code !in 400..599) return null

            val contentType = connection.contentType ?: "text/html; charset=utf-8"
            val charset = Charset.forName(
                Regex("charset=\"?([^;\"]+)", RegexOption.IGNORE_CASE).find(contentType)
                    ?.groupValues?.get(1)?.trim() ?: "utf-8"
            )
            val headers = connection.headerFields
                .filterKeys { it != null && it.lowercase() !in DROPPED }
                .mapKeys { it.key!! }
                .mapValues { it.value.joinToString(", ") }
            // HttpURLConnection throws on inputStream for error codes, so a 4xx/5xx body is read
            // from errorStream; a null stream gives an empty body.
            val stream = if (code >= 400) connection.errorStream else connection.inputStream
            var body = stream?.use { it.readBytes() } ?: ByteArray(0)
            if (layoutWidth != null) {
                // Only the first matching tag is replaced, and its other attributes are dropped:
                // with a width of 980 it becomes content="width=980". With no match, the body is
                // only re-encoded.
                body = VIEWPORT.replaceFirst(
                    String(body, charset), """<meta name="viewport" content="width=$layoutWidth">""",
                ).toByteArray(charset)
            }
            val mime = contentType.substringBefore(';').trim()
            // WebResourceResponse rejects an empty reason phrase, hence "OK" when the reply has
            // none.
            return WebResourceResponse(
                mime,
                charset.name(),
                code,
                connection.responseMessage?.takeUnless { it.isBlank() } ?: "OK",
                headers,
                ByteArrayInputStream(body),
            )
        } catch (e: IOException) {
            return null
        } finally {
            connection.disconnect()
        }
    }
}
