/*
 * Root of the profile JSON mapped by Gson; entry_data leads through ProfilePage and graphql to the
 * User.
 */
package lab.yahami.igetter.database.model.profile_model;

import com.google.gson.annotations.SerializedName;

public class IGProfileJsonObj {
    @SerializedName("entry_data")
    public EntryData entryData;

    public EntryData getEntryData() {
        return entryData;
    }
}
