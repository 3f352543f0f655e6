package www.galnorel.com.mx.helpers;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.clevertap.android.sdk.CTInboxListener;
import com.clevertap.android.sdk.CTInboxStyleConfig;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.pushnotification.PushConstants;

import java.util.HashMap;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

import www.galnorel.com.mx.R;
import www.galnorel.com.mx.UDTWebViewUtils;

public class CleverTapClient implements CTInboxListener {

    /**
     * When true, the next inboxDidInitialize opens the inbox and then resets this flag to false.
     */
    public static boolean fireInbox;
    private static final String messageKeyEventData = "eventData";
    private static final String messageKeyEventName = "eventName";
    private static final String messageNameEvent = "event";
    public static final String messagePrefix = "clevertap://";
    private static final String[] events = {"transactionSuccess", "login", "register"};
    /**
     * Context used for resource reads in decryption and inbox styling; it is set only through
     * setActivity.
     */
    private static Context activity;
    /**
     * Shared by all instances, and each constructor call replaces it.
     */
    private static CleverTapAPI cleverTapAPI;
    private static String fcmPushToken;
    private static CleverTapClient clientInstance;
    /**
     * Target for logs and unread counts. It stays null until setWebView, and log calls before that
     * fail inside UDTWebViewUtils and reach only Logcat.
     */
    private WebView mWebView;
    private static final Boolean SEND_LOGS = true;

    /**
     * Failures are swallowed, so the steps after a failing one are skipped and the static fields
     * they set keep their earlier values, which are null on first construction. The push token is
     * read only here.
     */
    public CleverTapClient(Context context) {
        try {
            cleverTapAPI = CleverTapAPI.getDefaultInstance(context);
            CleverTapAPI.createNotificationChannel(context, "production", "production", "production description", NotificationManager.IMPORTANCE_MAX, true);
    
            fcmPushToken = cleverTapAPI.getDevicePushToken(PushConstants.PushType.FCM);
    
            cleverTapAPI.enableDeviceNetworkInfoReporting(true);
        } catch (Exception e) {
            // do nothing
        }
    }

    /**
     * Keys are snake_cased before copying, and values keep their JSON types, so nested objects
     * stay JSONObject.
     */
    private static HashMap<String, Object> JSONToHashMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<>();
        json = keysToSnakeCase(json);
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * Renames a key in place and overwrites any value already under newKey. An absent oldKey
     * leaves the map unchanged, and the same map is returned for chaining.
     */
    private HashMap<String, Object> changeMapKeys(String oldKey, String newKey, HashMap<String, Object> data) {
        if (data.containsKey(oldKey)) data.put(newKey, data.remove(oldKey));
        return data;
    }

    /**
     * Uses the first 16 characters of the key and vector resources for AES-CBC with PKCS5 padding
     * on the Base64 input. Any failure in decoding or decryption returns null. Resource strings
     * shorter than 16 characters throw before the try.
     */
    private String decryptUserParam(String itb311Param) {
        String key = activity.getResources().getString(R.string.itb311_key);
        String iv = activity.getResources().getString(R.string.itb311_vector);

        key = key.substring(0, 16);
        iv = iv.substring(0, 16);

        try {
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes("UTF-8"));

            SecretKeySpec keyspec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);

            byte[] decrypted = cipher.doFinal(Base64.decode(itb311Param, Base64.DEFAULT));

