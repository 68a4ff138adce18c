/*
 * Holds an owner record that Gson fills from the JSON keys named in the annotations, and turns it
 * into the IG_5_Owner that MediaFetchers attaches to each parsed media item.
 */
package lab.yahami.igetter.database.model.igmodel.v2

import com.google.gson.annotations.SerializedName

import lab.yahami.igetter.database.model.igmodel.IG_5_Owner

/**
 * pk is rendered with Long.toString, and a null pk becomes "null".
 */
data class IG_4_Owner_V2(
        @SerializedName("pk")
        var pk: Long? = null,

        @SerializedName("username")
        var username: String = "",

        @SerializedName("full_name")
        var fullName: String? = null,

        @SerializedName("is_private")
        var isPrivate: Boolean = false,

        @SerializedName("profile_pic_url")
        var profilePicUrl: String = ""
) {
    /**
     * Fields are passed by position, and isPrivate is not carried over into the result.
     */
    fun toOwner(): IG_5_Owner {
        return IG_5_Owner(
                pk.toString(),
                username,
                fullName,
                profilePicUrl
        )
    }
}
