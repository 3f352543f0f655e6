// Stand-in for Conekta's Android SDK (a payment gateway, not served here): keeps the public key
// and the device collection that Token needs. No request leaves the device.
package io.conekta.conektasdk;

import android.app.Activity;
import android.provider.Settings;

public final class Conekta {
  private static String publicKey;
  private static String deviceFingerprint;

  private Conekta() {}

  public static void setPublicKey(String key) {
    publicKey = key;
  }

  public static String getPublicKey() {
    return publicKey;
  }

  public static void collectDevice(Activity activity) {
    deviceFingerprint =
        Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  static String getDeviceFingerprint() {
    return deviceFingerprint;
  }
}
