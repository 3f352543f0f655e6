/*
 * Turns a credit API reply into navigation through OkHttp callbacks. On a network failure, or on a
 * JSON body that fails or cannot be parsed, it hides the loader and calls show_generic_error. On a
 * "401" code it opens MainActivity to handle the expired token, and on success it opens
 * ResultActivity with result 2. UI work is posted with runOnUiThread, while the body is read and
 * parsed on the thread that calls the callback.
 */
package www.galnorel.com.mx.creditonboarding.callback

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.creditonboarding.loader.Loader
import www.galnorel.com.mx.creditonboarding.result.activity.ResultActivity
import www.galnorel.com.mx.helpers.utils.GenericApiResponseInterface
import www.galnorel.com.mx.helpers.utils.HttpRequester

class CreditGenericCallback : GenericApiResponseInterface {

    /**
     * Starts ResultActivity with the int under the "Result" extra. The only caller here passes 2,
     * and it runs on whatever thread calls it.
     */
    internal fun goToResult(app: AppCompatActivity, result: Int) {
        val intent = Intent(app, ResultActivity::class.java)

        intent.putExtra("Result", result)
        app.startActivity(intent)
    }

    /**
     * tag, loader and newAmount are not read by this callback.
     */
    override fun getDataCallback(app: AppCompatActivity, tag: String, loader: View?, newAmount: String): Callback {
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                app.runOnUiThread {
                    Loader.hide()
                    show_generic_error(app)
                    Loader.progress?.visibility = View.INVISIBLE
                }
            }

            override fun onResponse(call: Call, response: Response) {
                app.runOnUiThread {
                    // This is posted before the body is read, so the loader is hidden whatever the
                    // body holds.
                    Loader.hide()
                    Loader.progress?.visibility = View.INVISIBLE
                }
                app.let {
                    try {
                        // use closes the response and its body when the block ends or throws.
                        response.use {
                            val jsonText = response.body!!.string()
                            Log.d("Response", jsonText)
                            // code is checked before success, so a body with code "401" goes to
                            // MainActivity even if success is true. getString coerces a numeric
                            // 401 to "401".
                            val jsonObject = JSONObject(jsonText)
                            // A "401" code means the session token has expired
                            if (!jsonObject.isNull("code") && jsonObject.getString("code") == "401") {
                                app.runOnUiThread {
                                    val intent = Intent(app, MainActivity::class.java)

                                    intent.putExtra("purpose", "tokenExpired")
                                    intent.putExtra("returnTo", "")
                                    app.startActivity(intent)
                                }
                            } else if (!jsonObject.isNull("success") && jsonObject.getBoolean("success")) {
                                goToResult(app, 2)
                            } else {
                                app.runOnUiThread {
                                    show_generic_error(app)
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        // Only JSON parse or lookup errors land here. The error is shown and a log
                        // entry naming getDataCallback is sent.
                        app.runOnUiThread {
                            show_generic_error(app)
                        }
                        HttpRequester(app).sendLogs("GenericApiResponseInterface:getDataCallback", "JSONException")
                    }
                }
            }
        }
    }

    fun getDataCallbackWrapper(app: AppCompatActivity): Callback {
        // Fills the unread tag, loader and newAmount with "none", null and "none".
        return getDataCallback(app, "none", null, "none")
    }
}
