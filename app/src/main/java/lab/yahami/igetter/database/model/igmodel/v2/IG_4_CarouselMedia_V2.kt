/*
 * One carousel child, shaped like a post item but without a user or a nested carousel.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IG_4_CarouselMedia_V2(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("image_versions2")
    var imageVersions2: IG_4_ImageVersion2_V2? = null,
    @SerializedName("video_versions")
    var videoVersions: List<IG_5_Candidate_V2> = emptyList()
)
