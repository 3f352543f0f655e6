/*
 * Hosts the Flutter screens and answers the Dart calls sent on one method channel with native
 * work: saving and opening invoice files, opening chat apps and web pages, NFC status and EMV card
 * reads, device identifiers, reCAPTCHA tokens, CleverTap events, the installed-apps list, deep
 * links and Play in-app updates. onCreate prepares the notification channel, CleverTap, reCAPTCHA,
 * the NFC adapter, the captured deep link and the update result launcher. configureFlutterEngine
 * then registers the platform views and the channel handler. Native-to-Dart traffic goes back over
 * the same channel as nfc_card, onDeepLinkReceived, onUpdateDownloaded and onUpdateError calls.
 * The in-app update calls share appUpdateInfo, appUpdateManager and inAppUpdateResult, so
 * checkForUpdate must succeed before any of the others can start a flow.
 */
package mx.com.galnorel.galnorel;

import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_PHONE_STATE;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.clevertap.android.sdk.CleverTapAPI;
import com.clevertap.android.sdk.CleverTapInstanceConfig;
import com.fingerprintjs.android.fingerprint.Fingerprinter;
import com.fingerprintjs.android.fingerprint.FingerprinterFactory;
import com.github.devnied.emvnfccard.model.EmvCard;
import com.github.devnied.emvnfccard.parser.EmvTemplate;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallErrorCode;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.recaptcha.Recaptcha;
import com.google.android.recaptcha.RecaptchaAction;
import com.google.android.recaptcha.RecaptchaTasksClient;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mx.com.galnorel.galnorel.installedApps.InstalledApps;

public class MainActivity extends FlutterFragmentActivity implements NfcAdapter.ReaderCallback {
  /** The card the native screens are working on: "Credit" or "Debit". */
  public static String typeOfCard = "";
  /** Set by the native screens before they return here. */
  public static boolean IS_NATIVE_REDIRECTION = false;
  public static boolean SHOULD_SHOW_LOADER = false;
  /**
   * Looked up once in onCreate and null on devices without NFC; the start_nfc_reader and
   * stop_nfc_reader handlers check for that null.
   */
  private NfcAdapter nfcAdapter;
  /**
   * The Dart side must open a channel with this exact name, or none of the calls below reach this
   * handler.
   */
  private String CHANNEL = "flutterModule/channel";
  private String[] fingerP = new String[1];
  /**
   * Created in configureFlutterEngine; onTagDiscovered, the deep-link code and the update listener
   * use it to push events to Dart, so those paths assume the engine was configured first.
   */
  private MethodChannel mc;
  /**
   * Stays null until the asynchronous client creation in initializeRecaptchaClient succeeds;
   * requestRecaptchaLoginToken creates a client itself when it is still null.
   */
  private RecaptchaTasksClient recaptchaClient = null;
  /**
   * Holds the newest deep link, taken from the launch intent, a later intent or Dart; it stays
   * here until Dart sends clearDeeplink, so handleDeeplink can return it more than once.
   */
  private String deepLinkUrl = null;
  private CleverTapAPI cleverTapAPI;
  private UdtGalleryPicker galleryPicker;
  /**
   * Assigned only after both platform views are set up without an exception, and the deep-link
   * calls check it to know whether Dart can be reached.
   */
  private FlutterEngine mFlutterEngine;

  // In-App Updates
  private AppUpdateInfo appUpdateInfo;
  /**
   * Created by checkForUpdate, and every call to it replaces it with a new manager; the
   * flexible-update calls refuse to run while it is null.
   */
  private AppUpdateManager appUpdateManager = null;
  /**
   * The Dart result of the update flow in progress; the launcher callback in onCreate answers it
   * and then clears it, so it is answered only once.
   */
  private MethodChannel.Result inAppUpdateResult;
  /**
   * Kept in a field so the listener can unregister itself, and so onDestroy can unregister it too.
   */
  private InstallStateUpdatedListener installStateUpdatedListener;
  /**
   * Must be registered in onCreate, because AndroidX accepts registerForActivityResult only before
   * the activity is started.
   */
  private ActivityResultLauncher<IntentSenderRequest> activityResultLauncher;

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    super.configureFlutterEngine(flutterEngine);

    // Registrar PlatformViews
    setupPlatformViews(flutterEngine);

