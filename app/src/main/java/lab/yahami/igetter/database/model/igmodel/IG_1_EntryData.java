/*
 * Holds the PostPage array of entry_data; the list stays null when the key is missing, so callers
 * must check it before calling getPostPage().get(0).
 */
package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IG_1_EntryData
{

    @SerializedName("PostPage")
    private List<IG_2_PostPage> postPage = null;

    public IG_1_EntryData(List<IG_2_PostPage> postPage){
        this.postPage = postPage;
    }

    public List<IG_2_PostPage> getPostPage() {
        return postPage;
    }

    public void setPostPage(List<IG_2_PostPage> postPage) {
        this.postPage = postPage;
    }

}
