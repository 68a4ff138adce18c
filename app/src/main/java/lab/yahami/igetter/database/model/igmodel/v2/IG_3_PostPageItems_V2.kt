/*
 * Models one post item: its id, owning user, image candidates, video candidates and carousel
 * children. Gson fills each field from the matching JSON key, and absent keys keep the defaults.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IG_3_PostPageItems_V2(
    @SerializedName("id")
    var id: String = "",
    @SerializedName("user")
    var user: IG_4_Owner_V2 = IG_4_Owner_V2(),
    @SerializedName("image_versions2")
    var imageVersions2: IG_4_ImageVersion2_V2? = null,
    @SerializedName("video_versions")
    var videoVersions: List<IG_5_Candidate_V2> = emptyList(),
    @SerializedName("carousel_media")
    var carouselMedia: List<IG_4_CarouselMedia_V2> = emptyList()
)
