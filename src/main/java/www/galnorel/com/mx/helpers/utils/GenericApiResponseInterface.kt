/*
 * Turns a JSON reply from the app's HTTP API into UI actions inside an AppCompatActivity. call_api
 * starts a request through CardUtils with a callback from getDataCallback. That callback parses
 * the reply, handles an expired session, shows a modal the server describes, passes payload data
 * to onSaveData and then dispatches the payload's numeric action to call_api, load_in_webview,
 * run_wallet_checks, show_upgrade_waas, show_generic_error or show_view. run_wallet_checks reads
 * the shared Card status fields and, when a transaction can't go ahead, builds a local modal whose
 * buttons use the same action codes. Work that touches views is posted to the UI thread, and modal
 * content is set through ModalDialogApiResponse.setModalParams before each dialog is created.
 */
package www.galnorel.com.mx.helpers.utils

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.clevertap.android.sdk.Utils
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import www.galnorel.com.mx.CardsOnBoardingActivity
import www.galnorel.com.mx.DashboardActivity
import mx.com.galnorel.galnorel.MainActivity
import www.galnorel.com.mx.dashboard.fragment.ModalBottomSheetFragment
import www.galnorel.com.mx.helpers.BottomSheetDialogGenericError
import www.galnorel.com.mx.helpers.ModalDialogApiResponse

/**
 * Implementers inherit every method as a default, so a class only has to declare the interface;
 * the same instance is handed to each ModalDialogApiResponse this code creates.
 */
interface GenericApiResponseInterface {

    /**
     * Action codes read from payload.action and from modal button definitions. They are getters
     * because an interface can't hold stored state, and each read returns the same literal. The
     * dispatch in getDataCallback has branches only for CALL_API, LOAD_IN_WEBVIEW,
     * RUN_WALLET_CHECKS, SHOW_UPGRADE_WAAS, SHOW_GENERIC_ERROR and SHOW_VIEW, so 0, -1, 3 or any
     * other value does nothing there.
     */
    val CLOSE_MODAL: Int get() = 0
    val CALL_API: Int get() = 1
    val LOAD_IN_WEBVIEW: Int get() = 2
    val DO_NOTHING: Int get() = -1
    val RUN_WALLET_CHECKS: Int get() = 4
    val SHOW_UPGRADE_WAAS: Int get() = 5
    val SHOW_GENERIC_ERROR: Int get() = 6
    val SHOW_VIEW: Int get() = 7
    
