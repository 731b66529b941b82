// Stand-in for Google's vision library (com.google.android.gms.vision): the served one decodes only through Google Play services.
package com.google.android.gms.vision;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

/** Streams the preview of one camera into a surface and each preview frame into a detector. */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> detector;
    private final int facing;
    private final boolean autoFocus;
    private Camera camera;

    private CameraSource(Detector<?> detector, int facing, boolean autoFocus) {
        this.detector = detector;
        this.facing = facing;
        this.autoFocus = autoFocus;
    }

    public synchronized CameraSource start(SurfaceHolder holder) throws IOException {
        if (camera != null) {
            return this;
        }
        try {
            camera = Camera.open(cameraId());
            Camera.Parameters parameters = camera.getParameters();
            String focus = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            if (autoFocus && parameters.getSupportedFocusModes().contains(focus)) {
                parameters.setFocusMode(focus);
                camera.setParameters(parameters);
            }
            Camera.Size size = parameters.getPreviewSize();
            camera.setPreviewDisplay(holder);
            // Frames are decoded on the camera callback as they arrive; the public library instead
            // hands them to its own processing thread.
            camera.setPreviewCallback((data, c) -> detector.receiveFrame(data, size.width, size.height));
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            stop();
            throw new IOException("Could not start the camera: " + e.getMessage(), e);
        }
        return this;
    }

    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private int cameraId() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                return id;
            }
        }
        throw new IOException("No camera faces " + facing);
    }

    public static class Builder {
        private final Detector<?> detector;
        private int facing = CAMERA_FACING_BACK;
        private boolean autoFocus;

        /**
         * The context is ignored here, while the public builder rejects a null context or
         * detector.
         */
        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setFacing(int facing) {
            this.facing = facing;
            return this;
        }

        public Builder setAutoFocusEnabled(boolean autoFocus) {
            this.autoFocus = autoFocus;
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector, facing, autoFocus);
        }
    }
}
