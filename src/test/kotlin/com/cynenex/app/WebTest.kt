/*
 * Checks a tab's request interception, the host rules of Site and Web, and YouTubePages.fetch
 * against a local HTTP server that records the headers it receives. Interception serves app pages
 * from the bundled assets, turns redirected YouTube pages into a page that replaces itself, and
 * leaves other requests to the WebView. fetch is expected to send the jar's cookies and the given
 * agent, put the cookies it gets back into the jar, and answer null where the WebView should load
 * the request itself.
 */
package com.cynenex.app

import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Pages in a tab (J5) and the host rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class WebTest {
    @Test
    fun tabServesAppPagesAndRedirectsAndLeavesTheRest() {
        val tab = start(TabActivity::class.java).get()
        val client = shadowOf(tab.web).webViewClient
        // Non-null means the client answered the request itself.
        fun intercept(url: String, mainFrame: Boolean = true) = client.shouldInterceptRequest(tab.web, request(url, mainFrame))

        // An app page is served from the ext assets even in a subframe, typed by its file
        // extension.
        val popup = intercept(tab.bridge.appUrl("popup.html"), mainFrame = false)!!
        assertEquals("text/html", popup.mimeType)
        assertEquals(tab.assetText("ext/popup.html"), popup.data.reader().readText())
        // A missing asset gives a 404, not an exception.
        assertEquals(404, intercept(tab.bridge.appUrl("missing.js"))!!.statusCode)

        // A main-frame shorts page is answered by a page that replaces itself with the watch URL;
        // JSONObject.quote escapes each slash as \/.
        val goOn = intercept("https://m.youtube.com/shorts/abc")!!.data.reader().readText()
        assertTrue(goOn, "location.replace(\"https:\\/\\/m.youtube.com\\/watch?v=abc\")" in goOn)
        // Other sites, and YouTube subresources, are left to the WebView.
        assertNull(intercept("https://example.com/"))
        assertNull(intercept("https://m.youtube.com/s/player.js", mainFrame = false))
    }

    @Test
    fun hostRules() {
        // Site matches a host or its subdomains only, and gives none for no host.
        assertEquals(Site.KIDS, Site.of("www.youtubekids.com"))
        assertEquals(Site.YOUTUBE, Site.of("youtube.com"))
        assertNull(Site.of("notyoutube.com"))
        assertNull(Site.of(null))
        assertTrue(Web.isApp(Uri.parse("https://cynenex.invalid/popup.html")))
        // Only https on the app host counts as the app.
        assertFalse(Web.isApp(Uri.parse("http://cynenex.invalid/popup.html")))
        // Sign-in hosts and non-http schemes are not sites.
        assertFalse(Web.isSite(Uri.parse("https://accounts.google.com/ServiceLogin?passive=true")))
        assertFalse(Web.isSite(Uri.parse("intent://scan/#Intent;end")))
        // Worked agent: the bracketed platform becomes X11; Linux x86_64 and the Mobile token is
        // dropped, while the rest is kept.
        assertEquals(
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0 Safari/537.36",
            Web.desktopUa("Mozilla/5.0 (Linux; Android 15; Pixel 8; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/131.0 Mobile Safari/537.36"),
        )
    }

    @Test
    fun fetchRewritesTheViewportAndKeepsCookiesInTheJar() {
        // Port 0 lets the system pick a free port, which is read back below.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val seen = mutableMapOf<String, String?>()
        server.createContext("/") { exchange ->
            seen["cookie"] = exchange.requestHeaders.getFirst("Cookie")
            seen["agent"] = exchange.requestHeaders.getFirst("User-Agent")
            val (code, body) =
                when (exchange.requestURI.path) {
                    "/page" -> 200 to """<head><meta name="viewport" content="width=device-width, initial-scale=1"></head>"""
                    "/moved" -> 302 to ""
                    else -> 404 to "gone"
                }
            exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            exchange.responseHeaders.add("Content-Security-Policy", "default-src 'none'")
            exchange.responseHeaders.add("Set-Cookie", "seen=1")
            exchange.responseHeaders.add("X-Kept", "yes")
            if (code == 302) exchange.responseHeaders.add("Location", "/page")
            // -1 tells HttpServer there is no body, as with the 302.
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        try {
            CookieManager.getInstance().setCookie(base, "jar=2")
            // Given a width, fetch rewrites the viewport meta to that fixed width.
            val page = YouTubePages.fetch(request("$base/page"), "Desktop", 900)!!
            assertEquals("""<head><meta name="viewport" content="width=900"></head>""", page.data.reader().readText())
            // The jar's cookie and the given agent went out, and the server's cookie came back
            // into the jar.
            assertEquals("jar=2", seen["cookie"])
            assertEquals("Desktop", seen["agent"])
            assertTrue(CookieManager.getInstance().getCookie(base).contains("seen=1"))
            // Content-Security-Policy and Set-Cookie are dropped from the answer; other headers
            // pass through.
            val headers = page.responseHeaders.keys.map { it.lowercase() }
            assertTrue("x-kept" in headers)
            assertFalse("content-security-policy" in headers || "set-cookie" in headers)

            // A redirect answers null, leaving it to the WebView.
            assertNull(YouTubePages.fetch(request("$base/moved"), "Desktop", null))
            // An error status is passed on with its body.
            val missing = YouTubePages.fetch(request("$base/missing"), "Desktop", null)!!
            assertEquals(404, missing.statusCode)
            assertEquals("gone", missing.data.reader().readText())
        } finally {
            server.stop(0)
        }
        // With the server stopped, the fetch fails and answers null.
        assertNull(YouTubePages.fetch(request("$base/page"), "Desktop", null))
        // Only GET is fetched; a POST gets null.
        val post = object : WebResourceRequest by request("$base/page") {
            override fun getMethod() = "POST"
        }
        assertNull(YouTubePages.fetch(post, "Desktop", null))
    }
}
