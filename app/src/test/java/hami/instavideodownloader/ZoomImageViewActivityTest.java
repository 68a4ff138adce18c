/*
 * Writes an 8 by 6 red PNG to external storage and opens ZoomImageViewActivity on its path through
 * the image_uri extra. It then checks that the decoded image reaches the zoom view and that
 * tapping the image hides the bar.
 */
package hami.instavideodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.instadownloader.instagetter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** The older version's image viewer: shows the image file, a tap on it hides the bar. */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewActivityTest {

    @Test
    public void showsTheImageFile() throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "photo.png");
        // Width and height differ, so the width check below cannot pass with the sides swapped.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ZoomImageViewActivity.class)
                .putExtra("image_uri", image.getAbsolutePath());
        ZoomImageViewActivity activity = Robolectric.buildActivity(ZoomImageViewActivity.class, intent)
                .setup().get();

        // A readable path keeps the activity open.
        assertFalse(activity.isFinishing());
        ImageView zoom = activity.findViewById(R.id.zoom_image);
        assertNotNull(zoom.getDrawable());
        // The drawable's width matches the file's 8 pixels.
        assertEquals(8, zoom.getDrawable().getIntrinsicWidth());
        View bar = activity.findViewById(R.id.layoutBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        zoom.performClick();
        // INVISIBLE, not GONE: the bar keeps its space in the layout.
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }
}
