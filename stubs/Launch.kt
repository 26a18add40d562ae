// Stand-in for the device's launcher under Robolectric, and no more: it finds the app's launcher
// entries through the package manager, starts the one whose label the `launch` property gives
// (default: the first listed), hands it the `url` property when one is given, and prints what the
// screen holds.
package com.cynenex.app

import android.app.Activity
import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val label = System.getProperty("launch")
        val entry =
            app.packageManager.queryIntentActivities(launcher, 0)
                .first { label == null || it.loadLabel(app.packageManager) == label }.activityInfo
        val url = System.getProperty("url")
        val intent = (if (url != null) TabActivity.to(app, url) else launcher).setClassName(entry.packageName, entry.name)
        @Suppress("UNCHECKED_CAST")
        val screen = Robolectric.buildActivity(Class.forName(entry.name) as Class<Activity>, intent).setup().get() as WebActivity
        println("activity: ${entry.name}")
        println("loaded: ${shadowOf(screen.web).lastLoadedUrl}")
        println("user agent: ${screen.web.settings.userAgentString}")
        for ((script, rules) in ShadowWebViewCompat.scripts(screen.web)) println("document-start script for $rules: ${script.take(60)}…")
        println("JavaScript interface ${Bridge.NAME}: ${shadowOf(screen.web).getJavascriptInterface(Bridge.NAME)}")
    }
}
