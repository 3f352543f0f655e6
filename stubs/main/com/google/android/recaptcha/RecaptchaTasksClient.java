// Stand-in for the reCAPTCHA client (not served here). Each token is made from the package, the
// site key, the action and a running count, so no two tokens are alike.
package com.google.android.recaptcha;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class RecaptchaTasksClient {
  private final String packageName;
  private final String siteKey;
  private int count;

  RecaptchaTasksClient(String packageName, String siteKey) {
    this.packageName = packageName;
    this.siteKey = siteKey;
  }

  public Task<String> executeTask(RecaptchaAction action) {
    String input = packageName + "|" + siteKey + "|" + action.getAction() + "|" + (++count);
    try {
      byte[] digest =
          MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
      return Tasks.forResult(
          action.getAction() + "." + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    } catch (NoSuchAlgorithmException e) {
      return Tasks.forException(e);
    }
  }
}
