package www.galnorel.com.mx;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.net.URL;
import java.util.Locale;

import mx.com.galnorel.galnorel.MainActivity;

import www.galnorel.com.mx.helpers.utils.AppRedirectionHelper;

public class SuperAppPaymentsActivity extends AppCompatActivity {

    /**
     * Set in setWebViewConfigurations. Until then, sendUDTLogs hands null to UDTWebViewUtils,
     * whose own catch absorbs the failure.
     */
    protected WebView webView;
    protected String stage;
    protected AppRedirectionHelper appRedirectionHelper;
    /**
     * Read from the useVIPLoader extra in onCreate and passed on to SuperAppActivity. It stays
     * false when the intent has no extras.
     */
    protected boolean useVipLoader = false;

    private void loadToast(String msg, int toastLength) {
        Toast toast = Toast.makeText(SuperAppPaymentsActivity.this, msg, toastLength);
        // Lifts the toast 400 pixels above the bottom edge.
        toast.setGravity(Gravity.BOTTOM, 0, 400);

        toast.show();
    }

    private void setElementConfigurations () {
        setWebViewConfigurations();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewConfigurations() {
        // getExtras() must be non-null here. A missing bundle throws, and onCreate's catch then
        // sends the user to MainActivity.
        String url = UDTWebViewUtils.sanitizeURL(getIntent().getExtras().getString("superAppRedirectURL"));

        webView = findViewById(R.id.webView_superAppPayments);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDomStorageEnabled(true);
        // JavaScript is on, so pages from file URLs are denied access to other origins and to
        // other files.
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);

        // Installed before the first load so that link clicks already pass through
        // shouldOverrideUrlLoading below.
        webView.setWebViewClient(new SuperAppPaymentsWebViewClient());

        //Prefix the user agent with the app version
        String oldUA = webView.getSettings().getUserAgentString();
        // With versionName v, the agent becomes "Android app ver v " followed by the old string.
        // If the package lookup fails, v reads "NA".
        String newUA = "Android app ver "+getVersionString()+" "+oldUA;
        webView.getSettings().setUserAgentString(newUA);

        webView.loadUrl(url);

    }

