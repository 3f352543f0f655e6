package www.galnorel.com.mx.helpers.utils

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Posts a RequestBuilder's body pairs as one JSON object, with its headers, and hands the reply to
 * its callback on OkHttp's thread. The context is only kept, never touched while building.
 */
class HttpRequester(private val context: Context) {

    companion object {
        /**
         * System property holding a base URL such as "http://127.0.0.1:8080". When it is set, every
         * request goes to that scheme, host and port, with its own path and query; unset, the
         * code's own domain stands.
         */
        const val BASE_URL_PROPERTY = "galnorel.api.baseUrl"

        private val client = OkHttpClient()
        private val JSON = "application/json; charset=utf-8".toMediaType()

        fun target(url: String): HttpUrl {
            val httpUrl = url.toHttpUrl()
            val base = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotEmpty() }?.toHttpUrl()
                ?: return httpUrl
            return httpUrl.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        }
    }

    fun asyncPost(request: RequestBuilder) {
        post(request)
    }

    /** Log events go to their own endpoint (request.url), through the same client. */
    fun asyncPostForLogs(request: RequestBuilder) {
        post(request)
    }

    /** Posts a log line; the reply is not read. */
    fun sendLogs(tag: String, msg: String?) {
        val request = RequestBuilder("https://wallet.example", "/scripts/bi_script.php")
        request.setHeaders("Content-Type" to "application/json")
        request.setBody(
            "action" to tag,
            "method" to "POST",
            "logType" to "error",
            "context" to tag,
            "urlPath" to "/scripts/bi_script.php",
            "genericJson" to JSONObject().put("data", msg ?: "").toString()
        )
        request.setCallback(object : Callback {
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                response.close()
            }
        })
        asyncPostForLogs(request)
    }

    private fun post(request: RequestBuilder) {
        val json = JSONObject()
        for ((key, value) in request.body) {
            json.put(key, value)
        }
        val builder = Request.Builder().url(target(request.url)).post(json.toString().toRequestBody(JSON))
        for ((name, value) in request.headers) {
            builder.addHeader(name, value)
        }
        client.newCall(builder.build()).enqueue(request.callback)
    }
}
