/*
 * Scans a bill with the back camera and hands a recognised account number back to MainActivity.
 * onCreate reads the lowercased "camFor" extra, picks a sample bill image and the TextView that
 * marks the scan area, and builds a CameraSource around CustomTextRecognizer. Once the preview
 * surface exists, the permission flow ends in openCamera. Each frame is cropped to the area under
 * that TextView before the wrapped recognizer reads it. The processor then runs every detected
 * block through the extractor that camFor selects, and sends the first non-empty result to
 * MainActivity in an Intent with purpose "ocr".
 */
package www.galnorel.com.mx;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import mx.com.galnorel.galnorel.MainActivity;

/**
 * onCreate sets the camera, view and key fields once, and the surface callback, detector processor
 * and flash listener read them afterwards.
 */
public class OCRActivity extends AppCompatActivity {

    private SurfaceView cameraView;
    private CameraSource cameraSource;
    /**
     * Built before cameraSource because the CameraSource builder takes it as the detector to feed
     * frames to.
     */
    private  CustomTextRecognizer customTextRecognizer;
    private ImageView imageView;
    /**
     * Lowercased provider key from the launching Intent. It is compared against literal keys
     * twice, once in onCreate to pick the image and view and once in the processor to pick the
     * extractor, so a new key needs a branch in both chains.
     */
    private String camFor;

    /**
     * Serves two roles: its bounds become the crop rectangle inside CustomTextRecognizer, and its
     * post() moves detection handling onto the UI thread.
     */
    private TextView textBlockContent;
    private ToggleButton flashLightButton;

    /**
     * Request code passed to requestPermissions. onRequestPermissionsResult does not compare
     * against it.
     */
    private final static  int PERMISSIONS_REQUEST_CAPTURE_IMAGE = 1;

    /**
     * Returns a new bitmap rotated by angle degrees and recycles the source, so the caller must
     * use only the returned bitmap. For example, a 1280x1024 frame rotated by 90 comes back as
     * 1024x1280.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate( angle );
        Bitmap returnBM = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // Frees the decoded frame's pixels right away. detect decodes a fresh bitmap for every
        // frame.
        source.recycle();

        return   returnBM;
    }

    /**
     * Runs after every permission result. If the camera permission is still missing, it shows a
     * notice whose only button sends the user back to MainActivity. Otherwise it starts the
     * preview through openCamera.
     */
    public void InformForCameraAndBack(){

        if (ContextCompat.checkSelfPermission(OCRActivity.this ,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {


            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permiso Denegado")
                    .setMessage("Negaste el permiso para abrir tu cámara, no nos será posible abrirla, Necesitamos permiso para abrir tu cámara y poder escanear tu código.")
                    .setPositiveButton("Okay, entendido", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(OCRActivity.this, MainActivity.class);
                            startActivityGracefully(intent);
                        }
                    })
                    .show();

        }
        else {
            openCamera();
        }

    }

