/*
 * Names the two SQLite tables and their columns. The helper's CREATE statements and the provider's
 * queries are both built from these constants. _ID comes from BaseColumns as "_id" and is the
 * autoincrement key in both tables.
 */
package lab.yahami.igetter.database.sqlite;

import android.provider.BaseColumns;

public final class TableContract {

    public TableContract () {}

    public static abstract class HistoryTable implements BaseColumns {
        public static final String TABLE_NAME = "tbl_history";
        public static final String COLUMN_POST_ID = "post_id";
        public static final String COLUMN_POST_URL = "post_url";
        public static final String COLUMN_METADATA = "metadata";
        public static final String COLUMN_DATE = "date";
        //0 picture
        //1 video
        public static final String COLUMN_IS_VIDEO = "is_video";
    }

    /**
     * Storage has the same columns as history plus downloaded_path, which is the UNIQUE column in
     * this table.
     */
    public static abstract class StorageTable implements BaseColumns {
        public static final String TABLE_NAME = "tbl_storage";
        public static final String COLUMN_POST_ID = "post_id";
        public static final String COLUMN_POST_URL = "post_url";
        public static final String COLUMN_METADATA = "metadata";
        public static final String COLUMN_DOWNLOADED_PATH = "downloaded_path";
        public static final String COLUMN_DATE = "date";
        //0 picture
        //1 video
        public static final String COLUMN_IS_VIDEO = "is_video";

    }

}
