/*
 * Drives the android.hardware.Camera API. start opens the camera, picks the supported preview size
 * nearest the requested one and registers a buffered preview callback with two reusable buffers.
 * Each frame goes to the detector on a single worker thread. cameraLock guards camera, previewSize
 * and decoding, which the camera's callback thread, the worker, start and stop all touch. A buffer
 * returns to the camera only once its frame is skipped or decoded. stop frees the camera and start
 * can follow it; release also shuts the worker down.
 */
package chat.ai.assistant.gpt.chatbot.ui.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the back camera's preview in a SurfaceHolder and hands its frames (NV21) to a detector.
 * One frame is decoded at a time on a worker thread; frames arriving meanwhile are dropped.
 */
public class BarcodeCameraSource {
    private final Detector<?> detector;
    private final int requestedWidth;
    private final int requestedHeight;
    private final String focusMode;
    private final ExecutorService frameExecutor = Executors.newSingleThreadExecutor();
    private final Object cameraLock = new Object();
    private Camera camera;
    private Size previewSize;
    private boolean decoding;
    private PreviewSizeListener previewSizeListener;

    private BarcodeCameraSource(Builder builder) {
        detector = builder.detector;
        requestedWidth = builder.requestedWidth;
        requestedHeight = builder.requestedHeight;
        focusMode = builder.focusMode;
    }

    public void setPreviewSizeListener(PreviewSizeListener listener) {
        previewSizeListener = listener;
    }

    /**
     * Opens the camera and starts the preview. The listener gets the preview size as shown on a
     * portrait screen (the camera's landscape size turned by 90 degrees).
     */
    public BarcodeCameraSource start(SurfaceHolder holder) throws IOException {
        synchronized (cameraLock) {
            // Already started: the call returns at once and the size listener is not called again.
            if (camera != null) {
                return this;
            }
            // The no-argument open takes the first back-facing camera.
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            // Example: with the default 1024x768 request, 1280x720 is 256+48=304 away and 800x600
            // is 224+168=392, so 1280x720 is chosen.
            Camera.Size size = nearestPreviewSize(parameters.getSupportedPreviewSizes());
            parameters.setPreviewSize(size.width, size.height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            // Applied only when one was requested and the camera lists it as supported; otherwise
            // the camera's own mode stays.
            if (focusMode != null && focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
            // Turns only the shown preview for a portrait screen; the frame bytes keep the
            // camera's landscape layout, which is why frames use previewSize as is.
            camera.setDisplayOrientation(90);
            previewSize = new Size(size.width, size.height);

            // NV21 is 12 bits per pixel, so 1280x720 needs 1280*720*12/8 = 1,382,400 bytes per
            // buffer.
            int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
            camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera source) {
                    handOn(data, source);
                }
            });
            // Two buffers let the camera fill one while the other is with the detector; with
            // buffered callbacks, no frame is delivered while no buffer is queued.
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.addCallbackBuffer(new byte[bufferSize]);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        }
        if (previewSizeListener != null) {
            // Width and height are swapped for the portrait display: a 1280x720 preview is
            // reported as 720x1280.
            previewSizeListener.onPreviewSize(new Size(previewSize.getHeight(), previewSize.getWidth()));
        }
        return this;
    }

    /**
     * Sums the width and height gaps; only a strictly smaller sum replaces the best so far, so on
     * a tie the earlier size in the list is kept.
     */
    private Camera.Size nearestPreviewSize(List<Camera.Size> sizes) {
        Camera.Size nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int distance = Math.abs(size.width - requestedWidth) + Math.abs(size.height - requestedHeight);
            if (distance < nearestDistance) {
                nearest = size;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void handOn(final byte[] data, final Camera source) {
        final Size size;
        synchronized (cameraLock) {
            // A frame from a camera other than the current one, after stop or a restart, is
            // dropped and its buffer is not handed back to the camera that is gone.
            if (camera != source) {
                return;
            }
            // A decode is already running, so this frame is skipped and its buffer goes straight
            // back to the camera to be refilled.
            if (decoding) {
                source.addCallbackBuffer(data);
                return;
            }
            decoding = true;
            // Copied under the lock so the worker decodes with the size that belongs to this
            // frame.
            size = previewSize;
        }
        // The single-thread executor never runs two decodes at once, and the decoding flag keeps
        // at most one frame waiting or in progress.
        frameExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    detector.receiveFrame(new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), size.getWidth(), size.getHeight(), ImageFormat.NV21)
                            .build());
                } finally {
                    // In finally so decoding is cleared and the buffer is returned even when the
                    // detector throws.
                    synchronized (cameraLock) {
                        decoding = false;
                        // After stop, camera is null or a new one, so the old camera's buffer is
                        // not handed back.
                        if (camera == source) {
                            source.addCallbackBuffer(data);
                        }
                    }
                }
            }
        });
    }

    /**
     * Stops the preview and frees the camera; start opens it again.
     */
    public void stop() {
        synchronized (cameraLock) {
            if (camera == null) {
                return;
            }
            // Clearing the callback before release stops further frames; camera set to null makes
            // any running handOn or worker see a different camera and keep its buffer.
            camera.stopPreview();
            camera.setPreviewCallbackWithBuffer(null);
            camera.release();
            camera = null;
        }
    }

    /**
     * Stops the camera and ends the frame thread; the source is not started again.
     */
    public void release() {
        stop();
        // shutdown lets a queued decode finish but accepts no new ones.
        frameExecutor.shutdown();
    }

    public interface PreviewSizeListener {
        void onPreviewSize(Size size);
    }

    /**
     * Defaults are a 1024x768 requested size and no focus mode, which leaves the camera's own.
     */
    public static class Builder {
        private final Detector<?> detector;
        private int requestedWidth = 1024;
        private int requestedHeight = 768;
        private String focusMode;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        /**
         * Only a target: start picks the nearest size the camera supports.
         */
        public Builder setRequestedPreviewSize(int width, int height) {
            requestedWidth = width;
            requestedHeight = height;
            return this;
        }

        /**
         * Ignored at start when the camera does not list this mode as supported.
         */
        public Builder setFocusMode(String mode) {
            focusMode = mode;
            return this;
        }

        public BarcodeCameraSource build() {
            return new BarcodeCameraSource(this);
        }
    }
}
