/*
 * Maps a user's followed_by object; its single count is null when absent.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class FollowedBy
    {

        @SerializedName("count")
        public Integer count;

    }
