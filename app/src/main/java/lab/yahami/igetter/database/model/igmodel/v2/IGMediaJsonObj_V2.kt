/*
 * Gson root model whose "entry_data" key maps to the entry-data holder.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

data class IGMediaJsonObj_V2(
    @SerializedName("entry_data")
    var entrydataV2: IG_1_EntryData_V2? = null
)
