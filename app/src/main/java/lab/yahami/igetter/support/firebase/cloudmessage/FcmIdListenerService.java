/*
 * Handles Firebase Cloud Messaging token refreshes: each new token is logged, the promotion topic
 * subscription is requested through FcmInteractor, and the token is written to SharedPref,
 * replacing the previous one.
 */
package lab.yahami.igetter.support.firebase.cloudmessage;

import com.google.firebase.messaging.FirebaseMessagingService;

import lab.yahami.igetter.utils.AppLog;
import lab.yahami.utils.SharedPref;

/**
 * FcmMessagingService in this package runs the same onNewToken steps and also handles incoming
 * messages.
 */
@Deprecated
public class FcmIdListenerService extends FirebaseMessagingService {
    private static final String TAG = FcmIdListenerService.class.getSimpleName();

    public FcmIdListenerService() {

    }

    /**
     * Stores each new token locally, so FcmInteractor.getToken can return it without asking
     * Firebase again.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        AppLog.i(TAG, "Refreshed token: " + token);
        FcmInteractor.subscribeTopicPromotionNotification(getApplicationContext());
        sendRegistrationToServer(token);
        saveTokenToLocal(token);
    }

    private void saveTokenToLocal(String refreshedToken) {
        SharedPref.getInstance(getApplicationContext()).setFcmToken(refreshedToken);
    }

    // No server registration is performed.
    private void sendRegistrationToServer(String token) {
    }
}
