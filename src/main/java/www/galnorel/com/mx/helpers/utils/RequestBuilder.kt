/*
 * Gathers the parts of one OkHttp request: a domain and path joined into a URL, form pairs,
 * headers carrying the WebView cookies for that domain, an optional multipart body, and slots for
 * the callback and response. Body and header arrays only grow. The lateinit fields throw if read
 * before they are set, and the two isInitialized checks let callers test them first.
 */
package www.galnorel.com.mx.helpers.utils

import android.webkit.CookieManager
import java.io.File
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

class RequestBuilder(var domain: String, var requestUrl: String = "/") {
    /**
     * Setting url replaces only the path, so with domain D, assigning "/p" makes url read "D/p".
     */
    var url: String
        get() = "$domain$requestUrl"
        set(value) {
            requestUrl = value
        }

    var body: Array<Pair<String, String>> = arrayOf()
        private set
    var headers: Array<Pair<String, String>> = arrayOf()
        private set

    lateinit var callback: Callback
    
    lateinit var multiPartBody : RequestBody
        private set

    lateinit var response: Response
    
    fun isCallbackInitialized() = ::callback.isInitialized

    fun isResponseInitialized() = ::response.isInitialized

    /**
     * Renamed on the JVM so it doesn't clash with the setter generated for the public callback
     * property.
     */
    @JvmName("putCallback")
    fun setCallback(newCallback: Callback) {
        callback = newCallback
    }

    fun setBody(vararg newBody : Pair<String, String>) {
        for (values in newBody) {
            body = body.plus(values)
        }
    }

    fun setHeaders(vararg newHeaders : Pair<String, String>) {
        for (values in newHeaders) {
            headers = headers.plus(values)
        }
        // Each call adds one Cookie pair, with an empty value when the WebView has none for this
        // domain, so repeated calls add it again.
        val cookies = CookieManager.getInstance().getCookie(domain)
        headers = headers.plus(arrayOf(Pair("Cookie", if(cookies.isNullOrEmpty()) "" else cookies)))
    }

    fun setMultipartBody(strings: HashMap<String, String>, images: HashMap<String, String>) {
        val MEDIA_TYPE_PNG = "image/png".toMediaType()
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        strings.forEach {
            builder.addFormDataPart(it.key, it.value)
        }

        // Each image value is a local file path, also sent as the part's filename
        images.forEach {
            builder.addFormDataPart(it.key,
                it.value,
                File(it.value).asRequestBody(MEDIA_TYPE_PNG)
            )
        }
        multiPartBody = builder.build()
    }
}
