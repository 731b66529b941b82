/*
 * Robolectric tests that drive the scanner activity through launch, the camera permission answers,
 * surface callbacks and camera preview frames, then check the views, permission requests, dialogs,
 * toasts, vibration, started activity, finishing and camera release. The stub CameraSource opens
 * the camera and feeds each preview frame to the ZXing-backed stub detector, so QR codes built by
 * frame reach the activity's processor as they would on a device. Each test calls launch first;
 * answerCamera, surface and the preview callback then play the device's side. idle drains the main
 * looper after each event so posted work has run before asserting. The camera helper reads the
 * open Camera out of the CameraSource by reflection.
 */
package com.zalratec.mettlqrscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.vision.CameraSource;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Shared by the tests to grant the camera permission and to reach system services such as the
     * vibrator.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, because Robolectric has no camera until one is registered.
     */
    @Before
    public void giveBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The stub CameraSource looks up a camera by scanning ids below
        // Camera.getNumberOfCameras() for the wanted facing. Without this back-facing id 0, that
        // scan finds nothing and start throws an IOException.
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    public void launcherOpensScannerAndRequestsCamera() throws Exception {
        MainActivity activity = launch();

        // Both views show at launch, before any permission answer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.camera_preview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.scanner_line).getVisibility());
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // No camera is open yet, since the permission has not been granted.
        assertNull(camera(activity));
    }

    @Test
    public void cameraPreviewsWhileHeldWithAnimatedLineUntilSurfaceIsDestroyed() throws Exception {
        MainActivity activity = launch();
        // A surface created while the permission is missing must not open the camera.
        surface(activity, true);
        assertNull(camera(activity));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The same callback after the grant now opens camera 0 and previews into the activity's
        // holder.
        surface(activity, true);
        Camera camera = camera(activity);
        assertTrue(shadowOf(camera).isPreviewing());
        assertSame(activity.cameraPreview.getHolder(), shadowOf(camera).getPreviewDisplay());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // A later grant answer does not open a second camera: the stub start returns early while a
        // camera is held, so the same instance stays.
        answerCamera(activity, true);
        assertSame(camera, camera(activity));
        assertNotNull(activity.scanner_line.getAnimation());

        // Destroying the surface stops the source, which releases the camera.
        surface(activity, false);
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void deniedCameraAsksAgainOrClosesWhereRationaleIsDue() throws Exception {
        MainActivity activity = launch();
        // Without a rationale flag, a denial shows no dialog and leaves the activity running.
        answerCamera(activity, false);
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(activity.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // Kept so the request made from the dialog can be told apart from it by identity.
        PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        answerCamera(activity, false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("To capture QR code"));
        // The positive button asks for the camera again with the same code 200.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(first, again);
        assertEquals(200, again.requestCode);
        assertFalse(activity.isFinishing());

        answerCamera(activity, false);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertNull(camera(activity));
    }

    @Test
    public void companyQrCodeOpensResultOnce() throws Exception {
        MainActivity activity = launch();
        answerCamera(activity, true);
        Camera camera = camera(activity);
        String url = "https://tests.zalratec.com/exam/42";
        // The frame is drawn at the camera's preview size because the stub hands the detector
        // exactly that width and height.
        byte[] code = frame(camera, url, BarcodeFormat.QR_CODE);

        shadowOf(camera).invokePreviewCallback(code);
        // Two frames arrive before the looper runs and a third after it, yet the check below
        // expects only one started activity.
        shadowOf(camera).invokePreviewCallback(code);
        idle();
        shadowOf(camera).invokePreviewCallback(code);
        idle();

        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(url, result.getStringExtra("url"));
        // A second start would show up here, so this proves the result opens once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("QR scanned successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        assertTrue(activity.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void otherQrCodeClosesScannerAndNoQrCodeDoesNothing() throws Exception {
        MainActivity activity = launch();
        answerCamera(activity, true);
        Camera camera = camera(activity);

        // A format of null draws no code, and a CODE_128 barcode is not read because the stub
        // detector only decodes QR codes, so neither frame has any effect.
        shadowOf(camera).invokePreviewCallback(frame(camera, null, null));
        shadowOf(camera).invokePreviewCallback(frame(camera, "tests.zalratec.com", BarcodeFormat.CODE_128));
        idle();
        assertFalse(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());

        // A readable QR code whose text is not a company link closes the scanner with a toast and
        // starts nothing.
        shadowOf(camera).invokePreviewCallback(frame(camera, "https://example.com", BarcodeFormat.QR_CODE));
        idle();
        assertEquals("Zalratec QR Scanner should be used for Zalratec QR codes only.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shadowOf(camera).isReleased());
    }

    /** Starts the activity that the manifest names as the launcher. */
    private MainActivity launch() throws Exception {
        // The launcher comes from the manifest, so the test also fails if another activity is
        // named there; the cast below throws if it is not MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, which is when the camera
        // permission is requested.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        return activity;
    }

    /**
     * The grant is made before the callback so that a permission check made while handling it
     * agrees with the result.
     */
    private void answerCamera(MainActivity activity, boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        }
        // Code 200 matches the request code the activity uses, as the launch test asserts.
        activity.onRequestPermissionsResult(200, new String[]{Manifest.permission.CAMERA}, new int[]{
                granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    /**
     * Robolectric makes no real surface, so this calls every callback registered on the fake
     * holder by hand.
     */
    private static void surface(MainActivity activity, boolean created) {
        SurfaceHolder holder = activity.cameraPreview.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(activity.cameraPreview).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    /**
     * Reads the stub CameraSource's private field: null before start opens a camera and again
     * after stop.
     */
    private static Camera camera(MainActivity activity) throws ReflectiveOperationException {
        Field field = CameraSource.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(activity.cameraSource);
    }

    /** An NV21 preview frame of the camera's preview size showing the code, or nothing without a format. */
    private static byte[] frame(Camera camera, String text, BarcodeFormat format) throws Exception {
        Camera.Size size = camera.getParameters().getPreviewSize();
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma; the luma bytes are overwritten below.
        Arrays.fill(nv21, (byte) 128);
        // The code is scaled to fill the whole frame, so its modules are large enough for the
        // reader.
        BitMatrix code = format == null ? null : new MultiFormatWriter().encode(text, format, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and all else 255, so a frame without a code is plain
                // white.
                nv21[y * size.width + x] = code != null && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /**
     * Runs everything posted to the main thread, such as dialog clicks and work posted from the
     * detector's processor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
