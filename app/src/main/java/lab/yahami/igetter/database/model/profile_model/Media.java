/*
 * Maps a user's media block: a total count, paging info and a nodes list of items; each of these
 * is null when its key is missing.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Media
    {

        @SerializedName("count")
        public Integer count;
        @SerializedName("page_info")
        public PageInfo pageInfo;
        @SerializedName("nodes")
        public List<Node> nodes = null;

    }
