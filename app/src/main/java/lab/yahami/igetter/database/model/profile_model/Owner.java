/*
 * Maps a node's owner object down to its id; @Expose matters only to a Gson built with
 * excludeFieldsWithoutExposeAnnotation.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Owner
    {

        @Expose
        @SerializedName("id")
        public String id;

    }
