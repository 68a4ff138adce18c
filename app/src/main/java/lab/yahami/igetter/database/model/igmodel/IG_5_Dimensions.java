/*
 * Holds a post's width and height as Gson reads them from JSON; Serializable so it travels inside
 * the serialized media object.
 */
package lab.yahami.igetter.database.model.igmodel;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "dimensions" object of an Instagram post, in pixels.
 */
public class IG_5_Dimensions implements Serializable {

    /**
     * A key absent from the JSON leaves this at 0, so 0 can mean missing.
     */
    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
