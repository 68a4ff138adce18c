/*
 * Paging info for a media list: hasNextPage tells whether more items follow, and endCursor holds
 * the end_cursor string; both are null when absent.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PageInfo
    {

        @Expose
        @SerializedName("has_next_page")
        public Boolean hasNextPage;
        @Expose
        @SerializedName("end_cursor")
        public String endCursor;

    }
