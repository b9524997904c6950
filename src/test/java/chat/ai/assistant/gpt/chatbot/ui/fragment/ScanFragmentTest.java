package chat.ai.assistant.gpt.chatbot.ui.fragment;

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
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import chat.ai.assistant.gpt.chatbot.AppDatabase;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * Scanning a QR code from a picked image and from the camera, then chatting with its text.
 * Native graphics give the picked image real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanFragmentTest {

    private ActivityController<ScanActivity> controller;

    @Before
    public void freshDatabase() throws Exception {
        resetDatabase();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void closeScreen() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        resetDatabase();
    }

    @Test
    public void aPickedImageWithAQrCodeOpensThePickerAndThenTheChatWithItsText() throws Exception {
        AiAssistant ai = insertAssistant("Reader");
        ScanActivity activity = openScan();

        pickImage(activity, qrBitmap("https://example.org/menu"));

        AiSelectBottomSheet picker = waitForPicker(activity);
        assertEquals(app().getString(R.string.title_send_message_to),
                ((android.widget.TextView) picker.getView().findViewById(R.id.tvForwardMessageTitle)).getText().toString());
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
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);

        pickImage(activity, blank);

        waitFor(() -> app().getString(R.string.message_no_qr_codes_found).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCameraFrameWithAQrCodeOpensThePicker() throws Exception {
        insertAssistant("Reader");
        ScanActivity activity = openScan();
        ScanFragment scan = (ScanFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        SurfaceView surface = activity.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        waitFor(() -> field(scan, "cameraSource") != null);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        waitFor(() -> field(field(scan, "cameraSource"), "camera") != null);
        Camera camera = (Camera) field(field(scan, "cameraSource"), "camera");
        waitFor(() -> shadowOf(camera).isPreviewing());
        assertNotNull(shadowOf(camera).getPreviewDisplay());

        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(nv21(qrBitmap("hello from the camera"), size.width, size.height));

        AiSelectBottomSheet picker = waitForPicker(activity);
        rowAt(picker.recyclerView, 0).performClick();
        settle();
        assertEquals("hello from the camera", shadowOf(activity).getNextStartedActivity().getStringExtra("message"));
    }

    // ---- helpers ----

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private ScanActivity openScan() throws Exception {
        controller = Robolectric.buildActivity(ScanActivity.class).setup();
        settle();
        return controller.get();
    }

    /** Taps the gallery button and answers the picker with a PNG of the bitmap. */
    private static void pickImage(ScanActivity activity, Bitmap bitmap) throws Exception {
        File file = new File(app().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.ivScanImage).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static Bitmap qrBitmap(String text) throws Exception {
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
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, 0, width * height, (byte) 255);
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < code.getHeight() && y < height; y++) {
            for (int x = 0; x < code.getWidth() && x < width; x++) {
                frame[y * width + x] = (byte) (code.getPixel(x, y) == Color.BLACK ? 0 : 255);
            }
        }
        return frame;
    }

    private static AiSelectBottomSheet waitForPicker(ScanActivity activity) throws Exception {
        final AiSelectBottomSheet[] found = {null};
        waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof AiSelectBottomSheet) {
                    found[0] = (AiSelectBottomSheet) f;
                }
            }
            return found[0] != null && found[0].recyclerView != null
                    && found[0].recyclerView.getAdapter().getItemCount() > 0;
        });
        return found[0];
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static View rowAt(RecyclerView rv, int position) {
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 1920);
            holder = rv.findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    private static AiAssistant insertAssistant(String name) throws Exception {
        AiAssistant ai = new AiAssistant(name, "Be helpful.", "About " + name, "none.png", -1, "1", 0, false,
                "", "", 1000L, 1000L, name);
        ai.id = db(() -> AppDatabase.getDatabase(app()).getFirstDao().getParentId(ai));
        return ai;
    }

    private static <T> T db(Callable<T> query) throws Exception {
        return AppDatabase.databaseExecutor.submit(query).get();
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    private static void resetDatabase() throws Exception {
        Field f = AppDatabase.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        AppDatabase db = (AppDatabase) f.get(null);
        if (db != null) {
            AppDatabase.databaseExecutor.submit(() -> db.close()).get();
        }
        f.set(null, null);
    }
}
