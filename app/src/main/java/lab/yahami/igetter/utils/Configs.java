package lab.yahami.igetter.utils;

import com.google.android.gms.ads.AdRequest;

public class Configs {
    /**
     * Appended to class names in log tags.
     */
    public static final String TAG = "_iGetter";

    /**
     * Devices that get test ads.
     */
    public static final String[] TEST_DEVICES = {AdRequest.DEVICE_ID_EMULATOR};
}
