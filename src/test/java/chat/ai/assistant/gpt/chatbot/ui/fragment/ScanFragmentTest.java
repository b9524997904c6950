/*
 * Robolectric tests drive the scan screen's two input paths, a picked gallery image and a camera
 * preview frame, and check what follows a decoded QR code: the assistant picker opens, and tapping
 * its first row starts ChatSessionActivity with the code's text, the assistant id and the scan
 * source. Every test starts from a reset database with camera permission granted, and teardown
 * closes screens and resets again. Codes are drawn with ZXing's QRCodeWriter. Picked images go
 * through a PNG file and a faked activity result, while camera frames are hand-built NV21 arrays
 * handed to the shadow camera's preview callback. Results show up only after later work, so steps
 * poll with waitFor and settle instead of asserting at once.
 */
package chat.ai.assistant.gpt.chatbot.ui.fragment;

import static chat.ai.assistant.gpt.chatbot.TestSupport.app;
import static chat.ai.assistant.gpt.chatbot.TestSupport.closeScreens;
import static chat.ai.assistant.gpt.chatbot.TestSupport.fragment;
import static chat.ai.assistant.gpt.chatbot.TestSupport.insertAssistant;
import static chat.ai.assistant.gpt.chatbot.TestSupport.resetDatabase;
import static chat.ai.assistant.gpt.chatbot.TestSupport.rowAt;
import static chat.ai.assistant.gpt.chatbot.TestSupport.settle;
import static chat.ai.assistant.gpt.chatbot.TestSupport.track;
import static chat.ai.assistant.gpt.chatbot.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;


