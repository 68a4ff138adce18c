/*
 * Gson model of the js_interface object; an absent field stays an empty string.
 */
package lab.yahami.igetter.support.firebase.remoteconfig.model

import com.google.gson.annotations.SerializedName

class JsInterface {

    @SerializedName("interface")
    var jsInterface: String = ""

    @SerializedName("injection")
    var injection: String = ""
}
