/*
 * Holds the "PostPage" array from "entry_data", which stays empty when the key is absent.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IG_1_EntryData_V2(
    @SerializedName("PostPage")
    var postpageV2: List<IG_2_PostPage_V2> = emptyList()
)
