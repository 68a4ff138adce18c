/*
 * One element of the PostPage array; Gson fills graphql from the key of that name, and it carries
 * the post's shortcode_media.
 */
package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

public class IG_2_PostPage
{

    public IG_2_PostPage(IG_3_Graphql graphql){
        this.graphql = graphql;
    }

    @SerializedName("graphql")
    private IG_3_Graphql graphql;

    public IG_3_Graphql getGraphql() {
        return graphql;
    }

    public void setGraphql(IG_3_Graphql graphql) {
        this.graphql = graphql;
    }

}
