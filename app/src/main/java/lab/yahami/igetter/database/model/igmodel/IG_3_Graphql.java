/*
 * Wraps the shortcode_media object of a post page; the getter is named getMedia, while the setter
 * keeps the field's name, so look for both when tracing reads and writes.
 */
package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

public class IG_3_Graphql
{

    public IG_3_Graphql(IG_4_ShortcodeMedia shortcodeMedia){
        this.shortcodeMedia = shortcodeMedia;
    }

    @SerializedName("shortcode_media")
    private IG_4_ShortcodeMedia shortcodeMedia;

    public IG_4_ShortcodeMedia getMedia() {
        return shortcodeMedia;
    }

    public void setShortcodeMedia(IG_4_ShortcodeMedia shortcodeMedia) {
        this.shortcodeMedia = shortcodeMedia;
    }

}
