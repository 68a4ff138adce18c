/*
 * Maps one media item of a profile's nodes list. Every field uses a boxed or reference type, so a
 * missing key leaves that field null rather than 0 or false, and callers must check before
 * unboxing isVideo, date or videoViews.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class Node
    {

        @SerializedName("__typename")
        public String typename;
        @SerializedName("caption")
        public String caption;
        @SerializedName("code")
        public String code;
        @SerializedName("comments")
        public Comments comments;
        /**
         * An Integer holds values only up to 2147483647, so a larger JSON number cannot be read
         * into date.
         */
        @SerializedName("date")
        public Integer date;
        @SerializedName("dimensions")
        public Dimensions dimensions;
        @SerializedName("display_src")
        public String displaySrc;
        @SerializedName("id")
        public String id;
        @SerializedName("is_video")
        public Boolean isVideo;
        @SerializedName("likes")
        public Likes likes;
        @SerializedName("owner")
        public Owner owner;
        @SerializedName("thumbnail_src")
        public String thumbnailSrc;
        @SerializedName("video_views")
        public Integer videoViews;
        /**
         * Typed as Object, so Gson keeps whatever it finds, such as a map for a JSON object.
         */
        @SerializedName("gating_info")
        public Object gatingInfo;
        @SerializedName("media_preview")
        public String mediaPreview;
        @SerializedName("comments_disabled")
        public Boolean commentsDisabled;

    }
