package lab.yahami.igetter.features.queueurl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by the "+1" action of the queue notification: starts UrlQueueService, which adds the
 * copied link to the queue, and finishes. It shows nothing.
 */
public class UrlQueueActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, UrlQueueService.class));
        finish();
    }
}
