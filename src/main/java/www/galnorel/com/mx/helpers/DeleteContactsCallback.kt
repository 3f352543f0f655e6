package www.galnorel.com.mx.helpers

import android.content.Context
import android.widget.Toast

import com.clevertap.android.sdk.Utils

import java.io.IOException

import kotlin.io.use

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

// Se utiliza cuando el usuario desee eliminar un guardado a partir de un número telefónico, callback no bloqueado
class DeleteContactsCallback (
    private val adapter: RecyclerAdapter,
    // Guardado a eliminar
    private val guardado: Guardado,
    private val context: Context) : Callback {

    // Muestra un mensaje cuando la petición falla
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp runs this off the main thread, so the toast is posted to the UI thread.
        Utils.runOnUiThread {
            Toast.makeText(context, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
        }
    }

    // Procesa la respuesta del servidor; si "success" es true, se quita el guardado de la lista
    override fun onResponse(call: Call, response: Response) {
        Utils.runOnUiThread { }
        // A missing or false "success" changes nothing and shows no message. The row is looked up
        // when the response arrives, so rows removed meanwhile don't shift it.
        try {
            // Se cierra la respuesta al terminar
            response.use {
                // Se transforma la respuesta a String
                val string = response.body?.string()
                // Se asigna el resultado del cuerpo de la respuesta a un objeto JSON
                val jsonObject = JSONObject(string)
                // JSON contiene un member con nombre = success
                if (!jsonObject.isNull("success")) {
                    // Si el valor del member success es true, se manda llamar el delete del adapter
                    if (jsonObject.getBoolean("success")) {
                        // Se ejecuta en el hilo principal
                        Utils.runOnUiThread {
                            // Se quita el guardado de la lista
                            adapter.deleteItem(guardado)
                        }
                    }
                }
            }
        // Si la respuesta no es un JSON válido, se muestra un mensaje de error
        } catch (e: JSONException) {
            // This is reached when the body is not valid JSON or "success" is not a boolean. The
            // list stays unchanged.
            Utils.runOnUiThread {
                Toast.makeText(context, "Error inesperado, intenta de nuevo más tarde.", Toast.LENGTH_LONG).show()
            }
        }
    }

}