import chat.ai.assistant.gpt.chatbot.R;
import chat.ai.assistant.gpt.chatbot.data.model.AiAssistant;
import chat.ai.assistant.gpt.chatbot.ui.activity.ChatSessionActivity;
import chat.ai.assistant.gpt.chatbot.ui.activity.ScanActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * Scanning a QR code from a picked image and from the camera, then chatting with its text.
 * Native graphics give the picked image real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanFragmentTest {

    @Before
    public void freshDatabase() throws Exception {
        resetDatabase();
        // Granted before any activity is built, so the scan screen already holds the camera
        // permission when it opens.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void closeScreen() throws Exception {
        closeScreens();
        resetDatabase();
    }

    @Test
    public void aPickedImageWithAQrCodeOpensThePickerAndThenTheChatWithItsText() throws Exception {
        // This assistant is the only one in the database, so it becomes row 0 of the picker, and
        // the aiID check below relies on that.
        AiAssistant ai = insertAssistant("Reader", "1");
        ScanActivity activity = openScan();

        pickImage(activity, qrBitmap("https://example.org/menu"));

        AiSelectBottomSheet picker = waitForPicker(activity);
        assertEquals(app().getString(R.string.title_send_message_to),
                ((android.widget.TextView) picker.getView().findViewById(R.id.tvForwardMessageTitle)).getText().toString());
        // The tap on the picker row is what starts the chat, so the intent is read only after this
        // and settle.
        rowAt(picker.recyclerView, 0).performClick();
        settle();

        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatSessionActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("https://example.org/menu", chat.getStringExtra("message"));
        assertEquals(ai.id, chat.getLongExtra("aiID", -1));
        assertEquals(app().getString(R.string.event_scan_activity), chat.getStringExtra("source"));
    }

    @Test
    public void aPickedImageWithoutACodeSaysNoneWasFound() throws Exception {
        ScanActivity activity = openScan();
        // A new ARGB_8888 bitmap starts fully transparent, so it is erased to opaque white to give
        // a plain image with nothing to decode.
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);

        pickImage(activity, blank);

        // The outcome is a toast rather than a picker, so the test polls until the latest toast
        // shows the no-codes message.
        waitFor(() -> app().getString(R.string.message_no_qr_codes_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCameraFrameWithAQrCodeOpensThePicker() throws Exception {
        insertAssistant("Reader", "1");
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity activity = track(controller);
        settle();
        ScanFragment scan = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        // No real surface exists under Robolectric, so the test fires surfaceCreated on the
        // registered callbacks itself through the fake holder.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // The surface callbacks are fired only once the fragment holds a camera source.
        waitFor(() -> field(scan, "cameraSource") != null);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera source's camera field is read through reflection, because it is set only
        // after the camera has opened.
        waitFor(() -> field(field(scan, "cameraSource"), "camera") != null);
        Camera first = (Camera) field(field(scan, "cameraSource"), "camera");
        waitFor(() -> shadowOf(first).isPreviewing());
        assertNotNull(shadowOf(first).getPreviewDisplay());

        // A pause that leaves the surface in place (a dialog over the screen) starts the camera again on resume.
        controller.pause().resume();
        // The camera is looked up again after resume rather than reusing the first reference, so
        // the frame goes to whichever Camera is previewing now.
        waitFor(() -> field(field(scan, "cameraSource"), "camera") != null);
        Camera camera = (Camera) field(field(scan, "cameraSource"), "camera");
        waitFor(() -> shadowOf(camera).isPreviewing());

        // The frame is built to the current preview size, so the callback gets a buffer of the
        // length the camera would deliver.
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(qrBitmap("hello from the camera"), size.width, size.height));

        AiSelectBottomSheet picker = waitForPicker(activity);
        rowAt(picker.recyclerView, 0).performClick();
        settle();
        assertEquals("hello from the camera", shadowOf(activity).getNextStartedActivity().getStringExtra("message"));
    }

    // ---- helpers ----

    private static ScanActivity openScan() throws Exception {
        // setup() drives the activity through create, start and resume before the screen is
        // settled.
        ScanActivity activity = track(Robolectric.buildActivity(ScanActivity.class).setup());
        settle();
        return activity;
    }

    /** Taps the gallery button and answers the picker with a PNG of the bitmap. */
    private static void pickImage(ScanActivity activity, Bitmap bitmap) throws Exception {
        // A fixed file name is used, so each call overwrites the previous picked image.
        File file = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the 100 quality hint is ignored and the module edges survive
            // exactly.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.ivScanImage).performClick();
        // The gallery button must have asked for ACTION_OPEN_DOCUMENT, and the reply carries a
        // file URI as its data, as a document picker would.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Bitmap qrBitmap(String text) throws Exception {
        // The 240×240 request includes ZXing's quiet margin, so the matrix comes out at least that
        // size with the modules centred.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /** A camera frame in NV21: the code's grey levels in the Y plane on a white ground, neutral colour. */
    private static byte[] nv21(Bitmap code, int width, int height) {
        // NV21 holds a full-size Y plane followed by interleaved VU samples, one pair per 2×2
        // block; for 640×480 that is 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        // A chroma value of 128 means zero colour, so the frame is pure greyscale.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        // Both loops stop at the smaller of the code and the frame, so a code larger than the
        // preview is cropped instead of overrunning the array.
        for (int y = 0; y < code.getHeight() && y < height; y++) {
            for (int x = 0; x < code.getWidth() && x < width; x++) {
                // The Y plane is row-major, so index y*width + x is the pixel's luminance; the
                // exact match on BLACK works because qrBitmap writes only pure black or white.
                frame[y * width + x] = (byte) (code.getPixel(x, y) == Color.BLACK ? 0 : 255);
            }
        }
        return frame;
    }

    private static AiSelectBottomSheet waitForPicker(ScanActivity activity) throws Exception {
        // The wait lasts until the sheet, its list and at least one row all exist, because callers
        // click row 0 right away.
        waitFor(() -> {
            AiSelectBottomSheet picker = fragment(activity, AiSelectBottomSheet.class);
            return picker != null && picker.recyclerView != null && picker.recyclerView.getAdapter().getItemCount() > 0;
        });
        // The sheet is looked up again because the instance found inside the lambda cannot be
        // returned from it.
        return fragment(activity, AiSelectBottomSheet.class);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, so
        // the field must be declared there or NoSuchFieldException is thrown.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
