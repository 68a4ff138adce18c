/*
 * Two static view helpers: one collapses or restores a container through both visibility and
 * layout size, the other hides the soft keyboard for a view's window.
 */
package lab.yahami.igetter.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public class ViewUtils {
    /**
     * The layout's params must be MarginLayoutParams or the cast throws; hiding sets GONE plus
     * zero size, showing restores wrap-content height and full width and leaves visibility to the
     * AnimUtils fade-in.
     */
    public static void setLayoutVisibility(String tag, boolean show, ViewGroup layout) {
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        if (show) {
            marginParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            marginParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            AnimUtils.showAnimationFadeIn(layout);
            AppLog.i(tag, "view is visible");
        } else {
            AppLog.i(tag, "view is gone");
            layout.setVisibility(View.GONE);
            marginParams.height = 0;
            marginParams.width = 0;
        }
        layout.setLayoutParams(marginParams);
    }


    public static void hideKeyboard(Context context, View view) {
        try {
            // A null view is skipped, and a NullPointerException, such as from a null context, is
            // only printed.
            if(view != null) {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
