/*
 * Connects a WebView page to the Mist indoor location SDK. The page calls startLocation,
 * stopLocation and route through the JavaScript interface, and results come back as calls on
 * window.msfNative. Starting is a chain of steps: grant missing permissions, then turn on
 * Bluetooth, then fetch and cache the config over HTTP, and only then start the SDK. The result
 * callbacks of the permission and Bluetooth prompts re-enter start(). The wanted flag holds the
 * page's intent and running holds the SDK state; the lifecycle hooks read both to stop the SDK and
 * bring it back.
 */
package com.garrazo.msf

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.Lifecycle

import com.dranotia.android.BatteryUsage
import com.dranotia.android.ErrorType
import com.dranotia.android.IndoorLocationCallback
import com.dranotia.android.IndoorLocationManager
import com.dranotia.android.MistEvent
import com.dranotia.android.Position
import com.dranotia.android.external.config.LogLevel
import com.dranotia.android.external.config.MistConfiguration

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Indoor location through the Mist SDK, shown as a position in the WebView.
 * Credentials are fetched from the app-config endpoint and the SDK is driven directly.
 */
class MistBridge(private val activity: AppCompatActivity, private val webView: WebView) :
    IndoorLocationCallback {

    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and the Main dispatcher
     * keeps coroutine code that reads the flags on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val manager: IndoorLocationManager = IndoorLocationManager

    private var running = false
    /**
     * wanted can be true while running is false, for example while a prompt is open or while
     * paused; resume() restarts only when wanted is set.
     */
    private var wanted = false
    private var config: MistConfiguration? = null

    /**
     * Bluetooth scan and connect are runtime permissions only from API 31 (S), so older devices
     * ask for fine location alone.
     */
    private val permissions: Array<String> = buildList {
        add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        }
    }.toTypedArray()

    /**
     * Both launchers are registered in the constructor because AndroidX requires registration
     * before the activity reaches STARTED, so this object must be built early.
     */
    private val permissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        // An interrupted request answers with no grants at all, which is no full grant.
        if (grants.isNotEmpty() && grants.values.all { it }) start()
        else js("onStatus", "Allow location and nearby devices in Settings to see where you are on the map.")
    }

    /**
     * The result code is ignored; the adapter state is read again, so a user who turns Bluetooth
     * on some other way still gets a start.
     */
    private val bluetoothLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { if (bluetoothOn()) start() else js("onStatus", "Turn on Bluetooth to see where you are on the map.") }

    @JavascriptInterface
    fun startLocation() {
        // Methods called from JavaScript run on a WebView binder thread, so the flag change and
        // start() are moved onto the UI thread.
        activity.runOnUiThread {
            wanted = true
            start()
        }
    }

    @JavascriptInterface
    fun stopLocation() {
        activity.runOnUiThread {
            wanted = false
            stop()
        }
    }

    /**
     * Route via Mist wayfinding. Replies with a JSON array of {x,y} waypoints on the
     * msfNative.onRoute callback.
     */
    @JavascriptInterface
    fun route(x: Double, y: Double) {
        // Wayfinding runs on Default, off the main thread. A thrown error becomes an empty list,
        // so the page still gets a reply of "[]".
        scope.launch {
            val path = withContext(Dispatchers.Default) {
                try {
                    manager.getWayFindingPathTo(Position(x, y))
                } catch (e: Exception) {
                    Log.w(TAG, "wayfinding failed", e); emptyList()
                }
            }
            val arr = JSONArray()
            // A null path, null nodes and nodes without a position are skipped. A three-node path
            // with one null position sends a two-element array.
            path?.forEach { node ->
                node?.position?.let { p -> arr.put(JSONObject().put("x", p.x).put("y", p.y)) }
            }
            js("onRoute", arr.toString())
        }
    }

    /**
     * pageChanged clears wanted, so a later resume() does not restart. pause() keeps wanted, so
     * resume() does restart.
     */
    fun pageChanged() { wanted = false; stop() }
    fun resume() { if (wanted) start() }
    fun pause() { stop() }
    fun shutdown() { stop(); scope.cancel() }

    private fun start() {
        // This guard makes repeated calls harmless, since the launcher callbacks and resume() can
        // all call start() again.
        if (!wanted || running) return
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            js("onStatus", "Allow location and nearby devices to see where you are.")
            // Only the missing permissions are requested. The method returns here because the
            // launcher callback calls start() again after a full grant.
            permissionLauncher.launch(missing.toTypedArray())
            return
        }
        if (!bluetoothOn()) {
            js("onStatus", "Bluetooth is off.")
            // If the enable prompt throws SecurityException, a status message is shown and nothing
            // retries until the next start().
            try {
                bluetoothLauncher.launch(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
            } catch (e: SecurityException) {
                js("onStatus", "Turn on Bluetooth to see where you are on the map.")
            }
            return
        }
        scope.launch {
            // A loaded config is cached for later starts. A failed load is not cached, so the next
            // start() fetches again; loadConfig has already sent its status.
            val cfg = config ?: loadConfig() ?: return@launch
            config = cfg
            // The config fetch suspends, so stopLocation, pageChanged or pause may have run meanwhile,
            // or another launch may already have started the SDK; recheck before starting. While
            // paused, resume() starts it again.
            if (!wanted || running || !activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return@launch
            try {
                manager.start(cfg, this@MistBridge)
                // running is set only after manager.start returns without throwing, so a failed
                // start can be tried again.
                running = true
                js("onStatus", "Finding your location…")
            } catch (e: Exception) {
                Log.e(TAG, "Mist start failed", e)
                js("onError", "Indoor location could not start.")
            }
        }
    }

    private fun stop() {
        if (!running) return
        // running is cleared before manager.stop, so a throwing stop still leaves the bridge
        // treating the SDK as stopped.
        running = false
        try { manager.stop() } catch (e: Exception) { Log.w(TAG, "Mist stop failed", e) }
    }

    private suspend fun loadConfig(): MistConfiguration? {
        val json = withContext(Dispatchers.IO) {
            try {
                // A system property can replace the default endpoint. Connect and read each time
                // out after 8000 ms.
                val url = URL(System.getProperty("msf.config.url", "https://fair-server.example/api/app-config"))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                // The whole response body must parse as one JSON object. Any network or parse
                // failure gives null.
                conn.inputStream.bufferedReader().use { JSONObject(it.readText()) }
            } catch (e: Exception) {
                Log.w(TAG, "app-config failed", e); null
            }
        }
        // A missing "mist" object is reported as the server being unreachable.
        val mist = json?.optJSONObject("mist")
        if (mist == null) {
            js("onStatus", "Couldn't reach the fair server for indoor location.")
            return null
        }
        // optString returns "" for an absent key, so a missing token or org_id counts as blank and
        // gives the not-enabled message.
        val token = mist.optString("token")
        val orgId = mist.optString("org_id")
        if (token.isBlank() || orgId.isBlank()) {
            js("onStatus", "Indoor location isn't turned on yet. The map still shows every venue.")
            return null
        }
        return MistConfiguration(
            activity.applicationContext,
            token,
            orgId,
            null,
            LogLevel.WARNING,
            false,
            BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY,
        )
    }

    // ---- IndoorLocationCallback ----
    override fun onReceiveEvent(event: MistEvent) {
        when (event) {
            is MistEvent.OnRelativeLocationUpdate -> {
                val p = event.point
                // running is checked on the UI thread, so updates that arrive after stop() are
                // dropped.
                activity.runOnUiThread {
                    if (!running) return@runOnUiThread
                    // A point without a map sends an empty map id. JSONObject.quote turns it into
                    // an escaped JS string literal.
                    val mapId = p.map?.id ?: ""
                    webView.evaluateJavascript(
                        "window.msfNative&&window.msfNative.onLocation(${p.x},${p.y},${JSONObject.quote(mapId)})",
                        null
                    )
                }
            }
            is MistEvent.OnError -> js("onError", friendly(event.error))
            else -> {}
        }
    }

    /**
     * Token, org and enrolment errors share one setup message. Any kind not listed falls back to
     * the error's own string form.
     */
    private fun friendly(e: ErrorType): String = when (e) {
        ErrorType.invalidToken, ErrorType.incorrectOrgId, ErrorType.failedToEnroll ->
            "Indoor location isn't set up correctly (Mist SDK secret)."
        ErrorType.noBleFound, ErrorType.noMistBeacon ->
            "No fair Wi-Fi beacons nearby. Indoor location works inside buildings with Mist access points."
        ErrorType.notConnected, ErrorType.unknownHost ->
            "No internet connection for indoor location."
        ErrorType.mapDataNotAvailable -> "The map for this building isn't available."
        else -> "Indoor location problem: $e"
    }

    private fun bluetoothOn(): Boolean {
        val mgr = activity.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        // A missing Bluetooth service or adapter gives false, so the device is treated as having
        // Bluetooth off.
        return mgr?.adapter?.isEnabled == true
    }

    private fun js(fn: String, arg: String) {
        activity.runOnUiThread {
            // The window.msfNative&& guard skips the call when the page has not defined the
            // bridge. The argument is quoted so it cannot break out of the literal.
            webView.evaluateJavascript("window.msfNative&&window.msfNative.$fn(${JSONObject.quote(arg)})", null)
        }
    }

    companion object {
        private const val TAG = "MistBridge"
    }
}
