/*
 * Returns the device's Firebase Cloud Messaging token, taking the copy cached in SharedPref first
 * and asking FirebaseInstanceId only when that copy is missing. Any non-empty result is written
 * back to the cache, and callers always get a non-null string.
 */
package lab.yahami.igetter.support.firebase.cloudmessage;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import lab.yahami.igetter.utils.AppLog;
import lab.yahami.utils.SharedPref;

/**
 *
 *
 * Utils for FirebaseCloudMessage
 *
 *
 * */

public class FcmInteractor {
    private static final String TAG = FcmInteractor.class.getSimpleName();

    public static void subcribeTopicAppUpdateReadyNotification(Context context) {

    }


    public static void subscribeTopicPromotionNotification(Context context) {

    }


    public static String getToken(Context context) {
        String fcmToken = SharedPref.getInstance(context).getFcmToken();
        // A null or empty cached value both count as missing.
        if (fcmToken == null || fcmToken.equals("")) {
            fcmToken = FirebaseInstanceId.getInstance().getToken();
        }
        // Only a real token is stored, so the "N/A" result is never cached and the next call asks
        // Firebase again.
        if (fcmToken != null && !fcmToken.equals("")) {
            SharedPref.getInstance(context).setFcmToken(fcmToken);
        } else {
            fcmToken = "N/A";
        }
        AppLog.i(TAG, "getToken = " + fcmToken);
        return fcmToken;
    }
}
