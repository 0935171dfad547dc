/*
 * Shows a policy page in a WebView with JavaScript and DOM storage enabled and the page scaled to
 * the screen width. The toolbar's up arrow acts as Back. The URL arrives as the "url" extra, and
 * without it the view stays empty.
 */
package com.belralio.chat

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

class PolicyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_policy)
        val webview = findViewById<WebView>(R.id.policy_webview)

        val webSettings = webview.settings
        webSettings.domStorageEnabled = true
        webSettings.javaScriptEnabled = true

        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true

        webview.webChromeClient = object : WebChromeClient() {
            // Returning true marks each console message as handled, so it goes only to the
            // PolicyView log tag.
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d("PolicyView", consoleMessage.message())
                return true
            }
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        val url = intent.getStringExtra("url")
        if (url != null) {
            webview.loadUrl(url)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow arrives as android.R.id.home.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