    /**
     * View names that show_view compares against a payload's actionParams when the action is
     * SHOW_VIEW. show_view has no branch for SHOW_ACTIVATE, so "activate" opens nothing.
     */
    val SHOW_DASHBOARD: String get() = "dashboard"
    val SHOW_ACTIVATE: String get() = "activate"
    val SHOW_TOP_UP: String get() = "topUp"
    val SHOW_TRANSFER: String get() = "transfer"
    val SHOW_CASH_OUT: String get() = "cashOut"
    val SHOW_P2P: String get() = "p2p"
    val SHOW_CASH_OUT_CARD: String get() = "cashOutCard"
    val SHOW_ONBOARDING : String get() = "onboarding"

    

    
    /**
     * Maps an actionParams path to a request. Four paths have their own CardUtils calls. Any other
     * path goes through genericRequest with a leading slash added, so "a/b" is requested as
     * "/a/b". Each branch checks connectivity first; when offline, a toast is shown and no
     * callback is created or run. The tag given to getDataCallback is what onSaveData later
     * receives.
     */
    fun call_api(actionParams:String, app:AppCompatActivity){
        if(actionParams == "api/v1/app/cashoutTransfer"){
            if (NetworkUtils.isNetworkAvailable(app)){
                val utils = CardUtils(app)
                // The amount is read from the shared TransferClabeData, so it has to be set before
                // this action arrives.
                utils.cashoutTransfer(getDataCallback(app, "cashoutTransfer"), TransferClabeData.monto)
            }else{
                Toast.makeText(app, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show();
            }
        }else if (actionParams == "api/v1/app/cashoutCommission"){
            if (NetworkUtils.isNetworkAvailable(app)){
                val utils = CardUtils(app)
                // onSaveData acts on this "cashoutCommission" tag: it stores the id from the
                // reply's payload data as TransferClabeData.cashOutAccountId.
                utils.cashoutCommission(getDataCallback(app, "cashoutCommission"), TransferClabeData.monto,"");
            }else{
                Toast.makeText(app, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show();
            }
        }else if(actionParams == "api/v1/app/p2pTransfer"){
            if (NetworkUtils.isNetworkAvailable(app)){
                val utils = CardUtils(app)
                utils.p2pTransferForContacts(getDataCallback(app, "p2pTransfer"))
            }else{
                Toast.makeText(app, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show();
            }
        }else if(actionParams == "api/v1/app/cardCashoutTransfer"){
            if (NetworkUtils.isNetworkAvailable(app)){
                val utils = CardUtils(app)
                // This request uses the "p2pTransfer" tag, which onSaveData ignores, so saved data
                // from this reply is not stored.
                utils.cardCashoutTransfer(getDataCallback(app, "p2pTransfer"))
            }else{
                Toast.makeText(app, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show();
            }
        }else {
            if (NetworkUtils.isNetworkAvailable(app)){
                val utils = CardUtils(app);
                // The fallback callback has an empty tag, so payload data marked saveData reaches
                // onSaveData but is not stored.
                utils.genericRequest(getDataCallback(app),"/"+actionParams);
            }else{
                Toast.makeText(app, "Verifica tu conexión e intenta de nuevo.", Toast.LENGTH_LONG).show();
            }
        }
    }

    
    /**
     * Builds the OkHttp callback for one request. tag routes saved data in onSaveData. loader is
     * an optional view that is hidden once the request ends, whether it fails or succeeds.
     * newAmount, when not empty, is added to Card.amount on a successful reply. Replies with
     * success false and success true are processed the same way, apart from the amount update.
     */
    fun getDataCallback(
        app: AppCompatActivity, tag:String = "", loader: View? = null, newAmount:String = ""
    ) : Callback {
        return object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // OkHttp calls onFailure off the main thread, so hiding the loader, showing the
                // error sheet and sending the log are posted to the UI thread together.
                Utils.runOnUiThread{
                    loader?.visibility = View.GONE;
                    show_generic_error(app);
                    HttpRequester(app).sendLogs("GenericApiResponseInterface:getDataCallback", "IOException");
                }

            }

            override fun onResponse(call: Call, response: Response) {
                // Only the loader change is posted here. Reading and parsing the body stay on
                // OkHttp's thread, and each later UI step is posted in its own block, so the
                // blocks run in the order they were posted.
                Utils.runOnUiThread{
                    loader?.visibility = View.GONE;
                }
                try {
                    // use closes the response when the block exits, including when an exception is
                    // thrown.
                    response.use {
                        val responseString = response.body?.string()!!
                        Log.d("Response", responseString)
                        var json = JSONObject(responseString)
                        // getString coerces a number, so both "401" and 401 in the reply count as
                        // an expired session. This check comes first: a 401 reply skips the
                        // success handling entirely and opens MainActivity with purpose
                        // "tokenExpired".
                        if (!json.isNull("code") && json.getString("code") == "401" ) {
                            //Session Expired
                            Utils.runOnUiThread{
                                var intent = Intent(app, MainActivity::class.java)
                                intent.putExtra("purpose", "tokenExpired")
                                intent.putExtra("returnTo", "")
                                app.startActivity(intent)
                            }
                        }else if (!json.isNull("success") && !json.getBoolean("success")){
                            if (json.getBoolean("showModal")) {
                                // The parameters are stored statically on this thread before the
                                // dialog is built on the UI thread, so the dialog created in the
                                // next block finds them.
                                ModalDialogApiResponse.setModalParams(json.getJSONObject("modalParams"))
                                Utils.runOnUiThread{
                                    var modal_response = ModalDialogApiResponse(this@GenericApiResponseInterface, app)
                                    modal_response.show(app.supportFragmentManager, "Generic Modal")
                                }
                            }

                            if(!json.isNull("payload")) {
                                var payload = json.getJSONObject("payload")

                                //Save Data
                                if(!payload.isNull("saveData") && payload.getBoolean("saveData")) {
                                    // get returns the raw value, which may be an object, an array
                                    // or a primitive; onSaveData decides by tag and type whether
                                    // to use it.
                                    val dataCR = payload.get("data");
                                    Utils.runOnUiThread{
                                        onSaveData(dataCR, tag)
                                    }
                                }
                                if(!payload.isNull("action")) {
                                    // getInt coerces a numeric string such as "7" to 7. A
                                    // non-numeric value throws JSONException, which the catch
                                    // below handles.
                                    var action = payload.getInt("action")
                                    // Stays empty when actionParams is absent or null. call_api
                                    // would then request "/", and show_view would match nothing.
                                    var actionParams = ""
                                    if(!payload.isNull("actionParams")) {
                                        actionParams = payload.getString("actionParams")
                                    }

                                    // This block runs after any saveData block because both are
                                    // posted in order. For example, action 7 with actionParams
                                    // "transfer" opens the transfer bottom sheet through
                                    // show_view.
                                    Utils.runOnUiThread{
                                        if(action == CALL_API){
                                            call_api(actionParams, app)
                                        } else if(action == LOAD_IN_WEBVIEW){
                                            load_in_webview(actionParams, app)
                                        } else if(action == RUN_WALLET_CHECKS){
                                            run_wallet_checks(app)
                                        } else if(action == SHOW_UPGRADE_WAAS){
                                            show_upgrade_waas(app, actionParams)
                                        } else if(action == SHOW_GENERIC_ERROR){
                                            show_generic_error(app)
                                        } else if(action == SHOW_VIEW){
                                            show_view(app, actionParams)
                                        }
                                    }
                                }
                            }
                        }else if (!json.isNull("success") && json.getBoolean("success")){

                            // Both values are parsed as decimals, so cents are kept. For example,
                            // "100.5" plus "20" stores "120.5". A value that isn't numeric throws
                            // NumberFormatException.
                            if(newAmount.length > 0){
                                Card.amount = (Card.amount.toBigDecimal() + newAmount.toBigDecimal()).toPlainString()
                            }

                            if (json.getBoolean("showModal")) {
                                ModalDialogApiResponse.setModalParams(json.getJSONObject("modalParams"))
                                Utils.runOnUiThread{
                                    var modal_response = ModalDialogApiResponse(this@GenericApiResponseInterface, app)
                                    modal_response.show(app.supportFragmentManager, "Generic Modal")
                                }
                            }

                            if(!json.isNull("payload")) {
                                var payload = json.getJSONObject("payload")

                                //Save Data
                                if(!payload.isNull("saveData") && payload.getBoolean("saveData")) {
                                    val dataCR = payload.get("data");
                                    Utils.runOnUiThread{
                                        onSaveData(dataCR, tag)
                                    }
                                }

                                if(!payload.isNull("action")) {
                                    var action = payload.getInt("action")
                                    var actionParams = ""
                                    if(!payload.isNull("actionParams")) {
                                        actionParams = payload.getString("actionParams")
                                    }

                                    Utils.runOnUiThread{
                                        if(action == CALL_API){
                                            call_api(actionParams, app)
                                        } else if(action == LOAD_IN_WEBVIEW){
                                            load_in_webview(actionParams, app)
                                        } else if(action == RUN_WALLET_CHECKS){
                                            run_wallet_checks(app)
                                        } else if(action == SHOW_UPGRADE_WAAS){
                                            show_upgrade_waas(app, actionParams)
                                        } else if(action == SHOW_GENERIC_ERROR){
                                            show_generic_error(app)
                                        } else if(action == SHOW_VIEW){
                                            show_view(app, actionParams)
                                        }
                                    }
                                }
                            }
                        } else {
                                // Reached when success is absent or null and code isn't 401, so a
                                // reply with neither field shows the generic error.
                                Utils.runOnUiThread{ show_generic_error(app) }
                            }
                    }
                } catch (e: JSONException) {
                    // Catches JSON errors from parsing and from required keys that are missing.
                    // The error sheet is shown and a log entry is sent. UI blocks posted before
                    // the exception, such as a modal, still run.
                    Utils.runOnUiThread {
                        println(e)
                        show_generic_error(app)
                        HttpRequester(app).sendLogs(
                            "GenericApiResponseInterface:getDataCallback",
                            "JSONException"
                        )
                    }
                }
            }
        }
    }

    
    /**
     * Redirects to MainActivity with a URL for its web content. The value "showWaasRegister", used
     * by run_wallet_checks and by the registration modal's button, is replaced with a fixed
     * registration URL; any other value is passed on unchanged.
     */
    fun load_in_webview(url:String, app:AppCompatActivity){
        var url = url;
        if(url == "showWaasRegister"){
            url = "https://app.example/?waas=1&action=7&action_params=dashboard"
        }
        var intent = Intent(app, MainActivity::class.java);
        // REORDER_TO_FRONT brings a MainActivity already in the task forward instead of creating
        // another one. The static flags below are set before startActivity, so they are in place
        // when that activity gets the intent.
        intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
        MainActivity.IS_NATIVE_REDIRECTION = true;
        MainActivity.SHOULD_SHOW_LOADER = true;
        intent.putExtra("superAppRedirectURL", url);
        intent.putExtra("purpose", "superAppRedirection");
        app.startActivity(intent);
    }

    
    /**
     * Checks the shared wallet status in Card before a transaction. Returns true only if
     * Card.wstat is none of "0", "1", "2", "3", "7" and "9". Each blocked case opens a page or a
     * modal and returns false. For example, wstat "5" returns true and shows nothing, while wstat
     * "3" with waasStatus "14" shows the registration modal and returns false. When called from
     * the action dispatch, its result is discarded.
     */
    fun run_wallet_checks(app:AppCompatActivity):Boolean{
        var canProceed = true;
        if(Card.wstat == "1" || Card.wstat == "0" || Card.wstat =="9"){
            // These three values skip any modal and go straight to the registration page through
            // load_in_webview.
            load_in_webview("showWaasRegister", app)
            canProceed = false;
        }else if(Card.wstat == "2" || Card.wstat == "3"){
            // Any waasStatus other than "14" and "18" gets the reactivation modal; those two
            // values get the registration modal instead.
            if(!Card.waasStatus.equals("14") && !Card.waasStatus.equals("18")){
                try {
                    //verificar el estado de la tdc
                    val modal = "{\"modalParams\": {\n" +
                            "\"title\": \"Reactiva tu monedero\",\n" +
                            "\"body\":\"Para realizar esta transacción es\n necesario ponerte en contacto con\n nosotros para veríficar el estado de\n tu Monedero.\",\n" +
                            "\"buttons\": [{\n" +
                            "\"title\": \"Contactar\",\n" +
                            "\"action\": 5 ,\n" +
                            "\"actionParams\": \"reactivar\"\n" +
                            "},{\"title\":\"Ahora no\",\n" +
                            "\"action\": 0 ,\n" +
                            "\"actionParams\":\"-1\"\n" +
                            "}]\n" +
                            "}}";
                    // The modal JSON is built locally in the same shape the server sends. Its
                    // "Contactar" button carries action 5, which is SHOW_UPGRADE_WAAS, with
                    // "reactivar", the only tag show_upgrade_waas acts on. Its second button
                    // carries action 0, which is CLOSE_MODAL.
                    ModalDialogApiResponse.setModalParams(JSONObject(modal).getJSONObject("modalParams"));
                    var modal_response = ModalDialogApiResponse(
                        this,
                        app
                    );
                    modal_response.show(app.supportFragmentManager, "Generic Modal");
                } catch (e: Exception) {
                    val modal = "{\"modalParams\": {\n" +
                            "\"title\": \"Reactiva tu monedero\",\n" +
                            "\"body\":\"Para realizar esta transacción es\n necesario ponerte en contacto con\n nosotros para veríficar el estado de\n tu Monedero.\",\n" +
                            "\"buttons\": [{\n" +
                            "\"title\": \"Contactar\",\n" +
                            "\"action\": 5 ,\n" +
                            "\"actionParams\": \"reactivar\"\n" +
                            "},{\"title\":\"Ahora no\",\n" +
                            "\"action\": 0 ,\n" +
                            "\"actionParams\":\"-1\"\n" +
                            "}]\n" +
                            "}}";
                    // If any exception is thrown, the modal isn't shown and only the JSON and the
                    // error are printed. The method still returns false, so the transaction stays
                    // blocked.
                    println(modal);
                    println(e);
                }

                canProceed = false;
            } else {
                //Complete Registration
                try {
                    val modal = "{\"modalParams\": {\n" +
                            "\"title\": \"¡Completa tu Registro!\",\n" +
                            "\"body\":\"Parece que aun es necesaria\n alguna información para que tu\n monedero esté listo.\",\n" +
                            "\"buttons\": [{\n" +
                            "\"title\": \"Completar Registro\",\n" +
                            "\"action\": 2 ,\n" +
                            "\"actionParams\": \"showWaasRegister\"\n" +
                            "},{\"title\":\"Ahora no\",\n" +
                            "\"action\": 0 ,\n" +
                            "\"actionParams\":\"-1\"\n" +
                            "}]\n" +
                            "}}";
                    // Button action 2 is LOAD_IN_WEBVIEW, and "showWaasRegister" is the value
                    // load_in_webview replaces with the registration URL.
                    ModalDialogApiResponse.setModalParams(JSONObject(modal).getJSONObject("modalParams"));
                    var modal_response = ModalDialogApiResponse(
                        this,
                        app
                    );
                    modal_response.show(app.supportFragmentManager, "Generic Modal");
                } catch (e: Exception) {
                    val modal = "{\"modalParams\": {\n" +
                            "\"title\": \"¡Completa tu Registro!\",\n" +
                            "\"body\":\"Parece que aun es necesaria\n alguna información para que tu\n monedero esté listo.\",\n" +
                            "\"buttons\": [{\n" +
                            "\"title\": \"Completar Registro\",\n" +
                            "\"action\": 2 ,\n" +
                            "\"actionParams\": \"showWaasRegister\"\n" +
                            "},{\"title\":\"Ahora no\",\n" +
                            "\"action\": 0 ,\n" +
                            "\"actionParams\":\"-1\"\n" +
                            "}]\n" +
                            "}}";
                    println(modal);
                    println(e);
                }

                canProceed = false;
            }
        }else if(Card.wstat == "7"){
            //Monedero cancelado
            if(Card.waasStatus.equals("12")) {
                // Within wstat "7" and waasStatus "12", compoundStatus "1" or "10" gets an
                // information-only modal whose single button is action 0. Any other compoundStatus
                // gets a modal that offers a withdrawal.
                if(Card.compoundStatus.equals("1") || Card.compoundStatus.equals("10")){
                    //Ver Monedero cancelado al usuario
                    try {
                        val modal = "{\"modalParams\": {\n" +
                                "\"title\": \"Cancelaste tu\n monedero\",\n" +
                                "\"body\":\"Debido a que cancelaste tu\n monedero, no puedes hacer uso de\n esta característica.\",\n" +
                                "\"buttons\": [{\n" +
                                "\"title\": \"Entendido\",\n" +
                                "\"action\": 0 ,\n" +
                                "\"actionParams\": \"-1\"\n" +
                                "}]\n" +
                                "}}";
                        ModalDialogApiResponse.setModalParams(
                            JSONObject(modal).getJSONObject(
                                "modalParams"
                            )
                        );
                        var modal_response = ModalDialogApiResponse(
                            this,
                            app
                        );
                        modal_response.show(app.supportFragmentManager, "Generic Modal");
                    } catch (e: Exception) {
                        val modal = "{\"modalParams\": {\n" +
                                "\"title\": \"Cancelaste tu\n monedero\",\n" +
                                "\"body\":\"Debido a que cancelaste tu\n monedero, no puedes hacer uso de\n esta característica.\",\n" +
                                "\"buttons\": [{\n" +
                                "\"title\": \"Entendido\",\n" +
                                "\"action\": 0 ,\n" +
                                "\"actionParams\": \"-1\"\n" +
                                "}]\n" +
                                "}}";
                        println(modal);
                        println(e);
                    }

                }else{
                    //Ir a transferencia para sacar dinero
                    try {
                        val modal = "{\"modalParams\": {\n" +
                                "\"title\": \"Cancelaste tu\n monedero\",\n" +
                                "\"body\":\"Debido a que cancelaste tu\n monedero, no puedes hacer uso de\n esta característica.\",\n" +
                                "\"buttons\": [{\n" +
                                "\"title\": \"Retirar dinero\",\n" +
                                "\"action\": 7 ,\n" +
                                "\"actionParams\": \"transfer\"\n" +
                                "},{\n" +
                                "\"title\": \"Ahora no\",\n" +
                                "\"action\": 0 ,\n" +
                                "\"actionParams\": \"-1\"\n" +
                                "}]\n" +
                                "}}";
                        // The "Retirar dinero" button carries action 7, which is SHOW_VIEW, with
                        // "transfer". show_view matches that to SHOW_TRANSFER and opens the
                        // transfer bottom sheet.
                        ModalDialogApiResponse.setModalParams(
                            JSONObject(modal).getJSONObject(
                                "modalParams"
                            )
                        );
                        var modal_response = ModalDialogApiResponse(
                            this,
                            app
                        );
                        modal_response.show(app.supportFragmentManager, "Generic Modal");
                    } catch (e: Exception) {
                        val modal = "{\"modalParams\": {\n" +
                                "\"title\": \"Cancelaste tu\n monedero\",\n" +
                                "\"body\":\"Debido a que cancelaste tu\n monedero, no puedes hacer uso de\n esta característica.\",\n" +
                                "\"buttons\": [{\n" +
                                "\"title\": \"Retirar dinero\",\n" +
                                "\"action\": 7 ,\n" +
                                "\"actionParams\": \"transfer\"\n" +
                                "},{\n" +
                                "\"title\": \"Ahora no\",\n" +
                                "\"action\": 0 ,\n" +
                                "\"actionParams\": \"-1\"\n" +
                                "}]\n" +
                                "}}";
                        println(modal);
                        println(e);
                    }

                }
            }else{
                //Ver estado de la TDC
                try {
                    //verificar el estado de la tdc
                    val modal = "{\"modalParams\": {\n" +
                            "\"title\": \"Reactiva tu monedero\",\n" +
                            "\"body\":\"Para realizar esta transacción es\n necesario ponerte en contacto con\n nosotros para veríficar el estado de\n tu Monedero.\",\n" +
                            "\"buttons\": [{\n" +
                            "\"title\": \"Contactar\",\n" +
                            "\"action\": 5 ,\n" +
                            "\"actionParams\": \"reactivar\"\n" +
                            "},{\"title\":\"Ahora no\",\n" +
                            "\"action\": 0 ,\n" +
                            "\"actionParams\":\"-1\"\n" +
                            "}]\n" +
                            "}}";
                    // A wstat of "7" with any waasStatus other than "12" gets the same
                    // reactivation modal as the wstat "2"/"3" branch.
                    ModalDialogApiResponse.setModalParams(JSONObject(modal).getJSONObject("modalParams"));
                    var modal_response = ModalDialogApiResponse(
                        this,
                        app
                    );
                    modal_response.show(app.supportFragmentManager, "Generic Modal");
                } catch (e: Exception) {
                    val modal = "{\"modalParams\": {\n" +
                            "\"title\": \"Reactiva tu monedero\",\n" +
                            "\"body\":\"Para realizar esta transacción es\n necesario ponerte en contacto con\n nosotros para veríficar el estado de\n tu Monedero.\",\n" +
                            "\"buttons\": [{\n" +
                            "\"title\": \"Contactar\",\n" +
                            "\"action\": 5 ,\n" +
                            "\"actionParams\": \"reactivar\"\n" +
                            "},{\"title\":\"Ahora no\",\n" +
                            "\"action\": 0 ,\n" +
                            "\"actionParams\":\"-1\"\n" +
                            "}]\n" +
                            "}}";
                    println(modal);
                    println(e);
                }
            }
            // Set once after the nested branches, so every wstat "7" case blocks the transaction.
            canProceed = false;
        }
        return canProceed;
    }

    
    /**
     * A new sheet is created on every call. Its tag is null before it is added, so show adds it
     * without a tag.
     */
    fun show_generic_error(app: AppCompatActivity){
        var dialog = BottomSheetDialogGenericError();
        dialog.show(app.supportFragmentManager, dialog.tag);
    }

    
    /**
     * Only the "reactivar" tag does anything. The action dispatch in getDataCallback passes the
     * payload's actionParams as the tag.
     */
    fun show_upgrade_waas(app: AppCompatActivity, tag:String = ""){
        if(tag == "reactivar"){
            // ACTION_SENDTO with a mailto URI limits the handlers to email apps. The subject and
            // body travel as query parameters of that URI.
            var send_mail_intent = Intent(Intent.ACTION_SENDTO);
            send_mail_intent.data = Uri.parse("mailto:" + "care@app.example" +
                    "?cc=" + "" +
                    "&subject=Reactivar Monedero AppEjemplo." +
                    "&body=Hola, me gustaría reactivar mi monedero.");
            try {
                app.startActivity(send_mail_intent);
            } catch (e: ActivityNotFoundException) {
                // No mail app is installed: nothing opens.
            }
        }
    }

    
    /**
     * Opens the view named by view. The bottom-sheet cases first store the wanted screen in the
     * static ModalBottomSheetFragment.currentVIEW and then show a new sheet, so the value must be
     * set before show; no argument is passed to the fragment itself. "dashboard" and "onboarding"
     * start activities instead. Any other name, including "activate", does nothing.
     */
    fun show_view(app: AppCompatActivity, view: String){
        if(view == SHOW_TOP_UP){
            ModalBottomSheetFragment.currentVIEW = ModalBottomSheetFragment.DEPOSITAR
            var modalBottomSheetFragment = ModalBottomSheetFragment()
            modalBottomSheetFragment.show(app.supportFragmentManager, modalBottomSheetFragment.tag)
        }else if(view == SHOW_TRANSFER){
            ModalBottomSheetFragment.currentVIEW = ModalBottomSheetFragment.TRANSFERIR
            var modalBottomSheetFragment = ModalBottomSheetFragment()
            modalBottomSheetFragment.show(app.supportFragmentManager, modalBottomSheetFragment.tag)
        }else if(view == SHOW_P2P){
            ModalBottomSheetFragment.currentVIEW = ModalBottomSheetFragment.TRANSFERIR_CONTACTO
            var modalBottomSheetFragment = ModalBottomSheetFragment()
            modalBottomSheetFragment.show(app.supportFragmentManager, modalBottomSheetFragment.tag)
        }else if(view == SHOW_CASH_OUT){
            ModalBottomSheetFragment.currentVIEW = ModalBottomSheetFragment.TRANSFERIR_CLABE
            var modalBottomSheetFragment = ModalBottomSheetFragment()
            modalBottomSheetFragment.show(app.supportFragmentManager, modalBottomSheetFragment.tag)
        }else if(view == SHOW_DASHBOARD){
            app.startActivity(Intent(app, DashboardActivity::class.java))
        }else if(view == SHOW_CASH_OUT_CARD){
            ModalBottomSheetFragment.currentVIEW = ModalBottomSheetFragment.TRANSFERIR_CARD
            var modalBottomSheetFragment = ModalBottomSheetFragment()
            modalBottomSheetFragment.show(app.supportFragmentManager, modalBottomSheetFragment.tag)
        }else if(view == SHOW_ONBOARDING){
            val intent = Intent(app, CardsOnBoardingActivity::class.java )
            intent.putExtra("accion", "onboarding")
            app.startActivity(intent)
        }
    }
    
    /**
     * Keeps data from a reply's payload when saveData is true. Only the "cashoutCommission" tag
     * with an object value is used: its integer id is copied to
     * TransferClabeData.cashOutAccountId, which the cashout flow reads later. Every other tag or
     * value type is ignored. getInt throws JSONException if id is missing or not numeric.
     */
    fun onSaveData(data: Any, tag:String = ""){
        if(tag == "cashoutCommission" && data is JSONObject){
           TransferClabeData.cashOutAccountId = data.getInt("id")
       }
    }
}