    private static String toJsStringContent(String value) {
        String text = String.valueOf(value);
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.') {
                out.append(c);
            } else {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            }
        }
        return out.toString();
    }

    /**
     * setFlags replaces any flags already on the intent with REORDER_TO_FRONT, so an existing
     * instance of the target is brought forward rather than created again. startActivityIfNeeded
     * with request code 0 skips the launch when this activity itself would handle the intent.
     */
    private void startActivityGracefully(Intent intent){
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent,0);
    }

    /**
     * Picks the first available identifier and prefixes its source. ANDROID_ID gives
     * "secure_<id>". Otherwise the telephony device id gives "tele_<id>" when READ_PHONE_STATE is
     * granted, or else the Wi-Fi MAC gives "mac_<value>" when ACCESS_WIFI_STATE is granted. If
     * phone-state permission is granted but the telephony id is null, the MAC is not tried and
     * null is returned; null also results when neither permission is held.
     */
    public String getDeviceID(){
        @SuppressLint("HardwareIds") String device_id = Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        if (device_id !=  null){
            device_id = "secure_"+device_id;
        }else{

            int hasReadPhoneStatePermission = ContextCompat.checkSelfPermission(SuperAppPaymentsActivity.this, Manifest.permission.READ_PHONE_STATE);
            if (hasReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED) {
                device_id = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                if (device_id != null) {
                    device_id = "tele_"+device_id;
                }
            }else{

                int hasAccessPermission = ContextCompat.checkSelfPermission(SuperAppPaymentsActivity.this, Manifest.permission.ACCESS_WIFI_STATE);

                if (hasAccessPermission == PackageManager.PERMISSION_GRANTED) {
                    // getMacAddress never returns null, so this branch always adds the "mac_"
                    // prefix, including to its fallback text.
                    device_id = getMacAddress(getApplicationContext());
                    if (device_id != null) {
                        device_id = "mac_" + device_id;
                    }
                }

            }


        }
        return device_id;
    }

    /**
     * Returns the current Wi-Fi connection's MAC, or a fixed explanatory text when the platform
     * reports none.
     */
    public String getMacAddress(Context context) {

        WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String macAddress = wimanager.getConnectionInfo().getMacAddress();

        if (macAddress == null) {
            macAddress = "Device don't have mac address or wi-fi is disabled";
        }
        return macAddress;
    }

    public String getVersionString(){
        String versionName = "NA";
        try {
            String packageName = getPackageName();
            PackageInfo packageInfo  = getPackageManager().getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //Just Ignore
        }
        return versionName;
    }

    /**
     * Every address passes through UDTWebViewUtils.sanitizeURL before loading, including the
     * javascript: snippets built in onResume.
     */
    public void loadURLIntoWebView(String url){

            String cleaned_url = UDTWebViewUtils.sanitizeURL(url);
            webView.loadUrl(cleaned_url);

    }

    @Override
    public void onBackPressed() {
        try{
            // WebView history is walked first. With no history left, the page's
            // backPressSuperappLogic decides what happens, and super.onBackPressed is never
            // called, so the key alone does not close the activity.
            if(webView.canGoBack()){
                webView.goBack();
            }else {
                webView.loadUrl("javascript:backPressSuperappLogic();");
            }
        }catch (Exception exception){
            Log.e("PaymentsActivity"," error:  "+ exception.getMessage());
            sendUDTLogs("SuperAppPaymentsActivity (onBackPressed)", "Exception:: " + exception.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            // The layout must be set before setElementConfigurations looks up the WebView by id.
            setContentView(R.layout.activity_superapp_payments);
            setElementConfigurations();
            appRedirectionHelper = new AppRedirectionHelper(this);

            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                useVipLoader = bundle.getBoolean("useVIPLoader");
            }
        }catch (Exception exception){
            // Any setup failure, such as missing extras, falls back to MainActivity with a
            // redirection purpose and closes this screen.
            Log.e("PaymentsActivity"," error:  "+ exception.getMessage());
            sendUDTLogs("SuperAppPaymentsActivity (onCreate)", "Exception:: " + exception.getMessage());
            Intent intent = new Intent(SuperAppPaymentsActivity.this, MainActivity.class);
            intent.putExtra("purpose","superAppRedirection");
            intent.putExtra("hideLoadingRequired",true);
            startActivityGracefully(intent);
            finish();

        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("Akash","New Intent Came: ");
        super.onNewIntent(intent);

        // Replaces the stored intent so that the onResume that follows reads this intent's purpose
        // and userId.
        setIntent(intent);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();

        // The purpose extra is never cleared, so every later resume with the same intent builds
        // and runs the snippet again.
        String purpose = intent.getStringExtra("purpose");
        StringBuilder jsCodeSnippet = null;

        // Both login purposes build the same FormData call and differ only in the type value.
        // toJsStringContent escapes the user id and the device id so they stay inside the quoted
        // literals.
        if ("facebookUserId".equals(purpose)){
           String userId = intent.getStringExtra("userId");
           String device_id = getDeviceID();
           jsCodeSnippet = new StringBuilder("javascript:" +
                 "var securityData = new FormData();" +
                 "securityData.append('type', 'facebook');" +
                 "securityData.append('info', '"+toJsStringContent(userId)+"');" +
                 "securityData.append('device_id', '"+toJsStringContent(device_id)+"');" +
                 "setOauthToken(securityData);");
        }

        if ("googleUserId".equals(purpose)){
           String userId = intent.getStringExtra("userId");
           String device_id = getDeviceID();
           jsCodeSnippet = new StringBuilder("javascript:" +
                 "var securityData = new FormData();" +
                 "securityData.append('type', 'google');" +
                 "securityData.append('info', '"+toJsStringContent(userId)+"');" +
                 "securityData.append('device_id', '"+toJsStringContent(device_id)+"');" +
                 "setOauthToken(securityData);");
        }

        // Without a recognized purpose, nothing is sent to the page.
        if(jsCodeSnippet != null){
            loadURLIntoWebView(jsCodeSnippet.toString());
        }

    }

    /**
     * Wraps the current WebView in a new helper on each call, so no state is kept between log
     * calls.
     */
    protected void sendUDTLogs(String source, String msg){
        UDTWebViewUtils udtWebViewUtils = new UDTWebViewUtils(webView);
        udtWebViewUtils.sendUDTLogs(source, msg);
    }

    private class SuperAppPaymentsWebViewClient extends WebViewClient {

        /**
         * Returns true once the helper yields an intent and it has been started, which stops the
         * WebView from loading the URL. On an exception it shows a scheme-specific error text
         * through the page's showalert, or a toast before KitKat, and returns false. It also
         * returns false when the helper gives null.
         */
        public boolean AppRedirectionHandler (WebView view, String url) {
            try {

                Intent appRedirectionIntent = appRedirectionHelper.getAppRedirectionIntent(url);

                if (appRedirectionIntent != null) {
                    appRedirectionIntent.putExtra("activity", "SuperAppPayments");
                    view.getContext().startActivity(appRedirectionIntent);
                    return true;
                }

            } catch (Exception e) {
                String msg = "Ocurrió un error.";
                if (url.startsWith("whatsapp://")) {
                    msg = "Ocurrió un error abriendo WhatsApp. Verifica que esté instalado e intenta de nuevo.";
                } else if (url.startsWith("fb-messenger:")) {
                    msg = "Ocurrió un error abriendo Facebook Messenger. Verifica que esté instalado e intenta de nuevo.";
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("showalert('" + msg + "');", null);
                } else {
                    Toast.makeText(SuperAppPaymentsActivity.this, msg, Toast.LENGTH_LONG).show();
                }
            }

            return false;
        }

        public boolean URIOverloadHandler (WebView view, String url) {
            if (AppRedirectionHandler(view, url))
                return true;
            else if(url!=null && url.startsWith("redirect://")){

                Uri uri = Uri.parse(url);
                String redirectURL = uri.getQueryParameter("url");
                stage = uri.getQueryParameter("stage");

                Intent intent = new Intent(SuperAppPaymentsActivity.this, SuperAppActivity.class);

                intent.putExtra("URL",redirectURL);
                intent.putExtra("stage",stage);
                intent.putExtra("decodeRequired",false);
                intent.putExtra("useVIPLoader",useVipLoader);

                if("paymentCancel".equals(stage)){
                    loadToast("compra cancelada",Toast.LENGTH_SHORT);
                }
                startActivityGracefully(intent);
                finish();
                return true;
            }else {
                return false;
            }
        }

        public boolean URLOverloadHandler(String url) {
            // This is a plain substring test, so the index.php path found anywhere in the URL, the
            // query included, sends it back to MainActivity. Returning false lets the WebView load
            // the page itself.
            if (url != null && url.contains("galnorel.com.mx/index.php")){
                Intent intent = new Intent(SuperAppPaymentsActivity.this,MainActivity.class);
                intent.putExtra("superAppRedirectURL", url);
                intent.putExtra("purpose","superAppRedirection");
                startActivityGracefully(intent);
                finish();
                return true;
            }else{
                return false;
            }
        }

        public boolean isValidURL(String strUrl) {
            try {
                new URL(strUrl).toURI();
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url){
            return (isValidURL(url) ? URLOverloadHandler(url) : URIOverloadHandler(view, url));
        }

    }

}
