/*
 * Boots the app under Robolectric by asking the package manager for the launcher activity,
 * building that activity through its full lifecycle and draining the main looper so that work
 * posted during startup has run. It then walks the window's decor view depth-first to print the
 * visible text and link targets. Finally it renders the same view into a bitmap and saves that
 * bitmap as a PNG.
 */
package com.belralio.chat

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowWebView

/**
 * Starts the app in its host, Robolectric, as a device's launcher would: the activity of the
 * manifest's MAIN/LAUNCHER intent. It prints what the screen shows and writes target/start.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // The device's installed WebView, which Capacitor's Bridge checks before it loads a page
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply {
            packageName = "com.google.android.webview"
            versionName = "124.0.6367.82"
        })
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // first() throws NoSuchElementException if the manifest declares no MAIN/LAUNCHER activity
        // for this package; if it declares several, the order the package manager returns decides
        // which one starts.
        val launcher = app.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        // Makes the intent explicit, so the activity built below receives the same component
        // intent that a launcher would send.
        launch.setClassName(launcher.packageName, launcher.name)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launcher.name) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()
        // Runs whatever the activity posted to the main looper during its lifecycle callbacks, so
        // the screen is read only after that work has taken effect.
        ShadowLooper.idleMainLooper()

        println("Started ${launcher.name}: ${activity.title}")
        val root = activity.window.decorView
        printTexts(root)
        // createBitmap throws if the decor view was never laid out and has zero width or height;
        // the NATIVE graphics mode on the class is what makes draw() produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the test's working directory, and opening the stream fails if
        // the target directory does not exist there.
        val png = File("target/start.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to ${png.path} (${root.width}x${root.height})")
    }

    private fun printTexts(view: View) {
        // Skips an invisible or gone view together with all of its children, since returning here
        // also stops the recursion below.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) {
            println("[${view.javaClass.simpleName}] ${view.text}")
            (view.text as? Spanned)?.let { text ->
                text.getSpans(0, text.length, URLSpan::class.java).forEach {
                    // Prints each URLSpan with the characters it covers, so that the visible link
                    // text and its url appear side by side.
                    println("  link \"${text.subSequence(text.getSpanStart(it), text.getSpanEnd(it))}\" -> ${it.url}")
                }
            }
        }
        // Recurses in child index order, so the printed lines follow the order of the view tree.
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
