/*
 * Maps a profile's user object from Gson and exposes only getters. getProfilePicUrlHd falls back
 * to the plain profile_pic_url when profile_pic_url_hd is null, so callers get whichever picture
 * URL is present.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("id")
    private String id;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("username")
    private String username;

    @SerializedName("external_url")
    private String externalUrl;
    
    @SerializedName("external_url_linkshimmed")
    private String externalUrlLinkshimmed;
    
    @SerializedName("profile_pic_url_hd")
    private String profilePicUrlHd;
    
    @SerializedName("profile_pic_url")
    private String profilePicUrl;
    
    @SerializedName("biography")
    private String biography;

    private String realProfilePicUrlHd;

    @SerializedName("followed_by")
    private FollowedBy followedBy;

    @SerializedName("follows")
    private Follows follows;

    public String getBiography() {
        return biography;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public String getExternalUrlLinkshimmed() {
        return externalUrlLinkshimmed;
    }

    public FollowedBy getFollowedBy() {
        return followedBy;
    }

    public Follows getFollows() {
        return follows;
    }

    public String getFullName() {
        return fullName;
    }

    public String getId() {
        return id;
    }

    public String getProfilePicUrlHd() {
        // Example: hd null and plain set returns the plain URL; both null returns null; any hd
        // value, even an empty string, is returned as is.
        return profilePicUrlHd == null ? profilePicUrl : profilePicUrlHd;
    }

    public String getUsername() {
        return username;
    }

    @SerializedName("media")
    private Media media;

    public Media getMedia() {
        return media;
    }

}
