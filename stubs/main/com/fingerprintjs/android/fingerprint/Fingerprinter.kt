// Stand-in for the fingerprintjs library (not served here): a small working replacement that
// hashes the device's own identifiers, so the same device always gets the same fingerprint.
package com.fingerprintjs.android.fingerprint

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest

class Fingerprinter internal constructor(private val context: Context) {
    enum class Version { V_5 }

    fun getFingerprint(version: Version, listener: (String) -> Unit) {
        val metrics = context.resources.displayMetrics
        val identifiers = listOf(
            version.name,
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID),
            Build.MANUFACTURER, Build.MODEL, Build.BRAND, Build.DEVICE, Build.BOARD, Build.HARDWARE,
            Build.FINGERPRINT, Build.VERSION.SDK_INT.toString(),
            "${metrics.widthPixels}x${metrics.heightPixels}@${metrics.densityDpi}",
        )
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(identifiers.joinToString("|").toByteArray())
        listener(digest.joinToString("") { "%02x".format(it) })
    }
}

object FingerprinterFactory {
    @JvmStatic
    fun create(context: Context): Fingerprinter = Fingerprinter(context.applicationContext)
}
