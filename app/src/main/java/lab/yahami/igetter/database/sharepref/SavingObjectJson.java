/*
 * Gson wrapper whose single list is written and read under the JSON key "download_background", so
 * the stored text has the shape {"download_background":[...]}.
 */
package lab.yahami.igetter.database.sharepref;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import lab.yahami.igetter.database.model.data.SavingObject;

public class SavingObjectJson {

    @SerializedName("download_background")
    List<SavingObject> savingObjects;

    /**
     * Leaves the list null, so Gson writes an object with no "download_background" key.
     */
    public SavingObjectJson(){

    }

    public SavingObjectJson(List<SavingObject> savingObjects) {
        setSavingObjects(savingObjects);
    }

    public List<SavingObject> getSavingObjects() {
        return savingObjects;
    }

    public void setSavingObjects(List<SavingObject> savingObjects) {
        this.savingObjects = savingObjects;
    }

    /**
     * Creates the list on first use and returns the live list itself.
     */
    public List<SavingObject> addSavingObjects(SavingObject savingObject) {
        if(this.savingObjects == null){
            this.savingObjects = new ArrayList<>();
        }
        this.savingObjects.add(savingObject);
        return this.savingObjects;
    }
}
