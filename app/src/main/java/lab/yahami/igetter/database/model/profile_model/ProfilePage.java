/*
 * One element of the ProfilePage array, wrapping the graphql object that holds the User.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class ProfilePage
    {
    public Graphql getGraphql() {
        return graphql;
    }

    @SerializedName("graphql")
        public Graphql graphql;

    }
