/*
 * Turns a card map sent over a Flutter method channel into a Conekta token. It sets the public
 * key, collects device data for the activity, builds a Card and answers the channel result from
 * the token listener with either the token id or an error.
 */
package mx.com.galnorel.conekta

import android.app.Activity
import android.util.Log

import io.conekta.conektasdk.Card
import io.conekta.conektasdk.Conekta
import io.conekta.conektasdk.Token
import io.flutter.plugin.common.MethodChannel

object ConektaHelper {

    fun getToken(data: Map<String, String>, result: MethodChannel.Result, activity: Activity) {

        Conekta.setPublicKey(data["public_key"])

        Conekta.collectDevice(activity)

        val scard = Card(data["holder_name"], data["card_number"], data["cvv"], data["month"], data["year"])
        val token = Token(activity)
        token.onCreateTokenListener { data ->
            try {
                result.success(data.getString("id"))
                Log.d("Token::::", data.getString("id"))
            } catch (e: Exception) {
                e.message?.let { Log.d("Error::::", it) }
                result.error("Error", e.message, null)
            }
        }

        token.create(scard)
    }
}
