/*
 * Holds the ProfilePage array of a profile's entry_data; the public list is null when that key is
 * missing.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class EntryData
    {

    public List<ProfilePage> getProfilePage() {
        return profilePage;
    }

    @SerializedName("ProfilePage")
        public List<ProfilePage> profilePage = null;

    }
