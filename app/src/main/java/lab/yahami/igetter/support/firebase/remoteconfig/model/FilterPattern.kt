/*
 * Gson model of one filter entry in the parsed_pattern JSON; fields absent from the JSON keep the
 * defaults below, so className falls back to SHARED_DATA.
 */
package lab.yahami.igetter.support.firebase.remoteconfig.model

import com.google.gson.annotations.SerializedName

class FilterPattern {
    companion object {
        const val ADDITIONAL_DATA = "additional_data"
        const val SHARED_DATA = "shared_data"
        const val SHARED_DATA_V2 = "shared_data_v2"
    }

    @SerializedName("pattern")
    var pattern: String = ""

    @SerializedName("class_name")
    var className: String = SHARED_DATA

    @SerializedName("match_id")
    var matchId: Int = 1
}
