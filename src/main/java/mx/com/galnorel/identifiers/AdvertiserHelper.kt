/*
 * Fetches the device advertising id on a background thread, because the Play services lookup
 * blocks, and hands the outcome to an AdvIdCallback. Both success and error are posted through a
 * main-looper handler, so the callback runs on the main thread and not on the worker.
 */
package mx.com.galnorel.identifiers

import android.app.Activity
import android.os.Handler
import android.os.Looper

import com.google.android.gms.ads.identifier.AdvertisingIdClient

object AdvertiserHelper {
    fun getAdvertiserId(callback: AdvIdCallback, activity: Activity) {
        val mainThread = Handler(Looper.getMainLooper())
        Thread {
            try {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity)
                mainThread.post {
                    try {
                        // All-zero id when the user limits ad tracking
                        val idVal: String = if (adInfo.isLimitAdTrackingEnabled)
                            "00000000-0000-0000-0000-000000000000"
                        else
                            adInfo.id!!
                        callback.success(idVal)
                    } catch (e: NullPointerException) {
                        callback.error(e)
                    }
                }
            } catch (e: Exception) {
                // A failed lookup, for example when Play services is unavailable, is also reported
                // on the main thread.
                mainThread.post { callback.error(e) }
            }
        }.start()
    }

    interface AdvIdCallback {
        fun success(advertiserId: String)
        fun error(e: Exception)
    }
}
