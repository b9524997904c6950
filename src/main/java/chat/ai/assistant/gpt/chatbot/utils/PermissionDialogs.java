/*
 * Shows permission prompts for the camera and for audio recording, and can send the user to this
 * app's page in system settings. Each prompt builds an AlertDialog with no title and the caller's
 * message. It then uses Android's rationale check to pick what its single button does: either run
 * the caller's listener, or open settings through openAppSettings.
 */
package chat.ai.assistant.gpt.chatbot.utils;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import chat.ai.assistant.gpt.chatbot.R;

public class PermissionDialogs {

    // Navigate to the app's settings screen
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app details settings screen needs a package: URI naming this app, which
        // Uri.fromParts builds from the activity's package name.
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }

    // Show dialog asking to turn on the camera permission
    public static void showCameraPermissionDialog(Activity activity, String permissionMessage, DialogInterface.OnClickListener allowCallbackListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(null)
                .setMessage(permissionMessage);

        // Check if we should explain the permission or open settings
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            builder.setPositiveButton(activity.getString(R.string.dialog_button_turn_on), allowCallbackListener)
                    .create();
        } else {
            builder.setPositiveButton(activity.getString(R.string.dialog_button_turn_on), (dialog, which) -> openAppSettings(activity))
                    .create();
        }

        builder.create().show();
    }

    // Show dialog asking to turn on the audio recording permission
    public static void showRecordAudioPermissionDialog(Activity activity, String permissionMessage, DialogInterface.OnClickListener allowCallbackListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(null)
                .setMessage(permissionMessage);

        // Check if we should explain the permission or open settings
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            builder.setPositiveButton(activity.getString(R.string.dialog_button_turn_on), allowCallbackListener)
                    .create();
        } else {
            builder.setPositiveButton(activity.getString(R.string.dialog_button_turn_on), (dialog, which) -> openAppSettings(activity))
                    .create();
        }

        builder.create().show();
    }
}
