package com.garrazo.msf

import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity

/**
 * The app's start: a WebView showing the fair's page, with MistBridge registered for it. The bridge is
 * made in onCreate, before the activity reaches STARTED, as its result launchers require.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var bridge: MistBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        bridge = MistBridge(this, webView)
        webView.addJavascriptInterface(bridge, "MistBridge")
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) = bridge.pageChanged()
        }
        setContentView(webView)
        webView.loadUrl(BuildConfig.BASE_URL)
    }

    override fun onResume() { super.onResume(); bridge.resume() }
    override fun onPause() { bridge.pause(); super.onPause() }
    override fun onDestroy() { bridge.shutdown(); super.onDestroy() }
}
