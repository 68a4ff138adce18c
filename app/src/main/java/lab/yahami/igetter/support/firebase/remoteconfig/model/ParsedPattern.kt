/*
 * Root Gson model of parsed_pattern; absent keys leave an empty JsInterface and filter list.
 */
package lab.yahami.igetter.support.firebase.remoteconfig.model

import com.google.gson.annotations.SerializedName

class ParsedPattern {
    @SerializedName("js_interface")
        var jsInterface: JsInterface = JsInterface()

    @SerializedName("filter_patterns")
    var filterPatterns: List<FilterPattern> = ArrayList()
}
