package cz.taltavio.deeplinks.demo

/**
 * Static device/app identity shown by the demo.
 */
data class DeviceInfo(
    val appVersion: String,
    val appBuild: Int,
    val device: String,
    val android: String,
    val clickHost: String,
    val shopHost: String,
    val userAgent: String,
)
