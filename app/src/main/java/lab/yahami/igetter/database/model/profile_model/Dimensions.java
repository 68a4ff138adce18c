/*
 * Maps a media item's height and width; both are boxed Integers, so either is null when its key is
 * missing.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class Dimensions
    {

        @SerializedName("height")
        public Integer height;
        @SerializedName("width")
        public Integer width;

    }
