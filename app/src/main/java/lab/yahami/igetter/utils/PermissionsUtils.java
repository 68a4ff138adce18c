package lab.yahami.igetter.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtils {

    /**
     * True when the permission is held. Otherwise it is requested from the activity (after a
     * dialog with the rationale message when the user has refused it before) and false is
     * returned; the answer arrives in the activity's onRequestPermissionsResult with requestCode.
     *
     * @param onCancel called when the user declines the rationale dialog; may be null
     */
    public static boolean checkAndRequest(final Activity activity, final String permission,
                                          final int requestCode, String rationaleMessage,
                                          final DialogInterface.OnClickListener onCancel) {
        if (activity == null) {
            return false;
        }
        // From Android 11 on, writing to shared storage takes no permission and this one
        // can no longer be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (!TextUtils.isEmpty(rationaleMessage)
                && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            new AlertDialog.Builder(activity)
                    .setMessage(rationaleMessage)
                    .setPositiveButton(android.R.string.ok, (dialog, which) ->
                            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode))
                    .setNegativeButton(android.R.string.cancel, onCancel)
                    .show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return false;
    }
}
