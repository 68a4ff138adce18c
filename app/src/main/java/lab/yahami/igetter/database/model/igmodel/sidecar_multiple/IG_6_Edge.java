/*
 * One edges entry; Gson reads its node key into an IG_7_Node, which has every field of
 * IG_4_ShortcodeMedia.
 */
package lab.yahami.igetter.database.model.igmodel.sidecar_multiple;

import com.google.gson.annotations.SerializedName;

public class IG_6_Edge
{

    @SerializedName("node")
    private IG_7_Node node;

    public IG_7_Node getNode() {
        return node;
    }

    public void setNode(IG_7_Node node) {
        this.node = node;
    }

}
