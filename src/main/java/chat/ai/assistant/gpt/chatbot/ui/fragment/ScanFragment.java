/*
 * Runs a live QR-code scanner: camera frames go through a QR-only detector to a processor that
 * acts on the first hit by beeping and showing an AI-selection sheet, and picking an AI opens a
 * chat session with the code's raw text as the message. Every camera build, start, stop and
 * release is queued on one single-thread executor, so these steps run in submission order off the
 * main thread, and view changes are posted back with runOnUiThread. The scanPending flag lets only
 * one barcode through per scan cycle, and startPreview and resumeCamera set it again. An image
 * chosen through the document picker is decoded, scanned on its own thread and fed into the same
 * beep-and-sheet path.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.camera.BarcodeCameraSource;
import chat.ai.assistant.gpt.chatbot.utils.ImageUtils;
import chat.ai.assistant.gpt.chatbot.utils.PermissionDialogs;
import chat.ai.assistant.gpt.chatbot.utils.ScreenUtils;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lifecycle order matters here: onViewCreated creates the executor and registers the surface
 * callback before onResume queues the first resumeCamera task, and onPause and onResume stop and
 * rebuild the camera each time the fragment leaves and returns.
 */
public class ScanFragment extends Fragment {

    /**
     * Single-threaded, so a queued configure always finishes before a later start, stop or release
     * touches cameraSource. It is shut down in onDestroyView and replaced in onViewCreated.
     */
    private ExecutorService executor;
    /**
     * True means the next detected barcode will be acted on; the processor clears it on the first
     * hit, and it stays false until startPreview or resumeCamera sets it again.
     */
    private boolean scanPending = true;
    private ViewGroup rootView;
    private int screenWidth;
    private int screenHeight;
    private BarcodeDetector barcodeDetector;
    private BarcodeCameraSource cameraSource;
    /**
     * Shared by every detector that configureCamera builds, so scanPending carries over when the
     * camera is rebuilt.
     */
    private Detector.Processor<Barcode> detectionProcessor = new Detector.Processor<Barcode>() {
        @Override
        public void release() {

        }

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            // Frames that arrive after a hit are dropped here until a new scan cycle begins.
            if (!scanPending)  {
                return;
            }
            if (getActivity() == null) {
                return;
            }
            //Check if we have at least one barcode
            if (barcodes.size() != 0) {
                // Cleared before the UI runnable is posted, so frames that arrive while it waits
                // in the queue do not open a second sheet.
                scanPending = false;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only index 0 of the sparse array is used; if several QR codes are in the
                        // frame, the others are ignored.
                        Barcode barcode = barcodes.valueAt(0);
                        playBeep();
                        handleBarcode(barcode);
                    }
                });
            }
        }
    };
    private SurfaceView surfaceView;
    private FirebaseAnalytics analytics;
    /** Whether the preview surface exists, so that onResume knows if surfaceCreated will come. */
    private boolean surfaceReady = false;

    private SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surfaceReady = true;
            try {
                // The start is queued behind any configureCamera task already on the executor. If
                // the camera permission is still missing, nothing starts here, and
                // onRequestPermissionsResult later calls startPreview.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }
                        try {
                            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                cameraSource.start(surfaceView.getHolder());
                            }
                        } catch (Exception e) {
                            if (getActivity() != null) {
                                // Start failures become an analytics error event carrying the
                                // exception message under the type key.
                                Bundle params = new Bundle();
                                params.putString(getActivity().getString(R.string.event_key_type), e.getMessage());
                                analytics.logEvent(getActivity().getString(R.string.event_error), params);
                            }
                        }
                    }
                });
            } catch (Exception e) {
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Cleared so that the next onResume calls resumeCamera(false), which only rebuilds the
            // camera and leaves starting it to surfaceCreated.
            surfaceReady = false;
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hidden while no surface exists; resumeCamera shows it again.
                    surfaceView.setVisibility(View.INVISIBLE);
                }
            });
        }
    };

    /**
     * Called once the camera permission is granted; it rebuilds the source because the one made
     * earlier was never started.
     */
    public void startPreview() {
        // Runs on the executor, like every other camera step, and re-enables detection before the
        // new source starts.
        scanPending = true;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                configureCamera();
                try {
                    cameraSource.start(surfaceView.getHolder());
                } catch (Exception e) {
                    Bundle params = new Bundle();
                    params.putString(getActivity().getString(R.string.event_key_type), e.getMessage());
                    analytics.logEvent(getActivity().getString(R.string.event_error), params);
                }
            }
        });
    }

    /**
     * Must run on the executor thread. Each call builds a fresh detector and camera source, so a
     * stopped source is never started again.
     */
    private void configureCamera() {
        if (getActivity() == null) {
            return;
        }
        // The camera is freed before it is rebuilt, or the old source would keep holding it.
        if (cameraSource != null) {
            cameraSource.release();
        }
        // The old detector is freed as well; the new one below replaces it.
        if (barcodeDetector != null) {
            barcodeDetector.release();
        }
        BarcodeDetector.Builder barcodeDetectorBuilder = new BarcodeDetector.Builder(getActivity());
        barcodeDetectorBuilder.setBarcodeFormats(Barcode.QR_CODE);
        barcodeDetector = barcodeDetectorBuilder.build();
        barcodeDetector.setProcessor(detectionProcessor);

        BarcodeCameraSource.Builder cameraSourceBuilder = new BarcodeCameraSource.Builder(getActivity(), barcodeDetector);
        // Screen height is passed first, and the same two values form screenRatio in the listener
        // below.
        cameraSourceBuilder.setRequestedPreviewSize(screenHeight, screenWidth);
        cameraSourceBuilder.setFocusMode("continuous-picture");
        cameraSource = cameraSourceBuilder.build();
        cameraSource.setPreviewSizeListener(new BarcodeCameraSource.PreviewSizeListener() {
            @Override
            public void onPreviewSize(Size size) {
                if (surfaceView == null)
                    return;
                // Example: on a 1080x2340 screen, screenRatio is 2340/1080 ≈ 2.167. A 1080x2160
                // preview gives previewRatio 2.0, which is smaller, so setScaleX(2.167/2.0 ≈
                // 1.083) widens the view.
                int previewWidth = size.getWidth();
                int previewHeight = size.getHeight();
                float screenRatio = (float)screenHeight / (float)screenWidth;
                float previewRatio = (float)previewHeight /(float)previewWidth;
                // Stretch the preview along one axis so it fills the screen without distortion
                if (previewRatio > screenRatio)
                    surfaceView.setScaleY(previewRatio / screenRatio);
                else
                    surfaceView.setScaleX(screenRatio / previewRatio);
            }
        });
    }

    /**
     * Request code 9000 is matched in onActivityResult, which passes the chosen image to
     * scanImageUri.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 9000);
    }

    /**
     * Shows the sheet first, then queues the camera stop, so no new frames arrive while the user
     * chooses. Dismissing the sheet rebuilds the camera and starts the preview again.
     */
    private void handleBarcode(final Barcode barcode) {
        AiSelectBottomSheet sheet = AiSelectBottomSheet.newInstance(getString(R.string.event_scan_activity));
        sheet.setListener(new AiSelectBottomSheet.SelectionListener() {
            @Override
            public void onSelected(long aiId) {
                // The chat screen receives the AI id, the barcode's raw text as the message and
                // the scan event name as the source.
                startActivity(new Intent(getActivity(), ChatSessionActivity.class)
                        .putExtra("aiID", aiId)
                        .putExtra("message", barcode.rawValue)
                        .putExtra("source", getString(R.string.event_scan_activity)));
            }

            @Override
            public void onDismiss() {
                resumeCamera(true);
            }
        });
        sheet.show(getActivity().getSupportFragmentManager(), "");
        stopCamera();
    }

    /**
     * Builds its own QR-only detector with no processor, so the live scanPending check plays no
     * part. It runs on a new thread, not the camera executor, so it never waits behind camera
     * work.
     */
    private void scanBitmapInBackground(final Bitmap bitmap, final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                final BarcodeDetector.Builder builder = new BarcodeDetector.Builder(activity);
                builder.setBarcodeFormats(Barcode.QR_CODE);
                final BarcodeDetector detector = builder.build();
                final Frame.Builder frameBuilder = new Frame.Builder();
                frameBuilder.setBitmap(bitmap);
                Frame frame = frameBuilder.build();
                try {
                    // detect works synchronously on this single frame and returns the barcodes
                    // found, possibly none.
                    final SparseArray<Barcode> barcodes = detector.detect(frame);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            handleDetectedBarcodes(barcodes, activity);
                        }
                    });
                } catch (Exception e) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(activity, activity.getString(R.string.message_couldnt_read_image), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                // The detector is released whether detect returned or threw. If it threw, the
                // image is reported as unreadable.
                detector.release();
            }
        }).start();
    }


    public void scanImageUri(Uri imageUri, Activity activity) {
        // The bitmap is loaded on the calling thread, which is the main thread when this comes
        // from onActivityResult. If no bitmap results, the unreadable-image toast is shown.
        Bitmap bitmap = ImageUtils.loadBitmap(imageUri, activity);
        if (bitmap != null) {
            scanBitmapInBackground(bitmap, activity);
        } else {
            Toast.makeText(activity, activity.getString(R.string.message_couldnt_read_image), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the same beep-and-sheet path as the live processor but neither reads nor clears
     * scanPending. An empty result gives the no-QR-codes toast instead.
     */
    public void handleDetectedBarcodes(SparseArray<Barcode> barcodes, Activity activity) {
        if (barcodes.size() != 0) {
            Barcode barcode = barcodes.valueAt(0);
            playBeep();
            handleBarcode(barcode);
        } else {
            Toast.makeText(activity, activity.getString(R.string.message_no_qr_codes_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queued like the other camera steps, so it runs after any pending configure or start. The
     * null check covers a stop that comes before the first configureCamera.
     */
    private void stopCamera() {
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (cameraSource != null) {
                        cameraSource.stop();
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * startPreview is false when no surface exists yet; then the task only rebuilds the source,
     * and surfaceCreated starts it later. The view is made visible in both cases.
     */
    private void resumeCamera(final boolean startPreview) {
        // Set on the calling thread before the task is queued, so detections from the newly built
        // source are acted on.
        scanPending = true;
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }
                    configureCamera();
                    if (startPreview) {
                        try {
                            cameraSource.start(surfaceView.getHolder());
                        } catch (Exception e) {
                            if (getActivity() != null) {
                                Bundle params = new Bundle();
                                params.putString(getActivity().getString(R.string.event_key_type), e.getMessage());
                                analytics.logEvent(getActivity().getString(R.string.event_error), params);
                            }
                        }
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            surfaceView.setVisibility(View.VISIBLE);
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * A new ToneGenerator is made for each beep and released on the main looper 200 ms later.
     */
    private static void playBeep() {
        ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneGen.startTone(ToneGenerator.TONE_PROP_NACK,100);
        // The generator is freed once the 100 ms tone has played.
        new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 200);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and missing result data are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == 9000 && data != null) {
            Uri imageUri = data.getData();
            scanImageUri(imageUri, getActivity());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in a field so onViewCreated can look up the surface, buttons and placeholders.
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_scan, container, false);
        analytics = FirebaseAnalytics.getInstance(getActivity());
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping here and rebuilding in onResume keeps the camera held only while the fragment
        // is in the foreground.
        stopCamera();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The last camera source and detector are freed, then the executor ends after its queued
        // tasks; onViewCreated makes a new one.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (cameraSource != null) {
                    cameraSource.release();
                }
                if (barcodeDetector != null) {
                    barcodeDetector.release();
                }
            }
        });
        // shutdown lets the release task queued above run before the thread ends, and it takes no
        // new tasks.
        executor.shutdown();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 201 is the code used when asking for the camera permission in onViewCreated and in the
        // dialog below.
        if (requestCode == 201) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPreview();
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                PermissionDialogs.showCameraPermissionDialog(getActivity(), getString(R.string.message_turn_on_camera_permission_prompt),  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 201);
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A surface that outlived the pause gets no surfaceCreated, so the camera starts here.
        resumeCamera(surfaceReady);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The permission request does not block, so the setup below goes on; surfaceCreated only
        // starts the camera once the permission is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 201);
        }
        // Created before the surface callback is added and before onResume, so every later submit
        // has a live executor.
        executor = Executors.newSingleThreadExecutor();
        surfaceView = rootView.findViewById(R.id.surfaceView);
        surfaceView.getHolder().addCallback(surfaceCallback);
        View scanImageView = rootView.findViewById(R.id.ivScanImage);
        scanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImagePicker();
            }
        });
        View closeImageView = rootView.findViewById(R.id.ivClose);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        // The top and bottom placeholder views take the status-bar and navigation-bar heights so
        // the layout clears the system bars.
        View placeholder = rootView.findViewById(R.id.viewStatusBarPlaceholder);
        ViewGroup.LayoutParams layoutParams = placeholder.getLayoutParams();
        layoutParams.height = ScreenUtils.getStatusBarHeight(getActivity());
        placeholder = rootView.findViewById(R.id.viewNavigationBarPlaceholder);
        layoutParams = placeholder.getLayoutParams();
        layoutParams.height = ScreenUtils.getNavigationBarHeight(getActivity());
        screenWidth = ScreenUtils.getScreenWidth(getActivity());
        int statusBarHeight = ScreenUtils.getStatusBarHeight(getActivity());
        int navBarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
        // From API 27 on, the reported height is used as is. Below that, the status bar and the
        // navbar_height dimension are taken off, for example 2000 − 50 − 100 = 1850 px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            screenHeight = ScreenUtils.getScreenHeight(getActivity());
        } else {
            screenHeight =  ScreenUtils.getScreenHeight(getActivity()) - statusBarHeight - navBarHeight;
        }
    }
}
