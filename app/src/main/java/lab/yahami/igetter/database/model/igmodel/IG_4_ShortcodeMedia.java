package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import lab.yahami.igetter.database.model.igmodel.sidecar_multiple.IG_5_EdgeSidecarToChildren;

/**
 * The "shortcode_media" object of an Instagram post page, also each sidecar child (IG_7_Node),
 * and the JSON kept in the "metadata" column of the history and storage tables.
 */
public class IG_4_ShortcodeMedia implements Serializable {

    @SerializedName("id")
    private String id;

    /**
     * A primitive, so a missing key reads as false and isVideo() never returns null.
     */
    @SerializedName("is_video")
    private boolean isVideo;

    @SerializedName("video_url")
    private String videoUrl;

    @SerializedName(value = "display_url", alternate = {"display_src"})
    private String imageUrl;

    @SerializedName("owner")
    private IG_5_Owner owner;

    @SerializedName("dimensions")
    private IG_5_Dimensions dimensions;

    @SerializedName("edge_sidecar_to_children")
    private IG_5_EdgeSidecarToChildren edgeSidecarToChildren;

    public IG_4_ShortcodeMedia() {
    }

    public IG_4_ShortcodeMedia(String id, boolean isVideo, String videoUrl, IG_5_Owner owner) {
        this.id = id;
        this.isVideo = isVideo;
        this.videoUrl = videoUrl;
        this.owner = owner;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Boxed for the callers that unbox it; never null.
     */
    public Boolean isVideo() {
        return isVideo;
    }

    public void setIsVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public void setIsVideoManually(boolean isVideo) {
        setIsVideo(isVideo);
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setVideoUrlManually(String videoUrl) {
        setVideoUrl(videoUrl);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setImageUrlManually(String imageUrl) {
        setImageUrl(imageUrl);
    }

    public IG_5_Owner getOwner() {
        return owner;
    }

    public void setOwner(IG_5_Owner owner) {
        this.owner = owner;
    }

    /**
     * The same owner as getOwner(); this pair is the Kotlin property "ownerManually".
     */
    public IG_5_Owner getOwnerManually() {
        return getOwner();
    }

    public void setOwnerManually(IG_5_Owner owner) {
        setOwner(owner);
    }

    public IG_5_Dimensions getDimensions() {
        return dimensions;
    }

    public IG_5_EdgeSidecarToChildren getEdgeSidecarToChildren() {
        return edgeSidecarToChildren;
    }
}
