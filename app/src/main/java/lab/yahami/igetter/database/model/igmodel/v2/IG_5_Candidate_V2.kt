/*
 * Gson model for one media candidate, mapping JSON keys id, type, width, height and url onto
 * mutable fields with empty or zero defaults.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IG_5_Candidate_V2(
        @SerializedName("id")
        var id: String = "",

        @SerializedName("type")
        var type: Int? = null,

        @SerializedName("width")
        var width: Int = 0,

        @SerializedName("height")
        var height: Int = 0,

        @SerializedName("url")
        var url: String = ""
)