    /**
     * Has three paths. If permission is already granted, the camera opens at once. If a rationale
     * is due, a dialog asks first. Otherwise the system prompt appears directly. Both request
     * paths end in onRequestPermissionsResult.
     */
    public void checkAndAskForCamera(){
        if (ContextCompat.checkSelfPermission(OCRActivity.this ,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has declined before without choosing
            // never to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(OCRActivity.this,
                    Manifest.permission.CAMERA )) {

                AlertDialog.Builder      builder = new AlertDialog.Builder(this);

                builder.setTitle("Bill Details Scan")
                        .setMessage("Necesitamos permiso para abrir tu cámara y poder escanear tu código.")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The answer arrives in onRequestPermissionsResult, which
                                // re-checks the permission itself instead of reading the grant
                                // array.
                                ActivityCompat.requestPermissions(OCRActivity.this,
                                        new String[]{Manifest.permission.CAMERA},
                                        PERMISSIONS_REQUEST_CAPTURE_IMAGE);

                            }
                        })
                        .setNegativeButton("No ahora", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Declining the rationale skips the system prompt. Permission is
                                // still missing, so this shows the denial notice.
                                InformForCameraAndBack();
                            }
                        })
                        .show();

            }
            else {

                ActivityCompat.requestPermissions(OCRActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        PERMISSIONS_REQUEST_CAPTURE_IMAGE);

            }

        }
        else {
            openCamera();
        }
    }

    /**
     * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity in the task to the front
     * instead of stacking a second copy. This activity is not finished here.
     */
    private void startActivityGracefully(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityIfNeeded(intent, 0);
    }

    /**
     * Removes all whitespace and accepts only exactly 12 digits, returning "" otherwise. Example:
     * "1234 5678 9012" gives "123456789012", while the 11-digit "12345678901" gives "".
     */
    public String getCFENumeroServicio(String input) {
        String noSpace = input.replaceAll("\\s+","");
        if( !isNumeric(noSpace) || (noSpace.length() != 12) || !noSpace.matches("[0-9]+")) {
            return "";
        } 
        return noSpace;
    }

    /**
     * Despite the name min, the length must equal min exactly, after whitespace and hyphens are
     * removed. Example: with min 14, "1234-5678-9012-34" gives the 14-digit string, and 13 or 15
     * digits give "".
     */
    public String getGenericNumeroServicio(String input, Integer min) {
        Log.d("genericNumSer", "input "  + input+" min "+min);
        String noSpace = input.replaceAll("\\s+","");
        if(noSpace.contains("-")) {
            noSpace = noSpace.replace("-","");
        }
        if( !isNumeric(noSpace) || (noSpace.length() < min ) || (noSpace.length() > min) || !noSpace.matches("[0-9]+")) {
            return "";
        } 
        return noSpace;
    }

   

     /**
      * Needs exactly 26 digits after whitespace removal; hyphens are not stripped here. It then
      * returns min digits starting at index 2. With min 10, that is characters 2 to 11. Any min
      * above 24 would run past the end and make substring throw.
      */
     public String getMegacableNumeroServicio(String input, Integer min) {
        Log.d("genericNumSer", "input "  + input+" min "+min);
        String noSpace = input.replaceAll("\\s+","");
        if( !isNumeric(noSpace) || (noSpace.length() != 26) || !noSpace.matches("[0-9]+")) {
            return "";
        } 
        noSpace = noSpace.substring(2, min+2);
        return noSpace;
    }

    /**
     * Accepts any digit count from min to max inclusive. Example: with (8, 10), 9 digits pass and
     * 11 give "". Passing equal bounds, as with (8, 8), behaves like the exact-length overload.
     */
    public String getGenericNumeroServicio(String input, Integer min, Integer max) {
        Log.d("genericNumSer", "input "  + input+" min "+min+ " max " + max);
        String noSpace = input.replaceAll("\\s+","");
        if(noSpace.contains("-")) {
            noSpace = noSpace.replace("-","");
        }
        if( !isNumeric(noSpace) || (noSpace.length() < min ) || (noSpace.length() > max) || !noSpace.matches("[0-9]+")) {
            return "";
        } 
        return noSpace;
    }
    

    public String getTelmexCuenta(String input) {
        // expects the number with its area code in parentheses
        String noSpace = input.replaceAll("\\s+","");
        // Stays null unless the compacted text opens with "(" and contains ")". isNumeric(null) is
        // false, so text without that shape returns "" before length() is reached.
        String noParentheses = null;
        Log.d("ORION","account" + noSpace);
        // Strips every parenthesis, not just the first pair. Example: "(55) 1234 5678" becomes
        // "5512345678", which passes the 10-digit check.
        if(noSpace.startsWith("(") && noSpace.contains(")")) {
            noParentheses = noSpace.replace("(","").replace(")", "");
            noSpace = noParentheses;
        }
        if( !isNumeric(noParentheses) || (noParentheses.length() != 10) || !noSpace.matches("[0-9]+")) {
            return "";
        } 
        return noParentheses;
    }



    /**
     * Uses the same rule as getCFENumeroServicio: exactly 12 digits once whitespace is removed, or
     * "".
     */
    public String getSkyNumeroServicio(String input) {
        String noSpace = input.replaceAll("\\s+","");

        if( !isNumeric(noSpace) || (noSpace.length() != 12) || !noSpace.matches("[0-9]+")) {
            return "";
        } 

        return noSpace;
    }

    /**
     * Accepts an optional sign, digits and one optional decimal point, and needs at least one
     * digit, so "" fails. The callers' extra [0-9]+ check is what rejects signs and points.
     */
    public boolean isNumeric(String strNum) {
        if (strNum == null)    
            return false;
        return strNum.matches("[-+]?\\d*\\.?\\d+");
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);

        cameraView = findViewById(R.id.surface_view);
        imageView = findViewById(R.id.imageView2);
        flashLightButton = findViewById(R.id.flashlight);


        // The launching Intent must carry a "camFor" string, because both getExtras() and the
        // value are dereferenced without a null check.
        Bundle extras = getIntent().getExtras();
        Log.d("camfortmp", "calling camfor");
        camFor = extras.getString("camFor");
        camFor = camFor.toLowerCase();
        Log.d("Orionsss", camFor.toLowerCase());
        // Keys are matched exactly after lowercasing; "net tv" contains a space, and "att" and
        // "at" select different images and views. Several keys share one TextView, and that view's
        // position sets the crop region for recognition.
        if ("telmex".equals(camFor)) {
            imageView.setImageResource(R.mipmap.telmex_bill);
            textBlockContent = findViewById(R.id.telmexTextView);
        }
        else if ("cfe".equals(camFor)) {
            imageView.setImageResource(R.mipmap.cfe_bill_new);
            textBlockContent = findViewById(R.id.cfeTextView);

        }
        else if ("sky".equals(camFor)) {
            imageView.setImageResource(R.mipmap.sky_bill_new);
            textBlockContent = findViewById(R.id.skyTextView);

        }
        else if ("dish".equals(camFor)) {
            imageView.setImageResource(R.mipmap.dish_bill);
            textBlockContent = findViewById(R.id.dishTextView);

        }
        else if ("net tv".equals(camFor)) {
            imageView.setImageResource(R.mipmap.dish_bill);
            textBlockContent = findViewById(R.id.dishTextView);

        }
        else if ("izzi".equals(camFor)) {
            imageView.setImageResource(R.mipmap.izzi_bill);
            textBlockContent = findViewById(R.id.izziTextView);

        }
        else if ("axtel".equals(camFor)) {
            imageView.setImageResource(R.mipmap.axtel_bill);
            textBlockContent = findViewById(R.id.axtelTextView);

        }
        else if ("telnor".equals(camFor)) {
            imageView.setImageResource(R.mipmap.telnor_bill);
            textBlockContent = findViewById(R.id.telnorTextView);
        }
        else if ("totalplay".equals(camFor)) {
            imageView.setImageResource(R.mipmap.totalplay_bill);
            textBlockContent = findViewById(R.id.totalplayTextView);
        } 
        else if ("maxcom".equals(camFor)) {
            imageView.setImageResource(R.mipmap.maxcom_bill);
            textBlockContent = findViewById(R.id.maxcomTextView);
        } 
                else if ("bluetelecomm".equals(camFor)) {
            imageView.setImageResource(R.mipmap.bluetelecomm_bill);
            textBlockContent = findViewById(R.id.bluetelecommTextView);
        } 
         else if ("cablemas".equals(camFor)) {
            imageView.setImageResource(R.mipmap.cablemas_bill);
            textBlockContent = findViewById(R.id.cablemassTextView);
        } 
        else if ("cablevision".equals(camFor)) {
            imageView.setImageResource(R.mipmap.cablevision_bill);
            textBlockContent = findViewById(R.id.cablevisionTextView);
        } 
        else if ("cablevisionsaltillo".equals(camFor)) {
            imageView.setImageResource(R.mipmap.cablevisionsaltillo_bill);
            textBlockContent = findViewById(R.id.cablevisionsaltilloTextView);
        } 
        else if ("megacable".equals(camFor)) {
            imageView.setImageResource(R.mipmap.megacable_bill);
            textBlockContent = findViewById(R.id.megacableTextView);
        } 
        else if ("vetv".equals(camFor)) {
            imageView.setImageResource(R.mipmap.vetv_bill);
            textBlockContent = findViewById(R.id.vetvTextView);
        } 
        else if ("cea".equals(camFor)) {
            imageView.setImageResource(R.mipmap.cea_bill);
            textBlockContent = findViewById(R.id.ceaTextView);
        } 
        else if ("att".equals(camFor)) {
            imageView.setImageResource(R.mipmap.plan_celular_bill);
            textBlockContent = findViewById(R.id.planCelularTextView);
        } 
        else if ("unefon".equals(camFor)) {
            imageView.setImageResource(R.mipmap.plan_celular_bill);
            textBlockContent = findViewById(R.id.planCelularTextView);
        } 
        else if ("iusacell".equals(camFor)) {
            imageView.setImageResource(R.mipmap.plan_celular_bill);
            textBlockContent = findViewById(R.id.planCelularTextView);
        } 
        else if ("nextel".equals(camFor)) {
            imageView.setImageResource(R.mipmap.plan_celular_bill);
            textBlockContent = findViewById(R.id.planCelularTextView);
        }

        else if ("telcel".equals(camFor)) {
            imageView.setImageResource(R.mipmap.telcel_bill);
            textBlockContent = findViewById(R.id.telcelTextView);
        } 
        else if ("at".equals(camFor)) {
            imageView.setImageResource(R.mipmap.att_bill);
            textBlockContent = findViewById(R.id.attTextView);
        }

        else if ("infonavit".equals(camFor)) {
            imageView.setImageResource(R.mipmap.infonavit_bill);
            textBlockContent = findViewById(R.id.infonavitTextView);
        }

        else if ("movistar".equals(camFor)) {
            imageView.setImageResource(R.mipmap.movistar_bill);
            textBlockContent = findViewById(R.id.movistarTextView);
        }

        else if ("siapa".equals(camFor)) {
            imageView.setImageResource(R.mipmap.siapa_bill);
            textBlockContent = findViewById(R.id.siapaTextView);
        }

        else if ("hughesnet".equals(camFor)) {
            imageView.setImageResource(R.mipmap.hughes_net_scanner);
            textBlockContent = findViewById(R.id.hughesNetView);
        }
        else if ("ecogas".equals(camFor)) {
            imageView.setImageResource(R.mipmap.ecogas_bill);
            textBlockContent = findViewById(R.id.ecogasTextView);
        }
        
        else {
            // An unknown key gets the general view and no sample image. The processor has no
            // branch for it, so its text is logged but never returned.
            textBlockContent = findViewById(R.id.generalTextView);
        }

        
        customTextRecognizer = new CustomTextRecognizer();

        // isOperational is false while the recognizer's dependencies are not yet available on the
        // device. This only logs and carries on, so early frames may yield no text.
        if (!customTextRecognizer.isOperational()) {
            Log.w("MainActivity", "Detector dependencies are not yet available.");
        }

            // The requested 1280x1024 preview at 2 fps bounds how often detect runs, and so how
            // often each frame makes its JPEG round trip and crop.
            cameraSource = new CameraSource.Builder(getApplicationContext(), customTextRecognizer)
                    .setFacing(Camera.CameraInfo.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1280, 1024)
                    .setRequestedFps(2.0f)
                    .setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
                    .setFlashMode(Camera.Parameters.FLASH_MODE_OFF)
                    .build();


        // The camera can only start on a holder whose surface exists, so the permission flow waits
        // for surfaceCreated instead of running in onCreate.
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public static final int PERMISSIONS_REQUEST_CAPTURE_IMAGE = 1;

            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                try {
                    if (ContextCompat.checkSelfPermission(OCRActivity.this,
                            Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(OCRActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                PERMISSIONS_REQUEST_CAPTURE_IMAGE);

                    } else {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Each time the surface is created, whether on first show or on return, the
                // permission check runs again and then the preview starts.
                checkAndAskForCamera();

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the preview while keeping the source, so the next surfaceCreated can
                // restart it. Full release happens only in onDestroy.
                cameraSource.stop();
            }
        });

        customTextRecognizer.setProcessor(new Detector.Processor<TextBlock>() {
            @Override
            public void release() {}

            @Override
            public void receiveDetections(Detector.Detections<TextBlock> detections) {
                // Block handling is posted to textBlockContent so the loop and any activity launch
                // run on the UI thread.
                final SparseArray<TextBlock> items = detections.getDetectedItems();
                Log.d("Main", "Num item" + items.size());
                // Frames with no text post nothing.
                if (items.size() != 0) {
                    textBlockContent.post(new Runnable() {
                        @Override
                        public void run() {
                            // Blocks are tried one by one with no break, so each block in a frame
                            // that passes its extractor starts MainActivity with its own Intent.
                            for(int index = 0; index < items.size(); index++) {
                                TextBlock item = items.valueAt(index);
                                String accountNumberTemp = null;
                                String accountNumber = null;
                                Log.d("valor camara",item.getValue());
                                // Each key maps to an extractor and length rule. Keys with no
                                // branch here leave accountNumberTemp null.
                                if ("telmex".equals(camFor)) {
                                    accountNumberTemp = getTelmexCuenta(item.getValue());
                                }
                                else if ("cfe".equals(camFor)) {
                                    accountNumberTemp = getCFENumeroServicio(item.getValue());
                                }

                                else if ("sky".equals(camFor)) {
                                    accountNumberTemp = getSkyNumeroServicio(item.getValue());
                                }
                                else if ("dish".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 14);
                                    
                                }

                                else if ("net tv".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 14);

                                } 
                                else if ("izzi".equals(camFor)) {
                                    // Any 8 to 10 digit block passes, after hyphens and whitespace
                                    // are removed.
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 8, 10);
                                }
                                else if ("axtel".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 26);
                                }
                                else if ("telnor".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 20);
                                }

                                else if ("totalplay".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }

                                else if ("maxcom".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 7, 10);
                                } 
 
                                 else if ("bluetelecomm".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 12);
                                }

                                else if ("cablemas".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 32);
                                }
 
                                else if ("cablevision".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 20);
                                } 
                                else if ("cablevisionsaltillo".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 25);
                                } 
                                else if ("megacable".equals(camFor)) {
                                    // The 26-digit line is trimmed to the 10 digits that start at
                                    // index 2.
                                    accountNumberTemp = getMegacableNumeroServicio(item.getValue(), 10);
                                } 
                                else if ("vetv".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 12);
                                } 

                                 else if ("unefon".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                } 
                                else if ("iusacell".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }
                                else if ("nextel".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }
                                else if ("att".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }
                                else if ("at".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }

                                else if ("infonavit".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }

                                else if ("movistar".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 18);
                                }

                                else if ("siapa".equals(camFor)) {
                                    // This is the widest range, allowing anywhere from 10 to 50
                                    // digits.
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10,50);
                                }

                                else if ("hughesnet".equals(camFor)) {
                                    // Equal bounds mean exactly 8 digits.
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 8,8);
                                }
                                else if ("ecogas".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 20);
                                }


                                else if ("telcel".equals(camFor)) {
                                    accountNumberTemp = getGenericNumeroServicio(item.getValue(), 10);
                                }
                                Log.d("accountNumberTemp", "account"+ accountNumberTemp);
                                // null means no extractor branch ran, and "" means the block
                                // failed its rule. The length check turns "" into a skip; every
                                // real match is at least 7 digits long.
                                if(accountNumberTemp != null) {
                                    if(accountNumberTemp.length() > 1 ) {
                                        accountNumber = accountNumberTemp;

                                        // The caller's inputElement extra is echoed back unchanged
                                        // alongside the digits.
                                        String inputElement = getIntent().getExtras().getString("inputElement");

                                        Intent intent = new Intent(OCRActivity.this, MainActivity.class);
                                        // The result travels as purpose "ocr", FORMAT "String" and
                                        // the digits under CONTENT.
                                        intent.putExtra("purpose", "ocr");
                                        intent.putExtra("FORMAT", "String");
                                        intent.putExtra("CONTENT", accountNumber);
                                        intent.putExtra("inputElement", inputElement);
                                        startActivityGracefully(intent);
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

        // The toggle gets a listener only when the device reports a flash, so elsewhere switching
        // it has no effect on the camera.
        if (getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            flashLightButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        // Torch mode keeps the light on for the whole preview, rather than firing
                        // once as for a photo.
                        cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else {
                        cameraSource.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the CameraSource built in onCreate. surfaceDestroyed only stopped it.
        cameraSource.release();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        InformForCameraAndBack();
    }

    /**
     * Without permission, it returns to MainActivity silently with no dialog. An IOException from
     * start is only printed, which leaves the preview blank.
     */
    public void openCamera() {
        if (ContextCompat.checkSelfPermission(OCRActivity.this ,Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(OCRActivity.this, MainActivity.class);
            startActivityGracefully(intent);
        }

        else {
            try {
                cameraSource.start(cameraView.getHolder());
            } catch (IOException ie) {
                ie.printStackTrace();
            }
        }
    }

    /**
     * Wraps a TextRecognizer so that only the part of each frame under textBlockContent is read.
     * It is an inner class because it needs the activity's window manager and that view.
     */
    class CustomTextRecognizer extends Detector<TextBlock> {
        private Detector<TextBlock> mDelegate;
        /**
         * These hold the view bounds and screen size in pixels, captured once on the first frame
         * and reused for every crop.
         */
        private int textBlockWidth;
        private int textBlockHeight;
        private int textBlockLeft;
        private int textBlockTop;
        private int displayWidth;
        private int displayHeight;
        private boolean areVariablesSet;

        public CustomTextRecognizer() {
            mDelegate = new TextRecognizer.Builder(OCRActivity.this.getApplicationContext()).build();
        }

        public SparseArray<TextBlock> detect(Frame frame){
            // Bounds are read lazily because in onCreate, where this object is built, the view has
            // not been laid out and its width and height are still 0.
            if (!areVariablesSet){
                setRequiredVariables();
            }
            Rect bounds;
            Bitmap bitmapCopy;
            int frameWidth = frame.getMetadata().getWidth();
            int frameHeight = frame.getMetadata().getHeight();
            // The frame buffer is read as NV21 and compressed to a JPEG at quality 100, so that
            // BitmapFactory can produce a Bitmap that can be rotated and cropped. This happens for
            // every frame.
            YuvImage yuvImage = new YuvImage(frame.getGrayscaleImageData().array(), ImageFormat.NV21, frameWidth, frameHeight, null);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            bounds = new Rect(0,0,frameWidth, frameHeight);
            yuvImage.compressToJpeg(bounds, 100, byteArrayOutputStream);
            byte[] array = byteArrayOutputStream.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length);
            
            // Any other rotation, 0 included, keeps the bitmap as decoded.
            if (frame.getMetadata().getRotation() == Frame.ROTATION_90) {
                bitmapCopy = rotateImage(bitmap, 90);
            }
            else if (frame.getMetadata().getRotation() == Frame.ROTATION_180) {
                bitmapCopy = rotateImage(bitmap, 180);
            }
            else if (frame.getMetadata().getRotation() == Frame.ROTATION_270) {
                bitmapCopy = rotateImage(bitmap, 270);
            }
            else {
                bitmapCopy = bitmap;
            }

            // crop to the area under textBlockContent, scaled from screen to frame coordinates
            int cropFrameWidth = bitmapCopy.getWidth();
            int cropFrameHeight = bitmapCopy.getHeight();
            // Screen-space bounds are scaled to bitmap pixels with truncating integer division.
            // Example: screen 1080x1920, rotated bitmap 1024x1280, view at left 0, top 960, 1080
            // wide and 240 tall, gives left 0, top 1280*960/1920 = 640, width 1024, and height
            // 1280*240/1920 = 160.
            int left_position = cropFrameWidth * textBlockLeft / displayWidth;
            int top_position = cropFrameHeight * textBlockTop / displayHeight;
            int width = cropFrameWidth * textBlockWidth / displayWidth;
            int height = cropFrameHeight * textBlockHeight / displayHeight;
            // The scaled rectangle must lie inside bitmapCopy, or createBitmap throws.
            Bitmap croppedBitmap = Bitmap.createBitmap(bitmapCopy, left_position, top_position, width, height);
            Frame croppedFrame = new Frame.Builder().setBitmap(croppedBitmap).build();
            // The wrapped recognizer sees only the crop, so block positions are relative to the
            // crop, not to the full frame.
            return mDelegate.detect(croppedFrame);
        }

        public boolean isOperational(){
            return mDelegate.isOperational();
        }
        public boolean setFocus(int id){
            return mDelegate.setFocus(id);
        }
        @Override
        public void release() {
            // The wrapped recognizer is released before the base detector.
            mDelegate.release();
            super.release();
        }
        /**
         * Must run after layout, which detect ensures by calling it on the first frame.
         * areVariablesSet is set last, so the values are captured only once.
         */
        public void setRequiredVariables(){
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            displayHeight = displayMetrics.heightPixels;
            displayWidth = displayMetrics.widthPixels;
            textBlockWidth = textBlockContent.getWidth();
            textBlockHeight = textBlockContent.getHeight();
            textBlockLeft = textBlockContent.getLeft();
            textBlockTop = textBlockContent.getTop();
            areVariablesSet = true;
        }
    }
}
