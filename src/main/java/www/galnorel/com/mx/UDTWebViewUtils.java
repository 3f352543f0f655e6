/*
 * Relays diagnostic messages into the page shown by a WebView by calling the page's udt function,
 * and offers the static sanitizers the app uses for URLs and log text. An instance only holds the
 * WebView given at construction, and sendUDTLogs cleans and escapes its inputs before placing them
 * in script.
 */
package www.galnorel.com.mx;

import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;
import org.owasp.html.Sanitizers;

import java.util.Locale;

public class UDTWebViewUtils {

    protected WebView webView;

    public UDTWebViewUtils (WebView webview) {
        webView = webview;
    }

    /**
     * A policy that allows no elements drops every tag and keeps the text, so "<b>x</b>" becomes
     * "x".
     */
    public static String sanitizeNoHtml(String untrustedString){
        PolicyFactory policyNoHtml = new HtmlPolicyBuilder().toFactory();
        return policyNoHtml.sanitize(untrustedString);
    }

    /**
     * Sanitizes the input as HTML with the formatting and link rules, then turns back the &amp;,
     * &#39; and &#61; entities the sanitizer produces, so a query such as "a=1&b=2" comes back
     * unchanged.
     */
    public static String sanitizeURL(String untrustedURL){

        PolicyFactory urlPolicy = Sanitizers.FORMATTING.and(Sanitizers.LINKS);
        String htmlEncodedString = urlPolicy.sanitize(untrustedURL);
        return htmlEncodedString
                .replace("&amp;","&")
                .replace("&#39;","'")
                .replace("&#61;","=");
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

    public void sendUDTLogs(String tag, String msg){
        tag = toJsStringContent(sanitizeNoHtml(tag));
        msg = toJsStringContent(sanitizeURL(msg));
        try{
            // evaluateJavascript exists from KitKat on, and older systems run the same script as a
            // javascript: URL. The script waits one second and for document ready, and its
            // try/catch swallows a page without udt or jQuery.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                webView.loadUrl("javascript:try{setTimeout(function(){$('document').ready(function(){udt('" + tag + "','"+msg+"')});console.log('Log send to GalnoRel');},1000)}catch(e){}");
            } else {
                webView.evaluateJavascript("try{setTimeout(function(){$('document').ready(function(){udt('" + tag + "','"+msg+"')});console.log('Log send to GalnoRel');},1000)}catch(e){}", null);
            }
        } catch(Exception e){
            // Also reached when webView is null, so a missing WebView only produces this Logcat
            // line.
            Log.e("sendUDTLogs","Exception :: "+e.getMessage());
        }
    }
}
