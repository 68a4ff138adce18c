package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "owner" object of an Instagram post (graphql keys).
 */
public class IG_5_Owner implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("username")
    private String username;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("profile_pic_url")
    private String profilePicUrl;

    /**
     * An owner known only by its account name, e.g. taken from a saved file's path.
     */
    public IG_5_Owner(String username) {
        this.username = username;
    }

    public IG_5_Owner(String id, String username, String fullName, String profilePicUrl) {
        this.id = id;
        this.username = username;
        this.fullName = fullName;
        this.profilePicUrl = profilePicUrl;
    }

    public String getUsername() {
        return username;
    }

    public String getFullName() {
        return fullName;
    }

    public String getProfilePicUrl() {
        return profilePicUrl;
    }
}
