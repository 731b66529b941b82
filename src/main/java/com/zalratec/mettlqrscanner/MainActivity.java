/*
 * Scans QR codes with the back camera and passes the first accepted result to ResultActivity.
 * onCreate asks for camera permission and builds a QR-only BarcodeDetector and a CameraSource that
 * feeds it. The camera starts either when the preview surface is created or after permission is
 * granted, whichever finds the permission already held. The detector's processor gets detections
 * off the UI thread and posts each non-empty batch to the preview view, so result handling runs on
 * the UI thread. There the isQRScanned flag lets only the first handled batch act, and that call
 * releases the detector and finishes the activity.
 */
package com.zalratec.mettlqrscanner;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends AppCompatActivity {

    SurfaceView cameraPreview;
    SurfaceView scanner_line;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    /**
     * Set true by updateResultOnTextView; once true, any batch posted later is ignored in
     * takeLockAndUpdateTextOnNewActivity.
     */
    boolean isQRScanned = false;
    ReentrantLock reentrantLock;
    Animation animation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isQRScanned = false;

        // Request code 200 is matched in onRequestPermissionsResult; the answer arrives
        // asynchronously, so the camera is not started from here.
        ActivityCompat.requestPermissions(MainActivity.this,
                new String[]{
                        Manifest.permission.CAMERA
                },
                200);

        defineComponents();

        barcodeDetector = getBarcodeDetector();
        // The CameraSource is built around the detector, so the detector must exist first; camera
        // frames go to the detector and then to the processor set below.
        cameraSource = getCameraSource(barcodeDetector);
        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Starts only if permission is already held; otherwise loadCameraOnMainActivity
                // starts it after the grant.
                startCamera(holder);
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                cameraSource.stop();
            }
        });

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                scanner_line.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Attaching the processor routes every detection batch into getProcessor's callback.
        barcodeDetector.setProcessor(getProcessor());

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cameraSource.stop();
        barcodeDetector.release();
    }

    private Detector.Processor<Barcode> getProcessor() {
        return new Detector.Processor<Barcode>() {

            @Override
            public void release() { }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                // This callback runs on the detector's thread; posting to cameraPreview moves view
                // changes, toasts and activity starts onto the UI thread.
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                if (barcodes.size() > 0) {
                    cameraPreview.post(() -> takeLockAndUpdateTextOnNewActivity(barcodes));
                }
            }

        };
    }

    private void takeLockAndUpdateTextOnNewActivity(SparseArray<Barcode> barcodes) {
        // Posted runnables run one at a time on the UI thread, so after the first result sets the
        // flag, later batches fall through here and do nothing.
        if (!isQRScanned) {
            reentrantLock.lock();
            try {
               updateResultOnTextView(barcodes);
            } catch (Exception e) {
                displayToastMessage(
                        MainActivity.this.getApplicationContext(),
                        "Exception :" + e.getMessage(),
                        Toast.LENGTH_SHORT);
            } finally {
                reentrantLock.unlock();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 200 matches both the request in onCreate and the one made by the dialog's Continue
        // button.
        if (requestCode == 200) {
            // An empty result array is treated the same as a denial.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                loadCameraOnMainActivity();

            } else {
                // shouldShowRequestPermissionRationale exists only from API 23; when it returns
                // false no dialog appears and the camera stays off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        // Continue asks again with code 200, so this method runs again; Not Now
                        // finishes the activity, and setCancelable(false) forces one of the two
                        // choices.
                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage("To capture QR code, allow Zalratec QR Scanner to access your camera.")
                                .setPositiveButton("Continue", ((dialogInterface, i)
                                        -> requestPermissions(
                                        new String[]{
                                                Manifest.permission.CAMERA
                                        },
                                        200)))
                                .setNegativeButton("Not Now", ((dialogInterface, i) -> finish()))
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                }
            }
        }
    }

    private void updateResultOnTextView(SparseArray<Barcode> barcodes) throws InterruptedException {
        // Setting the flag first makes batches already queued on the UI thread skip, even before
        // finish takes effect.
        isQRScanned = true;
        barcodeDetector.release();
        vibratePhone(500);
        // valueAt(0) takes the barcode at the first index; other codes found in the same batch are
        // ignored.
        String result = barcodes.valueAt(0).displayValue;
        //Checks for the valid QR image
        if(result.contains("tests.zalratec.")) {
            displayToastMessage(
                    MainActivity.this.getApplicationContext(),
                    "QR scanned successfully",
                    Toast.LENGTH_SHORT);
            Intent i = new Intent(MainActivity.this, ResultActivity.class);
            i.putExtra("url", result);
            // Finishing before startActivity keeps MainActivity off the back stack; ResultActivity
            // starts a fresh one to scan again.
            MainActivity.this.finish();
            startActivity(i);
        } else{
            displayToastMessage(MainActivity.this.getApplicationContext(),
                    "Zalratec QR Scanner should be used for Zalratec QR codes only.",
                    Toast.LENGTH_LONG);
            MainActivity.this.finish();
        }

        // Runs in both branches, after finish was requested.
        cameraSource.stop();
        scanner_line.clearAnimation();
    }

    private void loadCameraOnMainActivity() {
        // Called after the grant, when the surface may already exist and surfaceCreated will not
        // fire again, so the camera is started directly here.
        startCamera(cameraPreview.getHolder());
        scanner_line.setVisibility(View.VISIBLE);
        scanner_line.startAnimation(animation);
    }

    private void displayToastMessage(Context context, String message, int length) {
        Toast.makeText(context, message, length).show();
    }

    private boolean checkCameraPermission() {
        return ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void startCamera(SurfaceHolder holder) {
        // Starting without permission is skipped silently, which covers surfaceCreated running
        // before the user answers.
        if(checkCameraPermission()) {
            try {
                cameraSource.start(holder);
            } catch (IOException e) {
                displayToastMessage(
                        MainActivity.this.getApplicationContext(),
                        "Exception :" + e.getMessage(),
                        Toast.LENGTH_SHORT);
            }
        }
    }

    private void vibratePhone(long millis) {
        ((Vibrator)getApplicationContext()
                .getSystemService(Context.VIBRATOR_SERVICE))
                .vibrate(millis);
    }

    private void defineComponents() {
        cameraPreview = findViewById(R.id.camera_preview);
        scanner_line = findViewById(R.id.scanner_line);
        reentrantLock = new ReentrantLock();
        animation = AnimationUtils.loadAnimation(this, R.anim.animation);
        scanner_line.setVisibility(View.VISIBLE);
    }

    private BarcodeDetector getBarcodeDetector() {
        // Restricting to QR_CODE means other barcode formats never reach the processor.
        return new BarcodeDetector.Builder(this)
                .setBarcodeFormats(Barcode.QR_CODE)
                .build();
    }

    private CameraSource getCameraSource(BarcodeDetector barcodeDetector) {
        // Uses the back camera with autofocus.
        return new CameraSource.Builder(this, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(true)
                .build();
    }
}
