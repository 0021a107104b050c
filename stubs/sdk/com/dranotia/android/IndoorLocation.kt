// Stand-in for the vendor's indoor-location SDK (BLE beacons plus the vendor's cloud), which can't be
// had here: only the types and members that MistBridge.kt uses. No beacons are scanned; a run or test
// delivers events by calling IndoorLocationCallback.onReceiveEvent in the SDK's place.
package com.dranotia.android

import com.dranotia.android.external.config.MistConfiguration

enum class BatteryUsage { HIGH_BATTERY_USAGE_HIGH_ACCURACY }

enum class ErrorType {
    invalidToken, incorrectOrgId, failedToEnroll, noBleFound, noMistBeacon, notConnected, unknownHost,
    mapDataNotAvailable,
}

class MistMap(val id: String)

class Position(val x: Double, val y: Double, val map: MistMap? = null)

class PathNode(val position: Position?)

sealed class MistEvent {
    class OnRelativeLocationUpdate(val point: Position) : MistEvent()
    class OnError(val error: ErrorType) : MistEvent()
}

interface IndoorLocationCallback {
    fun onReceiveEvent(event: MistEvent)
}

object IndoorLocationManager {
    private var config: MistConfiguration? = null
    private var callback: IndoorLocationCallback? = null

    fun start(config: MistConfiguration, callback: IndoorLocationCallback) {
        this.config = config
        this.callback = callback
    }

    fun stop() {
        config = null
        callback = null
    }

    /** Without map data the path is straight: the destination is its one waypoint. */
    fun getWayFindingPathTo(destination: Position): List<PathNode> {
        checkNotNull(callback) { "not started: no position to route from" }
        return listOf(PathNode(destination))
    }
}
