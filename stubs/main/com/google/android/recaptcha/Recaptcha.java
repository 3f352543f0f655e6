// Stand-in for the reCAPTCHA client (not served here; a sign-in service). A plain stand-in: the
// client is made for a non-blank site key, and its token is made from its inputs.
package com.google.android.recaptcha;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class Recaptcha {
  private Recaptcha() {}

  public static Task<RecaptchaTasksClient> getTasksClient(Application application, String siteKey) {
    if (siteKey == null || siteKey.trim().isEmpty()) {
      return Tasks.forException(new IllegalArgumentException("Invalid site key"));
    }
    return Tasks.forResult(new RecaptchaTasksClient(application.getPackageName(), siteKey));
  }
}
