package com.cynenex.app

/** A YouTube surface the pacer recognizes, and what it needs from WebView to behave. */
enum class Site(val home: String, val desktop: Boolean) {
    YOUTUBE("https://m.youtube.com/", desktop = false),
    KIDS("https://www.youtubekids.com/", desktop = true);

    fun userAgent(phone: String) = if (desktop) Web.desktopUa(phone) else phone

    /** The CSS pixel width to give a site that ignores how narrow its window is. */
    fun layoutWidth(screenDp: Int): Int? = if (desktop && screenDp < KIDS_WIDTH) KIDS_WIDTH else null

    companion object {
        fun of(host: String?): Site? =
            when {
                // Checked first, so a host that counts as both is taken as KIDS.
                Web.isKids(host) -> KIDS
                Web.isYouTube(host) -> YOUTUBE
                else -> null
            }

        const val KIDS_WIDTH = 900
    }
}
