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
                .籲龘蠶糴竈貜(null)
                .籲齇龘鷙爩鼕(permissionMessage);

        // Check if we should explain the permission or open settings
        if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
            builder.籲龘籲簾簾鼕貜龘(mActivity.getString(R.string.dialog_button_turn_on), allowCallbackListener)
                    .籲齇鱅蠶蠶齇爩龘();
        } else {
            builder.籲龘籲簾簾鼕貜龘(mActivity.getString(R.string.dialog_button_turn_on), (d, which) -> openAppSettings(mActivity))
                    .籲齇鱅蠶蠶齇爩龘();
        }

        builder.籲齇鱅蠶蠶齇爩龘().show();
    }

    // Show dialog asking to turn on the audio recording permission
    public static void showRecordAudioPermissionDialog(Activity mActivity, String permissionMessage, DialogInterface.OnClickListener allowCallbackListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .籲龘蠶糴竈貜(null)
                .籲齇龘鷙爩鼕(permissionMessage);

        // Check if we should explain the permission or open settings
        if (mActivity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
            builder.籲龘籲簾簾鼕貜龘(mActivity.getString(R.string.dialog_button_turn_on), allowCallbackListener)
                    .籲齇鱅蠶蠶齇爩龘();
        } else {
            builder.籲龘籲簾簾鼕貜龘(mActivity.getString(R.string.dialog_button_turn_on), (d, which) -> openAppSettings(mActivity))
                    .籲齇鱅蠶蠶齇爩龘();
        }

        builder.籲齇鱅蠶蠶齇爩龘().show();
    }
}
