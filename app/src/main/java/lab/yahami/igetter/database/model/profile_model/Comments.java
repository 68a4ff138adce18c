/*
 * Maps a JSON object holding only a count, which is null when the key is absent.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class Comments
    {

        @SerializedName("count")
        public Integer count;

    }
