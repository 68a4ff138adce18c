package lab.yahami.igetter.features.queueurl;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.util.List;

import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.AppLog;
import lab.yahami.utils.SharedPref;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class UrlQueueService extends IntentService {
    private final static String TAG = UrlQueueService.class.getSimpleName();

    private Context mContext = this;
    /**
     * ============ For toast message .....
     */
    private Handler mHandler = new Handler() {
        // Every message sent here carries the toast text as a String in obj, set only by
        // addUrlToQueue.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // retrieve message string from Message object
            String text = (String) msg.obj;

            //and Display it
            Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
        }
    };

    public UrlQueueService() {
        super(TAG);
    }
    /**
     * For intent service call.
     *
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent carries no data; the URL to queue is read from the clipboard instead.
        AppLog.i(TAG, TAG);
        // IntentService stops itself once every queued intent is handled.
        addUrlToQueue();
    }

    /**
     * Non-blank clipboard text is added to the stored URL list and the toast shows the list size.
     * Blank text only shows an error toast.
     */
    private void addUrlToQueue() {
        String url = onPasteCopiedLink();
        Message message = mHandler.obtainMessage();
        if (url != null && !url.isEmpty()) {
            AppLog.i(TAG, url);
            // The toast reports the size of the list this call returns.
            List<String> copiedList = SharedPref.getInstance(getApplicationContext()).addUrlToList(url);

            message.obj = "Copied URLs in queue: " + copiedList.size();
            mHandler.sendMessage(message);   //Send the Message to Popup Toast
        }else{
            AppLog.i(TAG, "non clipboard data blank");
            // The url is empty or null here, so the toast shows little more than the prefix.
            message.obj = "Invalid copied content:\n"+ url;
            mHandler.sendMessage(message);   //Send the Message to Popup Toast
        }
    }

    /**
     * Returns the clipboard text, or "" when the clipboard has no text or cannot be read. A null
     * getText() lands in the catch below.
     */
    private String onPasteCopiedLink() {
        // Gets a handle to the clipboard service.
        String clipboardText = "";
        try {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);

            // Gets the clipboard as text.
            clipboardText = clipboard.getText().toString();
        } catch (Exception e) {
            // This failure is reported, but the caller still gets "".
            CrashlyticsHelper.report(TAG, "[Solved] onPasteCopiedLink",
                    "return blank of non clipboard data " + e.toString());
            AppLog.i(TAG, "non clipboard data " + e.getMessage());
        }
        return clipboardText;
    }
}
