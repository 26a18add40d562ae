package com.cynenex.app

import android.app.Application
import android.content.Context

/** The single home of the app's state; every screen reaches it the same way. */
class CyneNexApp : Application() {
    lateinit var bridge: Bridge
        private set

    override fun onCreate() {
        super.onCreate()
        // Set before any activity starts; reading bridge earlier throws.
        bridge = Bridge(this)
    }
}

/**
 * Throws if the application class is not CyneNexApp.
 */
val Context.bridge: Bridge get() = (applicationContext as CyneNexApp).bridge
