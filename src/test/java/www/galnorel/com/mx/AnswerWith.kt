package www.galnorel.com.mx

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import www.galnorel.com.mx.standin.WalletApiServer

/** From now on, requests whose body holds match get this answer instead of the stand-in's own. */
fun WalletApiServer.answerWith(match: String, body: String, code: Int = 200) {
    val own = server.dispatcher
    server.dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse =
            if (request.body.clone().readUtf8().contains(match)) MockResponse().setResponseCode(code).setBody(body)
            else own.dispatch(request)
    }
}
