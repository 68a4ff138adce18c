/*
 * Wraps each post page's "items" array, and a missing key leaves an empty list.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IG_2_PostPage_V2(
    @SerializedName("items")
    var items: List<IG_3_PostPageItems_V2> = emptyList()
)
