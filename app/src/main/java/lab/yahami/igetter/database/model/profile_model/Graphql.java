/*
 * Wraps a profile page's user object, reached through ProfilePage.graphql and read with getUser.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class Graphql {
    @SerializedName("user")
    public User user;

    public User getUser() {
        return user;
    }

}