    // Every call from Dart lands in this lambda on the platform thread, and each branch must
    // answer result exactly once, either directly or later from a callback.
    mc = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL);
    mc.setMethodCallHandler(
        (call, result) -> {
          switch (call.method) {
            case "save_invoice_file":
              // Dart may send the bytes as a byte array or as a list of numbers; parseInvoiceBytes
              // accepts both.
              Object bytesObject = call.argument("bytes");
              String fileName = call.argument("fileName");
              String mimeType = call.argument("mimeType");

              byte[] fileBytes = parseInvoiceBytes(bytesObject);

              // An empty file name is rejected the same way as a missing one, before anything is
              // written.
              if (fileBytes == null || fileName == null || fileName.isEmpty()) {
                result.error("INVALID_ARGUMENT", "bytes and fileName are required", null);
                break;
              }

              try {
                if (mimeType == null) {
                  mimeType = "application/pdf";
                }

                // The file is saved first and opened second, so when no viewer exists the reply is
                // still saved true with opened false.
                Uri savedUri = saveInvoiceToDownloads(fileBytes, fileName, mimeType);
                boolean opened = openInvoiceFile(savedUri, mimeType);

                HashMap<String, Object> response = new HashMap<>();
                response.put("saved", true);
                response.put("opened", opened);
                // This is the string form of a content URI from MediaStore or FileProvider, not a
                // filesystem path.
                response.put("path", savedUri.toString());

                result.success(response);
              } catch (Exception e) {
                // Any failure in the save step, such as no Downloads entry or no output stream, is
                // reported as SAVE_FAILED with the exception message.
                result.error("SAVE_FAILED", e.getMessage(), null);
              }
              break;

            case "openWhatsapp":
              String whatsappAccountNumber = call.argument("whatsappAccountNumber");
              String whatsappToken = call.argument("whatsappToken");
              Boolean isWhatsappAccountLinked = call.argument("isWhatsappAccountLinked");

              // The flag arrives as a boxed Boolean and is checked for null here, before it is
              // unboxed for openWhatsapp.
              if (whatsappAccountNumber == null
                  || isWhatsappAccountLinked == null
                  || whatsappToken == null) {
                result.error(
                    "INVALID_ARGUMENT",
                    "whatsappAccountNumber, whatsappToken and isWhatsappAccountLinked is required",
                    null);
                break;
              }

              // Dart receives true only when an activity was actually started.
              result.success(
                  openWhatsapp(whatsappAccountNumber, whatsappToken, isWhatsappAccountLinked));
              break;

            case "openMessenger":
              result.success(openMessenger());
              break;

            case "nfc_enabled":
              NfcManager nfcManager = (NfcManager) getSystemService(Context.NFC_SERVICE);
              NfcAdapter adapter = nfcManager.getDefaultAdapter();
              // A missing adapter and a disabled adapter both answer false, so Dart cannot tell
              // the two apart from this call; has_nfc tells them apart.
              if (adapter != null && adapter.isEnabled()) result.success(true);
              else result.success(false);
              break;

            case "has_nfc":
              NfcManager nfcM = (NfcManager) getSystemService(Context.NFC_SERVICE);
              NfcAdapter adapt = nfcM.getDefaultAdapter();
              // This reports only that NFC hardware exists, whether or not it is switched on.
              result.success(adapt != null);
              break;

            case "get_fingerprint":
              getFingerPrint(result);
              break;
            case "get_device_id":
              getDeviceID(result);
              break;
            case "get_android_version":
              int androidVersion = android.os.Build.VERSION.SDK_INT;
              result.success(androidVersion);
              break;
            case "install_source":
              PackageManager packageManager = getApplicationContext().getPackageManager();
              // Answers null when the platform has no record of which installer installed this
              // package.
              String installer = packageManager.getInstallerPackageName(getApplicationContext().getPackageName());
              result.success(installer);
              break;
            case "start_nfc_reader":
              // nfcAdapter is null on devices without NFC: then start answers an error and stop
              // does nothing.
              if (nfcAdapter != null) {
                Bundle options = new Bundle();
                // The card is checked for presence every 250 ms, so a removed card is noticed
                // within about a quarter second.
                options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
                // Reader mode sends each tag to onTagDiscovered on a background thread; the flags
                // cover all tag technologies and turn off the system sound, and the vibration in
                // onTagDiscovered replaces it.
                nfcAdapter.enableReaderMode(
                        this,
                        this,
                        NfcAdapter.FLAG_READER_NFC_A
                                | NfcAdapter.FLAG_READER_NFC_B
                                | NfcAdapter.FLAG_READER_NFC_F
                                | NfcAdapter.FLAG_READER_NFC_V
                                | NfcAdapter.FLAG_READER_NFC_BARCODE
                                | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                        options);
                result.success(null);
              } else {
                result.error("NFC_UNAVAILABLE", "This device has no NFC", null);
              }
              break;
            case "stop_nfc_reader":
              if (nfcAdapter != null) nfcAdapter.disableReaderMode(this);
              result.success(null);
              break;
            case "record_clevertap":
              String identity = call.argument("identity");
              // cleverTapAPI stays null when initializeCleverTapAPI could not build an instance,
              // and that case is reported before the identity is checked.
              if (cleverTapAPI == null) {
                result.error("UNAVAILABLE", "CleverTap is not initialized", null);
              } else if (identity != null) {
                sendPurchaseSuccessFromAppEvent(identity);
                result.success(null);
              } else {
                result.error("INVALID_ARGUMENT", "Identity is required", null);
              }
              break;
            case "open_web_url":
              String url = call.argument("url");
              if (url != null) openWebUrl(url);
              // Sin break: continúa en recaptcha_token
            case "recaptcha_token":
              requestRecaptchaLoginToken(result);
              break;
            case "handleDeeplink":
              // Solicitado desde Flutter para obtener el deep link
              if (deepLinkUrl != null && deepLinkUrl.length() > 0) {
                // Even with a stored link, an engine that failed platform-view setup answers
                // UNAVAILABLE.
                if (mFlutterEngine != null) {
                  result.success(deepLinkUrl);
                } else {
                  result.error("UNAVAILABLE", "No deep link available", null);
                }
              } else {
                result.error("UNAVAILABLE", "No deep link available", null);
              }
              break;
            case "clearDeeplink":
              // Limpiar deep link almacenado después de procesarlo
              deepLinkUrl = null;
              result.success(null);
              break;
            case "setDeepLinkFromNotification":
              // Recibir deep link desde una notificación
              String deeplink = call.argument("deeplink");
              if (deeplink != null && deeplink.length() > 0) {
                // The link is stored before Dart is notified, because onDeepLinkReceived carries
                // no arguments and Dart fetches the link with handleDeeplink.
                deepLinkUrl = deeplink;
                if (mFlutterEngine != null && mc != null) {
                  runOnUiThread(() -> {
                    try {
                      mc.invokeMethod("onDeepLinkReceived", null);
                    } catch (Exception e) {
                      android.util.Log.e("MainActivity", "setDeepLinkFromNotification - Error notifying Flutter: " + e.getMessage());
                    }
                  });
                }
                result.success(null);
              } else {
                result.error("INVALID_ARGUMENT", "deeplink is required", null);
              }
              break;
            case "getInstalledApps":
              // A missing flag is treated as true inside getInstalledApps, so system apps are left
              // out by default.
              Boolean excludeSystemApps = call.argument("exclude_system_apps");
              getInstalledApps(result, excludeSystemApps);
              break;
            case "checkForUpdate":
              checkForUpdate(result);
              break;

            case "performImmediateUpdate":
              performImmediateUpdate(result);
              break;

            case "startFlexibleUpdate":
              startFlexibleUpdate(result);
              break;

            case "completeFlexibleUpdate":
              completeFlexibleUpdate(result);
              break;

            default:
              result.notImplemented();
          }
        });
  }

  /**
   * Registers the udt/camera_view view type and the gallery picker on the engine's messenger; any
   * exception here is only logged, and it leaves mFlutterEngine null.
   */
  private void setupPlatformViews(FlutterEngine flutterEngine) {
    try {
      // Registrar factory para la cámara
      flutterEngine
          .getPlatformViewsController()
          .getRegistry()
          .registerViewFactory(
              "udt/camera_view",
              new UdtOwnCameraFactory(
                  flutterEngine.getDartExecutor().getBinaryMessenger(), this));

      galleryPicker = new UdtGalleryPicker(this, flutterEngine.getDartExecutor().getBinaryMessenger());

      mFlutterEngine = flutterEngine;

    } catch (Exception e) {
      e.printStackTrace();
      android.util.Log.e("FlutterSetup", "Error configurando platform views", e);
    }
  }

  /**
   * The list is built on a new thread so the platform thread is not blocked, and every reply is
   * posted back with runOnUiThread because channel results must be sent on the main thread.
   */
  private void getInstalledApps(MethodChannel.Result result, Boolean excludeSystemApps) {
    // Ejecutar en un hilo separado para evitar bloquear la UI
    new Thread(
            () -> {
              try {
                InstalledApps installedApps = new InstalledApps(getApplicationContext());
                // When Dart sends no flag, the default is true.
                final List<?> appsList =
                    installedApps.getInstalledApps(
                        excludeSystemApps != null ? excludeSystemApps : true);

                // Devolver el resultado en el hilo principal
                runOnUiThread(
                    () -> {
                      try {
                        result.success(appsList);
                      } catch (Exception e) {
                        result.error("MAIN_THREAD_ERROR", e.getMessage(), null);
                      }
                    });
              } catch (Exception e) {
                runOnUiThread(
                    () -> result.error("GET_INSTALLED_APPS_ERROR", e.getMessage(), null));
              }
            })
        .start();
  }

  /* In-App Updates */

  private void completeFlexibleUpdate(MethodChannel.Result result) {
    if (appUpdateInfo != null && appUpdateManager != null) {
      appUpdateManager.completeUpdate()
          .addOnSuccessListener(unused -> result.success(null))
          .addOnFailureListener(e -> result.error("TASK_FAILURE", e.getMessage(), null));
    } else {
      result.error("REQUIRE_CHECK_FOR_UPDATE", "Call checkForUpdate first!", null);
    }
  }

  /**
   * Starts a flexible download, keeps result for the launcher callback in onCreate, and reports
   * the download's later progress through a listener.
   */
  private void startFlexibleUpdate(MethodChannel.Result result) {
    if (appUpdateInfo != null && appUpdateManager != null) {
      inAppUpdateResult = result;

      appUpdateManager.startUpdateFlowForResult(
          appUpdateInfo,
          activityResultLauncher,
          AppUpdateOptions.newBuilder(AppUpdateType.FLEXIBLE)
              .setAllowAssetPackDeletion(true)
              .build());

      // The listener removes itself after the first DOWNLOADED state or the first error, so Dart
      // gets at most one onUpdateDownloaded or onUpdateError for each flow.
      installStateUpdatedListener =
          installState -> {
            if (installState.installStatus() == InstallStatus.DOWNLOADED) {
              mc.invokeMethod("onUpdateDownloaded", null);

              appUpdateManager.unregisterListener(installStateUpdatedListener);
            } else if (installState.installErrorCode() != InstallErrorCode.NO_ERROR) {
              // Send any install errors to the plugin:
              final Map<String, Integer> errorParams = new HashMap<>();
              // The error code is sent as the library's integer constant, and Dart maps it to a
              // meaning.
              errorParams.put("errorCode", installState.installErrorCode());
              mc.invokeMethod("onUpdateError", errorParams);

              appUpdateManager.unregisterListener(installStateUpdatedListener);
            }
          };

      appUpdateManager.registerListener(installStateUpdatedListener);
    } else {
      result.error("REQUIRE_CHECK_FOR_UPDATE", "Call checkForUpdate first!", null);
    }
  }

  /**
   * Only appUpdateInfo is checked here; it is set only by checkForUpdate's success listener, after
   * appUpdateManager has been created.
   */
  private void performImmediateUpdate(MethodChannel.Result result) {
    if (appUpdateInfo != null) {

      inAppUpdateResult = result;

      appUpdateManager.startUpdateFlowForResult(
          appUpdateInfo,
          activityResultLauncher,
          AppUpdateOptions.newBuilder(AppUpdateType.IMMEDIATE)
              .setAllowAssetPackDeletion(true)
              .build());
    } else {
      result.error("REQUIRE_CHECK_FOR_UPDATE", "Call checkForUpdate first!", null);
    }
  }

  /**
   * Gets fresh update info, keeps it for the update calls, and sends Dart a map of plain values;
   * the availability, status and type values are the library's integer constants.
   */
  private void checkForUpdate(MethodChannel.Result result) {
    // A new manager is made on every check, so a listener registered on an earlier manager stays
    // with that earlier manager.
    appUpdateManager = AppUpdateManagerFactory.create(this);
    final Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

    appUpdateInfoTask.addOnSuccessListener(
        appUpdateInfo -> {
          this.appUpdateInfo = appUpdateInfo;

          final Map<String, Object> appUpdateInfoMap = new HashMap<>();

          appUpdateInfoMap.put("updateAvailability", appUpdateInfo.updateAvailability());
          appUpdateInfoMap.put(
              "immediateAllowed", appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE));
          appUpdateInfoMap.put(
              "immediateAllowedPreconditions",
              new ArrayList<>(
                  appUpdateInfo.getFailedUpdatePreconditions(
                      AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE))));
          appUpdateInfoMap.put(
              "flexibleAllowed", appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));
          appUpdateInfoMap.put(
              "flexibleAllowedPreconditions",
              new ArrayList<>(
                  appUpdateInfo.getFailedUpdatePreconditions(
                      AppUpdateOptions.defaultOptions(AppUpdateType.FLEXIBLE))));
          appUpdateInfoMap.put("availableVersionCode", appUpdateInfo.availableVersionCode());
          appUpdateInfoMap.put("installStatus", appUpdateInfo.installStatus());
          appUpdateInfoMap.put("packageName", appUpdateInfo.packageName());
          appUpdateInfoMap.put(
              "clientVersionStalenessDays", appUpdateInfo.clientVersionStalenessDays());
          appUpdateInfoMap.put("updatePriority", appUpdateInfo.updatePriority());

          result.success(appUpdateInfoMap);
        });

    appUpdateInfoTask.addOnFailureListener(
        e -> {
          result.error("TASK_FAILURE", e.getMessage(), null);
        });
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // CleverTap's lifecycle callback is registered before super.onCreate so that it also sees this
    // activity's own creation.
    ActivityLifecycleCallback.register(this.getApplication());
    super.onCreate(savedInstanceState);
    // Create notification channel for Android 8.0 and above
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
      String channelId = "production";
      String channelName = "Notificaciones App";
      int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
      
      android.app.NotificationChannel channel = new android.app.NotificationChannel(
          channelId, channelName, importance);
      
      android.app.NotificationManager notificationManager = 
          getSystemService(android.app.NotificationManager.class);
      
      if (notificationManager != null) {
        notificationManager.createNotificationChannel(channel);
      }
    }

    initializeCleverTapAPI();

    initializeRecaptchaClient();

    // Capturar deep link del intent inicial
    Intent intent = getIntent();
    // A data URI takes priority over the extras, and among the extras the first key present wins
    // in the order deeplink, deep_link, url; with no data and extras {url: A, deep_link: B} the
    // stored link is B.
    if (intent != null && intent.getData() != null) {
      deepLinkUrl = intent.getData().toString();
    } else if (intent != null && intent.getExtras() != null) {
      // Si viene de notificación push, puede estar en extras
      Bundle extras = intent.getExtras();
      if (extras.containsKey("deeplink")) {
        deepLinkUrl = extras.getString("deeplink");
      } else if (extras.containsKey("deep_link")) {
        deepLinkUrl = extras.getString("deep_link");
      } else if (extras.containsKey("url")) {
        deepLinkUrl = extras.getString("url");
      }
    }

    // Inicializar NFC (una sola vez)
    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
    
    // In-App Updates result launcher
    activityResultLauncher =
        registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
              // OK resolves the pending update result with null, CANCELED becomes
              // USER_DENIED_UPDATE, and any other code becomes IN_APP_UPDATE_FAILED; the null
              // checks stop a result that was already answered from being answered again.
              if (result.getResultCode() == RESULT_OK) {
                if (inAppUpdateResult != null) {
                  inAppUpdateResult.success(null);
                  inAppUpdateResult = null;
                }
              } else if (result.getResultCode() == RESULT_CANCELED) {
                if (inAppUpdateResult != null) {
                  inAppUpdateResult.error("USER_DENIED_UPDATE", "0", null);
                  inAppUpdateResult = null;
                }
              } else {
                if (inAppUpdateResult != null) {
                  inAppUpdateResult.error(
                      "IN_APP_UPDATE_FAILED",
                      "Some other error prevented either the user "
                          + "from providing consent or the update to proceed.",
                      null);
                  inAppUpdateResult = null;
                }
              }
            });
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onTagDiscovered(Tag tag) {
    IsoDep isoDep = null;
    try {
      isoDep = IsoDep.get(tag);
      // A tag that does not support IsoDep, such as a non-EMV card, gets the same error map that
      // read failures get.
      if (isoDep == null) {
        HashMap<String, String> data = new HashMap<>();
        data.put("error", "true");
        runOnUiThread(() -> mc.invokeMethod("nfc_card", data));
        return;
      }

      isoDep.connect();

      // Configurar el provider con el TagCom correcto
      PcscProvider provider = new PcscProvider();
      provider.setmTagCom(isoDep);

      // Configuración del EMV
      EmvTemplate.Config config = EmvTemplate.Config().setContactLess(true)
              .setReadAllAids(true)
              .setReadTransactions(true)
              .setRemoveDefaultParsers(false)
              .setReadAt(true);

      EmvTemplate template = EmvTemplate.Builder()
              .setProvider(provider)
              .setConfig(config)
              .build();

      // Leer la tarjeta EMV
      EmvCard card = template.readEmvCard();

      String cardNumber = card.getCardNumber();
      Date expireDate = card.getExpireDate();

      // Formatear fecha de vencimiento (MM/YY)
      Calendar calendar = Calendar.getInstance();
      // A card with no expiry date makes setTime throw, and that case ends in the catch block's
      // error map.
      calendar.setTime(expireDate);
      // Calendar months start at 0, so for March 2027 MONTH is 2, month becomes 3 and is padded to
      // 03, and the year 2027 is cut to 27, giving 03/27; the cut assumes a four-digit year.
      int month = calendar.get(Calendar.MONTH) + 1;
      int year = calendar.get(Calendar.YEAR);
      
      String formattedMonth = month < 10 ? "0" + month : String.valueOf(month);
      String formattedYear = String.valueOf(year).substring(2);
      String formattedExpiry = formattedMonth + "/" + formattedYear;

      // Preparar datos para envío
      HashMap<String, String> nfcData = new HashMap<>();
      nfcData.put("number", cardNumber);
      nfcData.put("expiry", formattedExpiry);

      // Vibración de confirmación
      if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // The vibration is a 150 ms pulse at amplitude 10, on a scale of 1 to 255.
        v.vibrate(VibrationEffect.createOneShot(150, 10)); // Duración corta
      }

      // Enviar datos a Flutter
      runOnUiThread(() -> mc.invokeMethod("nfc_card", nfcData));

      // Cerrar conexión
      try {
        // The connection is closed after the data is posted, and a failure to close is only
        // logged, so it never turns a successful read into an error.
        isoDep.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

    } catch (Exception e) {
      e.printStackTrace();
      // A read that fails after connecting still releases the connection.
      if (isoDep != null) {
        try {
          isoDep.close();
        } catch (Exception closeError) {
          closeError.printStackTrace();
        }
      }
      // Enviar error a Flutter
      HashMap<String, String> errorData = new HashMap<>();
      errorData.put("error", "true");
      runOnUiThread(() -> mc.invokeMethod("nfc_card", errorData));
    }
  }

  /**
   * Builds the CleverTap instance from the account id, token and proxy domains kept in string
   * resources; when the library returns no instance the field stays null and record_clevertap
   * answers UNAVAILABLE.
   */
  private void initializeCleverTapAPI() {
    String cleverTapAccountId = getString(R.string.clevertap_account_id);
    String cleverTapToken = getString(R.string.clevertap_token);
    String cleverTapProxyDomain = getString(R.string.clevertap_proxy_domain);
    String cleverTapSpikyProxyDomain = getString(R.string.clevertap_spiky_proxy_domain);
    Context context = getApplicationContext();
    CleverTapInstanceConfig config =
        CleverTapInstanceConfig.createInstance(context, cleverTapAccountId, cleverTapToken);
    config.setProxyDomain(cleverTapProxyDomain);
    config.setSpikyProxyDomain(cleverTapSpikyProxyDomain);
    cleverTapAPI = CleverTapAPI.instanceWithConfig(context, config);
    if (cleverTapAPI == null) {
      Log.e("MainActivity", "Failed to initialize CleverTapAPI");
      return;
    }

    cleverTapAPI.enableDeviceNetworkInfoReporting(true);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes later calls to getIntent return this intent and not the launch intent.
    setIntent(intent);
    
    String newDeepLink = null;
    
    // Verificar si hay un deep link en el intent
    if (intent.getData() != null) {
      newDeepLink = intent.getData().toString();
      // Solo actualizar si es diferente al anterior para evitar duplicados
      if (deepLinkUrl == null || !deepLinkUrl.equals(newDeepLink)) {
        deepLinkUrl = newDeepLink;
      } else {
        // Si es el mismo, no procesar de nuevo
        return;
      }
    } else if (intent.getExtras() != null) {
      // Si viene de notificación push, puede estar en extras
      Bundle extras = intent.getExtras();
      // The extras are searched with the same key priority as in onCreate.
      if (extras.containsKey("deeplink")) {
        newDeepLink = extras.getString("deeplink");
      } else if (extras.containsKey("deep_link")) {
        newDeepLink = extras.getString("deep_link");
      } else if (extras.containsKey("url")) {
        newDeepLink = extras.getString("url");
      }
      
      if (newDeepLink != null) {
        // Solo actualizar si es diferente al anterior
        if (deepLinkUrl == null || !deepLinkUrl.equals(newDeepLink)) {
          deepLinkUrl = newDeepLink;
        } else {
          // Si es el mismo, no procesar de nuevo
          return;
        }
      } else {
        // An intent whose extras hold none of the three keys leaves the stored link unchanged.
        return; // No hay deep link válido en los extras
      }
    } else {
      // No hay deep link en el intent
      return;
    }

    // Notificar a Flutter si ya está inicializado (solo una vez por deep link nuevo)
    if (mFlutterEngine != null && mc != null) {
      runOnUiThread(() -> {
        try {
          mc.invokeMethod("onDeepLinkReceived", null);
        } catch (Exception e) {
          android.util.Log.e("MainActivity", "onNewIntent - Error notifying Flutter: " + e.getMessage());
        }
      });
    }
  }

  // Método para enviar evento purchase_success_from_app a CleverTap
  private void sendPurchaseSuccessFromAppEvent(String identity) {
    // The identity goes inside the event properties under the Identity key; the CleverTap user
    // profile is not changed here.
    Map<String, Object> eventProps = new HashMap<>();
    eventProps.put("Identity", identity);
    cleverTapAPI.pushEvent("purchase_success_from_app", eventProps);
  }

  private void initializeRecaptchaClient() {
    // Client creation is asynchronous, so the first token request can come before recaptchaClient
    // is set; requestRecaptchaLoginToken handles that case.
    Recaptcha.getTasksClient(this.getApplication(), getResources().getString(R.string.recaptcha_key))
            .addOnSuccessListener(client -> recaptchaClient = client)
            .addOnFailureListener(
                    e -> Log.d("Initializing Recaptcha", "Error: " + e.getMessage() + "; " +
                            Arrays.toString(e.getStackTrace())));
  }

  private void requestRecaptchaLoginToken(MethodChannel.Result result) {
    // Both branches run the LOGIN action, and every failure, whether in creating the client or in
    // running the task, answers Dart with a null token, never with an error.
    if (this.recaptchaClient == null) {
      Recaptcha.getTasksClient(this.getApplication(), getResources().getString(R.string.recaptcha_key))
        .addOnSuccessListener(client -> {
          this.recaptchaClient = client;
          this.recaptchaClient
                .executeTask(RecaptchaAction.LOGIN)
                .addOnSuccessListener(result::success)
                .addOnFailureListener(
                        e -> {
                          Log.d("RECAPTCHA", "Error: " + e.getMessage());
                          result.success(null);
                        });
        }).addOnFailureListener(
                e -> {
                  Log.d("Initializing Recaptcha", "Error: " + e.getMessage() + "; " +
                          Arrays.toString(e.getStackTrace()));
                  // As a failed token, a client that cannot be made replies a null token.
                  result.success(null);
                });
    } else {
      this.recaptchaClient
            .executeTask(RecaptchaAction.LOGIN)
            .addOnSuccessListener(result::success)
            .addOnFailureListener(
                    e -> {
                      Log.d("RECAPTCHA", "Error: " + e.getMessage());
                      result.success(null);
                    });
    }
  }

  public boolean openMessenger() {
    // Returns false when no installed app handles the fb-messenger scheme.
    String urlScheme = "fb-messenger://user/100000000000001";
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlScheme));
    try {
      startActivity(intent);
      return true;
    } catch (ActivityNotFoundException ex) {
      return false;
    }
  }

  private boolean openWhatsapp(
      String whatsappAccountNumber, String whatsappToken, boolean isWhatsappAccountLinked) {
    // A linked account sends a fixed recharge greeting in place of the link message that carries
    // the token.
    String message =
        "¡Hola! Quiero vincular mi WhatsApp, Mi código es: " + whatsappToken;
    String uri_append;
    if (isWhatsappAccountLinked) {
      message = "Hola, quiero hacer una recarga";
    }

    uri_append = Uri.encode(message);
    // The message is URL-encoded before it becomes the text parameter of the wa.me link for the
    // given number.
    uri_append = "https://wa.me/" + whatsappAccountNumber + "?text=" + uri_append;

    Uri uri = Uri.parse(uri_append);
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(uri);
    // Setting the package limits the intent to that one app; when the app is missing,
    // startActivity throws and the method returns false, so no browser fallback opens.
    i.setPackage("com.whatsapp");

    try {
      startActivity(i);
      return true;
    } catch (Exception ex) {
      return false;
    }
  }

  /**
   * The fingerprint is computed asynchronously with version 5 of the library's algorithm, and Dart
   * is answered with it from the callback; the null return only satisfies the callback's return
   * type.
   */
  private void getFingerPrint(MethodChannel.Result resultI) {
    FingerprinterFactory.create(MainActivity.this)
        .getFingerprint(
            Fingerprinter.Version.V_5,
            fp -> {
              resultI.success(fp);
              return null;
            });
  }

  @SuppressLint("HardwareIds")
  public void getDeviceID(MethodChannel.Result result) {
    String deviceID = null;

    deviceID =
        Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    if (deviceID != null) deviceID = "secure_" + deviceID;
    else {
      if (ContextCompat.checkSelfPermission(this, READ_PHONE_STATE)
          == PackageManager.PERMISSION_GRANTED) {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        deviceID = telephonyManager.getDeviceId();
        if (deviceID != null) deviceID = "tele_" + deviceID;
      } else if (ContextCompat.checkSelfPermission(this, ACCESS_WIFI_STATE)
          == PackageManager.PERMISSION_GRANTED) {
        deviceID = getMacAddress(getApplicationContext());
        if (deviceID != null) deviceID = "mac_" + deviceID;
      }
    }
    result.success(deviceID);
  }

  @SuppressLint("HardwareIds")
  public String getMacAddress(Context context) {
    WifiManager wimanager =
        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    String macAddress = wimanager.getConnectionInfo().getMacAddress();
    if (macAddress == null) {
      macAddress = "Device don't have mac address or wi-fi is disabled";
    }
    return macAddress;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Removes a listener that is still registered, so the manager does not call back into an
    // activity that has been destroyed.
    if (appUpdateManager != null && installStateUpdatedListener != null) {
      appUpdateManager.unregisterListener(installStateUpdatedListener);
      installStateUpdatedListener = null;
    }
    // Clearing the pending result means no update outcome is sent to a channel that no longer
    // exists.
    inAppUpdateResult = null;
  }

  /**
   * Opens the URL in a Custom Tab with its title shown, sharing turned off and no download button;
   * when no browser can handle it, the error is only logged.
   */
  private void openWebUrl(String url) {
    try {
      Uri uri = Uri.parse(url);
      CustomTabsIntent intent = new CustomTabsIntent.Builder()
          .setShowTitle(true)
          .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
          .setDownloadButtonEnabled(false)
          .build();

      intent.launchUrl(this, uri);
    } catch (ActivityNotFoundException e) {
      e.printStackTrace();
    }
  }

  @SuppressWarnings("unchecked")
  private byte[] parseInvoiceBytes(Object bytes) {
    if (bytes instanceof byte[]) {
      return (byte[]) bytes;
    }

    if (bytes instanceof ArrayList) {
      ArrayList<Object> rawBytes = (ArrayList<Object>) bytes;
      byte[] result = new byte[rawBytes.size()];
      for (int i = 0; i < rawBytes.size(); i++) {
        Object value = rawBytes.get(i);
        if (value instanceof Integer) {
          result[i] = ((Integer) value).byteValue();
        } else if (value instanceof Long) {
          result[i] = ((Long) value).byteValue();
        } else {
          // One element of any other type rejects the whole list, and the caller answers
          // INVALID_ARGUMENT; an empty list gives an empty array and is accepted.
          return null;
        }
      }
      return result;
    }

    return null;
  }

  /**
   * From API 29 the file is written through a MediaStore Downloads entry; older versions write
   * straight into the public Downloads folder, replacing any file of the same name.
   */
  private Uri saveInvoiceToDownloads(byte[] fileBytes, String fileName, String mimeType) throws Exception {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      ContentValues values = new ContentValues();
      values.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
      values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
      values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

      Uri collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
      Uri uri = getContentResolver().insert(collection, values);

      // A null URI means MediaStore refused the entry, and the exception becomes a SAVE_FAILED
      // reply.
      if (uri == null) {
        throw new Exception("Could not create download file");
      }

      try (OutputStream outputStream = getContentResolver().openOutputStream(uri)) {
        if (outputStream == null) {
          throw new Exception("Could not open download output stream");
        }
        outputStream.write(fileBytes);
        outputStream.flush();
      }

      return uri;
    }

    File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
      throw new Exception("Could not access Downloads folder");
    }

    File outFile = new File(downloadsDir, fileName);
    try (FileOutputStream outputStream = new FileOutputStream(outFile)) {
      outputStream.write(fileBytes);
      outputStream.flush();
    }

    // The scan adds the file written on the old path to the media index, so other apps can see it.
    MediaScannerConnection.scanFile(
        this,
        new String[] {outFile.getAbsolutePath()},
        new String[] {mimeType},
        null);

    // The authority must match a FileProvider declared in the manifest, and the file must lie
    // under a path that provider exposes, or getUriForFile throws.
    return FileProvider.getUriForFile(
        this,
        "mx.com.galnorel.galnorel.invoice.provider",
        outFile);
  }

  /**
   * Opens the saved file in any viewer that handles its MIME type and grants that viewer read
   * access to the URI; returns false when no activity resolves.
   */
  private boolean openInvoiceFile(Uri uri, String mimeType) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, mimeType);
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // NEW_TASK starts the viewer in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    if (intent.resolveActivity(getPackageManager()) == null) {
      return false;
    }

    try {
      startActivity(intent);
      return true;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }
}
