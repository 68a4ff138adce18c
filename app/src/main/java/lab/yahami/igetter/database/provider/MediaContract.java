/*
 * Defines the public contract for the content provider. It builds the base content URI from the
 * authority. For each of the history and storage tables it exposes the table URI, the full column
 * projection, list and single-row MIME types, and a newest-first default sort.
 */
package lab.yahami.igetter.database.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class MediaContract {

    static final String AUTHORITY = "null.database.provider";
    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public interface CommonColumns extends BaseColumns {
    }

    /**
     * Selects one row by primary key, and its single "?" takes the id as the only selection
     * argument.
     */
    public static final String SELECTION_ID_BASED = BaseColumns._ID + " = ? ";

    public static final class TblHistory implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(MediaContract.CONTENT_URI, "tbl_history");
        /**
         * These column names repeat the strings in TableContract, so renaming a column means
         * changing both places.
         */
        public static final String[] PROJECTION_ALL = {_ID, "date", "is_video", "metadata", "post_id", "post_url"};
        static final String MIME_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.igetter.history";
        static final String MIME_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.igetter.history";
        /**
         * Used only by list queries that pass no sort. Because "date" is a TEXT column, the
         * ordering is by string comparison.
         */
        static final String SORT_ORDER_DEFAULT = "date DESC";

    }
    public static final class TblStorage implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(MediaContract.CONTENT_URI, "tbl_storage");
        public static final String[] PROJECTION_ALL = {_ID, "date", "downloaded_path", "is_video", "metadata", "post_id", "post_url"};
        static final String MIME_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.igetter.storage";
        static final String MIME_CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.igetter.storage";
        static final String SORT_ORDER_DEFAULT = "date DESC";
    }

}
