/*
 * Starts the tab and page screens under Robolectric through their launcher entries and checks what
 * each loads first, how each routes a link, the face a tab puts on each site, fullscreen video,
 * back handling, lifecycle and which document-start scripts each gets. The helpers build a request
 * for a WebView client and start a screen as the launcher would. Bridge work reaches the tabs
 * through the main looper, so a test idles that looper before it reads the last evaluated script.
 */
package com.cynenex.app

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A navigation or request as the WebView hands it to a client. */
fun request(
    url: String,
    mainFrame: Boolean = true,
) = object : WebResourceRequest {
    // The URL is parsed again on each call; only it and the frame flag vary, and the fixed answers
    // below make every request a GET that is not a redirect, made with a gesture and no headers.
    override fun getUrl() = Uri.parse(url)

    override fun isForMainFrame() = mainFrame

    override fun isRedirect() = false

    override fun hasGesture() = true

    override fun getMethod() = "GET"

    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** Starts a screen from the app's launcher entry, as the device would. */
fun <T : Activity> start(
    type: Class<T>,
    intent: Intent = Intent(Intent.ACTION_MAIN),
): ActivityController<T> {
    val app = RuntimeEnvironment.getApplication()
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single fails the test unless exactly one launcher entry has this class name, so only screens
    // the manifest lists for the launcher can be started here.
    val entry = app.packageManager.queryIntentActivities(launcher, 0).single { it.activityInfo.name == type.name }.activityInfo
    // setClassName points the caller's intent, extras included, at that entry; setup() then takes
    // the screen through its start-up lifecycle before it is returned.
    return Robolectric.buildActivity(type, intent.setClassName(entry.packageName, entry.name)).setup()
}

/**
 * The last URL the screen asked its WebView to load, as Robolectric's shadow records it.
 */
val WebView.loaded: String get() = shadowOf(this).lastLoadedUrl

/** The tab and page screens: jobs J1, J2, J3, J4, J9, J10, J11 and J12. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Lazy, so only tests that touch it start a tab; JUnit makes a new instance per test, so each
     * test gets its own.
     */
    private val tab by lazy { start(TabActivity::class.java).get() }
    /**
     * A getter, so the client is read from the tab's WebView each time it is used.
     */
    private val client get() = shadowOf(tab.web).webViewClient

    @Test
    fun tabStartsOnYouTubeAndRegisters() {
        // With no url in its intent, a tab opens the mobile YouTube home.
        assertEquals("https://m.youtube.com/", tab.web.loaded)
        tab.bridge.set("""{"k":1}""")
        // Bridge.set posts the change report to the main looper; until that looper is idled, the
        // tab has evaluated nothing.
        shadowOf(Looper.getMainLooper()).idle()
        // A key with no earlier value is reported with newValue alone.
        assertEquals("""browser.storage.onChanged.fire({"k":{"newValue":1}}, 'local')""", shadowOf(tab.web).lastEvaluatedJavascript)
    }

    @Test
    fun linkByIntentLoadsRedirectedInItsFaceAndForgetsHistory() {
        val app = RuntimeEnvironment.getApplication()
        val first = start(TabActivity::class.java, TabActivity.to(app, "https://m.youtube.com/shorts/abc")).get()
        // The shorts link from the intent is loaded already rewritten to its watch page, so the
        // ruleset's redirect is applied before the first load.
        assertEquals("https://m.youtube.com/watch?v=abc", first.web.loaded)

        val controller = start(TabActivity::class.java)
        // A link sent to a running tab replaces its page and, being a Kids host, switches it to
        // the wide viewport.
        controller.newIntent(TabActivity.to(app, "https://www.youtubekids.com/"))
        val web = controller.get().web
        assertEquals("https://www.youtubekids.com/", web.loaded)
        assertTrue(web.settings.useWideViewPort)
        // Once the visited history updates after that intent load, the tab is expected to clear
        // its history, so back cannot return to the page it replaced.
        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, web.url, false)
        assertTrue(shadowOf(web).wasClearHistoryCalled())
    }

    @Test
    fun facesPerSite() {
        val phone = tab.web.settings.userAgentString
        // The tab starts on mobile YouTube with the phone face: its own agent and no wide
        // viewport.
        assertFalse(tab.web.settings.useWideViewPort)
        tab.go("https://www.youtubekids.com/")
        // Kids gets the desktop agent made from the phone's, plus a wide viewport with overview
        // mode.
        assertEquals(Web.desktopUa(phone), tab.web.settings.userAgentString)
        assertNotEquals(phone, tab.web.settings.userAgentString)
        assertTrue(tab.web.settings.useWideViewPort && tab.web.settings.loadWithOverviewMode)
        // Worked widths: a 411-wide screen gets a 900-wide Kids layout, a 900-wide one no
        // override, and YouTube none even at 411.
        assertEquals(900, Site.KIDS.layoutWidth(411))
        assertNull(Site.KIDS.layoutWidth(900))
        assertNull(Site.YOUTUBE.layoutWidth(411))
        // An unknown host keeps the face on.
        tab.go("https://example.com/")
        assertEquals(Web.desktopUa(phone), tab.web.settings.userAgentString)
        tab.go("https://m.youtube.com/")
        // Back on mobile YouTube, the agent is exactly the phone's again.
        assertEquals(phone, tab.web.settings.userAgentString)
    }

    @Test
    fun tabDecidesEachLink() {
        // True means the client claimed the navigation, so the WebView will not load it itself.
        fun decide(url: String, mainFrame: Boolean = true) = client.shouldOverrideUrlLoading(tab.web, request(url, mainFrame))
        // Subframe requests are left to the WebView, even for unknown sites.
        assertFalse(decide("https://example.com/ad", mainFrame = false))
        assertTrue(decide("mailto:someone@example.com"))
        // A claimed shorts link is loaded by the tab as its watch page.
        assertTrue(decide("https://www.youtube.com/shorts/xyz"))
        assertEquals("https://www.youtube.com/watch?v=xyz", tab.web.loaded)
        // App pages and YouTube pages load in place.
        assertFalse(decide(tab.bridge.appUrl("popup.html")))
        assertFalse(decide("https://m.youtube.com/feed/library"))
        // The Kids link is claimed, yet the tab then loads it itself.
        assertTrue(decide("https://www.youtubekids.com/watch?v=1"))
        assertEquals("https://www.youtubekids.com/watch?v=1", tab.web.loaded)
        assertTrue(decide("https://example.com/"))
        // The unknown site is handed to the system as a view of the link.
        assertEquals(Intent.ACTION_VIEW, shadowOf(tab).nextStartedActivity.action)
        // The passive sign-in check may load; any other sign-in page is claimed.
        assertFalse(decide("https://accounts.google.com/ServiceLogin?passive=true&continue=https://m.youtube.com/"))
        assertTrue(decide("https://accounts.google.com/ServiceLogin?continue=https://m.youtube.com/"))
        // nextStartedActivity takes one start off Robolectric's record, so null here means no
        // other start was recorded in this test.
        assertNull(shadowOf(tab).nextStartedActivity)
    }

    @Test
    fun pageScreenShowsPopupAndSendsLinksOn() {
        val controller = start(PageActivity::class.java)
        val page = controller.get()
        // A page screen with no PAGE extra loads the popup page.
        assertEquals(page.bridge.appUrl("popup.html"), page.web.loaded)
        // Among its document-start scripts is one carrying the popup's html { width: auto } style,
        // limited to the same origins as the API.
        assertTrue(ShadowWebViewCompat.scripts(page.web).any { "html { width: auto" in it.first && it.second == Web.SITES })
        val client = shadowOf(page.web).webViewClient
        // Links between app pages stay in this screen.
        assertFalse(client.shouldOverrideUrlLoading(page.web, request(page.bridge.appUrl("other.html"))))
        // A YouTube link is claimed and sent to a TabActivity as its url extra.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://m.youtube.com/watch?v=1")))
        val toTab = shadowOf(page).nextStartedActivity
        assertEquals(TabActivity::class.java.name, toTab.component?.className)
        assertEquals("https://m.youtube.com/watch?v=1", toTab.getStringExtra("url"))
        // An unknown site goes to the system with the link as the intent's data.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://example.com/")))
        assertEquals(Uri.parse("https://example.com/"), shadowOf(page).nextStartedActivity.data)
        // A tel link is claimed, but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("tel:123")))
        assertNull(shadowOf(page).nextStartedActivity)

        // The PAGE extra names the app page the screen opens.
        val options = start(PageActivity::class.java, Intent().putExtra(PageActivity.PAGE, "options.html")).get()
        assertEquals(options.bridge.appUrl("options.html"), options.web.loaded)

        shadowOf(page.web).pushEntryToHistory(page.bridge.appUrl("popup.html"))
        shadowOf(page.web).pushEntryToHistory(page.bridge.appUrl("other.html"))
        // With two history entries, the first back goes back in the WebView and keeps the screen;
        // once no history is left, the second back finishes it.
        @Suppress("DEPRECATION") page.onBackPressed()
        assertEquals(1, shadowOf(page.web).goBackInvocations)
        assertFalse(page.isFinishing)
        @Suppress("DEPRECATION") page.onBackPressed()
        assertTrue(page.isFinishing)
    }

    @Test
    fun fullscreenVideo() {
        val chrome = shadowOf(tab.web).webChromeClient
        val video = View(tab)
        var ended = 0
        // This callback calls onHideCustomView and counts each call.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { chrome.onHideCustomView(); ended++ })
        // Fullscreen video is laid over the whole window and turns the screen to sensor landscape.
        assertSame(tab.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, tab.requestedOrientation)

        var second = 0
        // A second view offered while one is shown is refused at once through its own callback,
        // and the first stays up.
        chrome.onShowCustomView(View(tab), WebChromeClient.CustomViewCallback { second++ })
        assertEquals(1, second)
        assertSame(tab.window.decorView, video.parent)

        // Back leaves fullscreen and goes no further.
        shadowOf(tab.web).pushEntryToHistory("https://m.youtube.com/")
        shadowOf(tab.web).pushEntryToHistory("https://m.youtube.com/feed")
        @Suppress("DEPRECATION") tab.onBackPressed()
        // The back press went through the first view's callback once, which detached the video and
        // freed the orientation.
        assertEquals(1, ended)
        assertNull(video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, tab.requestedOrientation)
        assertEquals(0, shadowOf(tab.web).goBackInvocations)
        // The default poster is a single pixel, 1 by 1.
        assertEquals(1, chrome.defaultVideoPoster!!.width * chrome.defaultVideoPoster!!.height)
    }

    @Test
    fun tabLifecycle() {
        val controller = start(TabActivity::class.java)
        val tab = controller.get()
        controller.pause().stop()
        // Pausing and stopping the tab pauses every video element on its page.
        assertEquals("document.querySelectorAll('video').forEach((v) => v.pause())", shadowOf(tab.web).lastEvaluatedJavascript)
        controller.destroy()
        tab.bridge.set("""{"after":true}""")
        shadowOf(Looper.getMainLooper()).idle()
        // After destroy, the tab has left the bridge, so a later storage change evaluates nothing
        // more in it and the pause script stays last.
        assertEquals("document.querySelectorAll('video').forEach((v) => v.pause())", shadowOf(tab.web).lastEvaluatedJavascript)

        val other = start(TabActivity::class.java).get()
        shadowOf(other.web).pushEntryToHistory("https://m.youtube.com/")
        shadowOf(other.web).pushEntryToHistory("https://m.youtube.com/feed")
        // The same back rule for a plain tab: go back while there is history, then finish.
        @Suppress("DEPRECATION") other.onBackPressed()
        assertEquals(1, shadowOf(other.web).goBackInvocations)
        assertFalse(other.isFinishing)
        @Suppress("DEPRECATION") other.onBackPressed()
        assertTrue(other.isFinishing)

        // A renderer that crashed, rather than one the system killed.
        val crash = object : RenderProcessGoneDetail() {
            override fun didCrash() = true

            override fun rendererPriorityAtExit() = 0
        }
        val gone = start(TabActivity::class.java).get()
        // Returning true tells the WebView the loss was handled, so the app is not ended with the
        // renderer, and the tab closes itself.
        assertTrue(shadowOf(gone.web).webViewClient.onRenderProcessGone(gone.web, crash))
        assertTrue(gone.isFinishing)
    }

    @Test
    fun contentScriptsInTabsOnly() {
        val pause = tab.assetText("ext/pause.js")
        val page = start(PageActivity::class.java).get()
        // A tab gets the API first, then the manifest's content scripts, here pause.js alone, all
        // on the same origins.
        assertEquals(listOf(Bridge.API to Web.SITES, pause to Web.SITES), ShadowWebViewCompat.scripts(tab.web))
        // A page screen gets the API too, but no content script.
        assertEquals(Bridge.API, ShadowWebViewCompat.scripts(page.web).first().first)
        assertFalse(ShadowWebViewCompat.scripts(page.web).any { it.first == pause })
        // Both screens register the same Bridge object, so storage and ruleset state are shared
        // between them.
        assertSame(tab.bridge, shadowOf(page.web).getJavascriptInterface(Bridge.NAME))
    }
}
