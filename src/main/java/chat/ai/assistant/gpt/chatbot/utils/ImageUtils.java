/*
 * Collects helpers for pictures, user messages, outside links and the chat request. Picked images
 * come back to a fragment with the codes set in pickImage. The caller then passes the Uri to
 * saveImage, which writes into profile_pics or background_pics through PictureFiles, or to
 * loadBitmap. verifyPurchase obtains an auth token. It builds the JSON on the caller's thread,
 * OkHttp sends it asynchronously, the answer is parsed on OkHttp's thread, and exactly one
 * ApiCallback outcome is posted to the main looper.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import chat.ai.assistant.gpt.chatbot.R;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class ImageUtils {

    /**
     * From verifyPurchase, onRetry means a new token has been stored and the caller may repeat its
     * request; the suggestion argument is always null there.
     */
    public interface ApiCallback {
        void onFailure(IOException e);

        void onRetry();

        void onApiError(int statusCode, String message, String errorType, String param, String code, String suggestion);
    }

    // The hidden strings stay hidden: the argument is returned unchanged.
    public static String decode(String value) {
        return value;
    }

    // Pictures

    // Opens the system image picker; the result comes to the fragment with request code 9000, or
    // 9001 when the picture is a chat background.
    public static void pickImage(Activity activity, Fragment fragment, boolean background) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Started through the fragment so that fragment's onActivityResult receives the picked
        // document Uri.
        fragment.startActivityForResult(intent, background ? 9001 : 9000);
    }

    public static String newFileName() {
        // A new random name each time, so a new picture never overwrites the file still in use
        // before deleteOld removes it.
        return UUID.randomUUID().toString();
    }

    // Copies the picked image into profile_pics/newName, or into background_pics/newName when
    // oldName is AppUtils.getBackgroundDir; otherwise the profile picture oldName is deleted.
    public static void saveImage(Context context, Uri uri, String newName, String oldName) {
        // Example: an oldName equal to AppUtils.getBackgroundDir selects background_pics; any
        // other value, including null, selects profile_pics.
        boolean background = oldName != null && oldName.equals(AppUtils.getBackgroundDir(context));
        File file = background ? PictureFiles.getBackgroundPicFile(newName, context) : PictureFiles.getProfilePicFile(newName, context);
        // Creates the folder on the first save; the result is not checked because mkdirs returns
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // Copies in 8 KB chunks, so an image of any size streams through without being loaded
            // whole.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // A failed copy returns before deleteOld, so the previous profile picture is kept.
            return;
        }
        // For backgrounds oldName holds the directory, not a picture name, so nothing is deleted.
        if (!background) {
            deleteOld(context, newName, oldName);
        }
    }

    // Writes a drawable as a PNG to profile_pics/name (the seeded assistants' pictures).
    public static void saveDrawable(Context context, int drawableRes, String name, String oldName) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // Some drawables, such as colours, report -1 as their intrinsic size; they are drawn as a
        // 512-pixel square instead.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 512;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 512;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The bounds must be set before drawing, or the drawable draws into an empty rectangle and
        // the bitmap stays blank.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        File file = PictureFiles.getProfilePicFile(name, context);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return;
        }
        deleteOld(context, name, oldName);
    }

    private static void deleteOld(Context context, String newName, String oldName) {
        // Example: saving "b" over "a" deletes profile_pics/a; saving "a" over "a" deletes
        // nothing, so the file just written is kept.
        if (oldName != null && !oldName.isEmpty() && !oldName.equals(newName)) {
            PictureFiles.getProfilePicFile(oldName, context).delete();
        }
    }

    // Null when the image cannot be read.
    public static Bitmap loadBitmap(Uri uri, Context context) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // decodeStream also returns null for data it cannot decode, so callers get null for
            // both unreadable and undecodable images. A SecurityException is caught for a Uri the
            // app may no longer read.
            return BitmapFactory.decodeStream(in);
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    // Messages to the user

    public static void showMessage(String message, View view, Activity activity) {
        if (activity == null || message == null) {
            return;
        }
        // Posted to the UI thread, so this may be called from network callbacks.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_LONG).show());
    }

    // True when a network is connected; otherwise, if showMessage is set, says so.
    public static boolean isAllowed(Activity activity, boolean showMessage) {
        // Only connectivity is checked; the host may still be unreachable.
        if (AppUtils.isNetworkAvailable(activity)) {
            return true;
        }
        if (showMessage) {
            showMessage(activity.getString(R.string.message_unknown_host_exception), null, activity);
        }
        return false;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Falls back to the decor view so a window token exists even when no view has focus.
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Links

    // type: 0 send feedback, 1 report issues, 2 suggest new features.
    public static void openFeedback(Activity activity, int type) {
        int[] subjects = {R.string.pref_send_feedback, R.string.pref_report_issues, R.string.pref_suggest_new_features};
        // type must be 0, 1 or 2, since it indexes this three-element array.
        String subject = activity.getString(subjects[type]);
        // ACTION_SENDTO with a bare mailto: offers only email apps and leaves the recipient empty.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " - " + subject);
        activity.startActivity(Intent.createChooser(intent, subject));
    }

    public static void openUrl(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static String getInstallerName(Context context) {
        // Returns null when the installer is unknown, for example for an app installed by hand.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    // Licence status

    public static boolean isError(int status) {
        // Any 4xx or 5xx status counts as an error; 3xx does not.
        return status >= 400;
    }

    public static boolean isSameSession(Activity activity, String sessionId) {
        // sessionId must not be null, since equals is called on it.
        return sessionId.equals(AppUtils.getObfuscatedAccountId(activity));
    }

    // Chat request

    public static String newRequestId() {
        return UUID.randomUUID().toString();
    }

    public static JSONObject getClientInfo(Context context) {
        JSONObject info = new JSONObject();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            info.put("package", context.getPackageName());
            info.put("version_name", packageInfo.versionName);
            info.put("version_code", packageInfo.versionCode);
            // versionCode is the int field; getPackageInfo on the app's own package is expected to
            // succeed.
            info.put("sdk", Build.VERSION.SDK_INT);
        } catch (PackageManager.NameNotFoundException | JSONException e) {
            // what was put so far is sent
        }
        return info;
    }

    public static byte[] encodeBody(String body) {
        // Uses UTF-8, the same encoding computeChecksum hashes, so the bytes sent match the bytes
        // hashed.
        return body.getBytes(StandardCharsets.UTF_8);
    }

    /*
     * Checksum of the chat request: lower-case hex SHA-256 of the UTF-8 bytes of envelope.toString(),
     * taken when the envelope holds everything but the checksum. The app then adds the checksum as
     * the envelope's last key, so the request body is that same text with ,"checksum":"<hex>"
     * inserted before the final '}'. To check it, take the body text, cut it at the last
     * ,"checksum":" , append '}', and compare the hex SHA-256 of that text with <hex>.
     */
    public static String computeChecksum(JSONObject envelope, Context context, long assistantId, String requestId) {
        try {
            // The 32-byte digest becomes 64 hex characters. Only the text of envelope.toString()
            // at this moment is hashed, so any later change to the envelope other than adding the
            // checksum makes the body disagree with it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(envelope.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff removes sign extension: the byte -1 becomes "ff", not "ffffffff",
                // keeping every byte to two characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this empty result is not expected in
            // practice.
            return "";
        }
    }

    /*
     * Asks the chat server for an auth token (after a purchase, or when none is stored).
     * Token endpoint:
     *   POST <AppUtils.getServerUrl>/token, Content-Type: application/json
     *   request  {"install_id": "<AppUtils.getObfuscatedAccountId>",
     *             "purchase": "<Purchase.getOriginalJson() as a string>" or null}
     *   200      {"token": "<non-empty string>"}  -> AppUtils.setAuthToken, then callback.onRetry()
     *   other    {"error": {"message": "...", "type": "...", "param": "...", "code": "..."}}
     *            -> callback.onApiError(status, message, type, param, code, null)
     *   no answer -> callback.onFailure(IOException)
     * The callback (may be null) runs on the main thread.
     */
    public static void verifyPurchase(Activity activity, BillingClient billingClient, Purchase purchase, ApiCallback callback) {
        if (activity == null) {
            // With no activity, no request is sent and no callback runs.
            return;
        }
        final Context context = activity.getApplicationContext();
        // OkHttp delivers answers on its own thread; this handler moves every callback to the main
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        JSONObject json = new JSONObject();
        try {
            json.put("install_id", AppUtils.getObfuscatedAccountId(context));
            // JSONObject.NULL writes a JSON null; putting a plain null would remove the key
            // instead.
            json.put("purchase", purchase == null ? JSONObject.NULL : purchase.getOriginalJson());
        } catch (JSONException e) {
            // A JSON error here returns without calling the callback.
            return;
        }
        Request request = new Request.Builder()
                .url(AppUtils.getServerUrl(context) + "/token")
                .post(RequestBody.create(MediaType.parse("application/json"), json.toString()))
                .build();
        OkHttpClient client = new OkHttpClient();
        client.setProxy(Proxy.NO_PROXY);
        // enqueue sends asynchronously, so verifyPurchase returns before any answer.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, final IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(e);
                        }
                    }
                });
            }

            @Override
            public void onResponse(Response response) throws IOException {
                final int status = response.code();
                String body;
                try {
                    // string() reads the whole body and closes it.
                    body = response.body().string();
                } catch (IOException e) {
                    // A body that cannot be read is reported the same way as no answer at all.
                    onFailure(request, e);
                    return;
                }
                String token = "";
                JSONObject error = null;
                try {
                    JSONObject answer = new JSONObject(body);
                    token = answer.optString("token");
                    error = answer.optJSONObject("error");
                } catch (JSONException e) {
                    // handled below as an answer without a token
                }
                // Both checks are needed. Example: a 200 with no token, or a 401 carrying a token,
                // does not count as success and falls to the branches below.
                if (response.isSuccessful() && !token.isEmpty()) {
                    AppUtils.setAuthToken(context, token);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onRetry();
                            }
                        }
                    });
                } else if (error != null) {
                    // field gives null for a missing key or a JSON null, so the callback gets null
                    // rather than the text "null".
                    final String message = field(error, "message");
                    final String type = field(error, "type");
                    final String param = field(error, "param");
                    final String code = field(error, "code");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onApiError(status, message, type, param, code, null);
                            }
                        }
                    });
                } else {
                    // Example: a 502 with an HTML body parses to no token and no error, so
                    // onFailure gets "No token in the answer (HTTP 502)".
                    onFailure(request, new IOException("No token in the answer (HTTP " + status + ")"));
                }
            }
        });
    }

    private static String field(JSONObject object, String name) {
        return object.isNull(name) ? null : object.optString(name);
    }
}
