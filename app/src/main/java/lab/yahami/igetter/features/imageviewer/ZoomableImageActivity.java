/*
 * Shows an image file, named by the "image_uri" extra, full screen in a pinch-zoomable view, with
 * a back button and a button that shares the file. onCreate decodes the file into a bitmap. If the
 * extras, the path or the bitmap are missing, it only sets mNoExtraData and returns early, and
 * onResume then closes the screen. getFileBitmap is static and returns null instead of throwing
 * when the path is null, empty or missing, or when decoding runs out of memory.
 */
package lab.yahami.igetter.features.imageviewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.alexvasilkov.gestures.views.GestureImageView;

import java.io.File;

import lab.yahami.igetter.R;
import lab.yahami.igetter.support.firebase.crash.CrashlyticsHelper;
import lab.yahami.igetter.utils.ActivityUtils;

/**
 * show bitmap
 */
public class ZoomableImageActivity extends AppCompatActivity {
    private final static String TAG = ZoomableImageActivity.class.getSimpleName();
    /**
     * Set by onCreate when there is nothing to show, and read by onResume, which runs after
     * onCreate, to leave the screen.
     */
    private boolean mNoExtraData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 延伸到系統列下方
        if (Build.VERSION.SDK_INT>=19)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zoomable_imageview_activity);

        mNoExtraData = false;
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            mNoExtraData = true;
            return;
        }
        final String filePath = extras.getString("image_uri");
        // An empty path is treated the same as a missing extra.
        if (filePath == null || (filePath!=null && filePath.equals(""))) {
            mNoExtraData = true;
            return;
        }

        Bitmap bitmap = getFileBitmap(filePath);
        if (bitmap == null) {
            mNoExtraData = true;
            return;
        }

        GestureImageView gestureImageView = findViewById(R.id.zoom_image);
        gestureImageView.setImageBitmap(bitmap);

        // 返回 File
        findViewById(R.id.iv_action_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 分享 File
        findViewById(R.id.iv_action_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityUtils.shareFileWithChooser(ZoomableImageActivity.this, filePath,
                        "");
            }
        });
    }

    public static Bitmap getFileBitmap(String filePath) {
        if (filePath!=null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (!file.exists()){
                return null;
            }else {
                try {
                    // decodeFile returns null for a file it cannot decode, and onCreate handles
                    // that the same way as a missing file.
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    CrashlyticsHelper.report(
                            TAG, "[Catch but not solved] Bitmap error (branch 170312)",
                            e.getMessage());
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (mNoExtraData) {
            // The early returns in onCreate skip wiring the buttons, so the screen is closed here
            // before it can be used.
            onBackPressed();
            return;
        }
    }
}
