package com.cynenex.app

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream
import java.io.IOException
import org.json.JSONObject

/** Which hosts are which, how each site is faced, and the app's own pages. */
object Web {
    /** The https origin of the app's own pages; the reserved .invalid name is one no site uses. */
    const val ORIGIN = "https://cynenex.invalid"

    /** Origin rules of the app's own pages, YouTube and YouTube Kids, for document-start scripts. */
    val SITES = setOf(ORIGIN, "https://*.youtube.com", "https://*.youtubekids.com")

    /** Google's sign-in hosts: not sites, though a quiet check on them may load. */
    private val SIGN_IN = setOf("accounts.google.com")

    fun isApp(uri: Uri): Boolean = "${uri.scheme}://${uri.host}" == ORIGIN

    /** The bundled extension's file at an app URL's path; null for any other URL. */
    fun serve(
        context: Context,
        uri: Uri,
    ): WebResourceResponse? {
        if (!isApp(uri)) return null
        val path = uri.path.orEmpty().removePrefix("/")
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substringAfterLast('.')) ?: "application/octet-stream"
        return try {
            WebResourceResponse(mime, "utf-8", context.assets.open("ext/$path"))
        } catch (e: IOException) {
            WebResourceResponse("text/plain", "utf-8", 404, "Not Found", emptyMap(), ByteArrayInputStream(ByteArray(0)))
        }
    }

    /** A page that replaces itself with [url]: a WebResourceResponse can't carry a redirect. */
    fun goOn(url: String): WebResourceResponse =
        WebResourceResponse("text/html", "utf-8", ByteArrayInputStream("<script>location.replace(${JSONObject.quote(url)})</script>".toByteArray()))

    fun isYouTube(host: String?): Boolean = under(host, "youtube.com")

    fun isKids(host: String?): Boolean = under(host, "youtubekids.com")

    private fun under(
        host: String?,
        domain: String,
    ): Boolean = host != null && (host == domain || host.endsWith(".$domain"))

    /** An http(s) page anywhere but on Google's sign-in hosts. */
    fun isSite(uri: Uri): Boolean = (uri.scheme == "http" || uri.scheme == "https") && uri.host != null && uri.host !in SIGN_IN

    /** The passive sign-in check YouTube makes, which shows no page of its own. */
    fun isQuietSignInCheck(uri: Uri): Boolean = uri.scheme == "https" && uri.host in SIGN_IN && uri.getQueryParameter("passive") == "true"

    /** The phone agent with a desktop platform in its brackets and no Mobile token. */
    fun desktopUa(phone: String): String = phone.replaceFirst(Regex("""\([^)]*\)"""), "(X11; Linux x86_64)").replace(" Mobile", "")
}
