/*
 * Maps an edges array of IG_6_Edge items, each wrapping one node; the list stays null when the
 * JSON has no edges key.
 */
package lab.yahami.igetter.database.model.igmodel.sidecar_multiple;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class IG_5_EdgeSidecarToChildren
{

    @SerializedName("edges")
    private List<IG_6_Edge> edges = null;

    public List<IG_6_Edge> getEdges() {
        return edges;
    }

    public void setEdges(List<IG_6_Edge> edges) {
        this.edges = edges;
    }

}
