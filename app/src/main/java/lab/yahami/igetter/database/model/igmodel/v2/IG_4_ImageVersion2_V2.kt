/*
 * Holds the "candidates" list under "image_versions2", which both post items and carousel children
 * use.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IG_4_ImageVersion2_V2(
    @SerializedName("candidates")
    var candidates: List<IG_5_Candidate_V2> = emptyList()
)