           // The decrypted bytes are decoded with the platform default charset.
           return new String(decrypted);
        }catch (Exception ex){
            Log.e("CleverTapClient","Exception :: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Lazily builds one shared instance. setActivity must have been called first, or this throws.
     */
    public static CleverTapClient getClientInstance() {
        if (clientInstance == null) {
            if (activity == null)
                throw new RuntimeException("Cannot construct client instance before the activity is set");
            clientInstance = new CleverTapClient(activity);
        }
        return clientInstance;
    }

    private void handleEvent(String eventKey, JSONObject eventData) throws JSONException {
        boolean isUser = false;
        // Only the login and registration names are treated as profile logins. For every other
        // event, the user step counts as successful.
        if (eventKey.equalsIgnoreCase("login") || eventKey.equalsIgnoreCase("registration")) {
            isUser = handleLoginEvent(eventData);
        } else {
            isUser = true;
        }

        // The event is pushed even when the login step failed, and the failure log line is written
        // if either step failed.
        boolean isEvent = sendEventToCleverTap(eventKey, eventData);

        if (isUser && isEvent) {
            sendUDTLogs("clevertapClient", "handleEvent successful for event: " + eventKey +" to clevertapId:"+cleverTapAPI.getCleverTapID());
        } else {
            sendUDTLogs("clevertapClient", "handleEvent failed for event: " + eventKey + " data: " + eventData +" to clevertapId:"+cleverTapAPI.getCleverTapID());
            Log.d("clevertapUpload","failed");
        }
    }

    private boolean handleLoginEvent(JSONObject data) throws JSONException {
        HashMap<String, Object> loginData = new HashMap<>(JSONToHashMap(keysToSnakeCase(data)));
        changeMapKeys("user_email", "Email", loginData);
        changeMapKeys("user_id", "Identity", loginData);
        changeMapKeys("user_name", "Name", loginData);
        // Flags and dates that aren't profile properties are dropped before the login call.
        removeMapKeys("event", loginData);
        removeMapKeys("is_logged_in", loginData);
        removeMapKeys("login_type", loginData);
        removeMapKeys("is_bounced_email", loginData);
        removeMapKeys("login_date", loginData);
        //if mobile number exists
        //prefix a 10 digit number with + and the country code
        if (loginData.containsKey("user_mobile") && loginData.get("user_mobile") != null) {

            changeMapKeys("user_mobile", "Phone", loginData);

            String mobileNumber = loginData.get("Phone").toString();
            String country_code = "52"; //Default Country Code

            if (loginData.containsKey("country_code") && loginData.get("country_code") != null) {
                country_code = loginData.get("country_code").toString();
            }

            // A number that is not exactly ten characters long is dropped together with
            // country_code rather than sent unformatted. country_code stays in the map only when
            // there is no mobile number.
            if(mobileNumber.length() == 10) {
                mobileNumber = "+" + country_code + loginData.get("Phone");
                removeMapKeys("country_code", loginData);
                loginData.put("Phone", mobileNumber);
            }else{
                removeMapKeys("Phone", loginData);
                removeMapKeys("country_code", loginData);
            }
        }

        try {
            sendUDTLogs("clevertapClient", "handleLoginEvent will send loginDetails: " + loginData +" to clevertapId:"+cleverTapAPI.getCleverTapID());
            // Any SDK exception becomes a false result for handleEvent.
            cleverTapAPI.onUserLogin(loginData);
            return true;
        } catch (Exception e) {
            sendUDTLogs("clevertapClient", "onUserLogin failed data: " + loginData);
            Log.d("clevertapLogin", "failed");
            return false;
        }
    }

    public static boolean isCleverTapMessage(String url) {
        return url != null && url.startsWith(CleverTapClient.messagePrefix);
    }

    /**
     * Empty keys are dropped, and later keys that snake_case to the same name overwrite earlier
     * ones, as "userId" and "user_id" would.
     */
    private static JSONObject keysToSnakeCase(JSONObject json) throws JSONException {
        JSONObject snakeJson = new JSONObject();
        Iterator<String> keysItr = json.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            if (key.length() > 0) {
                snakeJson.put(toSnakeCase(key), json.get(key));
            }
        }
        return snakeJson;
    }

    /**
     * Does nothing for an absent key and returns the same map.
     */
    private HashMap<String, Object> removeMapKeys(String key, HashMap<String, Object> data) {
        if (data.containsKey(key)) data.remove(key);
        return data;
    }

    /**
     * The event keeps snake_case keys, including a formatted user_mobile. profileUpdateMap
     * collects Phone, Identity and Email for a profile merge after the push.
     */
    private boolean sendEventToCleverTap(String eventKey, JSONObject eventData) throws JSONException {
        HashMap<String, Object> eventMap = new HashMap<>(JSONToHashMap(keysToSnakeCase(eventData)));
        HashMap<String, Object> profileUpdateMap = new HashMap<>();

        //if mobile number exists
        //prefix a 10 digit number with + and the country code
        if (eventMap.containsKey("user_mobile") && eventMap.get("user_mobile") != null) {
            String mobileNumber = eventMap.get("user_mobile").toString();
            String country_code = "52"; //Default Country Code

            if (eventMap.containsKey("country_code") && eventMap.get("country_code") != null) {
                country_code = eventMap.get("country_code").toString();
            }

            // Example: "5512345678" with country_code 1 gives "+15512345678". Other lengths remove
            // both keys from the event.
            if( mobileNumber.length() == 10 ) {
                mobileNumber = "+" + country_code + eventMap.get("user_mobile");
                removeMapKeys("country_code", eventMap);//Remove code only from event data
                eventMap.put("user_mobile", mobileNumber );
                profileUpdateMap.put("Phone", mobileNumber);
            }else{
                removeMapKeys("user_mobile", eventMap);
                removeMapKeys("country_code", eventMap);
            }

        }


        // JSON null values come back as JSONObject.NULL, not Java null, so they pass this check.
        if (eventMap.containsKey("user_id") && eventMap.get("user_id") != null)
            profileUpdateMap.put("Identity", eventMap.get("user_id"));

        if (eventMap.containsKey("user_email") && eventMap.get("user_email") != null)
            profileUpdateMap.put("Email", eventMap.get("user_email").toString());

        try {
            sendUDTLogs("clevertapClient", "sendEventToCleverTap Sending event: " + eventKey + " data: " + eventMap+" to clevertapId:"+cleverTapAPI.getCleverTapID());
            // The event is sent here, before the session_started handling below. Changes made to
            // eventMap after this call therefore reach only the log lines.
            cleverTapAPI.pushEvent(eventKey, eventMap);
            Log.d("sendEventToCleverTap: ",cleverTapAPI.getCleverTapID());

            //In case that event is session_started we need to decrypt itb311 and update Identity of profile
            if(eventKey.equalsIgnoreCase("session_started") && eventMap.containsKey("itb311")){

                // A failed decryption stores null as user_id and as the profile Identity.
                String user_id = decryptUserParam(eventMap.get("itb311").toString());
                eventMap.put("user_id",user_id);
                eventMap.put("Identity",user_id);
                profileUpdateMap.put("Identity",user_id);

                eventMap = changeMapKeys("user_email","Email",eventMap);
                eventMap = changeMapKeys("user_name","Name",eventMap);
                eventMap = removeMapKeys("event",eventMap);
            }

            // The profile merge runs only when at least one of Phone, Identity or Email was found.
            if(!profileUpdateMap.isEmpty()) {
                sendUDTLogs("clevertapClient", "merging profiles: to clevertapId: " + cleverTapAPI.getCleverTapID() + ", userID: " + eventMap.get("user_id"));
                cleverTapAPI.onUserLogin(profileUpdateMap);
            }

            return true;
        } catch (Exception e) {
            sendUDTLogs("clevertapClient", "onUserLogin failed for event: " + eventKey + " data: " + eventMap);
            Log.d("clevertapEvent", "failed");
            return false;
        }
    }

    /**
     * Rejects null. Each non-null call replaces the stored context that getClientInstance and
     * later resource reads use.
     */
    public static void setActivity(Context a) {
        if (a == null) throw new RuntimeException("Activity can only be set once");
        activity = a;
    }

    /**
     * Lowercases the first character, then puts "_" before each run of capitals and digits that
     * starts with a capital. "userEmail" gives "user_email", and "UserID" gives "user_id". An
     * empty string makes substring throw and comes back unchanged.
     */
    private static String toSnakeCase(String str) {
        try {
            str = (str.substring(0, 1)).toLowerCase() + str.substring(1);
            return str.replaceAll("([A-Z][A-Z0-9]*)", "_$1").toLowerCase();
        } catch (StringIndexOutOfBoundsException e) {
            return str;
        }
    }

    public String getCleverTapId() {
        return cleverTapAPI.getCleverTapAttributionIdentifier();
    }

    /**
     * The token is read once in the constructor, so a token issued later is not seen here. This
     * throws when none was available at that time.
     */
    public String getFCMToken() {
        if (fcmPushToken == null)
            throw new RuntimeException("fcm token not set");
        return fcmPushToken;
    }

    public void handleMessage(String encodedUrl) throws JSONException {
        Uri parsedMessage = Uri.parse(encodedUrl);
        if (parsedMessage.getHost().equalsIgnoreCase(messageNameEvent)) {
            String eventKey = parsedMessage.getQueryParameter(messageKeyEventName);
            String eventData = parsedMessage.getQueryParameter(messageKeyEventData);
            JSONObject eventDataJSON = new JSONObject(eventData);
            handleEvent(eventKey, eventDataJSON);
        } else {
            sendUDTLogs("clevertapClient","handleMessage not clevertap url: " + encodedUrl + " parsed: " + parsedMessage.toString());
            Log.d("handlemsg","not clevertap url");
        }
    }

    @Override
    public void inboxDidInitialize() {
        // The SDK calls this after initializeInbox. It opens the styled inbox only when fireInbox
        // was set, and clears the flag so later initializations don't reopen it.
        if (fireInbox) {
            CTInboxStyleConfig inboxStyleConfig = new CTInboxStyleConfig();
            inboxStyleConfig.setBackButtonColor(activity.getResources().getString(R.color.inboxPrimary));
            inboxStyleConfig.setNavBarTitleColor(activity.getResources().getString(R.color.inboxPrimary));
            inboxStyleConfig.setNavBarTitle(activity.getResources().getString(R.string.inboxNavBarTitle));
            inboxStyleConfig.setNavBarColor(activity.getResources().getString(R.color.inboxNavBar));
            inboxStyleConfig.setInboxBackgroundColor(activity.getResources().getString(R.color.inboxPrimary));
            inboxStyleConfig.setNoMessageViewText(activity.getResources().getString(R.string.noMessageViewText));


            if (cleverTapAPI != null) {
                cleverTapAPI.showAppInbox(inboxStyleConfig); //Open App Inbox
            }
            fireInbox = false;
        }
    }

    @Override
    public void inboxMessagesDidUpdate() {
        // The SDK calls this when inbox messages change, which keeps the page's unread count
        // current.
        sendUnreadCount();
    }

    public void sendUDTLogs(String tag, String msg){
        // SEND_LOGS is a constant switch, and each log goes through a new UDTWebViewUtils built
        // around the current mWebView.
        if (SEND_LOGS) {
            UDTWebViewUtils udtWebViewUtils = new UDTWebViewUtils(mWebView);
            udtWebViewUtils.sendUDTLogs(tag, msg);
        }
    }

    public void sendUnreadCount() {
        int unreadCount = cleverTapAPI.getInboxMessageUnreadCount();
        // setWebView must have run first, since mWebView is used here without a check. The count
        // is passed as a quoted string, and a page without getUnreadNotificationCount swallows the
        // call.
        mWebView.loadUrl("javascript:try{getUnreadNotificationCount('" + unreadCount + "');}catch(ex){}");
    }

    public void setWebView (WebView webView) {
        mWebView = webView;
    }

    /**
     * Registers this object for inbox callbacks before initializing, so that inboxDidInitialize
     * and inboxMessagesDidUpdate reach it. Does nothing when the SDK handle was never obtained.
     */
    public void startInbox() {
        if (cleverTapAPI != null) {
            cleverTapAPI.setCTNotificationInboxListener(this);
            cleverTapAPI.initializeInbox();
        }
    }
}
