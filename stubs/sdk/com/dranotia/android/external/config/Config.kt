// Stand-in for the vendor SDK's configuration types (see IndoorLocation.kt): only what MistBridge.kt uses.
package com.dranotia.android.external.config

import android.content.Context
import com.dranotia.android.BatteryUsage

enum class LogLevel { WARNING }

class MistConfiguration(
    val context: Context,
    val token: String,
    val orgId: String,
    val environment: String?,
    val logLevel: LogLevel,
    val logToFile: Boolean,
    val batteryUsage: BatteryUsage,
)
