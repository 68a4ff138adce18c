/*
 * Root of the post JSON mapped by Gson; the entry_data key fills entryData, and from there a
 * post's media is reached through PostPage, graphql and shortcode_media.
 */
package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

public class IGMediaJsonObj {

    public IGMediaJsonObj(IG_1_EntryData entryData){
        this.entryData = entryData;
    }

    @SerializedName("entry_data")
    private IG_1_EntryData entryData;

    public IG_1_EntryData getEntryData() {
        return entryData;
    }

    public void setEntryData(IG_1_EntryData entryData) {
        this.entryData = entryData;
    }

}
