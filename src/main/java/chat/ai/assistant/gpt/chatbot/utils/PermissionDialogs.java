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
    public static void openAppSettings(Activity mActivity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
        intent.setData(uri);
        mActivity.startActivity(intent);
    }

    // Show dialog asking to turn on the camera permission
    public static void showCameraPermissionDialog(Activity mActivity, String permissionMessage, DialogInterface.OnClickListener allowCallbackListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(null)
                .setMessage(permissionMessage);

        // Check if we should explain the permission or open settings
        if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            builder.setPositiveButton(mActivity.getString(R.string.dialog_button_turn_on), allowCallbackListener)
                    .create();
        } else {
            builder.setPositiveButton(mActivity.getString(R.string.dialog_button_turn_on), (d, which) -> openAppSettings(mActivity))
                    .create();
        }

        builder.create().show();
    }

    // Show dialog asking to turn on the audio recording permission
    public static void showRecordAudioPermissionDialog(Activity mActivity, String permissionMessage, DialogInterface.OnClickListener allowCallbackListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(null)
                .setMessage(permissionMessage);

        // Check if we should explain the permission or open settings
        if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            builder.setPositiveButton(mActivity.getString(R.string.dialog_button_turn_on), allowCallbackListener)
                    .create();
        } else {
            builder.setPositiveButton(mActivity.getString(R.string.dialog_button_turn_on), (d, which) -> openAppSettings(mActivity))
                    .create();
        }

        builder.create().show();
    }
}
